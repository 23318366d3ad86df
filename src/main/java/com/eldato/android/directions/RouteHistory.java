package com.eldato.android.directions;

import java.util.ArrayList;
import java.util.List;

/**
 * The legs measured on the map, shared by the map pane and the distance screens.
 * The history holds every leg between two tapped points, oldest first (the "previously tapped"
 * list). The pending legs are the ones the distance options read: tapped legs are added to them
 * too, and a distance matrix ("to all others") replaces them all.
 */
public class RouteHistory {

    private static RouteHistory instance;

    private final List<Leg> history = new ArrayList<Leg>();
    private final List<Leg> pending = new ArrayList<Leg>();

    public static synchronized RouteHistory getInstance() {
        if (instance == null) {
            instance = new RouteHistory();
        }
        return instance;
    }

    private RouteHistory() {
    }

    /**
     * Records a leg between two tapped points.
     */
    public synchronized void addLeg(Leg leg) {
        history.add(leg);
        pending.add(leg);
    }

    /**
     * Forgets everything, history and pending legs.
     */
    public synchronized void clear() {
        history.clear();
        pending.clear();
    }

    public synchronized List<Leg> getHistory() {
        return new ArrayList<Leg>(history);
    }

    public synchronized void removeHistoryAt(int index) {
        history.remove(index);
    }

    public synchronized void clearHistory() {
        history.clear();
    }

    public synchronized List<Leg> getPending() {
        return new ArrayList<Leg>(pending);
    }

    public synchronized void replacePending(List<Leg> legs) {
        pending.clear();
        pending.addAll(legs);
    }

    /**
     * The last tapped leg; when the history is empty, the last pending leg. Null when both are
     * empty.
     */
    public synchronized Leg getLatestLeg() {
        List<Leg> source = history.isEmpty() ? pending : history;
        return source.isEmpty() ? null : source.get(source.size() - 1);
    }
}
