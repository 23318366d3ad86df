/*
 * Shows the whole route history as three-line rows (distance and drive time, origin, destination)
 * and lets the user remove entries. Removal comes from two places: a long-tap option dialog on a
 * row, and the "Remove All" options menu item. Each removal changes RouteHistory first and then
 * calls loadEntries, which rebuilds the adapter from getHistory, so the list is always re-read
 * rather than patched. An "Information" menu item explains the long-tap menu.
 */
package com.eldato.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.eldato.android.directions.Leg;
import com.eldato.android.directions.RouteHistory;
import com.eldato.android.v2.R;
import com.eldato.android.activity.DistanceLogTappedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistanceLogTappedActivity extends ListActivity implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Both items are kept so onMenuItemClick can tell them apart by identity. They stay null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem removeAllItem;
    private MenuItem infoItem;

    public static Class<?> getActivityClass() {
        return DistanceLogTappedActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityDialogController.applySecureFlag(this);
        super.onCreate(savedInstanceState);
        loadEntries();
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        removeAllItem = menu.add("Remove All");
        removeAllItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_refresh));
        removeAllItem.setOnMenuItemClickListener(this);

        infoItem = menu.add("Information");
        infoItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_info_details));
        infoItem.setOnMenuItemClickListener(this);

        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // position is the row index in the adapter. Rows are built in getHistory order, so the
        // same index is passed to removeHistoryAt.
        new AlertDialog.Builder(this)
                .setTitle("Select an option")
                .setItems(new String[]{"Remove", "Remove All"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in the items array above: 0 is "Remove", 1 is "Remove
                        // All".
                        if (which == 0) {
                            RouteHistory.getInstance().removeHistoryAt(position);
                        } else if (which == 1) {
                            RouteHistory.getInstance().clearHistory();
                        }
                        // The list is rebuilt after either choice so the rows and their positions
                        // match the history again.
                        loadEntries();
                    }
                })
                .create()
                .show();
        // Returning true marks the long tap as handled.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items this class did not add return false, so other handlers can process them.
        boolean result = true;
        if (item == removeAllItem) {
            RouteHistory.getInstance().clearHistory();
            loadEntries();
        } else if (item == infoItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setIcon(getResources().getDrawable(R.drawable.ic_dialog_info))
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                // The button has no action of its own; the alert closes when it is
                                // pressed.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );

            String message = "This list supports a context menu which may be opened by long tapping on the list item.";
            builder.setMessage(message);

            builder.create().show();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The keys line1 to line3 are mapped by the adapter in loadEntries to cDistance, cFrom and
     * cTo.
     */
    class ThreeLineEntry extends HashMap<String, String> {
        ThreeLineEntry(String line1, String line2, String line3) {
            put("line1", line1);
            put("line2", line2);
            put("line3", line3);
        }
    }

    private void loadEntries() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        List<Leg> history = RouteHistory.getInstance().getHistory();
        for (Leg entry : history) {
            Map<String, String> item = new ThreeLineEntry(entry.getDistance() + "  Drive time: " + entry.getDuration(), "From:  " + entry.getFrom().getLabel(), "To:  " + entry.getTo().getLabel());
            list.add(item);
        }
        // A new adapter is made on every call, and setListAdapter replaces the previous one.
        ListAdapter adapter = new SimpleAdapter(
                this,
                list,
                R.layout.distance_entry_custom,
                new String[]{"line1", "line2", "line3"},
                new int[]{R.id.cDistance, R.id.cFrom, R.id.cTo}
        );

        setListAdapter(adapter);
    }

}
