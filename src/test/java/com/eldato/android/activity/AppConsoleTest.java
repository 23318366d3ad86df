/*
 * Runs the app console end to end with diagnostics switched on: a failed logon and then a good one
 * leave entries behind, and three taps on the home logo open the console. The test checks the
 * console's two page titles and their entries, applies a text filter to the first page, and clears
 * each page in turn. editText finds the filter dialog's input field by walking its view tree,
 * because the field is reached through the dialog's window rather than by id.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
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
import org.robolectric.RuntimeEnvironment;

/** The app console, opened by tapping the home screen's logo with diagnostics on. */
@RunWith(RobolectricTestRunner.class)
public class AppConsoleTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        // commit() writes the preference at once rather than in the background, so diagnostics are
        // on before the test starts any screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("diagnosticsPref", true).commit();
    }

    @Test
    public void logoTapsOpenTheConsoleWithItsPages() throws Exception {
        // The wrong password is deliberate. It gives the server a failed logon whose message is
        // later looked for on the stack trace page.
        LogonActivity logon = TestDevice.start();
        ((EditText) logon.findViewById(R.id.cUserId)).setText("alice");
        ((EditText) logon.findViewById(R.id.cPassword)).setText("wrong");
        ((Button) logon.findViewById(R.id.cLogonButton)).performClick();
        // The error alert is dismissed before the real logon so that it does not sit over the next
        // screen.
        TestDevice.waitForAlert("Logon Error").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        View logo = home.findViewById(R.id.cTopLogoImage);
        // The logo is tapped three times in a row, and the console is only looked for after the
        // third tap.
        logo.performClick();
        logo.performClick();
        logo.performClick();
        // waitForStart hands back the intent the home screen fired; setup() builds the console
        // from it through create, start and resume.
        AppConsoleActivity console = Robolectric.buildActivity(AppConsoleActivity.class,
                TestDevice.waitForStart(home, AppConsoleActivity.class)).setup().get();
        TestDevice.settle();
        // The recent calls and the server's trace of the failed logon.
        ViewPager pager = (ViewPager) console.findViewById(R.id.cViewPager);
        // Page 0 holds the API calls and page 1 the stack traces, and the later clears rely on
        // this order.
        assertEquals("Eldato API Calls", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Stack Trace(s)", pager.getAdapter().getPageTitle(1).toString());
        assertNotNull(TestDevice.findTextStarting(pager, "  getApplicationWindowDef"));
        assertNotNull(TestDevice.findTextStarting(pager, "Invalid user ID or password."));

        // The filter keeps the calls that mention it.
        TestDevice.clickMenu(console, "Filter Log");
        AlertDialog filter = TestDevice.waitForAlert("Filter");
        // The search starts at the dialog's decor view, because the input field sits somewhere
        // inside the dialog's own layout.
        editText(filter.getWindow().getDecorView()).setText("createSession");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        assertNotNull(TestDevice.findTextStarting(pager.getChildAt(0), "  createSession"));
        // The call that does not mention the filter text must be gone from the first page, not
        // only the matching call present.
        assertNull(TestDevice.findTextStarting(pager.getChildAt(0), "  getApplicationWindowDef"));

        // Clear empties the page in view.
        TestDevice.clickMenu(console, "Clear Log");
        TestDevice.settle();
        assertNotNull(TestDevice.findText(pager.getChildAt(0), "No Log Entries to display"));
        // Clear Log acts on the page in view, so the trace page is brought forward before the
        // second clear.
        pager.setCurrentItem(1);
        TestDevice.clickMenu(console, "Clear Log");
        TestDevice.settle();
        assertNotNull(TestDevice.findText(pager.getChildAt(1), "No Stack Trace Entries to display"));
    }

    /**
     * Depth-first search that returns the first EditText in tree order, or null when the subtree
     * has none. A view that is not a ViewGroup fails the loop condition at once, so leaves end the
     * recursion.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
