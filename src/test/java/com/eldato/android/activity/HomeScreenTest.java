/*
 * Tests the home screen reached by logging on as alice: the workbench tabs and tiles, signing out
 * with back, the strict tenant refusing a device whose build tags mark it rooted, and the idle
 * timeout checked on resume. Build.TAGS is replaced by reflection in some tests. The tags field
 * saves the real value before each test and unroot restores it after, so later tests see the real
 * tags. resumeAfterIdling fakes an old last server call by moving JsonCall's abortActive time
 * back, then pauses and resumes the screen around it.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldato.android.TestDevice;
import com.eldato.android.v2.R;
import com.eldato.model.JsonCall;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The home screen after logon: workbench tabs and tiles, sign out, the root check, the idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Build.TAGS as it was before the test, for unroot to restore.
     */
    private String tags;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        tags = Build.TAGS;
    }

    @After
    public void unroot() {
        // Runs after every test, including failed ones, so a faked tag value never reaches the
        // next test.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
    }

    @Test
    public void homeShowsATabPerWorkbenchAndATilePerAction() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabLayout tabs = (TabLayout) home.findViewById(R.id.cTabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // One tab per workbench, in server order: Sales first, then Reports.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Sales", tabs.getTabAt(0).getText().toString());
        assertEquals("Reports", tabs.getTabAt(1).getText().toString());
        // The icon served over http is fetched; "eldato" is the app's own.
        assertTrue(tileIcon(home, "Sales overview").getDrawable() instanceof BitmapDrawable);
        assertNotNull(tileIcon(home, "Customers").getDrawable());
        assertNotNull(TestDevice.findText(home.findViewById(R.id.cViewPager), "Report options"));
    }

    @Test
    public void backOnTheHomeScreenSignsOutToTheLogonScreen() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        // Read before sign-out, so the check below can prove that exactly one session was ended.
        long sessions = TestDevice.server().getSessionCount("alice");
        home.onBackPressed();
        AlertDialog confirm = TestDevice.waitForAlert("Sign out");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.waitForStart(home, LogonActivity.class);
        assertTrue(home.isFinishing());
        assertEquals(sessions - 1, TestDevice.server().getSessionCount("alice"));
    }

    @Test
    public void forbiddenRootedDeviceShowsTheComplianceErrorWithoutRetry() throws Exception {
        // "test-keys" build tags mark the device as rooted for the check this tenant requires.
        WorkbenchActivity home = strictHome("test-keys");
        AlertDialog error = TestDevice.waitForAlert("Error");
        assertEquals("This device does not comply with your companies requirements.", shadowOf(error).getMessage().toString());
        // The OK button is hidden so the user cannot retry, and the negative button is the only
        // way out, back to logon.
        assertEquals(View.GONE, error.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestDevice.waitForStart(home, LogonActivity.class);
    }

    @Test
    public void forbiddenRootingOnAnUnrootedDeviceShowsTheTiles() throws Exception {
        // "release-keys" tags pass the root check, so the tiles load as normal.
        WorkbenchActivity home = strictHome("release-keys");
        assertNotNull(TestDevice.findText(home.getWindow().getDecorView(), "Customers"));
    }

    @Test
    public void resumingAfterTheIdleTimeoutReturnsToLogon() throws Exception {
        // Uses the strict tenant because its 15-minute idle limit is the one these timings are set
        // against.
        WorkbenchActivity home = strictHome("release-keys");
        long sessions = TestDevice.server().getSessionCount("alice");
        // The tenant allows 15 minutes. The screen keeps laying itself out while the sign-out runs.
        resumeAfterIdling(home, 16);
        // Settling before and after the logon intent lets the sign-out call and the home screen's
        // layout passes finish.
        TestDevice.settle();
        TestDevice.waitForStart(home, LogonActivity.class);
        TestDevice.settle();
        assertTrue(home.isFinishing());
        assertEquals(sessions - 1, TestDevice.server().getSessionCount("alice"));
    }

    @Test
    public void resumingWithinTheIdleTimeoutStaysHome() throws Exception {
        WorkbenchActivity home = strictHome("release-keys");
        // 14 minutes stays under the 15-minute limit, so no logon screen may be started.
        resumeAfterIdling(home, 14);
        TestDevice.settle();
        assertFalse(home.isFinishing());
        // Every intent home started is drained, and none may name the logon screen.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null;) {
            assertNotEquals(LogonActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** Logs on to the tenant that forbids rooted devices, on a device whose build has these tags. */
    private static WorkbenchActivity strictHome(String buildTags) throws InterruptedException {
        // The tenant is stored before logon, so the logon uses it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("tenantIdPref", "strict").commit();
        // TAGS is a static final field, so it is replaced through reflection.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", buildTags);
        return TestDevice.logon("alice", "secret");
    }

    /** The screen leaves the front and comes back when the last server call is this many minutes old. */
    private static void resumeAfterIdling(WorkbenchActivity home, int minutes) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // abortActive is moved back by minutes times 60000 ms; for 16 minutes that is 960000 ms
        // before now. The 1000L keeps the product in long arithmetic. The value is set while the
        // screen is paused, so the resume sees it.
        ReflectionHelpers.setStaticField(JsonCall.class, "abortActive", System.currentTimeMillis() - minutes * 60 * 1000L);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    /** The image of the home tile with this label. */
    private static ImageView tileIcon(WorkbenchActivity home, String label) {
        // The label's parent is the tile, and the first ImageView among its children is taken as
        // the icon.
        ViewGroup tile = (ViewGroup) TestDevice.findText(home.findViewById(R.id.cViewPager), label).getParent();
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof ImageView) {
                return (ImageView) tile.getChildAt(i);
            }
        }
        throw new AssertionError("no icon on tile " + label);
    }
}
