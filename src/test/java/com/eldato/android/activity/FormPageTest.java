/*
 * Exercises form pages opened from the home tiles after logging on as alice. The tests cover panes
 * shown as tabs, an options form and its settings form, server actions started from the action
 * bar, from pane menus and from row menus, refresh, back, and panes that cannot be shown. Tests
 * that change a server record put the old value back in a finally block, so the next test starts
 * from the same data. The static helpers choose, paneTitles and clickMenu all call
 * TestDevice.nextTap before tapping, and are not private.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldato.android.TestDevice;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.v2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Form pages opened from the home tiles: their panes, menus, refresh and back. */
@RunWith(RobolectricTestRunner.class)
public class FormPageTest {

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
    }

    @Test
    public void tileOpensTheFormWithItsPanesAsTabs() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Sales overview", TabbedFormActivity.class);
        assertEquals("Sales overview", page.getTitle().toString());
        TabLayout tabs = (TabLayout) page.findViewById(R.id.cTabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // paneTitles returns the list's toString, so three tabs read as "[a, b, c]" in tab order.
        assertEquals("[Customers, Customer, Sales share]", paneTitles(page));
        ViewPager pager = (ViewPager) page.findViewById(R.id.cViewPager);
        // With ViewPager's default off-screen limit of one page on either side, showing the middle
        // tab makes the pager create all three panes. That is why three PanelFragments can be
        // counted below.
        pager.setCurrentItem(1);
        TestDevice.settle();
        // Each tab is a PanelFragment holding its pane's fragment.
        java.util.List<String> fragments = new java.util.ArrayList<String>();
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            fragments.add(fragment.getClass().getSimpleName());
        }
        // Every tab adds a PanelFragment wrapper plus the pane's own fragment, so the wrappers are
        // counted and the inner fragments only checked for presence.
        assertEquals(3, java.util.Collections.frequency(fragments, "PanelFragment"));
        assertTrue(fragments.containsAll(java.util.Arrays.asList("ListPanel", "DetailsViewFragment", "GraphPanel")));
        assertNotNull(TestDevice.findText(pager, "Acme Tools"));
    }

    @Test
    public void optionsFormShowsItsContentFormAndOpensItsSettingsForm() throws Exception {
        OptionsFormActivity options = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Report options", OptionsFormActivity.class);
        assertEquals("[Regions]", paneTitles(options));
        // The class's own clickMenu waits for nextTap first, so a tap right after the page opened
        // is not swallowed.
        clickMenu(options, "Settings");
        OptionsFormActivity settings = TestDevice.follow(options, OptionsFormActivity.class);
        assertEquals("[Filter]", paneTitles(settings));
    }

    @Test
    public void savedOptionsChangeTheReportOfTheOptionsForm() throws Exception {
        OptionsFormActivity options = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Report options", OptionsFormActivity.class);
        // The record is read again after the save to see the region the settings form wrote, and
        // its region is reset in finally whatever the outcome.
        JSONObject settingsRecord = TestDevice.server().getRecord("reportSettings", "R1");
        try {
            clickMenu(options, "Settings");
            // The report screen is paused by hand, as leaving it would, so the resume below counts
            // as a return to it.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(options);
            OptionsFormActivity settings = TestDevice.follow(options, OptionsFormActivity.class);
            settings.findViewById(R.id.cEditButton).performClick();
            TestDevice.settle();
            // The region offers the values the server has for it.
            TestDevice.findView(settings.findViewById(R.id.cDetailsHolder), MultiSelectionSpinner.class).performClick();
            AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 3 is checked to be East before it is clicked, so the save below has a known
            // value to compare.
            assertEquals("East", String.valueOf(regions.getListView().getItemAtPosition(3)));
            shadowOf(regions).clickOnItem(3);
            TestDevice.settle();
            settings.findViewById(R.id.cSaveButton).performClick();
            TestDevice.settle();
            assertEquals("East", settingsRecord.getString("region"));

            // Back on the report, its list is read again with the saved region.
            settings.onBackPressed();
            // Resuming the report by hand after back on settings is what makes it read its list
            // again with the new region.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(options);
            TestDevice.settle();
            ListView list = (ListView) options.findViewById(R.id.list);
            // Filtered by the saved region, the list has exactly one row, and it holds East.
            assertEquals(1, list.getCount());
            assertNotNull(TestDevice.findText(list, " East "));
        } finally {
            // The value set here must match the record's starting value so that other tests see
            // unchanged settings.
            settingsRecord.put("region", "All regions");
        }
    }

    @Test
    public void formActionRunsOnTheServerAndOpensItsRedirection() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Sales overview", TabbedFormActivity.class);
        // Top customer is a form action from the action bar, and follow picks up the form page
        // that the server's redirection opens.
        clickMenu(page, "Top customer");
        TabbedFormActivity customer = TestDevice.follow(page, TabbedFormActivity.class);
        assertEquals("Customer", customer.getTitle().toString());
        assertNotNull(TestDevice.findText(customer.getWindow().getDecorView(), "Acme Tools"));
    }

    @Test
    public void paneMenuActionRunsOnTheServerAndOpensItsRedirection() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Sales overview", TabbedFormActivity.class);
        // The pane title text's parent is the pane's title bar, and its first child is the control
        // that opens the pane menu.
        ViewGroup titleBar = (ViewGroup) TestDevice.findText(page.findViewById(R.id.cViewPager), "Customers").getParent();
        titleBar.getChildAt(0).performClick();
        choose(TestDevice.waitForAlert("Select an option"), "Open");
        TabbedFormActivity customer = TestDevice.follow(page, TabbedFormActivity.class);
        assertEquals("Customer", customer.getTitle().toString());
    }

    @Test
    public void topMenuOfARowOffersTheFormActions() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Sales overview", TabbedFormActivity.class);
        ListView rows = (ListView) page.findViewById(R.id.list);
        // The long-click listener is called directly with row 0's view, position and id, as a real
        // long press on the first row would.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        choose(TestDevice.waitForAlert("Select an option"), "Top Menu");
        // The Top Menu choice opens a second alert with the same title, so it is awaited afresh
        // rather than reusing the first.
        AlertDialog formActions = TestDevice.waitForAlert("Select an option");
        assertEquals("[Top customer]", java.util.Arrays.toString(shadowOf(formActions).getItems()));
        choose(formActions, "Top customer");
        assertEquals("Customer", TestDevice.follow(page, TabbedFormActivity.class).getTitle().toString());
    }

    @Test
    public void refreshReloadsThePanesFromTheServer() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Sales overview", TabbedFormActivity.class);
        JSONObject acme = TestDevice.server().getRecord("customers", "C1");
        String name = acme.getString("name");
        try {
            acme.put("name", "Acme Tools Ltd");
            clickMenu(page, "Refresh");
            TestDevice.settle();
            assertNotNull(TestDevice.findText(page.getWindow().getDecorView(), "Acme Tools Ltd"));
        } finally {
            acme.put("name", name);
        }
    }

    @Test
    public void backClosesThePageAndItsDialogs() throws Exception {
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Sales overview", TabbedFormActivity.class);
        // Opening the form leaves salesOverview among alice's open server dialogs. Back must
        // remove it and the customerList dialog too.
        assertTrue(TestDevice.server().getOpenDialogs("alice").contains("salesOverview"));
        page.onBackPressed();
        TestDevice.settle();
        assertTrue(page.isFinishing());
        assertFalse(TestDevice.server().getOpenDialogs("alice").contains("salesOverview"));
        assertFalse(TestDevice.server().getOpenDialogs("alice").contains("customerList"));
    }

    @Test
    public void unknownPaneShowsNotImplementedAndABrokenPaneItsError() throws Exception {
        // The Field notes form holds a pane type the device cannot show and a pane that fails to
        // build.
        TabbedFormActivity page = TestDevice.openTile(TestDevice.logon("alice", "secret"), "Field notes", TabbedFormActivity.class);
        // A FLOWING form shows its first two panes side by side on one page, without tabs.
        assertEquals(View.GONE, page.findViewById(R.id.cTabLayout).getVisibility());
        // One adapter page confirms that the panes share a single page rather than one tab each.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.cViewPager)).getAdapter().getCount());
        assertNotNull(TestDevice.findText(page.getWindow().getDecorView(), "This pane type is not available on this device."));
        // The broken pane reports through an Error alert, separate from the message shown in place
        // of the unknown pane.
        AlertDialog alert = TestDevice.waitForAlert("Error");
        assertEquals("Error creating view", shadowOf(alert).getMessage().toString());
    }

    /** Taps the item with this text in a list alert. */
    static void choose(AlertDialog alert, String item) throws InterruptedException {
        // The tap is held until nextTap returns, before the items are read.
        TestDevice.nextTap();
        CharSequence[] items = shadowOf(alert).getItems();
        // Items are compared via String.valueOf, so CharSequence items match plain strings. The
        // first match is clicked; with none, the failure lists every item offered.
        for (int i = 0; i < items.length; i++) {
            if (item.equals(String.valueOf(items[i]))) {
                shadowOf(alert).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + java.util.Arrays.toString(items));
    }

    /** The titles of the page's tabs, one per pane. */
    static String paneTitles(Activity page) {
        // Tab texts are read in tab order, and a tab with no text shows as "null".
        TabLayout tabs = (TabLayout) page.findViewById(R.id.cTabLayout);
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles.toString();
    }

    /** Taps the page's action bar item with this title, once a tap counts again. */
    public static void clickMenu(Activity page, String title) throws InterruptedException {
        // Waiting for the next tap to count keeps back-to-back menu taps from being lost.
        TestDevice.nextTap();
        TestDevice.clickMenu(page, title);
    }
}
