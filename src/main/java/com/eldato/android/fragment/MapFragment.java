/*
 * Shows the pane's query rows as markers on a Google map and lets the user drop one draggable pin,
 * tap markers for route summaries, and launch directions, distance tables and server-defined
 * actions. The map arrives asynchronously from getMapAsync, while onCreateView posts a runnable
 * that sets mapReady; refreshMap draws only once both have happened and suppressRedraw has been
 * raised by reloadData, so data changes, view creation and the map callback may come in either
 * order. Marker clicks, drag ends and pin drops bump pinCounter and build a RouteOverlay, and
 * onRoutesLoaded draws only the reply whose id still matches the counter. The options menu, the
 * info-window dialog and openMenu all assemble Action lists from loadRows, buildPinOptions and
 * buildSearchOptions, and a chosen action runs with the selected row id and a reload task. The
 * static lastTappedPoint and the RouteHistory singleton carry the pin and pending legs to the
 * distance activities.
 */
package com.eldato.android.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.core.ClientApplication;
import com.app.core.ClientException;
import com.app.core.format.CellAttributes;
import com.app.core.format.Row;
import org.json.JSONObject;
import org.json.JSONException;
import com.eldato.android.AlertHelper;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.action.Action;
import com.eldato.android.action.ContextAction;
import com.eldato.android.action.RunnableAction;
import com.eldato.android.action.ServerAction;
import com.eldato.android.action.TopMenuAction;
import com.eldato.android.activity.DistanceLogAllActivity;
import com.eldato.android.activity.DistanceLogTappedActivity;
import com.eldato.android.activity.WorkbenchActivity;
import com.eldato.android.v2.R;
import com.eldato.android.directions.DirectionsClient;
import com.eldato.android.directions.Leg;
import com.eldato.android.directions.Place;
import com.eldato.android.directions.Route;
import com.eldato.android.directions.RouteHistory;
import com.eldato.android.directions.RouteOverlay;
import com.eldato.android.util.BitmapUtils;
import com.eldato.android.util.UrlBitmapCache;
import com.eldato.model.MenuDef;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {

    /**
     * Scaled marker icons keyed by image URL; emptied in onStop, so bitmaps are fetched again
     * after the fragment comes back.
     */
    private HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
    /**
     * Maps each drawn marker to the row it came from and is rebuilt on every redraw; the dropped
     * pin is never put here, so a null lookup identifies the pin in the click listener and the
     * info-window dialog.
     */
    private Map<Marker,Row> markerRows = new HashMap<Marker,Row>();
    private GoogleMap map;
    /**
     * The single user-dropped pin, or null; dropPin replaces it, the remove-pin action clears it,
     * and refreshMap re-creates it at the same position after clearing the map.
     */
    private Marker pinMarker;
    /**
     * Shared across instances through the static accessors; set from the pin by updateTapLocation
     * and cleared in onDestroy and by the remove-pin action.
     */
    public static Place lastTappedPoint;
    /**
     * Place of the marker tapped or dragged most recently; each new RouteOverlay receives the
     * previous value before it is replaced.
     */
    private Place tapLocation;
    /**
     * Polylines of the routes currently shown, two per route (fill and darker border), removed
     * from the map before the next result is drawn.
     */
    private List<Polyline> distanceLines;
    /**
     * Text for the info window's snippet view; set from a RouteOverlay on marker click and
     * replaced when routes load.
     */
    private SpannableStringBuilder infoText;
    /**
     * Request id for route lookups; each marker click, drag end or pin drop pre-increments it, so
     * only the newest request can match in onRoutesLoaded.
     */
    private int pinCounter = 1;

    private MenuItem satelliteItem;
    private MenuItem infoItem;
    private MenuItem selectedDistancesItem;


    /**
     * Row of the marker whose info window was built last, cleared by a plain map click and by
     * refreshMap; its id is the one passed to actions run from the menus.
     */
    private Row selectedRow;
    /**
     * Aligned with menuItems by index: the action at position i belongs to the menu item at
     * position i, with a null slot for tableItem.
     */
    private List<ServerAction> menuOptions;
    private List<MenuItem> menuItems;
    private MenuItem tableItem;
    /**
     * Last menu state passed to onOptionsMenuChanged; onCreate fills that menu from it when one is
     * present.
     */
    private FragmentCallbacks.MenuState pendingSelection;

    public static Place getLastTappedPoint() {
        return lastTappedPoint;
    }

    public static void setLastTappedPoint(Place lastTappedPoint) {
        MapFragment.lastTappedPoint = lastTappedPoint;
    }

    private MenuItem searchItem;
    private MenuItem addressSearchItem;
    private MenuItem refreshItem;
    /**
     * Last address typed into the search dialog, used to prefill the next one.
     */
    private String searchText;
    /**
     * Set once geocodeCountry has run, so the country fallback camera move happens at most once
     * per fragment instance.
     */
    private boolean geocoded;

    /**
     * Starts false and is raised only after reloadData's fetch returns; onDataChanged and
     * refreshMap draw nothing while it is false.
     */
    private boolean suppressRedraw;
    /**
     * True until the camera has been fitted to the markers once; the refresh menu item and the
     * #refresh action set it again so the next redraw refits the camera.
     */
    private boolean needsRefresh = true;
    /**
     * Reset in onCreateView and set by the runnable posted in scheduleRefresh; refreshMap draws
     * nothing until it is set and reschedules itself instead.
     */
    private boolean mapReady;

    @Override
    public String getTitle() {
        // Null when no font settings are available.
        return getFontSettings() == null ? null : getFontSettings().getTitle();
    }

    /**
     * Default marker for rows that have neither an image name nor a foreground color.
     */
    private Bitmap createBluePin() {
        return createPinBitmap(Color.BLUE);
    }

    private BitmapDescriptor createDropPinDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.drawable.gps_drop_pin);
    }

    /**
     * Builds a pin by tinting the panel drawable one solid color and drawing the frame over it;
     * the result takes the panel's size.
     */
    private Bitmap createPinBitmap(int foreground) {
        BitmapDrawable frame = (BitmapDrawable) getResources().getDrawable(R.drawable.gps_pin_frame);
        Drawable tintable = getResources().getDrawable(R.drawable.gps_pin_panel);
        Bitmap tinted = tintBitmap(tintable, foreground);
        return overlayBitmaps(tinted, frame.getBitmap());
    }

    private static Bitmap tintBitmap(Drawable tintable, int color) {
        // The copy is mutable ARGB_8888, which setPixel needs, since a bitmap decoded from a
        // resource may be immutable.
        Bitmap bitmap = ((BitmapDrawable) tintable).getBitmap().copy(
                Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Any pixel that is not fully transparent black, semi-transparent edge pixels
                // included, becomes the solid color, so only the panel's shape survives.
                if (bitmap.getPixel(x, y) != 0)
                    bitmap.setPixel(x, y, color);
            }
        }
        return bitmap;
    }

    private static Bitmap overlayBitmaps(Bitmap body, Bitmap top) {
        // The canvas takes the body's size and both layers start at the top-left corner, so any
        // part of the top bitmap beyond the body is cut off.
        Bitmap bmOverlay = Bitmap.createBitmap(body.getWidth(), body.getHeight(), body.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(body, 0, 0, null);
        canvas.drawBitmap(top, 0, 0, null);
        return bmOverlay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the pane flag marks data as pending, which lets reload tasks made with
        // markPending false refresh later.
        if (!finishIfUnavailable()) {
            if (pendingSelection != null) {
                populateMenu(pendingSelection.menu, pendingSelection.showMenu);
            }
            getAppState().setFlag(getPaneId(), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapReady = false;
        // On a repeat onCreateView the existing map view is reused; it is detached from its old
        // parent first because adding a view that still has a parent throws.
        if (contentView != null) {
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        else {
            // Permission is requested only when the view is first built; the answer arrives in
            // onRequestPermissionsResult under request code 1.
            enableLocationIfNeeded();
            contentView = createMapView(inflater);
            contentView.setPadding(
                getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom()
            );
        }
        // Each call posts a fresh refresh, which sets mapReady when the view's message queue runs
        // it.
        scheduleRefresh();
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending legs and the last tapped point are process-wide, so they are emptied here rather
        // than left for the next map.
        RouteHistory.getInstance().clear();
        setLastTappedPoint(null);
    }

    /**
     * Returns true only for the table, satellite and server-action items; the other branches act
     * but report the click as unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        if(item == searchItem) {
            findRows();
        }
        else if(item == addressSearchItem) {
            showAddressSearch();
        }
        else if(item == refreshItem) {
            needsRefresh = true;
            refreshOrShowTitle();
        }
        else if(item == tableItem) {
            showSelectedDistances();
            handled = true;
        }
        else if(item == satelliteItem) {
            toggleMapType();
            handled = true;
        }
        else if(item == infoItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle("Information")
            .setIcon(getResources().getDrawable(R.drawable.ic_dialog_info))
            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.setMessage("Tapping a pin on the map reveals an info bubble.  Tapping that bubble reveals a context menu for options about that location.");
            builder.create().show();
        }
        else if(item == selectedDistancesItem) {
            openDistanceTable();
        }
        else {
            // tableItem sits in menuItems with a null action but is caught by its own branch
            // above, so this loop only executes real ServerActions.
            int i = 0;
            for (MenuItem mine : menuItems) {
                if (item == mine) {
                    // The pin's place is published first so lastTappedPoint reflects the pin's
                    // current position while the action runs.
                    updateTapLocation();
                    List<String> rowIds = new ArrayList<String>();
                    if (selectedRow != null) {
                        rowIds.add(selectedRow.getRowId());
                    }
                    menuOptions.get(i).execute(rowIds, makeReloadTask(false));
                    handled = true;
                    break;
                }
                i++;
            }
        }

        return handled;
    }

    /**
     * Runs Geocoder.getFromLocationName off the UI thread on the first string argument, asking for
     * up to 25 candidate addresses; an IOException is printed and yields null.
     */
    private class GeocodeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] locationName) {
            return geocodeAddress((String[]) locationName);
        }
        protected List<Address> geocodeAddress(String... locationName) {
            String name = locationName[0];
            Geocoder geoCoder = new Geocoder(getActivity());
            List<Address> gcAddrs = null;
            try {
                //use geocoder to get possible addresses from location name
                gcAddrs = geoCoder.getFromLocationName(name, 25);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return gcAddrs;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        iconCache.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one used by enableLocationIfNeeded; an empty grant array, as a cancelled
        // request gives, leaves the location layer off.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableMyLocation();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cached fragment reloads or shows its title on resume; the pin's position is
        // republished in either case.
        if (!isInactive()) {
            if (isCached()) {
                refreshOrShowTitle();
            }
            updateTapLocation();
        }
    }

    @Override
    public void reloadData(String paneRef) throws ClientException, JSONException, IOException {
        // Ignores reloads addressed to other panes or arriving before the view exists or while
        // inactive.
        if (!getPaneId().equals(paneRef) || contentView == null || isInactive()) return;

        // While fetchPage runs, suppressRedraw is false, so any onDataChanged for this pane skips
        // refreshMap until the fetch returns; clearing the pane flag stops reload tasks built with
        // markPending false from refreshing again until it is set.
        suppressRedraw = false;
        getAppState().setFlag(getPaneId(), false);

        getQueryDefinition().fetchPage(2, 99999999);
        suppressRedraw = true;
    }

    @Override
    public void onDataChanged(String paneRef) {
        if (!getPaneId().equals(paneRef) || contentView == null || isInactive()) return;
        if (suppressRedraw) {
            refreshMap();
        }
    }

    @Override
    public void onOptionsMenuChanged(FragmentCallbacks.MenuState paneMenu) {
        pendingSelection = paneMenu;
    }

    /**
     * Receives the marker that asked for routes and its snippet text so far; each route adds a
     * summary line in a darker shade and a polyline pair in the matching color, then the info
     * window is reopened with the new text.
     */
    public void onRoutesLoaded(Marker marker, int requestId, SpannableStringBuilder text,
            DirectionsClient.RouteResult result) {
        // only the answer to the latest request is drawn
        if (requestId == pinCounter) {
            int argb = Color.argb(255, 0, 171, 253);
            float[] hsv = new float[3];
            Color.colorToHSV(argb, hsv);
            // Removes the previous result's lines from the map and reuses the list, or creates the
            // list on first use.
            if (distanceLines != null && distanceLines.size() != 0) {
                for (Polyline line : distanceLines) {
                    line.remove();
                }
                distanceLines.clear();
            } else {
                distanceLines = new ArrayList<Polyline>();
            }
            int index = 0;
            for (Route route : result.routes) {
                String summary = "Distance: " + route.getDistance() + ".  Drive time: " + route.getDuration();
                // index stays below the route count inside the loop, so this holds on every pass
                // and each summary starts on its own line.
                if (index + 1 <= result.routes.size()) {
                    text.append("\n");
                }
                int start = text.length();
                text.append(summary);
                // The span covers only the summary just appended; darken halves the brightness so
                // the text matches the route's border color.
                text.setSpan(new ForegroundColorSpan(Color.HSVToColor(darken(hsv))), start, text.length(), 0);
                // A width 11 fill at z 50 is drawn over a width 15, darker border at z 49, giving
                // each route an outline.
                Polyline line = map.addPolyline(new PolylineOptions().width(11.0F)
                        .color(Color.HSVToColor(hsv)).zIndex(50.0F));
                line.setPoints(route.getPoints());
                distanceLines.add(line);
                Polyline border = map.addPolyline(new PolylineOptions().width(15.0F)
                        .color(Color.HSVToColor(darken(hsv))).zIndex(49.0F));
                border.setPoints(route.getPoints());
                distanceLines.add(border);
                // spread the route colors around the hue circle
                hsv[0] += 360.0F / result.routes.size();
                // The base blue has a hue of about 199 degrees; with three routes each step is
                // 120, giving about 319 and then 439, which wraps to 79.
                if (hsv[0] > 360.0) {
                    hsv[0] = (float) (hsv[0] - 360.0);
                }
                index++;
            }
            infoText = text;
            // Hiding and showing again makes the map call getInfoContents anew, which reads the
            // updated infoText.
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Works on a copy so the caller's hue array keeps its brightness; a value of 0.99 becomes
     * about 0.5.
     */
    private float[] darken(float[] hsv) {
        float[] darker = hsv.clone();
        darker[2] /= 2.0F;
        return darker;
    }

    /**
     * Lists the same actions as the info-window dialog without a position, so there are no
     * directions or point-distance entries and no selected-rows table.
     */
    @Override
    public void openMenu() {
        final List<Action> options = getMenuItems();
        List<String> optionStrings = new ArrayList<String>(options.size());
        for (int i = 0; i < options.size(); i++) {
            optionStrings.add(options.get(i).toString());
        }
        String[] options2 = new String[optionStrings.size()];
        optionStrings.toArray(options2);
        new AlertDialog.Builder(getActivity())
            .setTitle("Select an option")
            .setItems(options2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Action action = options.get(which);
                    List<String> rowIds = new ArrayList<String>();
                    if (selectedRow != null) {
                        rowIds.add(selectedRow.getRowId());
                    }
                    // onOptionSelected runs before execute so a #refresh action flags the camera
                    // refit before its reload starts.
                    onOptionSelected(action);
                    action.execute(rowIds, makeReloadTask(false));
                }
            }).create().show();
    }

    @Override
    protected List<Action> getMenuItems() {
        List<Action> options = new ArrayList<Action>();
        options.addAll(loadRows(false));
        options.addAll(buildPinOptions(null, null));
        options.addAll(buildSearchOptions());
        return options;
    }

    /**
     * Returns null when the row is null or lacks either coordinate, which refreshMap reports as a
     * row error.
     */
    private LatLng getRowPosition(Row row) {
        if (row != null) {
            Double lng = (Double) row.getValue(getFontSettings().getLongitudeProperty());
            Double lat = (Double) row.getValue(getFontSettings().getLatitudeProperty());
            if (lng != null && lat != null) {
                return new LatLng(lat, lng);
            }
        }
        return null;
    }

    /**
     * Label precedence is the marker override text, then the description property, then a fixed
     * fallback; a null row stands for the dropped pin.
     */
    private String getRowLabel(Row row) {
        String label = null;
        if (row == null) {
            label = "Dropped pin";
        } else {
            label = CellAttributes.getOverrideText(row, "XXMAP_MARKERXX");
            if (label == null) {
                label = (String) row.getValue(getFontSettings().getDescriptionProperty());
            }
            if (label == null) {
                label = "Description not found";
            }
        }
        return label;
    }

    /**
     * Fallback camera move used when nothing is pinned: geocodes the default locale's three-letter
     * country code and zooms to level 4 around the first match; any exception is printed and the
     * camera stays put.
     */
    private void geocodeCountry() {
        if (!mapReady || geocoded) return;

        // The flag is set before the lookup, so a failed lookup is not retried.
        geocoded = true;
        Geocoder geoCoder = new Geocoder(getActivity());
        String country = Locale.getDefault().getISO3Country();
        try {
            List<Address> gcAddrs = geoCoder.getFromLocationName(country, 1);
            if (gcAddrs.size() > 0) {
                Address gcAddr = gcAddrs.get(0);
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(gcAddr.getLatitude(), gcAddr.getLongitude()), 4.0f);
                map.moveCamera(zoom);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first #search and first #refresh server actions are kept and later duplicates are
     * dropped; the search becomes a ContextAction for this pane, while the refresh becomes a local
     * reload task that marks the pane pending first.
     */
    private List<Action> buildSearchOptions() {
        List<Action> options = new ArrayList<Action>();
        boolean addedRefresh = false;
        boolean addedSearch = false;
        for (ServerAction action : loadRows(true)) {
            if (action.getModel().getActionId().equals("#search")) {
                if (!addedSearch) {
                    options.add(buildRowOption(action.getModel()));
                    addedSearch = true;
                }
            } else if (action.getModel().getActionId().equals("#refresh")) {
                if (!addedRefresh) {
                    options.add(buildActionOption(action.getModel()));
                    addedRefresh = true;
                }
            }
        }

        // The address search entry comes from a synthetic MenuDef whose id matches neither #search
        // nor #refresh, so populateMenu adds its own address search item separately.
        try {
            JSONObject values = new JSONObject();
            values.put("actionId", (Object) "notUsed");
            values.put("label", (Object) "Address search");
            MenuDef menuDef = new MenuDef(values);
            Action searchAddress = buildAddressSearchOption(menuDef);
            options.add(searchAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return options;
    }

    /**
     * Server actions built from the records' root menu and targeted at this pane's id; isSearch is
     * passed through to choose which set buildContextMenuItems returns.
     */
    private List<ServerAction> loadRows(boolean isSearch) {
        MenuDef actionSource = getRecords().getRoot();
        String target = getPaneId();
        return getNavigation().buildContextMenuItems(actionSource, target, isSearch);
    }

    /**
     * Entry order is toggle map (once the map exists), remove pin (when a pin exists), the two
     * directions entries (with a position), distances from previously tapped, then distances to
     * all others (with a position).
     */
    private List<Action> buildPinOptions(LatLng position, Row rowData) {
        List<Action> options = new ArrayList<Action>();
        if (map != null) {
            options.add(buildToggleMapOption());
        }
        if (pinMarker != null) {
            options.add(buildRemovePinOption());
        }
        if (position != null) {
            options.add(buildDirectionsOption(position, rowData));
            options.add(buildDirectionsPreviousOption());
        }
        options.add(buildDistanceCustomOption());
        if (position != null) {
            options.add(buildDistancePointOption(position, rowData));
        }
        return options;
    }

    /**
     * With selectedAction true only the selected-row actions are listed; otherwise the full list
     * is built, and the table entry appears only when selected-row actions exist.
     */
    private void showPinDialog(final LatLng position, final Row row, boolean selectedAction) {
        final List<Action> options = new ArrayList<Action>();
        final TopMenuAction table = new TopMenuAction();
        if (selectedAction) {
            options.addAll(loadSelectedRows());
        }
        else {
            options.addAll(loadRows(false));
            if (loadSelectedRows().size() > 0) {
                options.add(table);
            }
            options.addAll(buildPinOptions(position, row));
            options.addAll(buildSearchOptions());
        }
        ArrayList<String> optionStrings = new ArrayList<String>(options.size());
        for (int i = 0; i < options.size(); i++) {
            optionStrings.add(options.get(i).toString());
        }
        String[] options2 = new String[optionStrings.size()];
        optionStrings.toArray(options2);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(getRowLabel(row))
            .setItems(options2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The pin's position is published before any choice, the table entry included.
                    updateTapLocation();
                    Action action = options.get(which);
                    // The table entry is matched by identity and reopens this dialog in
                    // selected-row mode instead of executing.
                    if (action == table) {
                        showSelectedDistances();
                    }
                    else {
                        List<String> rowIds = new ArrayList<String>();
                        if (row != null) {
                            rowIds.add(row.getRowId());
                        }
                        onOptionSelected(action);
                        action.execute(rowIds, makeReloadTask(false));
                    }
                }
            });
        builder.create().show();
    }

    /**
     * Converts density-independent pixels using the display metrics; 30 dp at a density of 2.0
     * gives 60 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }

    private void showNeedTwoWarning() {
        AlertHelper.showInfo("Information", "You must have selected at least two locations to execute this action.");
    }

    /**
     * A tap on empty map clears the selected row, so menu actions then run with no row id.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            selectedRow = null;
        }
    };

    /**
     * Tapping the info window opens the action dialog for that marker; the dropped pin has no row,
     * so the dialog is titled for the pin.
     */
    private GoogleMap.OnInfoWindowClickListener infoClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            showPinDialog(getMarkerPosition(marker), markerRows.get(marker), false);
        }
    };

    private GoogleMap.OnMarkerDragListener markerListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            marker.hideInfoWindow();
            // The pin's place before it moves is stored and handed to the RouteOverlay built when
            // the drag ends.
            MapFragment.this.tapLocation = new Place(getMarkerPosition(marker), marker.getTitle(), true);
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // set up distance data as this is right before info window opens
            RouteOverlay routeOverlay = new RouteOverlay(marker, tapLocation, true, ++pinCounter, MapFragment.this);
            if (routeOverlay.getInfoText() != null) {
                marker.setSnippet(routeOverlay.getInfoText().toString());
            }
            marker.showInfoWindow();
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // required by the listener interface, nothing to do while dragging
        }
    };

    /**
     * dropPin replaces any earlier pin, so a long press moves the single pin to the pressed point.
     */
    private GoogleMap.OnMapLongClickListener longClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            dropPin(latLng);
            // get Vibrator service
            Vibrator v = (Vibrator) MapFragment.this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 50 milliseconds
            v.vibrate(50);
        }
    };

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Only the dropped pin has no entry in markerRows, so a missing row marks it.
            boolean isDropPin = markerRows.get(marker) == null;
            LatLng position = getMarkerPosition(marker);
            // The overlay receives the previously tapped place before tapLocation moves to this
            // marker; returning false keeps the map's default handling, which shows the info
            // window.
            RouteOverlay routeOverlay = new RouteOverlay(marker, tapLocation, isDropPin, ++pinCounter, MapFragment.this);
            infoText = routeOverlay.getInfoText();
            tapLocation = new Place(position, marker.getTitle(), isDropPin);
            return false;
        }
    };

    /**
     * Registers every handler on the map; called from onMapReady each time a map is delivered.
     */
    private void setupMapListeners() {
        map.setOnMapClickListener(mapClickListener);
        map.setOnMarkerDragListener(markerListener);
        map.setOnMapLongClickListener(longClickListener);
        map.setOnMarkerClickListener(markerClickListener);
        map.setOnInfoWindowClickListener(infoClickListener);
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null here keeps the default window frame and lets getInfoContents supply
            // its inside.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View rv = null;
                // Returns null while inactive, which makes the map fall back to its default
                // contents.
                if (!isInactive()) {
                    // Building the window is what sets selectedRow, so the row follows whichever
                    // marker's window was shown last.
                    selectedRow = markerRows.get(marker);
                    rv = ((LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.map_balloon, null);
                    ((TextView) rv.findViewById(R.id.cTitle)).setText(marker.getTitle());
                    if (infoText != null) {
                        ((TextView) rv.findViewById(R.id.cSnippet)).setText(infoText);
                    }
                }
                return rv;
            }
        });
    }

    /**
     * Fills the menu in this order: server actions, the selected-rows table (when sendAll and any
     * exist), information, satellite toggle, selected distances, refresh and search from
     * buildSearchOptions, then address search; every item sends its clicks to onMenuItemClick.
     */
    private void populateMenu(Menu menu, boolean sendAll) {
        if (isInactive()) return;

        // Fresh lists on each call; both are appended together, which keeps their indexes aligned.
        menuItems = new ArrayList<MenuItem>();
        menuOptions = new ArrayList<ServerAction>();
        for (ServerAction action : loadRows(false)) {
            MenuItem item = menu.add(action.toString());
            item.setOnMenuItemClickListener(this);
            menuItems.add(item);
            menuOptions.add(action);
        }

        if (sendAll && loadSelectedRows().size() > 0) {
            tableItem = menu.add(new TopMenuAction().toString());
            tableItem.setOnMenuItemClickListener(this);
            menuItems.add(tableItem);
            menuOptions.add(null);
        }

        infoItem = menu.add("Information");
        infoItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_info_details));
        infoItem.setOnMenuItemClickListener(this);

        satelliteItem = menu.add("Toggle satellite view");
        satelliteItem.setOnMenuItemClickListener(this);

        selectedDistancesItem = menu.add("Selected distances");
        selectedDistancesItem.setOnMenuItemClickListener(this);

        for (Action action : buildSearchOptions()) {
            if (action.getId().equals("#refresh")) {
                refreshItem = menu.add(action.toString());
                refreshItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_refresh));
                refreshItem.setOnMenuItemClickListener(this);
            } else if (action.getId().equals("#search")) {
                searchItem = menu.add(action.toString());
                searchItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_search));
                searchItem.setOnMenuItemClickListener(this);
            }
        }

        addressSearchItem = menu.add("Address Search");
        addressSearchItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_search));
        addressSearchItem.setOnMenuItemClickListener(this);
    }

    /**
     * Actions from the data store's dialog, targeted at the key of that dialog's source rather
     * than at this pane.
     */
    private List<ServerAction> loadSelectedRows() {
        MenuDef actionSource = getDataStore().getDialog().getRoot();
        String target = ClientApplication.keyOf(getDataStore().getDialog().getSource());
        return getNavigation().buildContextMenuItems(actionSource, target, false);
    }

    /**
     * Fetches an icon at the small dimension and, when its height differs, rescales it to that
     * height with a width from BitmapUtils.scaleLength; a null fetch result is returned as is.
     */
    private Bitmap loadIcon(String url) {
        Bitmap icon = iconCache.get(url);
        if (icon == null) {
            icon = UrlBitmapCache.getBitmap(url, new Point(
                    WorkbenchActivity.getSmallDimension(),
                    WorkbenchActivity.getSmallDimension()));
            if (icon != null && icon.getHeight() != WorkbenchActivity.getSmallDimension()) { // scale images that need to be resized
                int width = BitmapUtils.scaleLength(icon.getHeight(),
                        icon.getWidth(), WorkbenchActivity.getSmallDimension());
                icon = Bitmap.createScaledBitmap(icon, width, WorkbenchActivity.getSmallDimension(), true);
                iconCache.put(url, icon);
            }
        }
        return icon;
    }

    /**
     * Redraws everything: the map is cleared, the pin is re-added at its old position, then one
     * marker goes up per row with coordinates, while rows without them are listed in a toast.
     */
    private void refreshMap() {
        if (mapReady && map != null && suppressRedraw) {
            selectedRow = null;
            // The position is read before map.clear(), which removes the pin marker too.
            LatLng pinPosition = pinMarker != null ? getMarkerPosition(pinMarker) : null;
            map.clear();
            markerRows.clear();
            if (pinPosition != null) {
                pinMarker = map.addMarker(new MarkerOptions().position(pinPosition).draggable(true)
                        .title(getRowLabel((Row) null)).icon(createDropPinDescriptor()));
            }
            List<String> errors = new ArrayList<String>();
            LatLngBounds.Builder builder = LatLngBounds.builder();
            int pins = 0;
            LatLng last = null;
            if (getRecords().getRowCount() > 0) {
                for (Row row : getRecords().getRows()) {
                    LatLng position = getRowPosition(row);
                    String label = getRowLabel(row);
                    if (position == null) {
                        // At most four labels are kept, then one "more..." entry; six rows without
                        // coordinates give four labels and "more...", and the sixth is dropped.
                        if (errors.size() < 4) {
                            errors.add(label);
                        } else if (errors.size() == 4) {
                            errors.add("more...");
                        }
                        continue;
                    }
                    builder.include(position);
                    pins++;
                    last = position;
                    MarkerOptions markerOpts = new MarkerOptions().position(position)
                            .title(label);
                    Integer color = CellAttributes.getForegroundColor(row,
                            "XXMAP_MARKERXX");
                    String icon = CellAttributes.getImageName(row,
                            "XXMAP_MARKERXX");
                    // Icon precedence is an image name, then a foreground color for a tinted pin,
                    // then the blue default.
                    if (icon != null) {
                        markerOpts.icon(BitmapDescriptorFactory.fromBitmap(loadIcon(icon)));
                    }
                    else if (color != null) {
                        markerOpts.icon(BitmapDescriptorFactory.fromBitmap(createPinBitmap(color.intValue())));
                    }
                    else {
                        markerOpts.icon(BitmapDescriptorFactory.fromBitmap(createBluePin()));
                    }
                    Marker marker = map.addMarker(markerOpts);
                    markerRows.put(marker, row);
                }
            }

            // The pin counts toward the camera fit like any other marker.
            if (pinMarker != null) {
                builder.include(getMarkerPosition(pinMarker));
                last = getMarkerPosition(pinMarker);
                pins++;
            }

            // The camera moves only on the first draw or after a refresh request, so other redraws
            // keep the user's view.
            if (needsRefresh && getView() != null) {
                needsRefresh = false;
                if (pins > 1) {
                    int width = getView().getWidth();
                    // The header's height is taken off so the fitted area lies in the visible part
                    // of the view.
                    int height = getView().getHeight() - getAppState().getHeaderHeight();

                    int padding = dpToPx(30);
                    // At density 2.0 the padding is 60 px, so a view narrower or shorter than 120
                    // px gets no padding, leaving newLatLngBounds room to fit the bounds.
                    if ((2 * padding) > width || (2 * padding) > height) {
                        padding = 0;
                    }

                    CameraUpdate oneBounds = CameraUpdateFactory.newLatLngBounds(
                            builder.build(), width, height, padding);
                    map.animateCamera(oneBounds);
                } else if (pins == 1) {
                    // A single point has no extent to fit, so it gets a fixed zoom of 15.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(last, 15));
                } else {
                    geocodeCountry();
                }
            }


            if (errors.size() > 0) {
                String output = "Some data points had errors:\n";
                for (String error : errors) {
                    output += "  " + error +"\n";
                }
                getNavigation().showToast(output);
            } else if (getRecords().getRowCount() == 0) {
                getNavigation().showToast("No data found to map");
            }
        } else if (!mapReady) {
            // try again later
            scheduleRefresh();
        }
    }

    /**
     * Inflates the layout holding the SupportMapFragment and asks for the map asynchronously;
     * whether onMapReady or the posted refresh comes second, that one calls refreshMap with both
     * the map and mapReady in place.
     */
    private View createMapView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.panel_map_v2, null);
        ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (map != null) {
                    setupMapListeners();
                    enableMyLocation();
                    if (mapReady) refreshMap();
                }
            }
        });

        return view;
    }

    /**
     * Wraps showAddressSearch in an immediate RunnableAction carrying the menu definition's id and
     * label.
     */
    private com.eldato.android.action.Action buildAddressSearchOption(MenuDef menuDef) {
        Runnable searchTask = new Runnable() {
            @Override
            public void run() {
                showAddressSearch();
            }
        };
        RunnableAction action = new RunnableAction(menuDef.getActionId(), searchTask, menuDef.getLabel());
        action.setImmediate(true);
        return action;
    }

    private com.eldato.android.action.Action buildActionOption(MenuDef menuDef) {
        return new RunnableAction(menuDef.getActionId(), makeReloadTask(true), menuDef.getLabel());
    }

    /**
     * With markPending true the pane flag is set first, so the refresh always happens; with false
     * it happens only if the flag is already set, and reloadData clears it.
     */
    private Runnable makeReloadTask(final boolean markPending) {
        return new Runnable() {
            @Override
            public void run() {
                if (markPending) {
                    getAppState().setFlag(getPaneId(), true);
                }
                if (getAppState().isFlagSet(getPaneId())) {
                    refreshOrShowTitle();
                }
            }
        };
    }

    private com.eldato.android.action.Action buildRowOption(MenuDef menuDef) {
        return new ContextAction(menuDef, getNavigation().getViewControllerHandle(), getPaneId());
    }

    /**
     * Opens a maps URL that names only a destination, with the row label in parentheses after the
     * coordinates.
     */
    private com.eldato.android.action.Action buildDirectionsOption(
            final LatLng position, final Row row) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(String.format(
                    "http://maps.google.com/maps?daddr=%s,%s (%s)",
                    position.latitude, position.longitude, getRowLabel(row)
                ));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        };
        return new RunnableAction("#directionsFromHere", runnable, "Google Maps-from your location");
    }

    /**
     * Needs pending legs in RouteHistory, otherwise warns; uses the latest leg's from and to
     * places as start and destination.
     */
    private com.eldato.android.action.Action buildDirectionsPreviousOption() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (RouteHistory.getInstance().getPending().isEmpty()) {
                    showNeedTwoWarning();
                }
                else {
                    Leg leg = RouteHistory.getInstance().getLatestLeg();
                    LatLng to = leg.getTo().getLocation();
                    LatLng from = leg.getFrom().getLocation();
                    Uri uri = Uri.parse(String.format(
                        "http://maps.google.com/maps?saddr=%s,%s(%s)&daddr=%s,%s(%s)",
                        from.latitude, from.longitude, leg.getFrom().getLabel(),
                        to.latitude, to.longitude, leg.getTo().getLabel()
                    ));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        };
        return new RunnableAction("#directionsFromPrevious", runnable, "Google Maps-from previously tapped");
    }

    private com.eldato.android.action.Action buildDistanceCustomOption() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                openDistanceTable();
            }
        };
        return new RunnableAction("#distanceTableCustom", runnable, "Distances-from previously tapped");
    }

    private com.eldato.android.action.Action buildDistancePointOption(
            final LatLng position, final Row row) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Counts all rows, not only those with coordinates.
                if (getRecords().getRows().size() < 2) {
                    showNeedTwoWarning();
                }
                else {
                    computeDistances(position, row);
                }
            }
        };
        return new RunnableAction("#distanceTablePoint", runnable, "Distances-to all others");
    }

    /**
     * Also clears the static last tapped point, even when no pin existed.
     */
    private com.eldato.android.action.Action buildRemovePinOption() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (pinMarker != null) {
                    pinMarker.remove();
                    pinMarker = null;
                }
                setLastTappedPoint(null);
            }
        };
        RunnableAction action = new RunnableAction("#removePin", runnable, "Remove pin");
        action.setImmediate(true);
        return action;
    }

    private com.eldato.android.action.Action buildToggleMapOption() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                toggleMapType();
            }
        };
        RunnableAction action = new RunnableAction("#toggleMapType", runnable, "Toggle satellite view");
        action.setImmediate(true);
        return action;
    }

    private void showSelectedDistances() {
        showPinDialog(null, null, true);
    }

    /**
     * Runs DistanceTask for the given position; on success its legs replace RouteHistory's pending
     * list and DistanceLogAllActivity opens titled with the row's label, and on failure an alert
     * shows the error.
     */
    private void computeDistances(final LatLng coordinate, final Row row) {
        DistanceTask x = new DistanceTask() {
            @Override
            protected void onPostExecute(Object result) {
                showResult((DirectionsClient.MatrixResult)result);
            }

            protected void showResult(DirectionsClient.MatrixResult result) {
                if(result.error != null) {
                    AlertHelper.showAlert("Error", result.error);
                }
                else {
                    RouteHistory.getInstance().replacePending(result.legs);
                    Intent intent = new Intent().setClass(
                        MapFragment.this.getActivity(), DistanceLogAllActivity.getActivityClass()
                    );
                    intent.putExtra(
                        DistanceLogAllActivity.titleExtraKey,
                        MapFragment.this.getRowLabel(row)
                    );
                    startActivity(intent);
                }
            }
        };
        // A null row means the origin is the dropped pin.
        boolean isDropPin = row == null;
        x.execute(new Place[]{new Place(coordinate, getRowLabel(row), isDropPin)});
    }

    /**
     * The distance table needs pending legs from earlier taps; otherwise the two-locations warning
     * shows.
     */
    private void openDistanceTable() {
        if (RouteHistory.getInstance().getPending().isEmpty()) {
            showNeedTwoWarning();
        }
        else {
            startActivity(new Intent().setClass(getActivity(), DistanceLogTappedActivity.getActivityClass()));
        }
    }

    /**
     * Runs the query search behind a progress dialog; any throwable is printed and passed to the
     * app's error handler instead of propagating.
     */
    private void findRows() {
        Runnable findTask = new Runnable() {
            @Override
            public void run() {
                try {
                    getQueryDefinition().runSearch();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    ClientApplication.getInstance().getErrorHandler().reportError(t);
                }
            }
        };
        AlertHelper.runWithProgress(findTask, "Find", AlertHelper.buildingMessage);
    }

    /**
     * Prompts for an address prefilled with the last search, geocodes it in a GeocodeTask and
     * drops the pin on the chosen match.
     */
    private void showAddressSearch() {
        final EditText input = new EditText(getActivity());
        input.setText(searchText);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
            .setTitle("Address Search")
            .setIcon(getActivity().getResources().getDrawable(R.drawable.ic_menu_search))
            .setView(input)
            .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The trimmed text is kept so the next dialog opens with it.
                    searchText = input.getText().toString().trim();

                    new GeocodeTask() {
                        @Override
                        protected void onPostExecute(Object gcResults) {
                            showResults((List<Address>)gcResults);
                        }

                        protected void showResults(final List<Address> gcResults) {
                            if (gcResults != null) {
                                // One match drops the pin and pans there directly; several open a
                                // picker whose choice does the same.
                                if (gcResults.size() == 1) {
                                    Address gcAddr = gcResults.get(0);
                                    LatLng position = new LatLng(
                                            gcAddr.getLatitude(), gcAddr.getLongitude());
                                    dropPin(position);
                                    map.animateCamera(CameraUpdateFactory.newLatLng(position));
                                } else {
                                    String[] options = new String[gcResults.size()];
                                    int i = 0;
                                    for(Address gcAddr : gcResults) {
                                        StringBuilder address = new StringBuilder();
                                        for (int j = 0; j <= gcAddr.getMaxAddressLineIndex(); j++) {
                                            address.append(gcAddr.getAddressLine(j));
                                            if (j < gcAddr.getMaxAddressLineIndex()) {
                                                address.append('\n');
                                            }
                                        }
                                        options[i] = address.toString();
                                        i++;
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Select one");
                                    builder.setItems(options, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Address gcAddr = gcResults.get(which);
                                            LatLng position = new LatLng(
                                                    gcAddr.getLatitude(), gcAddr.getLongitude());
                                            dropPin(position);
                                            map.animateCamera(CameraUpdateFactory.newLatLng(position));
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        }
                    }.execute(new String[]{searchText});
                }

            })
            .setNeutralButton("Remove", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only empties the field; the dialog still closes like on any button.
                    input.setText("");
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            });
        dialog.create().show();
    }

    /**
     * Drops a pin on the map at a specified location
     */

    private void dropPin(LatLng latLng) {
        // Only one dropped pin exists at a time.
        if (pinMarker != null) {
            pinMarker.remove();
        }
        MarkerOptions markerOpts = new MarkerOptions();
        markerOpts.draggable(true);
        markerOpts.title(getRowLabel((Row)null));
        markerOpts.icon(createDropPinDescriptor());
        markerOpts.position(latLng);
        pinMarker = map.addMarker(markerOpts);
        // The overlay gets the previously tapped place and a fresh request id; its text, if any,
        // becomes the snippet.
        RouteOverlay routeOverlay = new RouteOverlay(pinMarker, tapLocation, true, ++pinCounter, MapFragment.this);
        if (routeOverlay.getInfoText() != null) {
            pinMarker.setSnippet(routeOverlay.getInfoText().toString());
        }
        pinMarker.showInfoWindow();
    }

    private void enableLocationIfNeeded() {
        // Check for marshmallow device
        if (AndroidApplicationProvider.isMarshmallow()
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 has to match the case handled in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted
     */

    private void enableMyLocation() {
        // Called both from onMapReady and after the permission is granted, since either can come
        // first.
        if(map != null
                // Check if we were successful in obtaining the map view
                && ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Remembers the dropped pin as the last tapped point
     */
    private void updateTapLocation() {
        // Without a pin nothing changes, so an earlier value stays.
        if(pinMarker != null) {
            MapFragment.setLastTappedPoint(new Place(getMarkerPosition(pinMarker), getRowLabel((Row)null), true));
        }
    }

    private LatLng getMarkerPosition(Marker marker) {
        return marker.getPosition();
    }

    private void toggleMapType() {
        // Satellite switches to normal; any other type, hybrid or terrain included, switches to
        // satellite.
        if(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE){
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        else{
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    private void scheduleRefresh() {
        // Runs after the current work on the view's message queue, and that is where mapReady
        // becomes true.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                mapReady = true;
                refreshMap();
            }
        });
    }

    /**
     * Only #refresh has an effect here: the next redraw refits the camera.
     */
    private void onOptionSelected(Action item) {
        if (item.getId().equals("#refresh")) {
            needsRefresh = true;
        }
    }

    /**
     * Builds a distance matrix off the UI thread, from the origin place to the coordinates of the
     * current rows, through DirectionsClient.buildMatrix.
     */
    class DistanceTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] place) {
            return buildDistanceRows((Place[]) place);
        }

        protected DirectionsClient.MatrixResult buildDistanceRows(Place... place) {
            Place origin = place[0];
            List<Place> destinations = new ArrayList<Place>();

            int rowsCounted = 0;
            for(Row row : MapFragment.this.getRecords().getRows()) {
                Double lng = (Double)row.getValue(MapFragment.this.getFontSettings().getLongitudeProperty());
                Double lat = (Double)row.getValue(MapFragment.this.getFontSettings().getLatitudeProperty());
                String label = (String)row.getValue(MapFragment.this.getFontSettings().getDescriptionProperty());
                // Rows at exactly the origin's coordinates are skipped so the origin is not
                // measured to itself.
                if (lat != null && lng != null
                        && (origin.getLocation().latitude != lat || origin.getLocation().longitude != lng)) {
                    destinations.add(new Place(new LatLng(lat, lng), label, false));
                }
                // Counts every row visited, with or without coordinates, and stops after the 100th
                // with a toast; 150 rows yield at most 100 destinations.
                if (++rowsCounted >= 100) {
                    AlertHelper.showToast("Only first 100 addresses reported");
                    break;
                }
            }

            return DirectionsClient.buildMatrix(origin, destinations);
        }

    }

}
