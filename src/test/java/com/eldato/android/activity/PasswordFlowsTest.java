/*
 * Walks the password flows that branch off logon: an expired password changed in a dialog, an
 * authentication challenge answered in a dialog, and the forgot-password and expiring-password
 * paths, which pass through GML screens. Each step finds the next dialog or screen through
 * TestDevice's waits, fills its EditTexts in view-tree order and presses the positive button or
 * Continue. The user ID each test logs on with selects the flow, because the test server answers
 * each user differently.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Expired password, authentication challenge, forgotten and expiring password, from the logon
 * screen against the stand-in server (bob's password has expired, carol is challenged, dave's
 * password expires soon, alice answers the forgot-password challenge).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowsTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void expiredPasswordIsChangedAndTheHomeScreenOpens() throws Exception {
        PasswordExpiredActivity expired = TestDevice.follow(submit("bob", "old-pass"), PasswordExpiredActivity.class);
        // The first alert only announces the expiry; its positive button opens the change form.
        TestDevice.waitForAlert("Password expired").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty new password: the server's message, then the form again with what was typed.
        AlertDialog form = TestDevice.waitForAlert("Password Expired for: bob");
        // Field 0 takes the old password and field 1 the new one, which is left empty on this
        // first try.
        editTexts(form).get(0).setText("old-pass");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = TestDevice.waitForAlert("Change Password Error");
        assertEquals("The new password may not be blank.", shadowOf(error).getMessage().toString());
        // Dismissing the error brings back the same form, with the old password still in field 0.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form = TestDevice.waitForAlert("Password Expired for: bob");
        assertEquals("old-pass", editTexts(form).get(0).getText().toString());
        editTexts(form).get(1).setText("new-pass");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A non-blank new password leads straight to the home screen.
        assertNotNull(TestDevice.waitForStart(expired, WorkbenchActivity.class));
    }

    @Test
    public void challengeAnswerCreatesTheSession() throws Exception {
        TwoFactorAuthActivity challenge = TestDevice.follow(submit("carol", "secret"), TwoFactorAuthActivity.class);
        AlertDialog question = TestDevice.waitForAlert("Authentication question");
        assertNotNull(TestDevice.findText(question.getWindow().getDecorView(), "Enter the code sent to your phone"));
        // "4711" is the answer the server accepts; the "1234" in the next test is rejected.
        editTexts(question).get(0).setText("4711");
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(TestDevice.waitForStart(challenge, WorkbenchActivity.class));
    }

    @Test
    public void wrongChallengeAnswerShowsTheServersMessage() throws Exception {
        TwoFactorAuthActivity challenge = TestDevice.follow(submit("carol", "secret"), TwoFactorAuthActivity.class);
        AlertDialog question = TestDevice.waitForAlert("Authentication question");
        editTexts(question).get(0).setText("1234");
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = TestDevice.waitForAlert("Authentication Error");
        assertEquals("The answer is not correct.", shadowOf(error).getMessage().toString());
        // A wrong answer ends the challenge screen instead of asking again.
        assertTrue(challenge.isFinishing());
    }

    @Test
    public void forgotPasswordWalksTheServersChallenges() throws Exception {
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("alice");
        // The forgot-password link is visible once a user ID is filled in.
        assertEquals(View.VISIBLE, logon.findViewById(R.id.cForgotPassword).getVisibility());
        logon.findViewById(R.id.cForgotPassword).performClick();
        // Each screen in this walk is a GmlViewActivity reached through follow from the screen
        // before it.
        GmlViewActivity screen = TestDevice.follow(logon, ChallengeEnterEmailActivity.class);
        // A wrong answer: the server's message, then its question again.
        screen = answer(screen, ChallengeUserMessagesActivity.class, "bob@example.invalid");
        assertNotNull(findStart(screen, "The answer to \"E-mail address of your account\" is not correct."));
        // Continue on the message screen returns to the e-mail question for another try.
        screen = press(screen, "Continue", ChallengeEnterEmailActivity.class);
        screen = answer(screen, ChallengeUserMessagesActivity.class, "alice@example.invalid");
        assertNotNull(findStart(screen, "A new password has been sent to alice@example.invalid."));
        // With null, press only settles, because this last Continue starts no screen and ends the
        // flow with a toast.
        press(screen, "Continue", null);
        assertEquals("Forgot password completed normally", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void expiringPasswordIsOfferedAndChanged() throws Exception {
        LogonActivity logon = submit("dave", "secret");
        // The offer is found by its exact message text, whatever its title.
        AlertDialog offer = waitForMessage("Your password expires in 3 days. Do you want to change it now?");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GmlViewActivity screen = TestDevice.follow(logon, ChallengeEnterPasswordActivity.class);
        // Typed twice, differently: the code's message, then the password screen again.
        screen = answer(screen, ChallengeUserMessagesActivity.class, "secret", "new-secret", "new-secert");
        assertNotNull(findStart(screen, "The new password does not match the re-typed new password."));
        screen = press(screen, "Continue", ChallengeEnterPasswordActivity.class);
        // With matching passwords no further screen starts, so then is null.
        answer(screen, null, "secret", "new-secret", "new-secret");
        assertEquals("Password change completed normally", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    private static LogonActivity submit(String user, String password) {
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText(user);
        ((EditText) logon.findViewById(R.id.cPassword)).setText(password);
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        return logon;
    }

    /** Types the texts into the screen's fields in order and presses Continue. */
    private static GmlViewActivity answer(GmlViewActivity screen, Class<? extends GmlViewActivity> then, String... texts) throws Exception {
        // Fields come in depth-first view order, so texts[i] goes to the i-th EditText. More texts
        // than fields throws IndexOutOfBoundsException.
        List<EditText> fields = editTexts(screen.getWindow().getDecorView(), new ArrayList<EditText>());
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        return press(screen, "Continue", then);
    }

    /** Presses the screen's button and returns the screen it starts (none: waits a while). */
    private static GmlViewActivity press(GmlViewActivity screen, String button, Class<? extends GmlViewActivity> then) throws Exception {
        TestDevice.findText(screen.getWindow().getDecorView(), button).performClick();
        // With no next screen expected, a single settle stands in for following one, and null is
        // returned.
        if (then == null) {
            TestDevice.settle();
            return null;
        }
        return TestDevice.follow(screen, then);
    }

    private static AlertDialog waitForMessage(String message) throws InterruptedException {
        // Up to 50 rounds, each settling first and then scanning every shown dialog. Only an
        // AlertDialog that is showing and whose message equals the text exactly matches; a null
        // message becomes "null".
        for (int i = 0; i < 50; i++) {
            TestDevice.settle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        throw new AssertionError("no alert " + message);
    }

    private static View findStart(GmlViewActivity screen, String start) {
        // Matches by prefix, so a message only has to start with the given text.
        return TestDevice.findTextStarting(screen.getWindow().getDecorView(), start);
    }

    private static List<EditText> editTexts(AlertDialog dialog) {
        return editTexts(dialog.getWindow().getDecorView(), new ArrayList<EditText>());
    }

    /**
     * Preorder walk: a view is added before its children. For a view that is not a ViewGroup the
     * loop condition fails at once, which ends the recursion.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            editTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
