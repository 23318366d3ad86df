/*
 * Queries the routing service over HTTP and turns its JSON answers into Route and Leg objects.
 * Each public call builds a query string and sends it through get, which resolves the base address
 * with getServiceUrl and parses the whole body as JSON. The call then fills a fresh result object.
 * Every exception in the try blocks, including parse errors and a wrong leg count, is caught and
 * becomes an error text beside an empty list, so callers check error instead of catching.
 */
package com.eldato.android.directions;

import android.content.Context;
import android.preference.PreferenceManager;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.util.HttpClients;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the routing service. Its base address is the preference "directionsServiceURLPref";
 * when that is empty, "directions" under the server's host path. Both calls block, so they run in
 * background tasks.
 *
 *   GET base/route?origin=LAT,LNG&destination=LAT,LNG
 *     {"routes":[{"distance":"12.4 km","duration":"17 mins","points":[[LAT,LNG],...]},...]}
 *   GET base/matrix?origin=LAT,LNG&destinations=LAT,LNG|LAT,LNG|...
 *     {"legs":[{"distance":"...","duration":"..."},...]}   one per destination, in order
 *   any failure: {"error":"message"}
 */
public class DirectionsClient {

    /**
     * The value is read from the default shared preferences and trimmed, so a blank or
     * whitespace-only value falls back to the host path.
     */
    public static final String SERVICE_URL_PREF = "directionsServiceURLPref";

    /**
     * The routes between two places, best first. On failure routes is empty and error says why.
     */
    public static class RouteResult {
        public String error;
        public List<Route> routes = new ArrayList<Route>();
    }

    /**
     * One leg from the origin to each destination, in the destinations' order, or an error.
     */
    public static class MatrixResult {
        public String error;
        public List<Leg> legs = new ArrayList<Leg>();
    }

    /**
     * Each route's points are [lat, lng] arrays. A missing field, or a point with fewer than two
     * numbers, throws a JSONException that discards every route already parsed.
     */
    public static RouteResult fetchRoutes(Place from, Place to) {
        RouteResult result = new RouteResult();
        try {
            JSONObject answer = get("route?origin=" + encode(from.getLocation())
                    + "&destination=" + encode(to.getLocation()));
            // An "error" key wins even when routes are also present, and routes then stays empty.
            if (answer.has("error")) {
                result.error = answer.getString("error");
            } else {
                JSONArray routes = answer.getJSONArray("routes");
                for (int i = 0; i < routes.length(); i++) {
                    JSONObject route = routes.getJSONObject(i);
                    JSONArray points = route.getJSONArray("points");
                    List<LatLng> line = new ArrayList<LatLng>(points.length());
                    for (int j = 0; j < points.length(); j++) {
                        JSONArray point = points.getJSONArray(j);
                        line.add(new LatLng(point.getDouble(0), point.getDouble(1)));
                    }
                    result.routes.add(new Route(route.getString("distance"), route.getString("duration"), line));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing keeps the rule that a result holds either routes or an error, never a
            // partial list.
            result.routes.clear();
            result.error = "Route not available: " + e.getMessage();
        }
        return result;
    }

    public static MatrixResult buildMatrix(Place origin, List<Place> destinations) {
        MatrixResult result = new MatrixResult();
        // With no destinations no request is sent, and the result has empty legs and a null error.
        if (destinations.isEmpty()) {
            return result;
        }
        try {
            // Destinations are joined as lat,lng pairs separated by bars, for example
            // "1.5,2.0|3.0,4.5". The whole string is URL-encoded once, so the commas and bars
            // reach the service as %2C and %7C.
            StringBuilder to = new StringBuilder();
            for (Place destination : destinations) {
                if (to.length() > 0) {
                    to.append('|');
                }
                to.append(destination.getLocation().latitude).append(',').append(destination.getLocation().longitude);
            }
            JSONObject answer = get("matrix?origin=" + encode(origin.getLocation())
                    + "&destinations=" + URLEncoder.encode(to.toString(), "UTF-8"));
            if (answer.has("error")) {
                result.error = answer.getString("error");
            } else {
                JSONArray legs = answer.getJSONArray("legs");
                // Legs are paired with destinations by position, so a count mismatch cannot be
                // matched. It is thrown as a JSONException so the catch reports it like any
                // malformed answer.
                if (legs.length() != destinations.size()) {
                    throw new JSONException("expected " + destinations.size() + " legs, got " + legs.length());
                }
                for (int i = 0; i < legs.length(); i++) {
                    JSONObject leg = legs.getJSONObject(i);
                    result.legs.add(new Leg(origin, destinations.get(i), leg.getString("distance"), leg.getString("duration")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.legs.clear();
            result.error = "Distances not available: " + e.getMessage();
        }
        return result;
    }

    /**
     * Trailing slashes are stripped from the host path before "/directions" is appended, and a
     * final slash is added if missing. For example, "srv/app//" becomes "srv/app/directions/",
     * ready for "route?..." to be appended.
     */
    static String getServiceUrl() {
        Context context = AndroidApplicationProvider.getInstance().getCurrentContext();
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVICE_URL_PREF, "").trim();
        if (url.length() == 0) {
            url = PreferencesStore.getInstance(context).getHostPath().replaceAll("/+$", "") + "/directions";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static String encode(LatLng location) throws IOException {
        return URLEncoder.encode(location.latitude + "," + location.longitude, "UTF-8");
    }

    private static JSONObject get(String call) throws IOException, JSONException {
        // The body is read to the end of the stream in 4096-byte chunks and decoded as UTF-8. The
        // response is closed in finally even when reading or parsing throws.
        HttpClients.HttpResponse response = HttpClients.openUrlString(getServiceUrl() + call);
        try {
            InputStream in = response.getStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            response.close();
        }
    }
}
