/*
 * Builds and immediately shows a modal dialog for entering a date, a time, or a full timestamp.
 * The mode is fixed by which of the three listener types the constructor received. Every
 * constructor seeds the shared dateTime and then calls showDialog, which places one or two pickers
 * on a pager; their callbacks keep dateTime and an optional preview line in step. On Set the value
 * goes to the one listener, trimmed to its mode; on Clear that listener gets null, and Cancel
 * delivers nothing. Picker style, pager size and swiping depend on orientation and on whether the
 * screen is small.
 */
package com.eldato.android.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.app.core.ValueFormatter;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.v2.R;
import com.eldato.android.util.ViewStyles;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class DateTimePickerDialog {

    /**
     * Each constructor sets exactly one of these three. formatValue, getTitle and the Set and
     * Clear handlers test them in date, time, timestamp order, and showDialog uses their nullness
     * to decide which pickers and buttons to build.
     */
    private DateEnteredListener dateListener;
    private TimeEnteredListener timeListener;
    private TimestampEnteredListener timestampListener;
    /**
     * Working value written by both picker callbacks; in date or time mode the unused half is
     * filled from the current clock and is dropped when the value is delivered.
     */
    private LocalDateTime dateTime;
    /**
     * Only created when the screen is not small; updateDisplay makes the same check before writing
     * to it.
     */
    private TextView displayText;
    /**
     * Both buttons exist only in timestamp mode, where they swap visibility so that just the one
     * leading to the other page shows.
     */
    private Button timeButton;
    private Button dateButton;
    /**
     * Static, so shared by all instances: once any dialog has shown the swipe hint, later dialogs
     * skip it.
     */
    private static boolean hintShown = false;
    private Context context;

    /**
     * Date mode: a null initialDate means today, and the clock's time of day only fills out
     * dateTime. The dialog is shown from the constructor, so creating the object is the whole
     * call.
     */
    public DateTimePickerDialog(Context initialContext, DateEnteredListener dateEnteredListener, LocalDate initialDate) {
        context = initialContext;
        dateListener = dateEnteredListener;
        if (initialDate != null) {
            dateTime = initialDate.toLocalDateTime(new LocalTime());
        } else {
            dateTime = new LocalDate().toLocalDateTime(new LocalTime());
        }
        showDialog();
    }

    /**
     * Time mode: the date part is always today and is discarded on Set; a null initialTime means
     * now.
     */
    public DateTimePickerDialog(Context initialContext, TimeEnteredListener timeEnteredListener, LocalTime initialTime) {
        context = initialContext;
        timeListener = timeEnteredListener;
        if (initialTime != null) {
            dateTime = new LocalDate().toLocalDateTime(initialTime);
        } else {
            dateTime = new LocalDate().toLocalDateTime(new LocalTime());
        }
        showDialog();
    }

    /**
     * Timestamp mode, visible only inside this package; a null initialTimestamp means the current
     * date and time.
     */
    DateTimePickerDialog(Context initialContext, TimestampEnteredListener timestampEnteredListener, LocalDateTime initialTimestamp) {
        context = initialContext;
        timestampListener = timestampEnteredListener;
        if (initialTimestamp != null) {
            dateTime = new LocalDateTime(initialTimestamp);
        } else {
            dateTime = new LocalDate().toLocalDateTime(new LocalTime());
        }
        showDialog();
    }

    /**
     * Picks the formatter from the active listener; with no listener set the result stays null.
     */
    private String formatValue() {
        String result = null;
        if (dateListener != null) {
            result = ValueFormatter.formatDate(dateTime);
        } else if (timeListener != null) {
            result = ValueFormatter.formatTime(dateTime);
        } else if (timestampListener != null) {
            result = ValueFormatter.formatDateTime(dateTime);
        }
        return result;
    }

    private Context getContext() {
        return context;
    }

    private String getTitle() {
        String result = null;
        if (dateListener != null) {
            result = "Date Entry";
        } else if (timeListener != null) {
            result = "Time Entry";
        } else if (timestampListener != null) {
            result = "Timestamp Entry";
        }
        return result;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean isLandscape() {
        return !isPortrait();
    }

    private boolean isCompactLayout() {
        return AndroidApplicationProvider.getInstance().isSmallScreen(getContext());
    }

    /**
     * Spinner pickers, and with them pager swiping, are used only in landscape on a small screen.
     */
    private boolean useSpinnerPickers() {
        return isLandscape() && isCompactLayout();
    }

    /**
     * The same height is given to each page wrapper in PickerPagerAdapter. For example, landscape
     * on a large screen gives 300dp, landscape on a small screen 200dp, and portrait 400dp
     * whatever the screen size.
     */
    private int pagerHeight() {
        if (useSpinnerPickers()) {
            return ViewStyles.dpToPx(200);
        } else {
            return isPortrait() ? ViewStyles.dpToPx(400) : ViewStyles.dpToPx(300);
        }
    }

    /**
     * Width ignores picker style: 250dp in portrait, 500dp in landscape.
     */
    private int pagerWidth() {
        return isPortrait() ? ViewStyles.dpToPx(250) : ViewStyles.dpToPx(500);
    }

    /**
     * Views are appended to mainLayout top to bottom in the order built here: pager, then the Time
     * and Date buttons in timestamp mode, then the preview text, then a divider.
     */
    private void showDialog() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        final SwipeablePager pager = new SwipeablePager(getContext());
        // With swiping off, pages change only through the Time and Date buttons or the date
        // callback's jump to page 1.
        pager.setSwipeEnabled(useSpinnerPickers());
        pager.setId(R.id.control_1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pagerWidth(), pagerHeight());
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, ViewStyles.dpToPx(20), 0, 0);
        mainLayout.addView(pager, lp);
        // List order fixes the page indices: the date picker, when built, is page 0 and the time
        // picker follows it; in time mode the time picker is page 0.
        final List<View> pageViews = new ArrayList();
        // The date page is built in date and timestamp modes.
        if (timeListener == null) {
            DatePicker dp = null;
            // The inflated spinner template is used when spinners are wanted or isLollipop() is
            // false; otherwise the platform's default DatePicker is created in code.
            if (useSpinnerPickers() || !AndroidApplicationProvider.isLollipop()) {
                dp = (DatePicker) inflateView(inflater, R.layout.template_date_picker_spinner);
            } else {
                dp = new DatePicker(getContext());
            }
            initDatePicker(dp, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                    // DatePicker months run 0 to 11 while Joda's run 1 to 12, so month 0 becomes
                    // January (1); withDate keeps the time of day already chosen.
                    dateTime = dateTime.withDate(year, month + 1, day);
                    updateDisplay();
                    // In timestamp mode, picking a date leads on to the time page. With swiping
                    // on, a toast hint appears once; otherwise the pager jumps to page 1 and the
                    // buttons swap as a Time click would.
                    if (timestampListener != null) {
                        if (useSpinnerPickers()) {
                            if (!hintShown) {
                                hintShown = true;
                                AlertHelper.showToast("Swipe left to change time.  Grab from far right");
                            }
                        } else {
                            pager.setCurrentItem(1);
                            // dateButton and timeButton are assigned further down in showDialog,
                            // before any user change can reach this callback.
                            dateButton.setVisibility(View.VISIBLE);
                            timeButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
            pageViews.add(dp);
        }
        // The time page is built in time and timestamp modes.
        if (dateListener == null) {
            TimePicker tp = null;
            // Unlike the date picker, the spinner template is chosen here by useSpinnerPickers
            // alone, with no isLollipop() check.
            if (useSpinnerPickers()) {
                tp = (TimePicker) inflateView(inflater, R.layout.template_time_picker_spinner);
            } else {
                tp = new TimePicker(getContext());
            }
            initTimePicker(tp, new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                    // Seconds and milliseconds are zeroed on every change, since the picker
                    // reports only hours and minutes.
                    dateTime = dateTime.withTime(hour, minute, 0, 0);
                    updateDisplay();
                }
            });
            pageViews.add(tp);
            // Added after the pager, so both buttons sit below it.
            if (timestampListener != null) {
                timeButton = addButton(inflater, mainLayout, "Time");
                timeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pager.setCurrentItem(1);
                        timeButton.setVisibility(View.GONE);
                        dateButton.setVisibility(View.VISIBLE);
                    }
                });
                dateButton = addButton(inflater, mainLayout, "Date");
                // The pager starts on page 0, the date, so only the Time button is visible at
                // first.
                dateButton.setVisibility(View.GONE);
                dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pager.setCurrentItem(0);
                        dateButton.setVisibility(View.GONE);
                        timeButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        // Set only after all pages are in the list, so getCount sees the final size.
        pager.setAdapter(new PickerPagerAdapter(pageViews));

        if (!AndroidApplicationProvider.getInstance().isSmallScreen(getContext())) {
            displayText = new TextView(getContext());
            // displayText must be assigned before this call, which writes to it whenever the
            // screen is not small.
            updateDisplay();
            displayText.setTextSize(isCompactLayout() ? 10 : 15);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.gravity = Gravity.CENTER_HORIZONTAL;
            mainLayout.addView(displayText, lp2);
        }

        View divider = new View(getContext());
        divider.setBackgroundColor(Color.BLACK);
        mainLayout.addView(divider, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                ViewStyles.dpToPx(3)));
        // The dialog closes only through these three buttons. Set hands the listener the date,
        // time or full value; Clear hands it null so the caller can empty its field; Cancel just
        // logs.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("ELDATO", "set");
                        if (dateListener != null) {
                            dateListener.onDateEntered(dateTime.toLocalDate());
                        } else if (timeListener != null) {
                            timeListener.onTimeEntered(dateTime.toLocalTime());
                        } else if (timestampListener != null) {
                            timestampListener.onTimestampEntered(dateTime);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("ELDATO", "cancel");
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("ELDATO", "clear");
                        if (dateListener != null) {
                            dateListener.onDateEntered(null);
                        } else if (timeListener != null) {
                            timeListener.onTimeEntered(null);
                        } else if (timestampListener != null) {
                            timestampListener.onTimestampEntered(null);
                        }
                    }
                })
                .setView(mainLayout)
                .create();
        // Back presses and outside touches do not dismiss the dialog, so one of the three buttons
        // must be used.
        dialog.setCancelable(false);
        dialog.show();
        // Only logs the measured width of each page; the listener stays registered, so it logs on
        // every layout pass.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("ELDATO", "View width: " + pageViews.get(0).getMeasuredWidth());
                if (pageViews.size() > 1) {
                    Log.d("ELDATO", "View width: " + pageViews.get(1).getMeasuredWidth());
                }
            }
        });

    }

    /**
     * Each button gets its own vertical wrapper in the platform button bar style, appended to the
     * end of parent, so successive calls stack below earlier content; the button is returned for
     * wiring.
     */
    private Button addButton(LayoutInflater inflater, ViewGroup parent, String text) {
        LinearLayout buttonArea = new LinearLayout(getContext(), null, android.R.attr.buttonBarStyle);
        buttonArea.setOrientation(LinearLayout.VERTICAL);
        Button button = (Button) inflateView(inflater, R.layout.template_button);
        button.setText(text);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
        buttonLp.setMargins(0, ViewStyles.dpToPx(20), 0, 0);
        buttonArea.addView(button, buttonLp);
        parent.addView(buttonArea);
        return button;
    }

    /**
     * Seeded from dateTime before the listener is attached, so these two calls do not reach
     * onTimeChanged.
     */
    private void initTimePicker(TimePicker tp, TimePicker.OnTimeChangedListener listener) {
        tp.setCurrentHour(dateTime.getHourOfDay());
        tp.setCurrentMinute(dateTime.getMinuteOfHour());
        tp.setOnTimeChangedListener(listener);

    }

    /**
     * init seeds the fields and attaches the listener in one call.
     */
    private void initDatePicker(DatePicker dp, DatePicker.OnDateChangedListener listener) {
        // DatePicker months are zero-based
        dp.init(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth(), listener);
    }

    private Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Inflated with no parent, so the layout params come from whoever adds the view.
     */
    private View inflateView(LayoutInflater inflater, int resourceId) {
        return inflater.inflate(resourceId, null);
    }

    /**
     * No-op on small screens, where displayText is never created.
     */
    private void updateDisplay() {
        if (!AndroidApplicationProvider.getInstance().isSmallScreen(getContext())) {
            displayText.setText(formatValue());
        }
    }

    /**
     * Receives the picked date on Set, or null on Clear.
     */
    public interface DateEnteredListener {
        void onDateEntered(LocalDate date);
    }

    /**
     * Receives the picked time on Set, or null on Clear.
     */
    public interface TimeEnteredListener {
        void onTimeEntered(LocalTime time);
    }

    /**
     * Receives the full date and time on Set, or null on Clear.
     */
    public interface TimestampEnteredListener {
        void onTimestampEntered(LocalDateTime dateTime);
    }

    /**
     * Each page is a picker wrapped in a centered RelativeLayout sized like the pager;
     * instantiateItem returns that wrapper as the page key, which isViewFromObject matches by
     * identity.
     */
    private class PickerPagerAdapter extends PagerAdapter {

        private List<View> pickers;

        PickerPagerAdapter(List<View> newPickers) {
            this.pickers = newPickers;
        }

        @Override
        public int getCount() {
            return pickers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pagerWidth(), pagerHeight());
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addView(pickers.get(position), params);
            container.addView(rl);
            return rl;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Date" : "Time";
        }
    }

    /**
     * When swipeEnabled is false, both touch hooks return false without calling super, so the
     * pager neither scrolls nor takes touches from the pickers; setCurrentItem still changes
     * pages.
     */
    private class SwipeablePager extends ViewPager {

        /**
         * Defaults to true; showDialog sets it from useSpinnerPickers right after construction.
         */
        private boolean swipeEnabled = true;

        public SwipeablePager(Context context) {
            this(context, null);
        }

        public SwipeablePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return swipeEnabled && super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return swipeEnabled && super.onInterceptTouchEvent(event);
        }

        public void setSwipeEnabled(boolean value) {
            this.swipeEnabled = value;
        }

    }


}
