/*
 * Runs a forgot-password or expiring-password exchange with the session as a loop of requests and
 * answers. Each request sends the current challenge events. The response replaces the events and
 * user messages; it fails if an event type is unsupported and no messages came back, and otherwise
 * either asks for more input or completes with a toast and close. display shows the message screen
 * while any messages exist, else the screen for the next unanswered supported event, else closes.
 * Answers are stored on their event and its type is marked skipped; once no event is left
 * unskipped, the events are sent again in the background.
 */
package com.eldato.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.app.core.AppException;
import com.app.core.ClientApplication;
import com.app.core.ClientException;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.NoOpCallback;
import com.eldato.android.activity.ChallengeEnterEmailActivity;
import com.eldato.android.activity.ChallengeUserMessagesActivity;
import com.eldato.model.Challenge;
import com.eldato.model.ChallengeResponse;
import com.eldato.model.UserMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * ResetPasswordController handles both forgot password challenges
 * and expiring password challenges.
 *
 * It asks the user for every supported challenge that is still pending
 * and completes once no more challenges are pending.
 */

public class ResetPasswordController extends ActivityController implements ChallengeHandler {

    /**
     * pass1 is the first request, made from open, and never starts a screen. Later requests use
     * passN and call display when work is pending.
     */
    public enum PasswordStage {
        pass1, passN
    }

    public enum PasswordEventType {
        expiring,
        forgot
    }

    public static final String TAG = ResetPasswordController.class.getName();
    /**
     * Event types this controller can answer. open adds them to supported, and
     * getActivityForChallenge maps this one to the email screen.
     */
    private static final String[] requiredFields = new String[]{"EMAIL_ADDRESS_REQUIRED"};
    /**
     * Empty, so addNoFields adds nothing to requested, and refreshSkipped leaves skipped empty at
     * each request.
     */
    private static final String[] NO_FIELDS = new String[]{};

    private PasswordEventType passwordEventType;
    private List<String> messages = new ArrayList<String>();
    private List<UserMessage> challenges = new ArrayList<UserMessage>();
    /**
     * Challenge events from the last response. They go back with the next request, carrying any
     * responses set by submitChallenge.
     */
    private List<Challenge> events = new ArrayList<Challenge>();
    /**
     * Types that refreshSkipped marks skipped again at every request.
     */
    private ArrayList<String> requested = new ArrayList<String>();
    /**
     * Types answered since the last request. hasUnhandledEvents, nextPendingEvent and findEvent
     * all pass over them.
     */
    private ArrayList<String> skipped = new ArrayList<String>();
    private ArrayList<String> supported = new ArrayList<String>();
    private String oldPassword;
    private String newPassword;
    private String email;
    private boolean expiring;
    /**
     * At most one screen is held. dismissActivity finishes it and clears the field, so it is
     * finished only once.
     */
    private Activity activity;

    /**
     * Leaves passwordEventType null, so requestPassword would throw the unhandled-type
     * ClientException.
     */
    protected ResetPasswordController() {
        super(null, null);
    }

