package com.eldato.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports crashes under an app id. Once started, an uncaught exception is logged with the app id,
 * the user, the tenant and the latest breadcrumbs, and then passed on to the handler that was
 * installed before.
 */
public class CrashReporter {

    private static final int MAX_BREADCRUMBS = 50;

    private static String appId;
    private static String userName;
    private static String tenantId;
    private static List<String> breadcrumbs = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static boolean started;

    /**
     * The id used when neither the tenant nor the preferences give one: the app's own id.
     */
    public static String getApiKey() {
        return FlavorProvider.getInstance().getAppConfig().getAppId();
    }

    /**
     * The handler is installed only once; a later start just replaces the app id.
     */
    public static synchronized void start(Context context, String id) {
        appId = id;
        if (!started) {
            started = true;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    report(thread, e);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    /**
     * Starts reporting as start does, and marks the reports with the logged-on user and tenant.
     */
    public static synchronized void startWithUser(Context context, String id, String user, String tenant) {
        start(context, id);
        userName = user;
        tenantId = tenant;
    }

    /**
     * Only the newest 50 breadcrumbs are kept.
     */
    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
        while (breadcrumbs.size() > MAX_BREADCRUMBS) {
            breadcrumbs.remove(0);
        }
    }

    private static synchronized void report(Thread thread, Throwable e) {
        AppLog.logError("Crash in thread " + thread.getName() + " (app " + appId + ", user " + userName + ", tenant " + tenantId + "): " + e);
        for (String breadcrumb : breadcrumbs) {
            AppLog.logError("  breadcrumb: " + breadcrumb);
        }
    }
}
