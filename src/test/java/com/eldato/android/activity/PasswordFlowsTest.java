package com.eldato.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Expired password, authentication challenge and forgotten password, from the logon screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowsTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void expiredPasswordIsChangedAndTheHomeScreenOpens() throws Exception {
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("bob");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("old-pass");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        Intent next = TestDevice.waitForStart(logon, PasswordExpiredActivity.class);
        PasswordExpiredActivity expired = Robolectric.buildActivity(PasswordExpiredActivity.class, next).setup().get();
        TestDevice.waitForAlert("Password expired").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty new password: the server's message, and the form again with what was typed.
        AlertDialog form = TestDevice.waitForAlert("Password Expired for: bob");
        editTexts(form.getWindow().getDecorView(), new java.util.ArrayList<EditText>()).get(0).setText("old-pass");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = TestDevice.waitForAlert("Change Password Error");
        System.out.println(System.currentTimeMillis() + " MSG " + shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form = TestDevice.waitForAlert("Password Expired for: bob");
        java.util.List<EditText> fields = editTexts(form.getWindow().getDecorView(), new java.util.ArrayList<EditText>());
        System.out.println(System.currentTimeMillis() + " OLD " + fields.get(0).getText());
        fields.get(1).setText("new-pass");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent home = TestDevice.waitForStart(expired, WorkbenchActivity.class);
        System.out.println(System.currentTimeMillis() + " HOME");assertNotNull(home);
    }

    @Test
    public void challengeAnswerCreatesTheSession() throws Exception {
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("carol");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("secret");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        Intent next = TestDevice.waitForStart(logon, TwoFactorAuthActivity.class);
        TwoFactorAuthActivity challenge = Robolectric.buildActivity(TwoFactorAuthActivity.class, next).setup().get();
        AlertDialog question = TestDevice.waitForAlert("Authentication question");
        System.out.println("PROMPT " + TestDevice.findText(question.getWindow().getDecorView(), "Enter the code sent to your phone"));
        editTexts(question.getWindow().getDecorView(), new java.util.ArrayList<EditText>()).get(0).setText("4711");
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(TestDevice.waitForStart(challenge, WorkbenchActivity.class));
    }

    @Test
    public void wrongChallengeAnswerShowsTheServersMessage() throws Exception {
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("carol");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("secret");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        Intent next = TestDevice.waitForStart(logon, TwoFactorAuthActivity.class);
        TwoFactorAuthActivity challenge = Robolectric.buildActivity(TwoFactorAuthActivity.class, next).setup().get();
        AlertDialog question = TestDevice.waitForAlert("Authentication question");
        editTexts(question.getWindow().getDecorView(), new java.util.ArrayList<EditText>()).get(0).setText("1234");
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = TestDevice.waitForAlert("Authentication Error");
        System.out.println("MSG " + shadowOf(error).getMessage());
        System.out.println("FINISHING " + challenge.isFinishing());
        for (Intent i; (i = shadowOf(challenge).getNextStartedActivity()) != null;) System.out.println("STARTED " + i);
        for (Intent i; (i = shadowOf(logon).getNextStartedActivity()) != null;) System.out.println("STARTEDL " + i);
    }

    @Test
    public void forgotPasswordWalksTheChallenges() throws Exception {
        useFlavor(new ForgotPasswordFlavor());
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("alice");
        logon.findViewById(R.id.cForgotPassword).performClick();
        GmlViewActivity screen = next(logon, ChallengeEnterEmailActivity.class);
        dump(screen.getWindow().getDecorView(), "");
        // A wrong answer: the server's message, then the question again.
        screen = answer(screen, "bob@example.invalid", ChallengeUserMessagesActivity.class);
        System.out.println("WRONG " + TestDevice.findText(screen.getWindow().getDecorView(), "Messages:"));
        dump(screen.getWindow().getDecorView(), "");
        TestDevice.findText(screen.getWindow().getDecorView(), "Continue").performClick();
        screen = next(screen, ChallengeEnterEmailActivity.class);
        screen = answer(screen, "alice@example.invalid", ChallengeUserMessagesActivity.class);
        dump(screen.getWindow().getDecorView(), "");
        TestDevice.findText(screen.getWindow().getDecorView(), "Continue").performClick();
        TestDevice.settle();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + screen.isFinishing());
    }

    @Test
    public void expiringPasswordIsChangedFromTheHomeScreen() throws Exception {
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("dave");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("secret");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        AlertDialog offer = null;
        for (int i = 0; i < 150 && offer == null; i++) {
            TestDevice.settle();
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("expires")) offer = (AlertDialog) d;
            }
        }
        System.out.println("OFFER " + shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GmlViewActivity screen = next(logon, ChallengeEnterPasswordActivity.class);
        dump(screen.getWindow().getDecorView(), "");
        screen = passwords(screen, "secret", "new-secret", "new-secert", ChallengeUserMessagesActivity.class);
        dump(screen.getWindow().getDecorView(), "");
        TestDevice.findText(screen.getWindow().getDecorView(), "Continue").performClick();
        screen = next(screen, ChallengeEnterPasswordActivity.class);
        screen.getClass();
        passwords(screen, "secret", "new-secret", "new-secret", null);
        TestDevice.settle();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + screen.isFinishing());
    }

    private static GmlViewActivity passwords(GmlViewActivity screen, String old, String new1, String new2, Class<? extends GmlViewActivity> then) throws Exception {
        java.util.List<EditText> fields = editTexts(screen.getWindow().getDecorView(), new java.util.ArrayList<EditText>());
        fields.get(0).setText(old);
        fields.get(1).setText(new1);
        fields.get(2).setText(new2);
        TestDevice.findText(screen.getWindow().getDecorView(), "Continue").performClick();
        return then == null ? null : next(screen, then);
    }

    private static GmlViewActivity answer(GmlViewActivity screen, String text, Class<? extends GmlViewActivity> then) throws Exception {
        editTexts(screen.getWindow().getDecorView(), new java.util.ArrayList<EditText>()).get(0).setText(text);
        TestDevice.findText(screen.getWindow().getDecorView(), "Continue").performClick();
        return next(screen, then);
    }

    private static GmlViewActivity next(android.app.Activity from, Class<? extends GmlViewActivity> screen) throws Exception {
        GmlViewActivity started = Robolectric.buildActivity(screen, TestDevice.waitForStart(from, screen)).setup().get();
        TestDevice.settle();
        return started;
    }

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            dump(((ViewGroup) v).getChildAt(i), ind + "  ");
        }
    }

    @org.junit.After
    public void defaultFlavor() throws Exception {
        useFlavor(null);
    }

    /** A flavor that offers the forgot-password link, as a branded build of the app may. */
    static class ForgotPasswordFlavor extends com.eldato.android.FlavorProvider {
        @Override
        public com.eldato.android.controller.ActivityController getForgotPasswordController(String pUserId) {
            return new com.eldato.android.controller.ResetPasswordController(
                    com.eldato.android.controller.ResetPasswordController.PasswordEventType.forgot, pUserId);
        }
    }

    private static void useFlavor(com.eldato.android.FlavorProvider flavor) throws Exception {
        java.lang.reflect.Field instance = com.eldato.android.FlavorProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, flavor);
    }

    private static java.util.List<EditText> editTexts(View view, java.util.List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            editTexts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
