package com.eldato.android.directions;

import android.os.AsyncTask;
import android.text.SpannableStringBuilder;

import com.eldato.android.fragment.MapFragment;
import com.google.android.gms.maps.model.Marker;

/**
 * The route between the previously tapped place and a marker just tapped, dropped or dragged.
 * The info text ("From: ..." and a wait line) is ready at once; the routes are fetched in the
 * background, the first one is recorded as a leg in the RouteHistory, and the fragment gets the
 * routes with the "From: ..." text to append their summaries to. With no previous tap, or a tap
 * on the same spot, there is nothing to measure: no text and no request.
 */
public class RouteOverlay {

    private final Marker marker;
    private final Place from;
    private final Place to;
    private final int requestId;
    private final MapFragment fragment;
    private SpannableStringBuilder infoText;

    public RouteOverlay(Marker marker, Place previousTap, boolean isDropPin, int requestId, MapFragment fragment) {
        this.marker = marker;
        this.from = previousTap;
        this.to = new Place(marker.getPosition(), marker.getTitle(), isDropPin);
        this.requestId = requestId;
        this.fragment = fragment;
        if (from != null && !from.getLocation().equals(to.getLocation())) {
            infoText = new SpannableStringBuilder(getHeading());
            infoText.append("\nCalculating distance...");
            new RouteTask().execute();
        }
    }

    /**
     * Null when nothing is measured.
     */
    public SpannableStringBuilder getInfoText() {
        return infoText;
    }

    private String getHeading() {
        return "From: " + from.getLabel();
    }

    private class RouteTask extends AsyncTask<Void, Void, DirectionsClient.RouteResult> {

        @Override
        protected DirectionsClient.RouteResult doInBackground(Void... params) {
            return DirectionsClient.fetchRoutes(from, to);
        }

        @Override
        protected void onPostExecute(DirectionsClient.RouteResult result) {
            SpannableStringBuilder text = new SpannableStringBuilder(getHeading());
            if (result.error != null) {
                text.append("\n").append(result.error);
            } else if (!result.routes.isEmpty()) {
                Route best = result.routes.get(0);
                RouteHistory.getInstance().addLeg(new Leg(from, to, best.getDistance(), best.getDuration()));
            }
            fragment.onRoutesLoaded(marker, requestId, text, result);
        }
    }
}
