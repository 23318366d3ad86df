/*
 * Shows the host activity's API call log as a list of spannable text rows, where tapping a row
 * expands it to show the request and result bodies. onCreateView builds the ListView once and
 * returns the same list on later calls. reloadEntries then refills the ApiCallAdapter from the
 * host activity on the main thread. The gesture listener and the adapter share selectedPosition:
 * single taps pick or clear one row, double taps toggle all rows, and each change makes the
 * adapter rebuild its rows through appendEntry. Password values are masked, and rows for the
 * listed login, session and password methods never show bodies.
 */
package com.eldato.android.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import com.eldato.android.activity.AppConsoleActivity;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.CallRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ApiCallFragment extends Fragment implements AppConsoleActivity.TitledPage
{
    /**
     * Formats a call's start time in parentheses, for example "(14:03:09)" for a call started at
     * 2:03:09 PM.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("(HH:mm:ss)", Locale.getDefault());
    /**
     * Converted from dp to pixels once at class load: header size for placeholder and message
     * rows, body size for the summary line, detail size for the JSON bodies.
     */
    private static final int headerTextSize = ViewStyles.dpToPx(30);
    private static final int bodyTextSize = ViewStyles.dpToPx(20);
    private static final int detailTextSize = ViewStyles.dpToPx(15);

    private Handler handler;
    private GestureDetector gestureDetector;
    /**
     * Shared expansion state: -1 means no row is expanded, -2 means every row is, and any other
     * value is the position of the single expanded row.
     */
    private int selectedPosition = -1;

    /**
     * Kept across view recreation, so the same list and adapter contents are reused rather than
     * rebuilt.
     */
    protected ListView listView;

    @Override
    public String getTitle()
    {
        return "Eldato API Calls";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Bound to the thread running onCreateView, which is the main thread; reloadEntries needs
        // this handler to exist before it is called.
        handler = new Handler();

        // The retained list is first detached from its previous parent, because a view that still
        // has a parent cannot be added to another container.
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
        listView.setAdapter(new ApiCallAdapter());

        // The list's touch events go straight to the detector, which turns them into the single
        // and double tap callbacks below.
        gestureDetector = new GestureDetector(getActivity(), new ApiGestureListener());
        View.OnTouchListener gestureListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        };
        listView.setOnTouchListener(gestureListener);

        // Only posted here, so the rows are filled after the view has been returned.
        reloadEntries();

        return listView;
    }

    /**
     * Reloads the list of API calls
     */
    public void reloadEntries()
    {
        // Posted so the adapter is changed on the main thread; onCreateView must have run first to
        // set handler and listView.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ApiCallAdapter adapter = (ApiCallAdapter) listView.getAdapter();
                // Clearing first makes each reload a full replacement of the rows rather than an
                // append.
                adapter.clear();
                adapter.addAll(getHostActivity().getLogEntries());
            }
        });
    }

    private AppConsoleActivity getHostActivity()
    {
        // The host must be an AppConsoleActivity, or this cast throws ClassCastException.
        return (AppConsoleActivity) getActivity();
    }

    private class ApiGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Double tap switches between all rows expanded (-2) and none (-1), dropping any
            // single row that was chosen.
            if (selectedPosition == -2)
                selectedPosition = -1;
            else
                selectedPosition = -2;
            ((ApiCallAdapter) listView.getAdapter()).notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // A tap outside any row yields ListView.INVALID_POSITION (-1), which collapses the
            // selection; tapping the expanded row again also collapses it. With row 3 selected,
            // tapping row 3 gives -1 and tapping row 5 gives 5.
            int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
            if (position == selectedPosition)
                selectedPosition = -1;
            else
                selectedPosition = position;
            ((ApiCallAdapter) listView.getAdapter()).notifyDataSetChanged();
            return true;
        }

    }

    /**
     * Placeholder log entry used for displaying a message when there are no entries
     */
    public static class EmptyLogEntry extends CallRecord
    {
        /**
         * Drawn by appendEntry in gray at header size.
         */
        String message = "No Log Entries to display";

        public EmptyLogEntry()
        {
            // The empty JSON object gives a record with no call data, so only message is drawn.
            super(new JSONObject());
        }
    }

    public static class MessageLogEntry extends CallRecord
    {
        /**
         * Drawn between " ***** " markers in black at header size.
         */
        String message;

        public MessageLogEntry(String message)
        {
            super(new JSONObject());
            this.message = message;
        }
    }

    public class ApiCallAdapter extends ArrayAdapter<CallRecord>
    {
        ApiCallAdapter()
        {
            // Resource id 0 is never inflated, because getView builds its own TextView.
            super(getActivity(), 0, new ArrayList<CallRecord>());
        }

        /**
         * Builds one row's text into truss. Placeholder and message entries get a single header
         * line. Call records get a summary line and, when the row is expanded and its method
         * allows it, the request and result JSON with the filter words highlighted.
         */
        void appendEntry(SpannableStringBuilder truss, CallRecord entry, int position)
        {
            if (entry instanceof MessageLogEntry) {
                // start marks the first marker, so the color and size spans cover the markers and
                // the message together.
                int start = appendText(truss, " ***** ");
                appendText(truss, (((MessageLogEntry)entry).message));
                appendText(truss, " ***** ");
                applyDefaultSpan(truss, start, Color.BLACK);
                applySizeSpan(truss, start, headerTextSize);
            } else if (entry instanceof EmptyLogEntry) {
                int start = appendText(truss, (((EmptyLogEntry)entry).message));
                applyDefaultSpan(truss, start, Color.GRAY);
                applySizeSpan(truss, start, headerTextSize);
            } else {
                //  Default what we want to see
                //  Method
                String method = getEntryText(entry);
                // The method part is skipped when the method is null, since getEntryText then
                // returns "".
                if (method.length() > 0) {
                    int start = appendText(truss, "  ");
                    appendText(truss, method);
                    applyDefaultSpan(truss, start, Color.BLACK);
                }

                //  Time
                appendText(truss, "  ");
                int start = appendText(truss, timeFormat.format(entry.getStartedAt()));
                applyDefaultSpan(truss, start, Color.GRAY);

                //  Round Trip
                appendText(truss, "  Round trip: ");
                // The "  Round trip: " label has no span of its own. The gray time span set above
                // is end-inclusive and grows over text appended at its end, so the label is drawn
                // gray.
                String rtVal = "" + entry.getElapsedMillis();
                start = appendText(truss, rtVal);
                // Round trips over 1000 ms are drawn magenta: 1500 is magenta, while 1000 and 800
                // stay gray.
                if (entry.getElapsedMillis() > 1000L)
                    applyMagentaColor(truss, start, truss.length());
                else
                    applyDefaultSpan(truss, start, Color.GRAY);

                //  Server Elapsed
                start = appendText(truss, "  Server side: ");
                applyDefaultSpan(truss, start, Color.GRAY);
                // The server-side time uses the same rule: magenta above 1000, gray otherwise.
                rtVal = "" + entry.getServerElapsed();
                start = appendText(truss, rtVal);
                if (entry.getServerElapsed() > 1000)
                    applyMagentaColor(truss, start, truss.length());
                else
                    applyDefaultSpan(truss, start, Color.GRAY);

                //  All Items Body font size
                applySizeSpan(truss, 0, bodyTextSize);

                //  then if selected and details are safe to see then show them and maybe highlight on the filter
                if (isSelected(position)) {
                    // Bodies appear only for an expanded row (the selected one, or any row under
                    // -2) and only when shouldShowDetails allows them.
                    if (shouldShowDetails(entry)) {
                        //  Request Object
                        if (entry.getRequestObject() != null) {
                            appendText(truss, "\n");
                            // The request JSON is drawn red at detail size, with password values
                            // masked.
                            start = appendText(truss, maskPasswords(entry.getRequestObject().toString()));
                            applyDefaultSpan(truss, start, Color.RED);
                            applySizeSpan(truss, start, detailTextSize);
                        }

                        //  Result Object
                        if (entry.getResultObject() != null) {
                            appendText(truss, "\n");
                            // The result JSON is drawn blue at detail size, with password values
                            // masked.
                            start = appendText(truss, maskPasswords(entry.getResultObject().toString()));
                            applyDefaultSpan(truss, start, Color.BLUE);
                            applySizeSpan(truss, start, detailTextSize);
                        }

                        //  Highlight on the filter anywhere it shows up
                        String toMatch = getHostActivity().getTrimmedFilter();
                        // Highlighting runs only for a non-empty filter. Each space-separated word
                        // is matched case-insensitively against the whole row text, including the
                        // summary line.
                        if (toMatch.length() > 0) {
                            String[] parts = toMatch.toLowerCase().split(" ");
                            // at is back to -1 after each word's loop, so each word's search
                            // starts from the beginning of the text; indexOf treats a negative
                            // start as 0.
                            int at = -1;
                            for (String item : parts) {
                                //  an empty word would match everywhere and never end the search
                                if (item.length() == 0)
                                    continue;
                                at = truss.toString().toLowerCase().indexOf(item, at);
                                while (at > -1) {
                                    applyItalicHighlight(truss, at, at + item.length());
                                    // Searching again from at + 1 also finds overlapping matches:
                                    // the word "aa" in "aaa" is highlighted at 0 and at 1.
                                    at = truss.toString().toLowerCase().indexOf(item, at + 1);
                                }
                            }
                        }
                    }
                }

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views are always TextViews created by this method, so the cast holds.
            TextView record = (TextView) convertView;

            if (record == null)
                record = new TextView(getContext());

            CallRecord entry = getItem(position);

            // A new builder for every call keeps spans from a previously shown row out of a
            // recycled view.
            SpannableStringBuilder truss = new SpannableStringBuilder();
            appendEntry(truss, entry, position);
            record.setText(truss);

            return record;
        }

        private int appendText(SpannableStringBuilder truss, String str)
        {
            int start = truss.length();
            // A null string appends nothing, but the current length is still returned, so later
            // spans start at the right place.
            truss.append((str == null) ? "" : str);
            return start;
        }

        private boolean isSelected(int position)
        {
            // -2 makes every position count as selected.
            return position == selectedPosition || selectedPosition == -2;
        }

        /**
         * Checks whether the details of a call may be shown, which is not the case for authorization calls
         * @param entry The API Call record
         * @return True if there is no method or the method is not in the excluded list
         */
        private boolean shouldShowDetails(CallRecord entry)
        {
            // A call without a method name always shows its bodies.
            if (entry.getMethod() == null)
                return true;
            // The method is searched as a substring of this space-joined list, so a name that is
            // part of an entry is hidden too, such as "Session" or an empty name.
            if (("login loginAndCreateSession " +
                "changePassword changePasswordWithChallenge " +
                "changePasswordAndCreateSession changePasswordAndCreateSessionWithChallenge " +
                "changePasswordAndCreateSessionDirectly changePasswordAndCreateSessionDirectlyWithChallenge " +
                "createSession createSessionWithChallenge createSessionDirectly createSessionDirectlyWithChallenge " +
                "forgotPassword").contains(entry.getMethod()))
                return false;
            return true;
        }

        private void applyDefaultSpan(SpannableStringBuilder spanText, int start, int color)
        {
            applyColorSpan(spanText, start, spanText.length(), color);
        }

        private void applyColorSpan(SpannableStringBuilder spanText, int start, int end, int color)
        {
            // Both spans are end-inclusive, so text appended later at their end takes this style
            // and color unless another span is set over it.
            spanText.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        private void applyMagentaColor(SpannableStringBuilder spanText, int start, int end) {
            spanText.setSpan(new ForegroundColorSpan(Color.MAGENTA), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        private void applyItalicHighlight(SpannableStringBuilder spanText, int start, int end) {
            // Filter matches get bold italic in magenta.
            spanText.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.MAGENTA), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        private void applySizeSpan(SpannableStringBuilder spanText, int start, int size)
        {
            // AbsoluteSizeSpan(int) takes pixels, which is why the sizes were converted from dp
            // above.
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(size);
            spanText.setSpan(span, start, spanText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        private String maskPasswords(String text)
        {
            if (text == null)
                return "";
            // The first pattern replaces the string value of any "password" key with six
            // asterisks, stepping over escaped characters inside the value. The second does the
            // same for keys ending in "Password" with a capital P, such as "newPassword". For
            // example, {"password":"a\"b"} becomes {"password":"******"}.
            return text.replaceAll("\\\"password\\\":\\\"(?:[^\\\"\\\\]|\\\\.)*\\\"", "\"password\":\"******\\\"").
                        replaceAll("Password\\\":\\\"(?:[^\\\"\\\\]|\\\\.)*\\\"", "Password\":\"******\\\"");
        }

        private String getEntryText(CallRecord entry)
        {
            // A null method becomes "", so appendEntry can test the length without a null check.
            String method = entry.getMethod();
            if (method == null)
                return "";
            return method;
        }
    }
}
