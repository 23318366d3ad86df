/*
 * Covers three failure paths on a logged-on device. The server closes a form's dialogs, so a
 * refresh opens the error popup. A forced close shows its message and then drops the application
 * provider. The server ends the user's sessions, so a refresh sends the user back to the logon
 * screen. The popup and forced-close screens are built by hand from the intents their caller
 * fired, and started polls for those intents, settling the device between polls.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The error popup, the forced close and a session the server lost, from a form page. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreensTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void closedServerWindowOpensTheErrorPopup() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Customers", TabbedFormActivity.class);
        // The server drops alice's open dialogs while the form still shows them, so the next call
        // from the form meets a closed window.
        TestDevice.server().closeDialogs("alice");
        TestDevice.clickMenu(page, "Refresh");
        // The popup is built from the intent the form page fired, and setup() runs it through
        // create, start and resume.
        ActivityController<ErrorPopupActivity> popup = Robolectric.buildActivity(ErrorPopupActivity.class, started(page, ErrorPopupActivity.class)).setup();
        // Turning the device recreates the popup, which shows the same error again.
        popup.recreate();
        // After recreate, the latest dialog is the one shown by the new popup instance, so the
        // asserts prove the error survives recreation.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Server", shadowOf(alert).getTitle().toString());
        assertEquals("The server-side window handler has been unexpectedly closed.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        // Pressing OK has to finish the popup itself, not just close its dialog.
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void forcedCloseShowsItsMessageAndShutsTheAppDown() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        // Called while the home screen is up; the test expects this to start ForcedCloseActivity
        // from the home screen.
        AndroidApplicationProvider.getInstance().startLoginActivity();
        ForcedCloseActivity closed = Robolectric.buildActivity(ForcedCloseActivity.class, started(home, ForcedCloseActivity.class)).setup().get();
        // The message is shown and the screen is already finishing at once; the shutdown of the
        // app comes separately, later.
        assertNotNull(TestDevice.findText(closed.getWindow().getDecorView(), "The application was closed."));
        assertTrue(closed.isFinishing());
        // The app shuts down two seconds later.
        Thread.sleep(2500);
        // The 2500 ms sleep passes the two-second delay with half a second to spare, and settle
        // then lets the delayed shutdown run.
        TestDevice.settle();
        assertNull(AndroidApplicationProvider.getInstance());
    }

    @Test
    public void lostSessionReturnsToLogonWithTheMessage() throws Exception {
        ActivityController<WorkbenchActivity> home = TestDevice.logonController("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home.get(), "Customers", TabbedFormActivity.class);
        // Home is paused and stopped by hand, as it would be under the form page, so that it can
        // later be restarted like a returning screen.
        home.pause().stop();
        TestDevice.server().endSessions("alice");
        TestDevice.clickMenu(page, "Refresh");
        AlertDialog alert = TestDevice.waitForAlert("Server");
        assertEquals("The server-side session handler has been unexpectedly closed.  Please log on again.",
                shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        // Confirming the message finishes the form page, which leaves the stopped home screen to
        // come back.
        assertTrue(page.isFinishing());
        // Back on the home screen, which signs out while it keeps laying itself out.
        home.restart().start().resume();
        TestDevice.settle();
        Intent logon = TestDevice.waitForStart(home.get(), LogonActivity.class);
        // Masking with the flag checks only the CLEAR_TOP bit, so the intent may also carry other
        // flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, logon.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(home.get().isFinishing());
    }

    /** Waits for the screen to start one of this class (these screens get no page context). */
    private static Intent started(android.app.Activity from, Class<?> screen) throws InterruptedException {
        // Each of up to 100 rounds settles the device and then drains every intent `from` has
        // started since the last round. Intents for other screens are thrown away. If no match
        // turns up, the test fails with an AssertionError naming the screen.
        for (int i = 0; i < 100; i++) {
            TestDevice.settle();
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
                if (next.getComponent().getClassName().equals(screen.getName())) {
                    return next;
                }
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }
}
