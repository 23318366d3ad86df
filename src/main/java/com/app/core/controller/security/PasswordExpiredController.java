package com.app.core.controller.security;

import com.client.app.core.view.DialogDefinition;
import com.eldato.android.activity.PasswordExpiredActivity;
import com.eldato.android.controller.ActivityController;

/**
 * Controller of the expired-password screen. LogonController starts PasswordExpiredActivity with
 * this controller in its context before running it, so display does not start it again.
 */
public class PasswordExpiredController extends ActivityController {

    public static String TAG = PasswordExpiredController.class.getName();

    public PasswordExpiredController(DialogDefinition dialogDefinition) {
        super(TAG, dialogDefinition);
    }

    @Override
    public void display() {
        // the activity is already started
    }

    @Override
    protected Class<?> getActivityClass() {
        return PasswordExpiredActivity.getExpiredActivityClass();
    }
}
