/*
 * Runs a password change for one user. display shows the message screen while error messages are
 * queued and the password entry screen otherwise. changePassword either queues a mismatch message
 * or sends the old and new passwords through the session in the background. A service error is
 * added as a message, which shows the message screen; finishing that screen clears the messages
 * and returns to password entry. Success finishes the calling activity, shows a toast and closes
 * the controller, while I/O or JSON failures show an error and close it.
 */
package com.eldato.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.app.core.AppException;
import com.app.core.ClientException;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.NoOpCallback;
import com.eldato.android.activity.ChallengeEnterPasswordActivity;
import com.eldato.android.activity.ChallengeUserMessagesActivity;
import com.eldato.model.ChallengeResponse;
import com.eldato.model.UserMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ChangePasswordController asks the user for the old and new password and
 * shows any error messages returned for the change.
 */

public class ChangePasswordController extends ActivityController implements ChallengeHandler {
    public static String TAG = ChangePasswordController.class.getName();

    /**
     * Messages queued for the user. Any entry makes display choose the message screen, and reload
     * empties the list.
     */
    private List<String> messages = new ArrayList<String>();
    /**
     * Nothing in this class adds to this list, so getChallenges returns it empty unless a caller
     * fills it.
     */
    private List<UserMessage> challenges = new ArrayList<UserMessage>();
    private final String userName;

    public ChangePasswordController(String userName) {
        super(TAG, new NoOpCallback(TAG));
        this.userName = userName;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public List<UserMessage> getChallenges() {
        return challenges;
    }

    /**
     * Clearing the messages first is what makes display pick the password entry screen again.
     */
    public void reload() {
        // Reload the request and give the user another shot
        this.messages.clear();
        display();
    }

    @Override
    public void onFinished(Activity activity) {
        // The message screen is finished before reload starts the entry screen, so the finished
        // screen is not left beneath the new one.
        finishActivity(activity);
        reload();
    }

    @Override
    protected Class<?> getActivityClass() {
        return null;
    }

    protected boolean hasMessages() {
        return !this.messages.isEmpty();
    }

    /**
     * Each added message starts another message screen through display, even if one is already
     * showing.
     */
    protected void addMessage(String msg) {
        this.messages.add(msg);
        display();
    }

    protected void addMessages(List<String> messages) {
        this.messages.addAll(messages);
        display();
    }

    @Override
    public void display() {
        if (hasMessages()) {
            getApp().getCurrentContext().startActivity(createIntent(ChallengeUserMessagesActivity.class));
        } else {
            getApp().getCurrentContext().startActivity(createIntent(ChallengeEnterPasswordActivity.class));
        }
    }

    /**
     * newPassword must not be null, because equals is called on it. The repeat check runs on the
     * calling thread; only the service call goes through runWithProgress.
     */
    public void changePassword(final String oldPassword, final String newPassword, final String repeatPassword, final Activity activity) {
        if (!newPassword.equals(repeatPassword)) {
            addMessages(Arrays.asList("The new password does not match the re-typed new password."));
        } else {
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Null passwords are sent as empty strings, and no challenge list is
                        // passed.
                        ChallengeResponse response = getSession().invokeService(nullToEmpty(oldPassword), nullToEmpty(newPassword), null);
                        if (response.getException() != null) {
                            addMessage(response.getException().getMessage());
                        } else {
                            // The activity is finished before onPasswordChanged closes the
                            // controller.
                            finishActivity(activity);
                            onPasswordChanged();
                        }
                    } catch (IOException | JSONException clientException) {
                        clientException.printStackTrace();
                        AlertHelper.showError(new AppException(clientException.getMessage()));
                        close();
                    }
                }
            };

            AlertHelper.runWithProgress(work, "Working", "please wait");
        }
    }

    /**
     * Every screen this controller starts, message or entry, carries the flag asking it to prompt
     * for the old password.
     */
    @Override
    protected Intent createIntent(Class<?> activityClass) {
        Intent intent = super.createIntent(activityClass);
        intent.putExtra("INTENT_ID_PROMPT_OLD_PASSWORD", true);
        return intent;
    }

    protected void onPasswordChanged() {
        AlertHelper.showToast("Password change completed normally");
        close();
    }

    private void finishActivity(Activity activity) {
        if (activity != null) activity.finish();
    }

    private String nullToEmpty(String value) {
        return (value == null ? "" : value);
    }
}
