/*
 * Robolectric tests that drive the Customers list page the way a user would. Each test opens it
 * through openCustomers, which logs on, clicks the tile, builds the started TabbedFormActivity
 * from its intent and then waits out the app's gap between commands. Taps, long taps and pinches
 * are synthetic MotionEvents built by the static helpers. Each action is followed by
 * TestDevice.settle so that posted work and server replies land before the asserts. Find and sort
 * go through openFindPanel, which stops the page and shows the FindPanelActivity dialog, so the
 * caller must restart and resume the page before it reads the list again.
 */
package com.eldato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.FindPanelActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The list pane of the home tile "Customers" against the stand-in server: its GML rows in
 * portrait, its table in landscape, row taps and actions, sorting and find.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPaneTest {

    @Before
    public void device() throws Exception {
        // Runs before every test, so each one starts from the device state this call sets up
        // rather than from what an earlier test left behind.
        TestDevice.prepare();
    }

    @Test
    public void gmlListShowsRowsAndScrollingToTheEndFetchesTheNextPage() throws Exception {
        TabbedFormActivity page = openCustomers().get();
        ListView list = (ListView) page.findViewById(R.id.list);
        assertNotNull(TestDevice.findText(page.findViewById(R.id.cHeader), "Customers by name"));
        assertNotNull(TestDevice.findText(page.findViewById(R.id.cFooter), "Tap a customer to open it"));
        assertNotNull(TestDevice.findText(list, "Acme Tools"));
        assertNotNull(TestDevice.findText(list, "Shelbyville"));
        // A page of 20 rows and the loading row; each scroll to the end fetches the next page.
        assertEquals(21, list.getCount());
        // Selecting the last position, the loading row, is what asks for the next page; settle
        // lets the reply arrive and the adapter grow. Here 41 is 40 rows plus the loading row, and
        // the third fetch adds only 4 more.
        list.setSelection(list.getCount() - 1);
        TestDevice.settle();
        assertEquals(41, list.getCount());
        list.setSelection(list.getCount() - 1);
        TestDevice.settle();
        assertEquals(45, list.getCount());
        // One more scroll to the end brings the tail of the list on screen, so a row from the
        // later pages can be found among the list's children.
        list.setSelection(list.getCount() - 1);
        TestDevice.settle();
        assertNotNull(TestDevice.findText(list, "Saffron Spices"));
    }

    @Test
    public void tapOpensTheDetailsAndLongTapOffersTheRowActions() throws Exception {
        TabbedFormActivity page = openCustomers().get();
        ListView list = (ListView) page.findViewById(R.id.list);
        View first = list.getChildAt(0);
        // Coordinates are relative to the list, so the centre of the first row is half its width
        // across and its top plus half its height down.
        TestDevice.tap(list, first.getWidth() / 2, first.getTop() + first.getHeight() / 2);
        // Robolectric does not launch started activities on its own: waitForStart returns the
        // intent the page sent, and setup runs the new activity through create, start and resume.
        TabbedFormActivity details = Robolectric.buildActivity(TabbedFormActivity.class,
                TestDevice.waitForStart(page, TabbedFormActivity.class)).setup().get();
        TestDevice.settle();
        assertEquals("Customer", String.valueOf(details.getTitle()));
        assertNotNull(TestDevice.findText(details.findViewById(R.id.cDetailsHolder), "Acme Tools"));

        // A long tap offers the row's actions; "Summary" opens the record laid out by its pane's GML.
        View second = list.getChildAt(1);
        // The same centre arithmetic applies to the second visible row, so these actions belong to
        // a different customer than the tap above.
        longTap(list, second.getWidth() / 2, second.getTop() + second.getHeight() / 2);
        AlertDialog options = TestDevice.waitForAlert("Select an option");
        // The order matters, because clickOnItem(1) below picks "Summary" by position and not by
        // text.
        assertEquals("Open", options.getListView().getItemAtPosition(0));
        assertEquals("Summary", options.getListView().getItemAtPosition(1));
        assertEquals("Activate", options.getListView().getItemAtPosition(2));
        assertEquals("Find/Sort", options.getListView().getItemAtPosition(3));
        shadowOf(options).clickOnItem(1);
        TabbedFormActivity summary = Robolectric.buildActivity(TabbedFormActivity.class,
                TestDevice.waitForStart(page, TabbedFormActivity.class)).setup().get();
        TestDevice.settle();
        View name = TestDevice.findText(summary.findViewById(R.id.cDetailsHolder), "Blue Harbor");
        // In the GML layout the label and the value share one LabelValuePair, so the value's
        // parent must also hold the "Name:" label.
        assertTrue(name.getParent() instanceof com.eldato.gml.LabelValuePair);
        assertNotNull(TestDevice.findText((View) name.getParent(), "Name:"));
        assertNotNull(TestDevice.findText(summary.findViewById(R.id.cDetailsHolder), "Total:"));
    }

    @Test
    public void findPanelFiltersAndSortsTheList() throws Exception {
        // The controller is kept because the page is stopped while the find panel is open and has
        // to be restarted and resumed afterwards.
        ActivityController<TabbedFormActivity> controller = openCustomers();
        TabbedFormActivity page = controller.get();
        // The Find/Sort action is looked up on the toolbar menu by its title and run through
        // MenuBuilder as if it had been picked.
        Menu menu = findToolbar(page.getWindow().getDecorView()).getMenu();
        ((MenuBuilder) menu).performItemAction(menuItem(menu, "Find/Sort"), 0);
        AlertDialog search = openFindPanel(controller);
        // Form fields are reached by child index: 1 is the text to find, 3 the sort spinner and 5
        // the direction radio group.
        ViewGroup form = (ViewGroup) shadowOf(search).getView();
        ((EditText) form.getChildAt(1)).setText("ar");
        Spinner sortBy = (Spinner) form.getChildAt(3);
        assertEquals("City", ((com.eldato.model.SortItem) sortBy.getItemAtPosition(2)).getValue());
        // Position 2 of the sort spinner is the "City" item checked just above.
        sortBy.setSelection(2);
        ((RadioGroup) form.getChildAt(5)).check(((RadioGroup) form.getChildAt(5)).getChildAt(1).getId());
        // The second radio button of group 5 was checked before OK. The expected rows below show
        // that it gives the order that starts at Springfield.
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        // openFindPanel left the page stopped, so it is restarted and resumed before the filtered
        // and sorted rows are read.
        controller.restart().resume();
        TestDevice.settle();

        // Ten customers hold "ar", by city from Springfield down.
        ListView list = (ListView) page.findViewById(R.id.list);
        // The count is exactly the ten matches, with no loading row after them.
        assertEquals(10, list.getCount());
        assertNotNull(TestDevice.findText(list.getChildAt(0), "Evergreen Farms"));
        assertNotNull(TestDevice.findText(list.getChildAt(1), "Yarrow Herbs"));
        // "Acme Tools" does not contain "ar", so its absence shows the filter was applied.
        assertNull(TestDevice.findText(list, "Acme Tools"));
    }

    @Test
    @Config(qualifiers = "land")
    public void tableSortsByTheTappedHeadingAndPinchWidensAColumn() throws Exception {
        // The landscape qualifier gives the table layout: a fixed Name column on the left and
        // scrolled columns beside it, each with its own header.
        ActivityController<TabbedFormActivity> controller = openCustomers();
        TabbedFormActivity page = controller.get();
        View fixed = page.findViewById(R.id.cFixedColumnsLV);
        View scrolledHeader = page.findViewById(R.id.cScrolledHeaderLL);
        assertNotNull(TestDevice.findText(page.findViewById(R.id.cFixedHeaderLL), "Name"));
        // Table cells pad their text with a space on each side, so the search text has to include
        // those spaces.
        assertNotNull(TestDevice.findText(fixed, " Acme Tools "));
        assertNotNull(TestDevice.findText(page.findViewById(R.id.cScrolledColumnsLV), " Shelbyville "));
        assertEquals(View.VISIBLE, fixed.getVisibility());

        // Two fingers moving apart on the first scrolled column widen it.
        int before = TestDevice.findText(scrolledHeader, "City").getWidth();
        // The fingers start at x 10 and 30 at height 5, and each moves 40 outward. They end at -30
        // and 70, so the gap grows from 20 to 100.
        pinch(page.findViewById(R.id.cScrolledColumnsLV), 10, 30, 5, 40);
        TestDevice.settle();
        assertTrue(TestDevice.findText(scrolledHeader, "City").getWidth() > before);

        // A tap on a heading offers that column to sort by.
        TestDevice.findText(scrolledHeader, "Visits").performClick();
        // Tapping the "Visits" heading starts the find panel with that column already chosen in
        // the sort spinner, which the assert reads through getSelectedItem.
        AlertDialog search = openFindPanel(controller);
        ViewGroup form = (ViewGroup) shadowOf(search).getView();
        assertEquals("Visits", ((com.eldato.model.SortItem) ((Spinner) form.getChildAt(3)).getSelectedItem()).getValue());
        ((RadioGroup) form.getChildAt(5)).check(((RadioGroup) form.getChildAt(5)).getChildAt(1).getId());
        // As in the portrait test, the second radio button is checked, then OK is pressed, and the
        // page is restarted before its rows are read.
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.settle();
        controller.restart().resume();
        TestDevice.settle();
        // The rows are read from the fixed column, where the names are, and the first two show the
        // new order by visits.
        assertNotNull(TestDevice.findText(((ViewGroup) fixed).getChildAt(0), " Iris Textiles "));
        assertNotNull(TestDevice.findText(((ViewGroup) fixed).getChildAt(1), " Fjord Fisheries "));
    }

    /** Logs on as alice and taps the tile "Customers"; the page comes with its controller. */
    static ActivityController<TabbedFormActivity> openCustomers() throws Exception {
        // Logs on and returns the home activity that holds the tiles.
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        View tile = TestDevice.findText(home.getWindow().getDecorView(), "Customers");
        // The matched text view may not be clickable itself, so the loop climbs parents until it
        // reaches the view that carries the tile's click listener.
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        // setup() has already run the page to resumed, and the controller is returned so callers
        // can stop and restart it later.
        ActivityController<TabbedFormActivity> controller = Robolectric.buildActivity(TabbedFormActivity.class,
                TestDevice.waitForStart(home, TabbedFormActivity.class)).setup();
        TestDevice.settle();
        // The app drops a command given less than 1.5 s after the last one (UiUtil.isAllowed).
        Thread.sleep(1500);
        return controller;
    }

    /** The find panel the page starts (the page goes to the background meanwhile), and its dialog. */
    static AlertDialog openFindPanel(ActivityController<TabbedFormActivity> page) throws Exception {
        // The intent exists only after the menu item or heading click has run, so the wait comes
        // before anything else.
        android.content.Intent intent = TestDevice.waitForStart(page.get(), FindPanelActivity.class);
        // The page is paused and stopped as it would be while another activity covers it, and the
        // caller must bring it back with restart().resume().
        page.pause().stop();
        // Once set up, the panel shows its form as an AlertDialog, which is then picked up by its
        // title.
        Robolectric.buildActivity(FindPanelActivity.class, intent).setup();
        return TestDevice.waitForAlert("Search/Sort in list");
    }

    /** The list's row that shows this text. */
    static View rowWith(ListView list, String text) {
        // Only the children currently laid out are checked. The first row whose subtree holds the
        // text is returned, and an AssertionError is thrown when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestDevice.findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A depth-first search that returns the first Toolbar in child order, or null when the tree
     * has none.
     */
    static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Titles must match exactly after String.valueOf. The first matching item wins, and a missing
     * one throws an AssertionError.
     */
    static android.view.MenuItem menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** A finger held on (x, y) past the long-press time. */
    static void longTap(View view, int x, int y) throws InterruptedException {
        // The down time is the current uptime, and the same value is used as the down time of the
        // up event, so both events read as one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock by 2 s runs the delayed long-press check while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, y, 0));
        TestDevice.settle();
    }

    /** Two fingers on the view at x1 and x2 (height y) move apart, to x1 - d and x2 + d. */
    static void pinch(View view, int x1, int x2, int y, int d) {
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action bits makes POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, y, x1));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, y, x1, x2));
        // Four moves of a quarter of d each: with d = 40 the offsets are 10, 20, 30 and 40. d * i
        // is computed before the division by 4, so no step rounds to zero.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, y, x1 - d * i / 4, x2 + d * i / 4));
        }
        // The second finger lifts first, with ACTION_POINTER_UP, and only the first finger remains
        // for the final ACTION_UP.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | second, y, x1 - d, x2 + d));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, y, x1 - d));
    }

    public static MotionEvent fingers(long down, int action, int y, int... xs) {
        // One pointer per x value, with ids 0, 1 and so on in order, all at the same y and all of
        // finger type.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // The shared down time ties the events into one gesture, while the event time is taken
        // fresh for each call. Meta and button state, device id, edge flags, source and flags are
        // all 0, and both precisions are 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
