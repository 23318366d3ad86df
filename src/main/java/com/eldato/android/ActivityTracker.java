/*
 * Keeps static counts of created, started and resumed activities by raising each on one lifecycle
 * callback and lowering it on the matching one, so other code can ask whether any activity is in
 * the foreground. The counts only balance if the tracker is registered before the first activity
 * is created.
 */
package com.eldato.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    private static int startedCount = 0;
    private static int resumedCount = 0;
    private static int createdCount = 0;

    public static boolean hasResumedActivity()
    {
        // True between a resume and its matching pause.
        return resumedCount > 0;
    }

    public static int getCreatedCount()
    {
        return createdCount;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        createdCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        createdCount--;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        resumedCount--;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        resumedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        startedCount--;
    }
}
