/*
 * Shows one year of a CalendarPickerView for the query behind this pane, with its rows' dates
 * highlighted, and opens a day view of the events on a tapped date. LoadCalendarTask clears the
 * query's rows and seeks to the shown year in the background. setupCalendar then re-initializes
 * the picker for that year and highlights dates read from getRecords(). The year field is shared
 * state: the year buttons change it at once, show it as pending and post a reload 1500 ms later,
 * and both the reload and the background query read it, so only the last chosen year loads. On a
 * tap, getEventsOn matches the date against the loaded rows and toCalendarViews converts the
 * matches before DayViewFragment is pushed with its own navigation context.
 */
package com.eldato.android.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.AbsListView;
import android.widget.TextView;

import com.app.core.ClientException;
import com.app.core.format.Row;
import com.eldato.android.AlertHelper;
import com.eldato.android.CalendarEntry;
import com.eldato.android.activity.ActivityDialogController;
import com.eldato.android.v2.R;
import com.eldato.android.component.cVCalendarView.CalendarEvent;
import com.eldato.android.controller.ContextFactory;
import com.eldato.android.controller.ControllerContext;
import com.eldato.model.CalendarDescriptor;
import com.eldato.model.ComponentRef;
import com.eldato.model.PaneDef2;
import com.eldato.model.PaneId;
import com.eldato.model.QueryRecord;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class CalendarFragment extends BaseFragment implements
  CalendarPickerView.OnDateSelectedListener,
  AbsListView.OnScrollListener {

  /**
   * pending means the year has changed but no reload has started, loading means the task is
   * running, and normal means the picker reflects the year.
   */
  private enum DisplayState { normal, loading, pending }
  private CalendarPickerView calendarView;
  private ContextFactory contextFactory;

  private Button prevYearButton, nextYearButton;
  private TextView yearLabel;
  /**
   * The year shown. It starts at the current year on each onCreateView and is read by the
   * background load to build its query.
   */
  private int year;
  /**
   * Posts the delayed year reloads; onPause clears everything queued on it.
   */
  private Handler handler;

  /**
   * Returning null makes BaseFragment.getTitleText fall back to the parent activity's title and
   * makes refreshOrShowTitle run without messages.
   */
  @Override
  public String getTitle() { return null; }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
  }

  @Override
  public void onOptionsMenuChanged(FragmentCallbacks.MenuState menuState) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reset to the current year whenever the view is recreated, so a year the user had browsed to
    // is not kept.
    year = getCurrentYear();

    // retrieve view
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.panel_calendar, container, false);

    // Built from this pane's data store; openDayView uses it to create the day view's context.
    this.contextFactory = new ContextFactory(getDataStore());

    // get view elements
    calendarView = (CalendarPickerView) view.findViewById(R.id.calendar_view);
    calendarView.setOnDateSelectedListener(this);  // register listener for date selecteds
    calendarView.setOnScrollListener(this);

    // These views must be found before setupCalendar, which calls updateDisplayState to write the
    // button and label texts.
    yearLabel = (TextView)view.findViewById(R.id.cYearLabel);
    nextYearButton = (Button)view.findViewById(R.id.cNextYear);
    prevYearButton = (Button)view.findViewById(R.id.cPrevYear);

    // The first setup uses whatever rows are already loaded; onResume then starts LoadCalendarTask
    // for the year.
    setupCalendar();

    nextYearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The year moves at once but loading waits 1500 ms; scheduleReload makes repeated taps
        // collapse into one load.
        year++;
        updateDisplayState(DisplayState.pending);
        scheduleReload(year);
      }
    });

    prevYearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        year--;
        updateDisplayState(DisplayState.pending);
        scheduleReload(year);
      }
    });

    return view;
  }

  @Override
  public void onDateSelected(Date date) {
    Log.d("calendar", "onDateSelected");
    // Collects the rows whose date range includes the tapped date and turns them into
    // CalendarEvents for the day view.
    ArrayList<CalendarEvent> calendarViews = toCalendarViews(getEventsOn(date));

    FragmentManager fm = getActivity().getSupportFragmentManager();
    PaneDef2 paneDef = getDataProvider().getBinding(getTargetId());
    DayViewFragment dayView = DayViewFragment.newInstance(calendarViews);
    try {
      ComponentRef record = getDataStore().findRecordDef(getRecords().getSource());
      // Navigation is given to the day view before the transaction commits, so it is set when the
      // new fragment's lifecycle starts. pushModel is false, so the plain context is used and the
      // pane id argument is ignored.
      openDayView(dayView, false, paneDef.getCalendarDef().getPaneId(), paneDef, record, "CvAbstractFragmentActivity.calendarView");
      // The day view is added over the activity's content view and put on the back stack, so Back
      // removes it and returns to the calendar.
      fm.beginTransaction()
        .setTransition(4097)  // fragment open transition
        .add(getActivity().findViewById(android.R.id.content).getId(), dayView, "dayView")
        .addToBackStack((String) null)
        .commit();
    } catch (Exception e) {
      // Errors from the record lookup, context creation or transaction are shown instead of
      // thrown.
      AlertHelper.showError(e);
    }
  }

  @Override
  public void onDateUnselected(Date date) { }

  @Override
  public void onScroll(AbsListView view, int month, int visibleCount, int totalCount) {
    Log.d("calendar", "month: " + Integer.toString(month) + " year: " + Integer.toString(year));
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) { }

  /* fragment lifecycle */

  @Override
  public void onResume() {
    super.onResume();
    // Each resume starts a load of the shown year unless the pane is inactive.
    if (!isInactive()) { new LoadCalendarTask().execute(); }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Drops any pending year reload posted by scheduleReload, so none runs while the fragment is
    // paused.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void reloadData(String modelHandle) {
    // Reacts only to this pane's model handle and only while contentView is non-null; it reloads
    // the year currently shown.
    if (getPaneId().equals(modelHandle) && contentView != null) {
      new LoadCalendarTask().execute();
    }
  }

  @Override
  public void onDataChanged(String modelHandle) {
    if (!isInactive()) {
    }

  }

  /* helper class for loading calendar data */

  private class LoadCalendarTask extends AsyncTask<String, Void, Exception> {

    /**
     * Created in onPreExecute, then dismissed and cleared in onLoadFinished, both on the UI
     * thread.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage("Loading calendar data...");
      progressDialog.show();

      updateDisplayState(DisplayState.loading);
    }

    @Override
    protected Exception doInBackground(String... params) {
      // Errors are returned instead of thrown, so onPostExecute can report them on the UI thread.
      return loadCalendarData(params);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      onProgressStep(values);
    }

    @Override
    protected void onPostExecute(Exception e) {
      onLoadFinished(e);
    }

    protected void onProgressStep(Void... values) {
      // do nothing
    }

    protected synchronized Exception loadCalendarData(String... params) {
      Exception e = null;
      // Clearing the flag makes BaseFragment.isCached false for this pane while the year reloads.
      getAppState().setFlag(getPaneId(), false);
      try {
        // For year Y the descriptor is CALENDAR:Y-1-1:Y-12-31, with months and days not
        // zero-padded, covering the whole shown year.
        String descriptor = "CALENDAR:" + year + "-1-1" + ":" + year + "-12-31";
        Log.d("calendar", descriptor);
        // seekTo appends to the loaded rows, so the rows of the year shown before are dropped
        // first (highlightDates refuses dates outside the shown year).
        getQueryDefinition().getQueryState().setRows(new ArrayList<QueryRecord>(), true, false);
        getQueryDefinition().seekTo(descriptor);
      } catch (Exception e2) {
        e = e2;
      }
      return e;
    }

    protected void onLoadFinished(Exception e) {

      if (e != null) {
        AlertHelper.showError(e);
      }
      // Dismissed whether or not the load failed.
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;

      // The picker is rebuilt only after a successful load with the session still present;
      // otherwise only the label returns to normal and the picker keeps its previous contents.
      if (e == null && getNavigation() != null && getNavigation().isSessionMissing() == false) {
        setupCalendar();
      } else {
        updateDisplayState(DisplayState.normal);
      }
    }

  }

  /* helper method which converts calendarView entries to our internal objects, used by day view display */
  
  private ArrayList<CalendarEvent> toCalendarViews(List<CalendarEntry> entryList) {
     Log.d("calendar", "onDateSelected");
    ArrayList<CalendarEvent> calendarViewList = new ArrayList<CalendarEvent>();

    // Each entry becomes one CalendarEvent, in the same order.
    for (int idx = 0; idx < entryList.size(); idx++) {
      CalendarEntry entry = entryList.get(idx);

      // effective date
      LocalDate effectiveDate = entry.getEffectiveDate();
      LocalTime effectiveTime = entry.getEffectiveTime();
      GregorianCalendar startCal = null;
      if (effectiveTime != null) {
        // Joda months run 1 to 12 while GregorianCalendar months run 0 to 11, hence the -1: month
        // 3 becomes 2. Seconds are set to 0.
        startCal = new GregorianCalendar(
          effectiveDate.get(DateTimeFieldType.year()),
          effectiveDate.get(DateTimeFieldType.monthOfYear()) - 1,
          effectiveDate.get(DateTimeFieldType.dayOfMonth()),
          effectiveTime.get(DateTimeFieldType.hourOfDay()),
          effectiveTime.get(DateTimeFieldType.minuteOfHour()), 0);
      } else {  // all day
        // Without a time, the event starts at midnight of its effective date.
        startCal = new GregorianCalendar(
          effectiveDate.get(DateTimeFieldType.year()),
          effectiveDate.get(DateTimeFieldType.monthOfYear()) - 1,
          effectiveDate.get(DateTimeFieldType.dayOfMonth()));
      }

      // end date, or null
      GregorianCalendar endCal = null;
      // The end stays null when the entry has no end date; an end without a time is taken at
      // midnight of the end date.
      if (entry.endDate != null) {
        LocalDate endDate = entry.endDate;
        LocalTime endTime = entry.endTime;
        if (endTime != null) {
          endCal = new GregorianCalendar(
            endDate.get(DateTimeFieldType.year()),
            endDate.get(DateTimeFieldType.monthOfYear()) - 1,
            endDate.get(DateTimeFieldType.dayOfMonth()),
            endTime.get(DateTimeFieldType.hourOfDay()),
            endTime.get(DateTimeFieldType.minuteOfHour()), 0);
        } else {  //  multi-day all day event
          endCal = new GregorianCalendar(
            endDate.get(DateTimeFieldType.year()),
            endDate.get(DateTimeFieldType.monthOfYear()) - 1,
            endDate.get(DateTimeFieldType.dayOfMonth()));
        }
      }

      // -1 means no background color was set
      int bgColor = entry.backgroundColor != -1 ?
        entry.backgroundColor :
        getResources().getColor(android.R.color.holo_blue_light);
      // The foreground color, title, all-day flag and style are passed through unchanged.
      CalendarEvent e = new CalendarEvent(bgColor, entry.foregroundColor, entry.title, startCal, endCal, entry.allDay, entry.style);
      calendarViewList.add(e);
    }
    return calendarViewList;
  }

  private ArrayList<Date> getEventDates(){
    ArrayList<Date> resultList = new ArrayList<Date>();
    // With no rows the list stays empty. Otherwise each row may add both its occur date and its
    // start date, so one row can add two dates.
    if (getRecords().getRowCount() != 0) {
      CalendarDescriptor columnHash = getColumnMetadata();
      List<Row> rowList = getRecords().getRows();

      for (Row rowRecord : rowList) {
        int numDays = 0;
        if(rowRecord.getRowAttributes() != null){
        Log.d("eldato", "Calendar annotation: " + rowRecord.getRowAttributes());
        }
        if(rowRecord.getValue(columnHash.getOccurDateProperty())!=null){
          LocalDate date = (LocalDate) rowRecord.getValue(columnHash.getOccurDateProperty());
          Log.d("Calendar", "getOccurDateProperty(): " + date.toString());
          // Dates are taken at the start of the day in the default time zone.
          resultList.add(date.toDateTimeAtStartOfDay().toDate());

        }

        if(rowRecord.getValue(columnHash.getStartDateProperty())!=null){
          LocalDate startDate = null;
          LocalDate endDate = null;

          // The start value may be a LocalDateTime or a LocalDate; either one is reduced to a
          // date.
          if(rowRecord.getValue(columnHash.getStartDateProperty()) instanceof LocalDateTime){
            startDate = ((LocalDateTime) rowRecord.getValue(columnHash.getStartDateProperty())).toLocalDate();
          }
          else if(rowRecord.getValue(columnHash.getStartDateProperty()) instanceof LocalDate){
            startDate = (LocalDate) rowRecord.getValue(columnHash.getStartDateProperty());
          }

          if(rowRecord.getValue(columnHash.getEndDateProperty()) instanceof LocalDateTime){
            endDate = ((LocalDateTime) rowRecord.getValue(columnHash.getEndDateProperty())).toLocalDate();
          }
          else if(rowRecord.getValue(columnHash.getStartDateProperty()) instanceof LocalDate){
            endDate = (LocalDate) rowRecord.getValue(columnHash.getEndDateProperty());
          }

          if(startDate!= null && endDate != null){
              // numDays is used only in the log line below and does not affect which dates are
              // added.
              numDays = Days.daysBetween(startDate, endDate).getDays();
          }

          Log.d("calendar", "Event is " + Integer.toString(numDays) + " days");

          if(startDate != null){
             Log.d("Calendar", "getStartDateProperty(): " +startDate.toString());
          }

          if(endDate != null) {
            Log.d("Calendar", "getEndDateProperty(): " +endDate.toString());
          }

          // Only the start date is highlighted, so a multi-day event marks just its first day.
          resultList.add(startDate.toDateTimeAtStartOfDay().toDate());
          Log.d("calendar", "date added, single day only:"+startDate.toString());

        }
      }
    }
    return resultList;
  }

  private List<CalendarEntry> getEventsOn(Date date) {
    // Converts the tapped Date to a local date in the default time zone before comparing.
    LocalDate jodaDate = LocalDate.fromDateFields(date);

    // returns
    CalendarDescriptor columnHash = getColumnMetadata();
    ArrayList<CalendarEntry> entryList = new ArrayList<CalendarEntry>();

    // A null row list gives an empty result.
    if (getRecords().getRows() != null) {
      for (Row rowRecord : getRecords().getRows()) {

        CalendarEntry entry =  new CalendarEntry(rowRecord, columnHash);

        LocalDate effectiveDate = entry.getEffectiveDate();
        LocalDate endDate = entry.endDate;

        // An entry is shown when the tapped date falls between its effective date and its end
        // date, both inclusive.
        boolean showRow = isEventOnDate(effectiveDate, endDate, jodaDate);
        if (showRow == true) {

          if (columnHash.getDescriptionProperty() != null) {
            // Replaces the entry's title with the description column when the descriptor names
            // one.
            entry.title = (String) rowRecord.getValue(columnHash.getDescriptionProperty());
          }

          if (entry.startTime == null && entry.occurTime == null) {
            // Entries with neither a start time nor an occur time are marked all-day.
            entry.allDay = true;
          }

          // add to list
          entryList.add(entry);
        }
      }

    }

    return entryList;
  }

  private Date getYearStart() {
    Calendar cal = Calendar.getInstance();
    // DAY_OF_YEAR is set after MONTH, so Calendar resolves the date from the year and day of year:
    // January 1 of year, at the current time of day.
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, 1);
    cal.set(Calendar.DAY_OF_YEAR, 1);
    return cal.getTime();
  }

  private Date getYearEnd() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year + 1);
    cal.set(Calendar.MONTH, 1);
    cal.set(Calendar.DAY_OF_YEAR, 1);
    // January 1 of the next year: the calendar's end date is exclusive, so December 31 is the last day.
    return cal.getTime();
  }

  private int getCurrentYear() {
    Calendar cal = Calendar.getInstance();
    // Uses the default time zone.
    return cal.get(Calendar.YEAR);
  }

  private void reloadIfYear(int yearVal) {
    // Skips the load when the year has changed again since the reload was posted.
    if (yearVal == year) {
      new LoadCalendarTask().execute();
    }
  }

  private boolean isEventOnDate(LocalDate eventDate, LocalDate endDate, LocalDate date) {
   boolean showEvent = false;
    LocalDate lastDate;
    // Without an end date the event covers only its start date.
    if (endDate == null) {
      lastDate = eventDate;
    } else {
      lastDate = endDate;
    }
    if(eventDate != null)  Log.d("calendar", "Start: " + eventDate.toString());
    if(endDate != null) Log.d("calendar", "End: " + endDate.toString());
    if(date != null) Log.d("calendar", "Target: " + date.toString());

    // A null start date or target date means the event is not shown. Example: an event from the
    // 10th to the 12th matches the 12th but not the 13th.
    if (eventDate != null && lastDate != null && date != null) {
      if (!date.isBefore(eventDate) && !date.isAfter(lastDate)) {
        showEvent = true;
      }
    }
    return showEvent;
  }

  private void highlightDates() {
    ArrayList<Date> dates = getEventDates();
    // Highlights from the rows currently loaded; setupCalendar calls this after re-initializing
    // the picker.
    calendarView.highlightDates(dates);
  }

  private void setupCalendar() {
    // init replaces the previous range and selection, so the picker shows only the current year,
    // from January 1 up to January 1 of the next year.
    CalendarPickerView.FluentInitializer oldDefaultDate = calendarView.init(getYearStart(), getYearEnd());
    oldDefaultDate.inMode(CalendarPickerView.SelectionMode.SINGLE);
    // Today is preselected only when the shown year is the current one.
    if(year == getCurrentYear()) {
      oldDefaultDate.withSelectedDate(Calendar.getInstance().getTime());
    }
    updateDisplayState(DisplayState.normal);
    // Must follow init, since highlighting applies to the range that init just set.
    highlightDates();
  }

  private void updateDisplayState(DisplayState state) {
    // The buttons show the neighboring years, so year Y shows Y-1 and Y+1. The label reads "Y
    // (pending)", "Loading... (Y)" or just Y in the normal state.
    prevYearButton.setText(String.valueOf(year - 1));
    nextYearButton.setText(String.valueOf(year + 1));

    String yearText = String.valueOf(year);
    if (state == DisplayState.pending) {
      yearText = yearText + " (pending)";
    } else if (state == DisplayState.loading) {
      yearText = "Loading... (" + String.valueOf(year) + ")";
    }
    yearLabel.setText(yearText);
  }

  /* open day view */

  private void openDayView(BaseFragment fragment, boolean pushModel, PaneId fakePaneId, PaneDef2 paneDef, ComponentRef componentRef, String viewMode) throws ClientException {

    ControllerContext context = null;
    // With pushModel true, the context is bound to the given pane id. With false, the pane id is
    // ignored and a plain context is built from the record and the pane definition.
    if (pushModel) {
      context = contextFactory.createContextWithBinding(componentRef, fakePaneId, paneDef, "");
    } else {
      context = contextFactory.createContext(componentRef, paneDef, "");
    }
    context.setViewType(viewMode);

    // The day view gets a new controller built from this fragment's navigation and the new
    // context.
    fragment.setNavigation(new ActivityDialogController(getNavigation(), context));
  }

  private void scheduleReload(final int modal) {
    Runnable r = new Runnable() {
      public void run() {
        reloadIfYear(modal);
      }
    };
    // Each tap posts its own runnable carrying the year at that moment, and after 1500 ms
    // reloadIfYear compares it with the current year. Example: two quick taps move from Y to Y+2;
    // the run for Y+1 finds year Y+2 and does nothing, so only Y+2 loads.
    handler.postDelayed(r, 1500);
  }

}
