/*
 * Drives the delegate activity end to end under Robolectric. Started with a launcher index, it
 * first hands over to the logon screen, and after a successful logon it opens the matching
 * launcher entry as a tabbed form page. Started activities are not launched by the test runner, so
 * each started intent is taken from the starting activity and built by hand. Returning to an
 * activity is imitated with pause and resume.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The work delegate an outside app starts: logon if needed, then the launcher entry it names. */
@RunWith(RobolectricTestRunner.class)
public class WorkDelegateTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void delegateLogsOnAndOpensItsLauncherEntry() throws Exception {
        // Index 1 selects the second launcher entry, and the title asserted below is the one that
        // entry must open.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WorkDelegateActivity.class).putExtra("launcherIndex", 1);
        ActivityController<WorkDelegateActivity> delegate = Robolectric.buildActivity(WorkDelegateActivity.class, start).setup();
        // With no session yet, the delegate's first start is the logon screen, so its intent is
        // built and set up here to fill in the form.
        LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, TestDevice.waitForStart(delegate.get(), LogonActivity.class)).setup().get();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("alice");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("secret");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        // Logon completes asynchronously, so the device is settled for up to ten rounds until the
        // screen finishes. The cap ends the wait on a failed logon, and the assertion below then
        // reports it.
        for (int i = 0; i < 10 && !logon.isFinishing(); i++) {
            TestDevice.settle();
        }
        assertTrue(logon.isFinishing());
        // The logon screen closed: the delegate is shown again and opens the second entry.
        delegate.pause().resume();
        // follow picks up the activity the delegate started on resume, so the title depends on the
        // index passed at start.
        TabbedFormActivity page = TestDevice.follow(delegate.get(), TabbedFormActivity.class);
        assertEquals("Sales overview", page.getTitle().toString());
        // Back from the page, the delegate finishes.
        delegate.pause().resume();
        assertTrue(delegate.get().isFinishing());
    }
}
