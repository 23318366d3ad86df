/*
 * Lists the pending legs of the route history as two-line rows: distance and drive time on the
 * first line, destination label on the second. The title names the origin passed in the intent.
 * The secure window flag is applied before super.onCreate, and the list is built once, on create.
 */
package com.eldato.android.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.eldato.android.directions.Leg;
import com.eldato.android.directions.RouteHistory;
import com.eldato.android.v2.R;
import com.eldato.android.activity.DistanceLogAllActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistanceLogAllActivity extends ListActivity {

    /**
     * Intent extra key for the origin label; if the extra is absent, the title is left as it is.
     */
    public static String titleExtraKey = "com.eldato.android.activity.DistanceLogAllActivity.title";

    public static Class<?> getActivityClass() {
        return DistanceLogAllActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityDialogController.applySecureFlag(this);
        super.onCreate(savedInstanceState);
        loadDistances();
    }

    private void loadDistances() {
        // getExtras() returns null when the intent carries no extras, so this activity must be
        // started with at least one extra.
        String origin = getIntent().getExtras().getString(titleExtraKey);
        if (origin != null) {
            setTitle("Distances From: " + origin);
        }


        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        List<Leg> pending = RouteHistory.getInstance().getPending();
        for (Leg entry : pending) {
            // The keys line1 and line2 set by TwoLineEntry must match the from array below, which
            // maps them to the cDistance and cTo views.
            Map<String, String> item = new TwoLineEntry(entry.getDistance() + "  Drive time: " + entry.getDuration(), "To:  " + entry.getTo().getLabel());
            list.add(item);
        }
        ListAdapter adapter = new SimpleAdapter(
                this,
                list,
                R.layout.distance_entry_point,
                new String[]{"line1", "line2"},
                new int[]{R.id.cDistance, R.id.cTo}
        );

        setListAdapter(adapter);
    }

    /**
     * Each row is a map because SimpleAdapter reads its values by key.
     */
    class TwoLineEntry extends HashMap<String, String> {
        TwoLineEntry(String l1, String l2) {
            put("line1", l1);
            put("line2", l2);
        }
    }
}
