/*
 * Shows one day's calendar events: all-day events are stacked in a strip at the top, and timed
 * events go into 24 hour rows of a grid. Events come from newInstance, or from the saved instance
 * state, which also restores topHour. Each scroll of the hour grid goes to onScrollChanged, which
 * finds the rows on screen and shows the AM/PM label only on the row below the top one and on the
 * noon row, updating topHour as it goes. Tapping an event passes its location tag to openEvents,
 * which runs a command through the navigation's view controller while a progress indicator is
 * shown.
 */
package com.eldato.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.client.app.core.control.dialog.LegacyListModel;
import com.eldato.android.AlertHelper;
import com.eldato.android.AppLog;
import com.eldato.android.v2.R;
import com.eldato.android.component.cVCalendarView.CalendarEvent;
import com.eldato.android.component.cVCalendarView.EventHeightCalculator;
import com.eldato.android.component.cVCalendarView.ObservableScrollView;
import com.eldato.android.component.cVCalendarView.ScrollViewListener;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.MenuDef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DayViewFragment extends BaseFragment
        implements View.OnClickListener, ScrollViewListener {
    private static AppLog.TaggedLog log = new AppLog.TaggedLog(DayViewFragment.class, true);
    /**
     * Row index (0–23) whose AM/PM label is shown when the grid is built. updateAmPmVisibility
     * changes it while scrolling, and it is saved and restored with the instance state.
     */
    private int topHour;
    /**
     * newInstance stores the caller's list itself here, so later changes to that list are seen by
     * this fragment.
     */
    private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
    /**
     * Formats an event's start time, for example 14:30 becomes "2:30 PM".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    private ObservableScrollView scrollView;
    private ObservableScrollView allDayScrollView;

    /**
     * Hour labels indexed by HOUR_OF_DAY. Index 0 is "12" for midnight and index 13 is "1" for 1
     * PM; an index below 12 counts as AM.
     */
    private final static int[] hours = new int[]{12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private GridLayout hourGrid;
    private ViewGroup allDayView;
    private ViewGroup rootView;


    /**
     * topHour 0 means the first row (12 AM) shows its AM label when the grid is first built.
     */
    public static DayViewFragment newInstance(ArrayList<CalendarEvent> dayEvents) {
        DayViewFragment fragment = new DayViewFragment();
        fragment.events = dayEvents;
        fragment.topHour = 0;
        return fragment;
    }

    // builds the day view
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // grab a reference to the main view for this fragment
        rootView = (ViewGroup) inflater.inflate(
                R.layout.panel_generic_day_view_list, container, false);
        hourGrid = (GridLayout) rootView.findViewById(R.id.list);
        allDayView = (ViewGroup) rootView.findViewById(R.id.allDayView);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView);
        allDayScrollView = (ObservableScrollView) rootView.findViewById(R.id.allDayScrollView);
        // Hooks grid scrolling to onScrollChanged, so the AM/PM labels follow the scroll position.
        scrollView.setScrollViewListener(this);

        // A restored bundle replaces any events given to newInstance. The "file" key is written by
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getSerializable("file") != null) {
            // Reloading events from our fragment state
            events = (ArrayList<CalendarEvent>) (savedInstanceState.getSerializable("file"));
            topHour = savedInstanceState.getInt("topHour");
            Log.d("scroll", "hourAtTop:" + Integer.toString(topHour));
        }
        // Builds the rows only after the restore step, so restored events and topHour are the ones
        // shown.
        isSuspended();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Save fragment state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v("scroll", "In frag's on save instance state ");
        // putSerializable needs the list's contents to be serializable when the bundle is written
        // out.
        outState.putSerializable("file", events);
        outState.putInt("topHour", topHour);
    }

    @SuppressLint("NewApi")
    private void isSuspended() {
        LayoutInflater inflater;
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clears the strip so that building the view again does not repeat all-day rows.
        allDayView.removeAllViews();
        // Add rows for all day events
        int numOfAllDayEvents = 0;
        for (CalendarEvent thisEvent : events) {
            if (thisEvent.isAllDay()) {
                numOfAllDayEvents++;
                // Create a TextView for the event
                TextView eventItem = new TextView(getActivity());
                LinearLayout.LayoutParams eventItemLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        ViewStyles.dpToPx(40));
                eventItemLayout.setMargins(1, 1, 1, 1);
                eventItem.setLayoutParams(eventItemLayout);

                eventItem.setText(thisEvent.getTitle());
                // A color of -1 means the event has no color, so the default dark-theme text color
                // is used.
                if (thisEvent.getColor() != -1)
                    eventItem.setTextColor(thisEvent.getColor());
                else
                    eventItem.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                eventItem.setBackgroundColor(thisEvent.getId());
                eventItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                eventItem.setPadding(5, 5, 0, 0);
                // The location stored as the tag is what onClick later passes on as the object id.
                eventItem.setTag(thisEvent.getLocation());
                eventItem.setOnClickListener(this);
                allDayView.addView(eventItem);
            }
        }
        // With four or more all-day rows (each 40dp plus margins, so over 160dp), the strip is
        // capped at 130dp and scrolls.
        if (numOfAllDayEvents >= 4) {
            allDayScrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ViewStyles.dpToPx(130)));
        }
        // Add a row for each hour
        for (int i = 0; i < hours.length; i++) {
            LinearLayout hourListItemLayout = (LinearLayout) inflater.inflate(
                    R.layout.generic_hour_list_item, null);
            LinearLayout appointmentItems = (LinearLayout) hourListItemLayout
                    .findViewById(R.id.generic_appointment_items);
            TextView hourTextView = (TextView) hourListItemLayout
                    .findViewById(R.id.hour_textView);
            TextView amPmTextView = (TextView) hourListItemLayout
                    // For am/pm
                    .findViewById(R.id.generic_am_pm_textView);
            hourTextView.setText(Integer.toString(hours[i]));
            // Indices 0–11 are AM and 12–23 are PM.
            if (i < 12) {
                amPmTextView.setText("AM");
            } else {
                amPmTextView.setText("PM");
            }
            // At build time only the topHour row and the noon row are made visible; the other rows
            // keep the visibility set in the item layout.
            if (i == topHour || i == 12) {
                amPmTextView.setVisibility(View.VISIBLE);
            }
            // Iterate over all events to see if any belong in this hour and add them
            Log.d("calendar", "Events :" + Integer.toString(events.size()));
            // Every event is checked for every hour, so the work is 24 times the number of events.
            for (CalendarEvent thisEvent : events) {
                if (thisEvent.isAllDay()) {
                    // If the day has any all-day event, every hour's appointment container is
                    // fixed at 65dp tall.
                    appointmentItems.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            ViewStyles.dpToPx(65)));
                    continue;
                }
                // A timed event goes only into the row of its starting hour. For example, a 14:30
                // start lands in row 14, labelled "2" PM, and its height comes from
                // EventHeightCalculator.
                if (thisEvent.getStartTime().get(Calendar.HOUR_OF_DAY) == i) {
                    // Create a TextView for the event
                    TextView eventItem = new TextView(getActivity());
                    int eventHeight = EventHeightCalculator
                            .calculateEventHeight(thisEvent, getActivity());
                    LinearLayout.LayoutParams eventItemLayout = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            ViewStyles.dpToPx(eventHeight));
                    eventItemLayout.setMargins(1, 1, 1, 1);
                    eventItem.setLayoutParams(eventItemLayout);

                    eventItem.setText(
                            timeFormat.format(thisEvent.getStartTime().getTime()) +
                                    ": " + thisEvent.getTitle());
                    eventItem.setBackgroundColor(thisEvent.getId());
                    eventItem.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    eventItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    eventItem.setPadding(5, 5, 0, 0);
                    eventItem.setTag(thisEvent.getLocation());
                    eventItem.setOnClickListener(this);
                    appointmentItems.addView(eventItem);
                }
            }
            // Rows are added in order, so child index i of hourGrid is hour i. The scroll methods
            // depend on this when they call getChildAt(i).
            GridLayout.Spec colSpec = GridLayout.spec(2);
            // One row per hour
            GridLayout.Spec rowSpec = GridLayout.spec(i);
            // Add to the grid!
            hourGrid.addView(hourListItemLayout, new GridLayout.LayoutParams(rowSpec, colSpec));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        Log.d("scroll", "x:" + Integer.toString(x) + " y:" +
                Integer.toString(y) + " oldX:" + Integer.toString(oldx)
                + " oldY:" + Integer.toString(oldy) + " View Height:"
                + Integer.toString(scrollView.getHeight())
                + " Number of Child Views:" + Integer.toString(hourGrid.getChildCount()));
        // y is the top of the visible area, and y plus the view height is its bottom edge.
        updateAmPmVisibility(scrollView, getFirstVisibleHour(y, scrollView.getHeight()),
                countVisibleHours(y, scrollView.getHeight()),
                getColumnCount(), isFirstHour(y));
    }

    @SuppressLint("NewApi")
    public void updateAmPmVisibility(ObservableScrollView pScrollView,
                                     int pFirstVisibleItem, int pVisibleItemCount,
                                     int pTotalItemCount, boolean pListAtTop) {
        // Returns early when the fragment is detached, because then there is no row or view to
        // update.
        if (pScrollView == null) return;
        if (!isAdded()) return;
        View item;
        Log.d("scroll", "firstVisibleItem: "
                + Integer.toString(pFirstVisibleItem)
                + " visibleItemCount: "
                + Integer.toString(pVisibleItemCount)
                + " ListAtTop:"
                + Boolean.toString(pListAtTop));
        // Handles only the rows counted as visible, taking them as a run that starts at the first
        // visible row.
        for (int i = pFirstVisibleItem; i < pFirstVisibleItem + pVisibleItemCount; i++) {
            item = hourGrid.getChildAt(i);
            TextView amAndPm = (TextView) item
                    .findViewById(R.id.generic_am_pm_textView);
            // When scrolled fully to the top, only row 0 shows its label and topHour goes back to
            // 0.
            if (pListAtTop) {
                if (i == 0) {
                    topHour = 0;
                    amAndPm.setVisibility(View.VISIBLE);
                } else {
                    amAndPm.setVisibility(View.INVISIBLE);
                }

            } else {
                // && binds tighter than ||. The label shows on the row just after the first
                // visible one, and on the noon row unless noon is the first visible row. For
                // example, with first visible 7 and count 6, row 8 becomes topHour and row 12 also
                // shows its label. topHour is never set to 12.
                if (i == pFirstVisibleItem + 1 ||
                        i == 12 && pFirstVisibleItem != 12) {
                    if (i != 12) topHour = i;
                    amAndPm.setVisibility(View.VISIBLE);
                } else {
                    amAndPm.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * True only when the scroll position is exactly 0.
     */
    private boolean isFirstHour(int pYPos) {
        return pYPos == 0;

    }

    @SuppressLint("NewApi")
    private int getFirstVisibleHour(int pYPos, int pScrollViewHeight) {
        // Returns the first row whose top or bottom edge lies within [y, y+height], or 0 if none
        // does. For example, with 100px rows, y=250 and height 400, maxY is 650, and row 2 (bottom
        // 300) is returned.
        int maxY = pYPos + pScrollViewHeight;
        for (int i = 0; i < hourGrid.getChildCount(); i++) {
            if (hourGrid.getChildAt(i).getTop() >= pYPos
                    && hourGrid.getChildAt(i).getTop() <= maxY ||
                    hourGrid.getChildAt(i).getBottom() >= pYPos
                            && hourGrid.getChildAt(i).getBottom() <= maxY) {
                return i;
            }
        }
        return 0;
    }

    @SuppressLint("NewApi")
    private int countVisibleHours(int pYPos, int pScrollViewHeight) {
        // Uses the same edge test as getFirstVisibleHour. With the same numbers, rows 2 to 6 match
        // (row 6 has its top at 600, which is 650 or less), so the count is 5.
        int numVisibleItems = 0;
        int maxY = pYPos + pScrollViewHeight;
        for (int i = 0; i < hourGrid.getChildCount(); i++) {
            if (hourGrid.getChildAt(i).getTop() >= pYPos
                    && hourGrid.getChildAt(i).getTop() <= maxY ||
                    hourGrid.getChildAt(i).getBottom() >= pYPos
                            && hourGrid.getChildAt(i).getBottom() <= maxY) {
                numVisibleItems++;
            }
        }
        return numVisibleItems;
    }

    @SuppressLint("NewApi")
    private int getColumnCount() {
        return hourGrid.getColumnCount();
    }

    private void openEvents(final ArrayList<String> pObjectids) {
        // The records definition name is used both as the object id and as the key for finding the
        // menu item. If it is null, nothing happens.
        final String objectId = getRecords().getDefinition().getName();
        if (objectId == null) {
            return;
        }
        final MenuDef menuDef = getRecords().findItem(objectId);
        String methodName = "performDefaultOpen(final ArrayList<String> pObjectids)";
        log.log(methodName, objectId);
        // The command runs only when a menu item matches, and its label titles the progress
        // display.
        if (menuDef != null) {
            AlertHelper.runWithProgress(new Runnable() {
                public void run() {
                    try {
                        // If the view controller is not a LegacyListModel, the ClassCastException
                        // is caught below and shown as an error like any other failure.
                        LegacyListModel model = (LegacyListModel)
                                getNavigation().getViewController();
                        model.executeCommandByKey(getDefinition().getObjectId(),
                                objectId,
                                pObjectids);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AlertHelper.showError(t);
                    }
                }
            }, menuDef.getLabel(), AlertHelper.buildingMessage);
        }
    }

    @Override
    public String getTitle() {
        // Gives no title when there is no column metadata.
        return getColumnMetadata() == null ? null : getColumnMetadata().getName();
    }

    @Override
    public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState) {

    }

    @Override
    public void onClick(View view) {
        // The tag is the event's location set when the rows were built. A null location is passed
        // on as a single null entry.
        String objectId = (String) view.getTag();
        ArrayList<String> objectIds = new ArrayList<String>();
        objectIds.add(objectId);
        log.log("onClick(View v)", objectId);
        openEvents(objectIds);
    }

    @Override
    public void reloadData(String dataChangeEvent) {
        if (isInactive()) return;
    }

    @Override
    public void onDataChanged(String dataChangeEvent) {

    }
}
