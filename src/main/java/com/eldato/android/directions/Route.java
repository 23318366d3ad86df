package com.eldato.android.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One way to drive between two places: its distance and drive time texts and the points of its
 * line, from start to end.
 */
public class Route {

    private final String distance;
    private final String duration;
    private final List<LatLng> points;

    public Route(String distance, String duration, List<LatLng> points) {
        this.distance = distance;
        this.duration = duration;
        this.points = points;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
