/*
 * Lists the host activity's error records, each row showing its title as a header and, once
 * expanded, its details below in blue. onCreateView builds the ListView once and returns the same
 * list on later calls. reloadTraces refills the StackTraceAdapter on the main thread and expands
 * every row when there is exactly one record. Single taps pick or clear one row and double taps
 * toggle all rows; both set the shared selectedPosition and make the adapter redraw its rows
 * through appendTrace.
 */
package com.eldato.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldato.android.AlertHelper;
import com.eldato.android.activity.AppConsoleActivity;
import com.eldato.android.util.ViewStyles;

import java.util.ArrayList;

public class StackTraceFragment extends Fragment implements AppConsoleActivity.TitledPage
{
    /**
     * In pixels, converted from dp once: header size for titles and message items, body size for
     * details.
     */
    private static final int headerTextSize = ViewStyles.dpToPx(30);
    private static final int bodyTextSize = ViewStyles.dpToPx(20);

    private Handler handler;
    private GestureDetector gestureDetector;
    /**
     * -1 means no row is expanded, -2 means all rows are, and any other value is the one expanded
     * position.
     */
    private int selectedPosition = -1;

    protected ListView listView;

    @Override
    public String getTitle()
    {
        return "Stack Trace(s)";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        handler = new Handler();

        // The retained list is detached from its previous parent before being returned, since a
        // view cannot have two parents.
        if (listView != null) {
            if (listView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) listView.getParent()).removeView(listView);
            }
            return listView;
        }

        listView = new ListView(getActivity());
        int listPadding = ViewStyles.dpToPx(10);
        listView.setPadding(listPadding, listPadding, listPadding, listPadding);
        listView.setAdapter(new StackTraceAdapter());

        gestureDetector = new GestureDetector(getActivity(), new StackTraceGestureListener());
        View.OnTouchListener gestureListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        };
        listView.setOnTouchListener(gestureListener);

        reloadTraces();

        return listView;
    }

    /**
     * Reloads the list of stack traces, expanding it when there is only one
     */
    public void reloadTraces()
    {
        // Posted so the adapter is changed on the main thread; onCreateView must have set handler
        // and listView first.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                StackTraceAdapter adapter = (StackTraceAdapter) listView.getAdapter();
                adapter.clear();
                adapter.addAll(getHostActivity().getStackTraceItems());
                // With a single record the list starts fully expanded, as after a double tap; with
                // any other count the previous selection is kept.
                if (getHostActivity().getStackTraceItems().size() == 1)
                    selectedPosition = -2;
            }
        });
    }

    private AppConsoleActivity getHostActivity()
    {
        return (AppConsoleActivity) getActivity();
    }

    private class StackTraceGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Double tap switches between all rows expanded and none.
            if (selectedPosition == -2)
                selectedPosition = -1;
            else
                selectedPosition = -2;
            ((StackTraceAdapter) listView.getAdapter()).notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // A tap outside any row gives -1 and collapses the selection, and so does tapping the
            // expanded row again.
            int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
            if (position == selectedPosition)
                selectedPosition = -1;
            else
                selectedPosition = position;
            ((StackTraceAdapter) listView.getAdapter()).notifyDataSetChanged();
            return true;
        }

    }

    /**
     * Simple trace entry used for displaying only a message
     */
    public static class StackTraceItem extends AlertHelper.ErrorRecord
    {
        public final String message;

        public StackTraceItem(String message)
        {
            // Empty title and details; only message is drawn for this item.
            super("", "");
            // A null message is replaced by a fixed line of asterisks, so the row still shows
            // text.
            this.message = message == null ? "***********************" : message;
        }
    }

    public class StackTraceAdapter extends ArrayAdapter<AlertHelper.ErrorRecord>
    {
        StackTraceAdapter()
        {
            // Resource id 0 is never inflated, because getView creates its own TextView.
            super(getActivity(), 0, new ArrayList<AlertHelper.ErrorRecord>());
        }

        /**
         * Message items get one gray header line. Other records get a black header title and, for
         * expanded rows only, their details below it at body size.
         */
        void appendTrace(SpannableStringBuilder truss, AlertHelper.ErrorRecord trace, int position)
        {
            if (trace instanceof StackTraceItem) {
                int start = appendText(truss, ((StackTraceItem)trace).message);
                applyDefaultSpan(truss, start, Color.GRAY);
                applySizeSpan(truss, start, headerTextSize);
            } else {
                //  Title
                int start = appendText(truss, trace.title);
                applyDefaultSpan(truss, start, Color.BLACK);
                applySizeSpan(truss, start, headerTextSize);

                //  Stack
                if (isSelected(position)) {
                    // The details are placed on a new line under the title.
                    appendText(truss, "\n");
                    start = appendText(truss, trace.details);
                    applyDefaultSpan(truss, start, Color.BLUE);
                    applySizeSpan(truss, start, bodyTextSize);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Every view handed back here was a TextView made by this method, so the cast holds.
            TextView record = (TextView) convertView;

            if (record == null)
                record = new TextView(getContext());

            AlertHelper.ErrorRecord entry = getItem(position);

            // A new builder for every row keeps spans from a previously shown record out of a
            // recycled view.
            SpannableStringBuilder truss = new SpannableStringBuilder();
            appendTrace(truss, entry, position);
            record.setText(truss);

            return record;
        }

        private boolean isSelected(int position)
        {
            return position == selectedPosition || selectedPosition == -2;
        }

        private void applyDefaultSpan(SpannableStringBuilder spanText, int start, int color)
        {
            applyColorSpan(spanText, start, spanText.length(), color);
        }

        private void applyColorSpan(SpannableStringBuilder spanText, int start, int end, int color)
        {
            // End-inclusive, so text appended later at the span's end takes this color unless
            // another span is set.
            spanText.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        private void applySizeSpan(SpannableStringBuilder spanText, int start, int size)
        {
            // AbsoluteSizeSpan(int) takes pixels, matching the sizes converted from dp above.
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(size);
            spanText.setSpan(span, start, spanText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        private int appendText(SpannableStringBuilder truss, String str)
        {
            // The length before appending is returned, so callers can span from the start of the
            // new text to the end.
            int start = truss.length();
            truss.append(str);
            return start;
        }
    }
}
