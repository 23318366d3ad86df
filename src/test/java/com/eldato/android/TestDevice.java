package com.eldato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.eldato.stub.AppServer;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the stand-in server, a device set up to reach it, and waiting for the app. */
public final class TestDevice {

    private static AppServer server;
    private static int port;

    /** Starts the server once per test run and points the logon settings at it. */
    public static void prepare() throws Exception {
        if (server == null) {
            server = new AppServer();
            port = server.start(0);
        }
        // Each test is a fresh start of the app process.
        if (AndroidApplicationProvider.getInstance() != null) {
            AndroidApplicationProvider.getInstance().shutdown();
        }
        Context context = RuntimeEnvironment.getApplication();
        // A device without managed configuration answers an empty bundle.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("hostPathPref", "http://127.0.0.1:" + port).putString("tenantIdPref", "demo").commit();
    }

    /** Runs the main looper until the activity has started one of the given class, or fails. */
    public static Intent waitForStart(Activity from, Class<?> wanted) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(wanted.getName())) {
                    return next;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(wanted.getSimpleName() + " was not started");
    }

    /** Runs the main looper for a while, so that background calls can answer. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private TestDevice() {
    }
}
