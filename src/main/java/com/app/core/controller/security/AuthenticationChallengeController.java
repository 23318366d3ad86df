package com.app.core.controller.security;

import com.client.app.core.view.DialogDefinition;
import com.eldato.android.activity.TwoFactorAuthActivity;
import com.eldato.android.controller.ActivityController;

/**
 * Controller of the authentication challenge screen. LogonController starts TwoFactorAuthActivity
 * with this controller in its context before running it, so display does not start it again.
 */
public class AuthenticationChallengeController extends ActivityController {

    public static String TAG = AuthenticationChallengeController.class.getName();

    public AuthenticationChallengeController(DialogDefinition dialogDefinition) {
        super(TAG, dialogDefinition);
    }

    @Override
    public void display() {
        // the activity is already started
    }

    @Override
    protected Class<?> getActivityClass() {
        return TwoFactorAuthActivity.getTwoFactorActivityClass();
    }
}
