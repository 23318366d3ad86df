/*
 * Routes on launch after marking the session expired. With no created activities or no known
 * current activity, it starts the logon activity. If the current activity is a LogonActivity, it
 * starts the main activity; otherwise it only sets the connection online. It finishes itself in
 * every case.
 */
package com.eldato.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eldato.android.ActivityTracker;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.activity.NotificationRouterActivity;

public class NotificationRouterActivity extends Activity {
    private static String LOG_TAG = "ELDATO-MSG";

    public static Class<?> getNotificationActivityClass() {
        return NotificationRouterActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidApplicationProvider.setSessionExpired();


        Log.d(LOG_TAG, "(NotificationActivity) ApplicationLifeCycleManager.getTotalActivityCount(): " + ActivityTracker.getCreatedCount());
        Log.d(LOG_TAG, "(NotificationActivity) AndroidApplicationProvider.getInstance().getCurrentActivity().getActivity(): " + getCurrentActivity2());

        // If activities have not started, kick off the logon activity
        if (ActivityTracker.getCreatedCount() == 0 || getCurrentActivity2() == null) {
            startActivity(new Intent(this, LogonActivity.getLogonV2Class()));
        } else if (getCurrentActivity2() instanceof LogonActivity) {
            AndroidApplicationProvider.getInstance();
            AndroidApplicationProvider.startMainActivity();
        } else {
            AndroidApplicationProvider.getInstance().getConnection().setOnline(true);
        }

        finish();

    }

    /**
     * Returns null when either the provider singleton or its activity provider is absent, so both
     * cases count as having no current activity.
     */
    private Activity getCurrentActivity2() {
        return (AndroidApplicationProvider.getInstance() == null
                || AndroidApplicationProvider.getInstance().getActivityProvider() == null
                ) ? null : AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
    }

}
