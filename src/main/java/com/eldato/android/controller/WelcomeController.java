/*
 * Starts the app console activity; its callback is created with the LauncherImageController tag
 * rather than this class's own tag.
 */
package com.eldato.android.controller;

import com.eldato.android.NoOpCallback;
import com.eldato.android.activity.AppConsoleActivity;

public class WelcomeController extends ActivityController {

    public static String TAG = WelcomeController.class.getName();

    public WelcomeController() {
        super(TAG, new NoOpCallback(LauncherImageController.TAG));
    }

    @Override
    protected Class<?> getActivityClass() {
        return AppConsoleActivity.getActivityClass();
    }

}
