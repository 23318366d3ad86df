/*
 * Static helpers send debug, info and error messages to Android's Log under the tag ELDATO, or
 * ELDATO-tag for the tagged variants. TaggedLog prefixes each message with a class's simple name
 * and a method name, and writes it through logDebug only when enabled.
 */
package com.eldato.android;

import android.util.Log;

/**
 * Logging helpers that write under the application tag.
 */
public class AppLog {
    private static final String APPNAME = "ELDATO";

    public static void logDebug(String message) {
        Log.d(APPNAME, message);
    }

    public static void logDebugTagged(String tag, String message) {
        // Produces tags such as "ELDATO-Sync". This is the same as logTaggedDebug.
        Log.d(APPNAME+"-"+tag, message);
    }

    public static void logError(String message) {
        Log.e(APPNAME, message);
    }

    public static void logInfo(String message) {
        Log.i(APPNAME, message);
    }

    public static void logTaggedDebug(String tag, String message) {
        Log.d(APPNAME+"-"+tag, message);
    }

    public static class TaggedLog {

        /**
         * Read only in the constructor, so changing it affects only instances created afterwards;
         * when true, each new instance logs whatever its enabled argument.
         */
        private static boolean forceEnabled = false;

        private boolean enabled;
        private String tag;

        public TaggedLog(Class<?> clazz, boolean enabled) {
            this.tag = clazz.getSimpleName();
            if (forceEnabled) {
                this.enabled = true;
            } else {
                this.enabled = enabled;
            }
        }

        public void log(String method, String message) {
            if(enabled) {
                // For example tag LocationFinder and method start give "LocationFinder.start
                // waiting" under the plain ELDATO tag.
                AppLog.logDebug(tag + "." + method + " " + message);
            }
        }
    }
}
