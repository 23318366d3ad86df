/*
 * Robolectric tests of the map pane reached from the "Sites map" tile. openMap opens the page and
 * takes the pane's GoogleMap out of the fragment tree. The tests then drive the map with
 * tapMarker, tapInfoWindow and longTapMap and pick marker options by text through choose. Screens
 * that the options start are built from the intent caught by waitForStart. Results are read back
 * from each marker's info window, the map's polylines, and the distance screens' list adapters.
 * device() empties RouteHistory so that earlier taps do not leak into a test.
 */
package com.eldato.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldato.android.TestDevice;
import com.eldato.android.activity.DistanceLogAllActivity;
import com.eldato.android.activity.DistanceLogTappedActivity;
import com.eldato.android.activity.TabbedFormActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.directions.RouteHistory;
import com.eldato.android.v2.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map pane and its distance screens, reached from the home tile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapPaneTest {

    /**
     * Expected route endpoints; polyline points are compared to them with LatLng equality.
     */
    private static final LatLng DENVER = new LatLng(39.7392, -104.9903);
    private static final LatLng BOULDER = new LatLng(40.015, -105.2705);

    /**
     * Both fields are set by openMap, so every helper that uses map needs openMap to have run
     * first.
     */
    private TabbedFormActivity page;
    private GoogleMap map;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        // The route history outlives a page in the process; each test starts a fresh one.
        RouteHistory.getInstance().clear();
    }

    private void openMap() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        page = TestDevice.openTile(home, "Sites map", TabbedFormActivity.class);
        map = map(page);
    }

    /** The map of the page's map pane, once it is ready. */
    public static GoogleMap map(TabbedFormActivity page) throws InterruptedException {
        // The MapFragment may sit inside another fragment, so find searches the whole tree under
        // the activity's manager.
        MapFragment pane = find(page.getSupportFragmentManager(), MapFragment.class);
        assertNotNull("no map pane", pane);
        // The SupportMapFragment lives in the pane's child fragment manager under R.id.map.
        SupportMapFragment mapView = (SupportMapFragment) pane.getChildFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the anonymous callback hand back the map. settle gives the
        // callback time to run, and map[0] stays null if it did not.
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        TestDevice.settle();
        return map[0];
    }

    @Test
    public void rowsBecomeMarkersAndTwoTapsDrawTheRoute() throws Exception {
        openMap();
        // titles follows getMarkers order, so this also fixes the order in which the markers were
        // added.
        assertEquals(Arrays.asList("Denver depot", "Boulder store", "Springs yard", "Fort Collins office"), titles(map));

        // map type toggle, from the marker's options
        tap("Denver depot");
        // Tapping the open info window brings up the marker's options dialog, which is titled with
        // the marker's name.
        map.tapInfoWindow(marker("Denver depot"));
        choose(TestDevice.waitForAlert("Denver depot"), "Toggle satellite view");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // a long tap drops a draggable pin
        map.longTapMap(new LatLng(39.9, -105.1));
        TestDevice.settle();
        assertTrue(marker("Dropped pin").isDraggable());

        // a marker tapped after another: distance and drive time of the route, and its line
        tap("Boulder store");
        // Once a first marker has been tapped, the next tapped marker's snippet names the previous
        // one as the origin and shows the route's distance and drive time.
        assertEquals("From: Denver depot\nDistance: 38.9 km.  Drive time: 39 mins", snippet("Boulder store"));
        assertEquals("Boulder store", ((TextView) marker("Boulder store").getInfoWindow().findViewById(R.id.cTitle)).getText().toString());
        // Two polylines are expected, and each must run exactly from Denver to Boulder.
        assertEquals(2, map.getPolylines().size());
        for (Polyline line : map.getPolylines()) {
            assertEquals(Arrays.asList(DENVER, BOULDER), line.getPoints());
        }
    }

    @Test
    public void distancesToAllOthersListOneLinePerOtherRow() throws Exception {
        openMap();
        tap("Denver depot");
        map.tapInfoWindow(marker("Denver depot"));
        choose(TestDevice.waitForAlert("Denver depot"), "Distances-to all others");
        // Choosing the option starts DistanceLogAllActivity, which is built here from the intent
        // the page sent.
        Activity list = Robolectric.buildActivity(DistanceLogAllActivity.class, waitForStart(DistanceLogAllActivity.class)).setup().get();

        assertEquals("Distances From: Denver depot", list.getTitle().toString());
        // These entries have no cFrom view, so each line is the distance line joined with "To:".
        // There is one entry for each of the three other markers.
        assertEquals(Arrays.asList(
                "38.9 km  Drive time: 39 mins|To:  Boulder store",
                "101.7 km  Drive time: 1 hour 42 mins|To:  Springs yard",
                "94.4 km  Drive time: 1 hour 34 mins|To:  Fort Collins office"), lines(((DistanceLogAllActivity) list).getListView()));
    }

    @Test
    public void distancesFromPreviouslyTappedListTheHistoryAndRemoveEntries() throws Exception {
        openMap();
        tap("Denver depot");
        // Three taps in a row record two routes: Denver to Boulder, then Boulder to Springs yard.
        tap("Boulder store");
        tap("Springs yard");
        map.tapInfoWindow(marker("Springs yard"));
        choose(TestDevice.waitForAlert("Springs yard"), "Distances-from previously tapped");
        Intent started = waitForStart(DistanceLogTappedActivity.class);
        // the page pauses while the history screen comes up
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        // The history screen is built from the intent caught above, after the page has been
        // paused.
        DistanceLogTappedActivity history = Robolectric.buildActivity(DistanceLogTappedActivity.class, started).setup().get();
        assertEquals(Arrays.asList(
                "38.9 km  Drive time: 39 mins|From:  Denver depot|To:  Boulder store",
                "136.9 km  Drive time: 2 hours 17 mins|From:  Boulder store|To:  Springs yard"), lines(history.getListView()));

        // The long-click listener is called directly for position 0; the view argument is null.
        history.getListView().getOnItemLongClickListener().onItemLongClick(history.getListView(), null, 0, 0);
        // "Remove" deletes the first entry, leaving only the Boulder to Springs yard route.
        choose(TestDevice.waitForAlert("Select an option"), "Remove");
        assertEquals(Arrays.asList(
                "136.9 km  Drive time: 2 hours 17 mins|From:  Boulder store|To:  Springs yard"), lines(history.getListView()));
    }

    @Test
    public void onlyTheLatestRouteIsDrawn() throws Exception {
        openMap();
        tap("Denver depot");
        // two taps before the first answer comes back: the older answer is dropped
        map.tapMarker(marker("Boulder store"));
        map.tapMarker(marker("Springs yard"));
        TestDevice.settle();
        // After settling there are still only two polylines, the first one runs from Boulder to
        // the latest marker, and the snippet names Boulder as the origin.
        assertEquals(2, map.getPolylines().size());
        assertEquals(Arrays.asList(BOULDER, new LatLng(38.8339, -104.8214)), map.getPolylines().get(0).getPoints());
        assertTrue(snippet("Springs yard").startsWith("From: Boulder store\nDistance: 136.9 km"));
    }

    @Test
    public void anUnreachableRoutingServiceIsReportedInTheBubble() throws Exception {
        // The directions URL preference is pointed at a local port where the routing request is
        // expected to fail.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("directionsServiceURLPref", "http://127.0.0.1:1/directions").commit();
        try {
            openMap();
            tap("Denver depot");
            tap("Boulder store");
            assertTrue(snippet("Boulder store"), snippet("Boulder store").startsWith("From: Denver depot\nRoute not available: "));
            assertEquals(0, map.getPolylines().size());
        } finally {
            // The preference is removed even when an assert fails, so later tests use the default
            // URL again.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .remove("directionsServiceURLPref").commit();
        }
    }

    // ---- helpers

    private void tap(String title) throws InterruptedException {
        // settle lets any route reply update the info window and polylines before the caller reads
        // them.
        map.tapMarker(marker(title));
        TestDevice.settle();
    }

    private Marker marker(String title) {
        return marker(map, title);
    }

    /**
     * Returns the first marker whose title equals the given text. The failure message lists all
     * titles to show what the map does hold.
     */
    public static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The snippet line of the marker's open info window. */
    private String snippet(String title) {
        // The assert makes sure the info window is open, so the text is not read from a view that
        // is not showing.
        Marker marker = marker(title);
        assertTrue(marker.isInfoWindowShown());
        return ((TextView) marker.getInfoWindow().findViewById(R.id.cSnippet)).getText().toString();
    }

    /**
     * Items are matched by their text, and idling the main looper after the click lets the click's
     * handler run before the method returns.
     */
    public static void choose(AlertDialog dialog, String item) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + Arrays.toString(items));
    }

    private Intent waitForStart(Class<?> wanted) throws InterruptedException {
        // Up to 150 polls, 50 ms apart, give about 7.5 s plus idle time. Each poll takes the next
        // started intent, so intents for other activities are used up and dropped.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(wanted.getName())) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(wanted.getSimpleName() + " was not started");
    }

    /** The list's entries as shown, each as its lines joined with "|". */
    private static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry is built fresh with getView(i, null, list), so all rows are read whether
            // or not they are on screen.
            View entry = list.getAdapter().getView(i, null, list);
            String text = ((TextView) entry.findViewById(R.id.cDistance)).getText().toString();
            if (entry.findViewById(R.id.cFrom) != null) {
                text += "|" + ((TextView) entry.findViewById(R.id.cFrom)).getText();
            }
            lines.add(text + "|" + ((TextView) entry.findViewById(R.id.cTo)).getText());
        }
        return lines;
    }

    /**
     * Depth-first: a manager's own fragments come before their children. Null entries are skipped
     * by isInstance and not descended into, and null is returned when nothing matches.
     */
    public static <T> T find(FragmentManager fragments, Class<T> type) {
        // the support library answers null while a manager holds no fragment
        for (Fragment fragment : fragments.getFragments() == null ? new ArrayList<Fragment>() : fragments.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T inner = fragment == null ? null : find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
