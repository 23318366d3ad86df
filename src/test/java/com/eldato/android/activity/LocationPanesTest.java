/*
 * Drives the GPS check-in pane and the map-based geo-location pane through Robolectric and checks
 * what each one writes into the test server's records. Each test logs on, opens a home tile and
 * then feeds the pane a location: a simulated GPS fix, no fix at all, or a long tap on the map
 * followed by the pin's info-window action. The before-method has to run first, because it clears
 * the shared fix cache and the visit's checkIn field that the polling helper waits on.
 */
package com.eldato.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.eldato.android.LocationFinder;
import com.eldato.android.TestDevice;
import com.eldato.android.fragment.MapPaneTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The GPS-fix and geo-location panes: a location taken on the device is saved into the record. */
@RunWith(RobolectricTestRunner.class)
public class LocationPanesTest {

    /**
     * Shadowed system location service. The tests choose its enabled providers and push simulated
     * fixes through it.
     */
    private LocationManager locations;

    @Before
    public void device() throws Exception {
        TestDevice.prepare();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is enabled, so the fix simulated on GPS_PROVIDER is the only
        // source the finder can receive.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix is reused for two minutes by every later request in the process: each test starts without one.
        java.lang.reflect.Field cache = LocationFinder.class.getDeclaredField("sharedCache");
        cache.setAccessible(true);
        java.lang.reflect.Field fixTime = cache.getType().getDeclaredField("fixTime");
        fixTime.setAccessible(true);
        // The field is static, hence get(null). A fixTime of 0 makes any cached fix look far older
        // than the reuse window, so the first request in each test has to wait for a new fix.
        fixTime.setLong(cache.get(null), 0L);
        // checkIn is set to JSON null so that optJSONObject returns null until the pane saves a
        // fix, which is the condition savedCheckIn polls for.
        TestDevice.server().getRecord("visits", "V1").put("checkIn", JSONObject.NULL);
    }

    @Test
    public void gpsFixIsSavedIntoTheRecord() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        GpsPanelActivity gps = TestDevice.openTile(home, "Site check-in", GpsPanelActivity.class);
        // The progress dialog must be showing before any fix is simulated; waiting() fails the
        // test if it cannot find the dialog.
        assertTrue(waiting().isShowing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.75);
        fix.setLongitude(-105.0);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        // The saved value reads latitude:longitude:accuracy:provider. The inputs 39.75, -105.0,
        // 12f and "gps" become "39.75:-105:12:gps", with whole numbers printed without decimals.
        assertEquals("39.75:-105:12:gps", savedCheckIn());
        assertEquals("Denver depot", TestDevice.server().getRecord("visits", "V1").getString("site"));
        // Saving the fix is also what ends the pane.
        assertTrue(gps.isFinishing());

        // Within two minutes the next check-in takes that fix at once, and leaves no dialog waiting.
        TestDevice.server().getRecord("visits", "V1").put("checkIn", JSONObject.NULL);
        // checkIn was cleared again just above, so savedCheckIn cannot pass on the first value.
        // Getting the same string back with no new location simulated shows the cached fix was
        // reused.
        GpsPanelActivity again = TestDevice.openTile(home, "Site check-in", GpsPanelActivity.class);
        assertEquals("39.75:-105:12:gps", savedCheckIn());
        // Scans every dialog shown during the test, including those from the first run, and fails
        // if any ProgressDialog is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertTrue(again.isFinishing());
    }

    @Test
    public void noFixBeforeTheTimeoutSavesTheNoneFix() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        GpsPanelActivity gps = TestDevice.openTile(home, "Site check-in", GpsPanelActivity.class);
        // The dialog is captured now, while it is up, so it can be checked as dismissed after the
        // timeout.
        ProgressDialog waiting = waiting();
        // The server gives the pane 5 seconds; LocationFinder counts them on its own timer thread.
        assertEquals("0:0:999999999:NONE", savedCheckIn());
        // Once the timeout saves its fixed no-fix value, the dialog is dismissed and the pane
        // finishes.
        assertFalse(waiting.isShowing());
        assertTrue(gps.isFinishing());
    }

    @Test
    public void geoLocationPaneStoresTheDroppedPin() throws Exception {
        WorkbenchActivity home = TestDevice.logon("alice", "secret");
        TabbedFormActivity page = TestDevice.openTile(home, "Sites map", TabbedFormActivity.class);
        GoogleMap map = MapPaneTest.map(page);
        // A long tap drops a pin at these coordinates. The marker is then looked up by the site
        // title it carries.
        map.longTapMap(new LatLng(39.75, -105.0));
        TestDevice.settle();

        Marker denver = MapPaneTest.marker(map, "Denver depot");
        map.tapMarker(denver);
        TestDevice.settle();
        // A marker tap followed by an info-window tap opens an alert titled with the site name,
        // and the pin's set-location action is chosen there.
        map.tapInfoWindow(denver);
        MapPaneTest.choose(TestDevice.waitForAlert("Denver depot"), "Set location from pin");

        GeoLocationPanelActivity pane = TestDevice.follow(page, GeoLocationPanelActivity.class);
        JSONObject site = TestDevice.server().getRecord("sites", "L1");
        // Settles up to 40 times while waiting for the location. If the location never arrives,
        // getJSONObject below throws and fails the test instead of hanging.
        for (int i = 0; i < 40 && site.optJSONObject("location") == null; i++) {
            TestDevice.settle();
        }
        // Here the longitude keeps its decimal, "-105.0", unlike the "-105" in the GPS check-in
        // value.
        assertEquals("39.75:-105.0", site.getJSONObject("location").getString("value"));
        assertEquals("Denver depot", site.getString("name"));
        // One more settle lets the pane finish after the save.
        TestDevice.settle();
        assertTrue(pane.isFinishing());
    }

    // ---- helpers

    /** The shown "Waiting on location" progress dialog of LocationFinder. */
    private static ProgressDialog waiting() {
        // String.valueOf turns a null message into "null", so dialogs without a message are
        // skipped instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && "Waiting on location".equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no location progress dialog");
    }

    /** Waits (up to 10 s) for the check-in record's fix to be saved, and returns it. */
    private static String savedCheckIn() throws Exception {
        JSONObject visit = TestDevice.server().getRecord("visits", "V1");
        // The loop stops as soon as checkIn holds an object, or after 10 settles.
        for (int i = 0; i < 10 && visit.optJSONObject("checkIn") == null; i++) {
            TestDevice.settle();
        }
        assertNotNull("no fix saved", visit.optJSONObject("checkIn"));
        // One extra settle after the save, so the callers' isFinishing checks see the pane's
        // follow-up work.
        TestDevice.settle();
        return visit.getJSONObject("checkIn").getString("value");
    }
}
