/*
 * Shows a two-page console of recent API calls and recent errors, both read from the application
 * provider. onCreate builds a ViewPager whose ConsolePagerAdapter holds an ApiCallFragment at
 * index 0 and a StackTraceFragment at index 1. The tabs take their titles from the fragments
 * through TitledPage. getLogEntries and getStackTraceItems build the row lists for calls and
 * errors, adding time headers, separators and placeholders. The options menu changes with the
 * current page, and filterText, set from the filter dialog, narrows the call list when the log
 * fragment reloads.
 */
package com.eldato.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.eldato.android.AlertHelper;
import com.eldato.android.v2.R;
import com.eldato.android.fragment.ApiCallFragment;
import com.eldato.android.fragment.StackTraceFragment;
import com.eldato.android.activity.AppConsoleActivity;
import com.eldato.model.CallRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppConsoleActivity extends CvBaseActivity implements MenuItem.OnMenuItemClickListener {

    // fields //
    private MenuItem clearItem;
    private MenuItem filterItem;
    private MenuItem forceNpeItem;
    private MenuItem refreshItem;
    private ViewPager pager;
    /**
     * Raw text from the filter dialog. It starts empty, which means no filtering, and it is only
     * read through getTrimmedFilter, so surrounding spaces never count.
     */
    private String filterText = "";

    public static Class<? extends AppConsoleActivity> getActivityClass() {
        return AppConsoleActivity.class;
    }

    @Override
    public void handleSessionNotFound() {
        //TODO Figure out how to best handle this case.
    }

    /**
     * Walks the recent calls in the order the provider returns them. Before any call that starts
     * at least 1250 ms after both the previous call's start and the previous call's end, it adds a
     * MessageLogEntry holding that call's start time. Each call is then kept only if it passes the
     * filter. The header is added before the filter check, so a header can appear even when its
     * call is filtered out.
     */
    public Collection<? extends CallRecord> getLogEntries() {
        List logEntries =  new ArrayList<CallRecord>();
        CallRecord[] allLogEntries = getAndroidApplicationProvider().getRecentCalls();
        long previousStart = 0;
        long previousEnd = 0;
        for (CallRecord entry : allLogEntries) {
            long startDelta = entry.getStartedAt().getTime() - previousStart;
            long endDelta = (entry.getStartedAt().getTime() - previousEnd);
            System.out.println("Delta: "+startDelta + " "+endDelta);
            // The previous start and end begin at 0, so the first call's deltas equal its epoch
            // time and a first call with a normal clock time always gets a header. Worked example:
            // the previous call ran 10:00:00.000 to 10:00:01.000 and the next call starts at
            // 10:00:02.000. startDelta is 2000 and endDelta is 1000, so no header is added.
            boolean deltaGreaterThanSeconds = (startDelta >= 1250) && (endDelta >= 1250);
            if (deltaGreaterThanSeconds) {
                logEntries.add(new ApiCallFragment.MessageLogEntry(entry.getStartedAt().toString()));
            }

            // filter text (simple, multi-term OR searching) //
            if (!(getTrimmedFilter().length() > 0)) {
                logEntries.add(entry);
            }
            else { // filter text to match //

                boolean found = false;
                // The trimmed filter is lowercased and split on runs of spaces. For example,
                // "Timeout  404" gives the terms "timeout" and "404". A call is kept if its
                // request text or its result text contains any one term. String.valueOf turns a
                // null result into "null", so the term "null" matches calls with no result.
                for (String filterCandidate : getTrimmedFilter().toLowerCase().split(" +")) {
                    if (entry.getRequestObject().toString().toLowerCase().contains(filterCandidate) ||
                            String.valueOf(entry.getResultObject()).toLowerCase().contains(filterCandidate)) {
                        found = true;
                        break;
                    }
                }
                // any one term is enough //
                if (found) {
                    logEntries.add(entry);
                }

            }
            // The previous start and end are updated for every call, filtered or not, so headers
            // reflect the spacing of the full unfiltered sequence.
            previousStart = entry.getStartedAt().getTime();
            previousEnd = entry.getCompletedAt().getTime();
        }
        // The placeholder is added only when nothing at all was added, not even a time header.
        if (logEntries.size() == 0) {
            logEntries.add(new ApiCallFragment.EmptyLogEntry());
        }
        return (Collection<? extends CallRecord>) logEntries;
    }

    /**
     * Copies the recent errors in order, with a separator item built with null text between each
     * pair of neighbouring records but not after the last one. For example, three errors give
     * error, separator, error, separator, error: five items. With no errors, the list holds one
     * message item instead.
     */
    public Collection<? extends AlertHelper.ErrorRecord> getStackTraceItems() {
        List items = new ArrayList<AlertHelper.ErrorRecord>();
        AlertHelper.ErrorRecord[] errorRecs = getAndroidApplicationProvider().getRecentErrors();

        for (int i = 0; i < errorRecs.length; i++) {
            items.add(errorRecs[i]);
            if (i < errorRecs.length - 1) {
                items.add(new StackTraceFragment.StackTraceItem(null));
            }
        }

        if (items.size() == 0) {
            items.add(new StackTraceFragment.StackTraceItem("No Stack Trace Entries to display"));
        }

        return items;
    }

    /**
     * Because of the trim, a filter made only of spaces behaves like no filter at all.
     */
    public String getTrimmedFilter() {
        return this.filterText.trim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The UI is built only when finishIfCrashout returns false. Otherwise the pager stays
        // null.
        if (!finishIfCrashout()) {
            setContentView(R.layout.panel_app_console);
            this.pager = (ViewPager) findViewById(R.id.cViewPager);
            TabLayout tabs = (TabLayout) findViewById(R.id.cTabLayout);
            List<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(new ApiCallFragment());
            fragments.add(new StackTraceFragment());
            ConsolePagerAdapter adapter = new ConsolePagerAdapter(getSupportFragmentManager(), fragments);
            this.pager.setAdapter(adapter);
            // setupWithViewPager makes one tab per adapter page, titled by the adapter's
            // getPageTitle.
            tabs.setupWithViewPager(pager);
            // A ColorDrawable of colour 0 is fully transparent, so the action bar shows no visible
            // icon.
            if (getSupportActionBar() != null)
                getSupportActionBar().setIcon(new ColorDrawable(0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The created items are kept in fields so onMenuItemClick can recognise them by identity
        // and onPrepareOptionsMenu can toggle their visibility.
        filterItem = menu.add("Filter Log");
        filterItem.setOnMenuItemClickListener(this);
        clearItem = menu.add("Clear Log");
        clearItem.setOnMenuItemClickListener(this);
        forceNpeItem = menu.add("Force NPE");
        forceNpeItem.setOnMenuItemClickListener(this);
        refreshItem = menu.add("Refresh");
        return true;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Items are matched by identity against the stored fields. Clear acts on whichever page is
        // currently showing. Filter, Clear and Force NPE return true; anything else returns false
        // and is left to other handling.
        boolean rval = false;
        final Fragment fragment = getCurrentFragment();
        if (item == filterItem) {
            showFilterDialog();
            rval = true;
        } else if (item == clearItem) {

                // On the calls page, the provider's call history is cleared and the list is
                // reloaded. On the trace page, the error history is cleared and the traces are
                // reloaded.
                if (fragment instanceof ApiCallFragment) {
                    getAndroidApplicationProvider().clearCalls();
                    ((ApiCallFragment) fragment).reloadEntries();
                } else if (fragment instanceof StackTraceFragment) {
                    getAndroidApplicationProvider().clearErrors();
                    ((StackTraceFragment) fragment).reloadTraces();
                }
            rval = true;
        } else if (item == forceNpeItem) {
            // Choosing Yes dereferences a null String on the UI thread, which throws a
            // NullPointerException so failure reporting can be exercised. Choosing No only
            // dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Force NPE");
            builder.setMessage("Would you like to force a null pointer exception to test the failure reporting?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String foo = null;
                    foo.isEmpty();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            rval = true;
        }

        return rval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        PagerAdapter adapter = pager.getAdapter();
        Fragment curFragment = ((ConsolePagerAdapter)adapter).getItem(pager.getCurrentItem());
        
        // Every item is hidden first and then only the ones for the current page are shown. The
        // log page gets Filter and Clear, and any other page gets Clear and Force NPE. Refresh
        // stays hidden in both cases.
        filterItem.setVisible(false);
        clearItem.setVisible(false);
        forceNpeItem.setVisible(false);
        refreshItem.setVisible(false);

        // This is an identity comparison: the adapter hands back the same fragment instances it
        // was given, so the current page equals the log fragment only on the calls page.
        if (curFragment == findLogFragment()) {
            filterItem.setVisible(true);
            clearItem.setVisible(true);
        }
        else {
            clearItem.setVisible(true);
            forceNpeItem.setVisible(true);
        }

        return true;
    }

    /**
     * Returns the first ApiCallFragment in the adapter's list, or null if there is none. With the
     * list built in onCreate, this is the page at index 0.
     */
    private ApiCallFragment findLogFragment() {
        PagerAdapter adapter = this.pager.getAdapter();
        ApiCallFragment rval = null;

        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment curFragment = ((ConsolePagerAdapter)adapter).getItem(i);
            if (curFragment instanceof ApiCallFragment) {
                rval = (ApiCallFragment)curFragment;
                break;
            }
        }

        return rval;
    }

    private Fragment getCurrentFragment() {
        int curItem = pager.getCurrentItem();
        return ((ConsolePagerAdapter) pager.getAdapter()).getItem(curItem);
    }

    /**
     * The input is prefilled with the current raw filter text. Find stores the text untrimmed and
     * reloads the log fragment. Clear empties the filter and reloads. Cancel leaves the filter
     * unchanged. The reload always targets the log fragment, which is the only page where Filter
     * is visible.
     */
    private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filter");
        builder.setMessage("Enter a term to be searched for throughout the" +
                        " log " +
                        "data.");

        final EditText input = new EditText(this);
        input.setText(this.filterText);
        builder.setView(input);

        builder.setPositiveButton("Find", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppConsoleActivity.this.filterText = input.getText().toString();
                AppConsoleActivity.this.findLogFragment().reloadEntries();
            }
        });
        builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppConsoleActivity.this.filterText = "";
                AppConsoleActivity.this.findLogFragment().reloadEntries();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public interface TitledPage {
        public String getTitle();
    }

    /**
     * An inner adapter that serves the given fragment list as pages, in list order, and keeps a
     * reference to the caller's list rather than its own copy.
     */
    public class ConsolePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public ConsolePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragments = fragmentList;
        }

        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every fragment in the list must implement TitledPage. Otherwise this cast throws
            // ClassCastException when the tabs ask for titles.
            return ((TitledPage)this.fragments.get(position)).getTitle();
        }
    }

}