    /**
     * A controller for one password event; for the forgot flow the email is the user id typed on
     * the logon screen.
     */
    public ResetPasswordController(PasswordEventType passwordEventType, String email) {
        super(TAG, new NoOpCallback(TAG));
        this.passwordEventType = passwordEventType;
        this.email = email;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public List<String> getMessages() {
        return messages;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public List<UserMessage> getChallenges() {
        return challenges;
    }

    public boolean isExpiring() {
        return this.passwordEventType == PasswordEventType.expiring;
    }

    public boolean isForgot() {
        return this.passwordEventType == PasswordEventType.forgot;
    }

    @Override
    public void open() throws ClientException, JSONException, IOException {
        super.open();
        // supported is filled before the first request, so getUnhandledNames already treats
        // EMAIL_ADDRESS_REQUIRED as handled.
        addRequiredFields();
        addNoFields();
        refreshSkipped();

        try {

            if (isForgot()) {
                // In the forgot flow the email becomes the credential user, with a null password,
                // before the limited request.
                ClientApplication.getInstance().setCredentials(this.getEmail(), (String) null);
            }
            requestPassword(PasswordStage.pass1);
        } catch (Exception ex) {
            ClientException.fromException(ex);
        }
    }

    @Override
    public void onFinished(Activity a) {
        // Both message lists are cleared first, so display moves past the message screen. The
        // event list is left as it is.
        this.challenges.clear();
        this.messages.clear();
        this.attachActivity(a);
        // Forced resets drop every event and request again. Otherwise unanswered events are shown,
        // and with none left the reset is reported complete.
        if (isForced()) {
            // clear out challenges of anything we weren't handling
            events.clear();
            challenges.clear();
            requestNewPassword();
        } else if (hasUnhandledEvents()) {
            display();
        } else {
            dismissActivity();
            completeReset();
        }
    }

    @Override
    protected Class<?> getActivityClass() {
        return null;
    }

    protected boolean hasEvents() {
        return !this.events.isEmpty();
    }

    protected boolean hasMessages() {
        return !this.messages.isEmpty();
    }

    protected boolean hasPendingWork() {
        return hasChallenges() || hasEvents();
    }

    /**
     * Whether any event has not been answered or skipped yet.
     */
    protected boolean hasUnhandledEvents() {
        boolean hasUnhandled = false;
        for (Challenge event : this.events) {
            if (!skipped.contains(event.getChallengeType())) {
                hasUnhandled = true;
                break;
            }
        }
        return hasUnhandled;
    }

    /**
     * Whether the last response carried user messages to display.
     */
    protected boolean hasChallenges() {
        return !this.challenges.isEmpty();
    }

    @Override
    public void display() {
        // The attached screen is always finished before the next one is started.
        dismissActivity();
        if (!hasChallenges() && !hasMessages()) {
            Challenge event = nextPendingEvent();
            if (event != null) {
                Class<?> intentClass = getActivityForChallenge(event.getChallengeType());
                getApp().getCurrentContext().startActivity(createIntent(intentClass, event.getChallengeType()));
            } else {
                close();
            }
        } else {
            getApp().getCurrentContext().startActivity(createIntent(ChallengeUserMessagesActivity.class));
        }
    }

    protected ChallengeResponse requestPassword(PasswordStage passwordStage) throws ClientException, JSONException, IOException {

        ChallengeResponse response = null;
        // skipped is rebuilt from requested, so answers marked in the previous round no longer
        // hide their events.
        this.refreshSkipped();

        if (isForgot()) {
            // The forgot flow sends the tenant id and the email. The expiring flow sends both
            // passwords, with null sent as an empty string.
            response = getSession().invokeLimitedService(getCurrentUserName(), this.getEmail(), events);
        } else if (isExpiring()) {
            response = getSession().invokeService(nullToEmpty(oldPassword), nullToEmpty(newPassword), events);
        } else {
            throw new ClientException("Unhandled type of password event: " + passwordEventType);
        }

        dismissActivity();

        if (response != null) {
            if (response.getException() != null) {
                // A service error becomes a ClientException, and the events and messages from
                // before are kept.
                throw new ClientException(response.getException().getMessage());
            } else {
                // The response's events and user messages replace the old ones; a null list from
                // the response leaves the matching list empty.
                events.clear();
                challenges.clear();

                if (response.getChallenges() != null) {
                    events.addAll(response.getChallenges());
                }

                if (response.getUserMessages() != null) {
                    challenges.addAll(response.getUserMessages());
                }

                List<String> unhandled = getUnhandledNames();
                // Example: events EMAIL_ADDRESS_REQUIRED and X with no user messages gives
                // unhandled [X], which throws "Do not know how to handle challenge: X". If user
                // messages came back, X is tolerated and the messages are shown.
                if (!unhandled.isEmpty() && !hasChallenges()) {
                    throw new ClientException("Do not know how to handle challenge: " + join(unhandled));
                } else if (hasPendingWork()) { // We have to ask the user for responses
                    // On pass1 no screen is started here.
                    if (passwordStage != PasswordStage.pass1) {
                        display();
                    }

                } else {
                    // the reset must have succeeded...
                    this.completeReset();
                }
            }
        }
        return response;
    }

    public void submitEmail(String email, Activity callingActivity) {
        submitChallenge("EMAIL_ADDRESS_REQUIRED", email, callingActivity);
    }

    /**
     * Runs the request on the calling thread, unlike requestNewPassword. On a mismatch, display
     * finishes the attached screen and shows the message.
     */
    public void changePassword(String newPass, String retypedPass, Activity callingActivity) {
        attachActivity(callingActivity);

        if (!newPass.equals(retypedPass)) {
            addMessages(Arrays.asList("The new password does not match the re-typed new password."));
        } else {
            // The old password is set to null, which the expiring flow sends as an empty string.
            setPasswords((String) null, newPass);
            try {
                requestPassword(PasswordStage.passN);
            } catch (ClientException | IOException | JSONException clientException) {
                clientException.printStackTrace();
                AlertHelper.showError(new AppException(clientException.getMessage()));
                close();
            }
        }
    }

    protected void addSupported(final String name) {
        supported.add(name);
    }

    protected void addRequested(String name) {
        requested.add(name);
    }

    protected void addSkipped(String name) {
        skipped.add(name);
    }

    protected void addRequiredFields() {
        for (String s : requiredFields) {
            addSupported(s);
        }
    }

    protected void addNoFields() {
        for (String s : NO_FIELDS) {
            addRequested(s);
        }
    }

    protected void refreshSkipped() {
        skipped.clear();
        for (String particular : requested) {
            addSkipped(particular);
        }
    }

    protected boolean isForced() {
        return this.expiring;
    }

    /**
     * The toast text depends only on whether this is the forgot flow.
     */
    protected void completeReset() {
        if (this.isForgot()) {
            AlertHelper.showToast("Forgot password completed normally");
        } else {
            AlertHelper.showToast("Reset password completed normally");
        }
        close();
    }

    protected void addMessages(List<String> messages) {
        this.messages.addAll(messages);
        display();
    }

    protected Intent createIntent(Class<?> intentClass, String eventName) {
        // The challenge type is sent as an extra so the screen knows which event it answers.
        Intent intent = createIntent(intentClass);
        intent.putExtra("INTENT_ID_CHALLENGE_TYPE", eventName);
        return intent;
    }

    protected Class<?> getActivityForChallenge(String challengeName) {
        Class<?> result = null;

        if (challengeName.equals("EMAIL_ADDRESS_REQUIRED")) {
            result = ChallengeEnterEmailActivity.class;
        }
        return result;
    }

    /**
     * Returns the first event, in response order, whose type is supported and not skipped.
     * Unsupported and unskipped events are passed over.
     */
    protected Challenge nextPendingEvent() {
        Challenge result = null;

        Iterator<Challenge> i = this.events.iterator();
        while (i.hasNext()) {
            result = i.next();

            if (skipped.contains(result.getChallengeType())) {
                continue;
            } else if (supported.contains(result.getChallengeType())) {
                return result;
            }
        }
        return null;
    }

    /**
     * Unhandled events are defined as those not in the supported
     * list.
     */
    protected List<String> getUnhandledNames() {
        ArrayList<String> eventNames = new ArrayList<String>();
        for (Challenge event : this.events) {
            if (supported.contains(event.getChallengeType())) {
                continue;
            } else {
                eventNames.add(event.getChallengeType());
            }
        }
        return eventNames;
    }

    /**
     * Skipped events are never returned. A second answer for the same type before the next request
     * therefore finds nothing.
     */
    protected Challenge findEvent(String name) {
        Challenge result = null;

        Iterator<Challenge> i = this.events.iterator();
        while (i.hasNext()) {
            result = i.next();
            if (skipped.contains(result.getChallengeType())) {
                continue;
            } else if (result.getChallengeType().equals(name)) {
                return result;
            }
        }
        return null;
    }

    protected void dismissActivity() {
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    protected void setPasswords(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    /**
     * Requests the next password step in the background.
     */
    protected void requestNewPassword() {
        // Sends the passN request in the background with a progress message. Errors are shown and
        // then the controller is closed.
        Runnable newPassword = new Runnable() {
            @Override
            public void run() {
                try {
                    requestPassword(PasswordStage.passN);
                } catch (ClientException | IOException | JSONException clientException) {
                    clientException.printStackTrace();
                    AlertHelper.showError(new AppException(clientException.getMessage()));
                    close();
                }
            }
        };

        AlertHelper.runWithProgress(newPassword, "Working", "please wait");
    }

    /**
     * Example: with events [EMAIL_ADDRESS_REQUIRED], submitting an email skips that type. That
     * leaves nothing unhandled, so the events are sent in a new background request.
     */
    protected void submitChallenge(String challengeKey, String response, Activity callingActivity) {
        attachActivity(callingActivity);

        Challenge event = findEvent(challengeKey);
        event.setChallengeResponse(response);
        addSkipped(event.getChallengeType());

        if (hasUnhandledEvents()) {
            display();
        } else {
            requestNewPassword();
        }
    }

    /**
     * Any earlier screen is finished before the new one is held.
     */
    private void attachActivity(Activity callingActivity) {
        dismissActivity();
        activity = callingActivity;
    }

    /**
     * Example: ["A", "B"] gives "A, B", with no separator after the last name; an empty list gives
     * an empty string.
     */
    private String join(List<String> names) {
        StringBuilder bldr = new StringBuilder();
        int index = 0;
        for (String s : names) {
            bldr.append(s);
            index++;
            if (index < names.size()) {
                bldr.append(", ");
            }
        }
        return bldr.toString();
    }

    /**
     * The user name sent by the forgot request is the resolved tenant id.
     */
    private String getCurrentUserName() throws JSONException, IOException {
        return ClientApplication.getInstance().resolveTenantId();
    }

    private String nullToEmpty(String value) {
        return (value == null ? "" : value);
    }
}
