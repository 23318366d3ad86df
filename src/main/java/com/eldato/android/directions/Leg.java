package com.eldato.android.directions;

/**
 * One measured trip between two places. Distance and duration are the texts the routing service
 * gives, for example "12.4 km" and "17 mins".
 */
public class Leg {

    private final Place from;
    private final Place to;
    private final String distance;
    private final String duration;

    public Leg(Place from, Place to, String distance, String duration) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.duration = duration;
    }

    public Place getFrom() {
        return from;
    }

    public Place getTo() {
        return to;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }
}
