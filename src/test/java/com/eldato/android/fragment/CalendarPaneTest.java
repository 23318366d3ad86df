/*
 * Exercises the appointments calendar opened from a home tile: which days of each month are
 * highlighted, how the year buttons requery through a deferred reload, and the day view that a
 * tapped date opens. Each test starts from a fresh logon. The expected dates are fixed days within
 * the year taken from the device clock. The helpers get month views from the calendar's adapter
 * and walk their view trees for day cells, reading the highlight from each cell's drawable state.
 * The day view is read through its all-day group and its list of hour rows.
 */
package com.eldato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The calendar pane and its day view, reached from the home tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPaneTest {

    /**
     * The year the page is expected to show first, taken from the device clock when the class
     * loads.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private TabbedFormActivity page;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        page = TestDevice.openTile(home, "Appointments", TabbedFormActivity.class);
    }

    @Test
    public void theYearsEntriesAreHighlightedAndTheYearButtonsRequery() throws Exception {
        assertEquals(String.valueOf(YEAR), label(R.id.cYearLabel));
        assertEquals(Arrays.asList(13, 14), highlighted(Calendar.MARCH));
        assertEquals(Arrays.asList(2), highlighted(Calendar.JUNE));
        // An empty list means the month highlights nothing; a day that cannot be found would throw
        // instead.
        assertEquals(Arrays.asList(), highlighted(Calendar.JANUARY));

        page.findViewById(R.id.cNextYear).performClick();
        // Right after the click only the label changes, marked pending, because the entries are
        // not requeried until the deferred reload runs.
        assertEquals(YEAR + 1 + " (pending)", label(R.id.cYearLabel));
        waitForReload();
        assertEquals(String.valueOf(YEAR + 1), label(R.id.cYearLabel));
        // After the reload, the next-year button names the year after the one shown, and the
        // highlights are the new year's: January 20 only, with March now empty.
        assertEquals(String.valueOf(YEAR + 2), label(R.id.cNextYear));
        assertEquals(Arrays.asList(20), highlighted(Calendar.JANUARY));
        assertEquals(Arrays.asList(), highlighted(Calendar.MARCH));

        // Going back a year triggers the same deferred reload and restores the first year's
        // highlights.
        page.findViewById(R.id.cPrevYear).performClick();
        waitForReload();
        assertEquals(String.valueOf(YEAR), label(R.id.cYearLabel));
        assertEquals(Arrays.asList(13, 14), highlighted(Calendar.MARCH));
    }

    @Test
    public void aTappedDateOpensItsEntriesByHourAndAnEntryRunsItsRowAction() throws Exception {
        // Tapping a highlighted date opens the day view as a fragment tagged "dayView" on the same
        // page.
        cell(Calendar.MARCH, 14).performClick();
        TestDevice.settle();
        DayViewFragment day = (DayViewFragment) page.getSupportFragmentManager().findFragmentByTag("dayView");
        assertNotNull("no day view", day);
        assertEquals(Arrays.asList("Trade fair"), texts((ViewGroup) day.getView().findViewById(R.id.allDayView)));
        ViewGroup hours = (ViewGroup) day.getView().findViewById(R.id.list);
        // There is one row per hour, 0 to 23, so the child index is the hour that the entries
        // helper reads.
        assertEquals(24, hours.getChildCount());
        // Each timed entry sits in the row of its starting hour with its time prefixed: 9:30 goes
        // to row 9 and 2:00 PM to row 14, while row 10 stays empty.
        assertEquals(Arrays.asList("9:30 AM: Site visit Acme"), entries(hours, 9));
        assertEquals(Arrays.asList("2:00 PM: Quarterly review"), entries(hours, 14));
        assertEquals(Arrays.asList(), entries(hours, 10));

        // Tapping an entry runs its row action, which starts another tabbed form page showing the
        // appointment.
        TestDevice.findText(day.getView(), "9:30 AM: Site visit Acme").performClick();
        TabbedFormActivity opened = Robolectric.buildActivity(TabbedFormActivity.class, TestDevice.waitForStart(page, TabbedFormActivity.class)).setup().get();
        TestDevice.settle();
        assertNotNull(TestDevice.findText(opened.getWindow().getDecorView(), "Appointment"));

        // Back removes only the day view, so the page stays open and keeps the year it showed.
        page.onBackPressed();
        TestDevice.settle();
        assertNull(page.getSupportFragmentManager().findFragmentByTag("dayView"));
        assertFalse(page.isFinishing());
        assertEquals(String.valueOf(YEAR), label(R.id.cYearLabel));
    }

    @Test
    public void aMultiDayEntryIsHighlightedOnItsFirstDayAndListedOnEach() throws Exception {
        // The trade fair spans more than one day, and its highlight is only on its first day, the
        // 14th, yet tapping the 15th still lists it in the all-day group.
        assertFalse(isHighlighted(cell(Calendar.MARCH, 15)));
        cell(Calendar.MARCH, 15).performClick();
        TestDevice.settle();
        DayViewFragment day = (DayViewFragment) page.getSupportFragmentManager().findFragmentByTag("dayView");
        assertEquals(Arrays.asList("Trade fair"), texts((ViewGroup) day.getView().findViewById(R.id.allDayView)));
        // The 9:30 visit belongs to the 14th only, so hour 9 is empty on the 15th.
        assertEquals(Arrays.asList(), entries((ViewGroup) day.getView().findViewById(R.id.list), 9));
    }

    @Test
    public void anEntryOnTheLastDayOfTheYearIsHighlighted() throws Exception {
        // An entry on December 31 is highlighted, so the year's last day falls inside the queried
        // range.
        assertEquals(Arrays.asList(31), highlighted(Calendar.DECEMBER));
    }

    // ---- helpers

    private String label(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Runs past the calendar's deferred reload (1.5 s after the last year change) and its load. */
    private void waitForReload() throws InterruptedException {
        // Idles 1.6 s of main-looper time, 0.1 s beyond the 1.5 s delay, and then settles so the
        // reloaded entries are applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TestDevice.settle();
    }

    /** The cell of a day of the shown year, as the month's view shows it. */
    private CalendarCellView cell(int month, int day) {
        CalendarPickerView calendar = (CalendarPickerView) page.findViewById(R.id.calendar_view);
        // The adapter position is the month index, with January being 0, and no convertView is
        // passed, so the view is built from the current data.
        View monthView = calendar.getAdapter().getView(month, null, calendar);
        for (CalendarCellView cell : cells(monthView, new ArrayList<CalendarCellView>())) {
            // A month grid can also show days of the neighbouring months, and isCurrentMonth keeps
            // a day from a neighbouring month from matching the lookup.
            if (cell.isCurrentMonth() && String.valueOf(day).equals(cell.getDayOfMonthTextView().getText().toString())) {
                return cell;
            }
        }
        // A missing day fails the test here instead of returning null to the caller.
        throw new AssertionError("no day " + day);
    }

    /** The highlighted days of a month of the shown year. */
    private List<Integer> highlighted(int month) {
        CalendarPickerView calendar = (CalendarPickerView) page.findViewById(R.id.calendar_view);
        List<Integer> days = new ArrayList<Integer>();
        for (CalendarCellView cell : cells(calendar.getAdapter().getView(month, null, calendar), new ArrayList<CalendarCellView>())) {
            // Uses the same walk as cell, collecting every highlighted day of the month in grid
            // order.
            if (cell.isCurrentMonth() && isHighlighted(cell)) {
                days.add(Integer.valueOf(cell.getDayOfMonthTextView().getText().toString()));
            }
        }
        return days;
    }

    private static boolean isHighlighted(CalendarCellView cell) {
        // Highlight is a custom drawable state of the calendar library, so it is looked up in the
        // cell's current state set.
        for (int state : cell.getDrawableState()) {
            if (state == com.squareup.timessquare.R.attr.tsquare_state_highlighted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first walk that appends every CalendarCellView, in view order, to the list it is given
     * and returns that same list. A cell that is also a group is searched further.
     */
    private static List<CalendarCellView> cells(View view, List<CalendarCellView> found) {
        if (view instanceof CalendarCellView) {
            found.add((CalendarCellView) view);
        }
        // The instanceof test in the condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cells(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The entries shown in one hour row (0-23) of the day view. */
    private static List<String> entries(ViewGroup hours, int hour) {
        return texts((ViewGroup) hours.getChildAt(hour).findViewById(R.id.generic_appointment_items));
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child must be a TextView; any other child fails with a ClassCastException.
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
