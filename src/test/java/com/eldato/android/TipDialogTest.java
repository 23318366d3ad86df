package com.eldato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Tips shown over a list pane, once, as TipDialog decides. */
@RunWith(RobolectricTestRunner.class)
public class TipDialogTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        newProcess();
    }

    @Test
    public void listShowsItsTipOnceAndAConfirmedTipNeverAgain() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity list = TestDevice.openTile(home, "Customers", TabbedFormActivity.class);
        AlertDialog tip = TestDevice.waitForAlert("List Tip");
        assertEquals("You can long press on a list item for actions to execute against that list item.", shadowOf(tip).getMessage().toString());
        ((CheckBox) TestDevice.findText(tip.getWindow().getDecorView(), "Don't show this tip again")).setChecked(true);
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Opened again in the same process: no tip within five minutes of the last.
        backHome(list, home);
        list = TestDevice.openTile(home, "Customers", TabbedFormActivity.class);
        assertEquals(1, tipsShown());

        // In a new process the confirmed tip stays away; the list's next tip shows instead.
        newProcess();
        backHome(list, home);
        TestDevice.openTile(home, "Customers", TabbedFormActivity.class);
        AlertDialog next = TestDevice.waitForAlert("List Tip");
        assertTrue(shadowOf(next).getMessage().toString().startsWith("You can sort or filter fields in the list by tapping on the column heading."));
    }

    /** Back on the page closes it and shows the home screen again. */
    private static void backHome(TabbedFormActivity page, WorkbenchActivity home) throws InterruptedException {
        page.onBackPressed();
        TestDevice.settle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        TestDevice.settle();
    }

    private static int tipsShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "List Tip".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }

    /** Forgets the tips shown in this process, as a fresh start of the app does. */
    private static void newProcess() {
        ReflectionHelpers.<Set<?>>getStaticField(TipDialog.class, "shownTips").clear();
        ReflectionHelpers.setStaticField(TipDialog.class, "lastShownTime", 0L);
    }
}
