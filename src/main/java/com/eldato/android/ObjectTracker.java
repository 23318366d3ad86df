/*
 * Counts live objects by name for memory debugging: track stores a weak reference under a fresh
 * numbered key. A timer runs every five seconds, drops keys whose objects were collected and logs
 * how many remain for each name. The map is filled and the timer scheduled only while
 * trackingEnabled is true.
 */
package com.eldato.android;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ObjectTracker {

    private static ObjectTracker instance;

    private static String logTag = "eldato-gc";
    private static long cleanupIntervalMs = 5 * 1000;
    private static Boolean trackingEnabled = false;

    private static long nextId = 1;
    /**
     * Weak references let tracked objects be collected; the key id keeps two objects with the same
     * name apart.
     */
    Hashtable<TrackingKey, WeakReference<Object>> references = new Hashtable<>();
    Timer cleanupTimer;

    private ObjectTracker() {
        if(trackingEnabled) {
            cleanupTimer = new Timer();
            cleanupTimer.schedule(new CleanupTask(), cleanupIntervalMs, cleanupIntervalMs);
        }
    }

    public static synchronized ObjectTracker getInstance() {
        if (instance == null) {
            instance = new ObjectTracker();
        }
        return instance;
    }

    public synchronized void track(String name, Object object) {
        if(trackingEnabled) {
            this.references.put(new TrackingKey(nextId++, name), new WeakReference<Object>(object));
        }
    }

    /**
     * Collects dead keys first and removes them in a second loop, since removing from the key set
     * while iterating over it would throw ConcurrentModificationException.
     */
    private synchronized void removeCollected(){
        ArrayList<TrackingKey> deleteList = new ArrayList<>();
        for(TrackingKey key : this.references.keySet()) {
            if(this.references.get(key).get() == null){
                deleteList.add(key);
            }
        }
        for(TrackingKey key : deleteList) {
            this.references.remove(key);
        }
    }

    private synchronized void logStatistics(){
        Map<String, Integer> names = new HashMap<>();
        for(TrackingKey key : this.references.keySet()) {
            String name = key.name;
            if(names.containsKey(name)) {
                names.put(name, names.get(name) + 1);
            } else {
                names.put(name, 1);
            }
        }

        // nextId is the next id to hand out, so after three track calls the total reads 4.
        Log.i(logTag, "Active count: " + this.references.size() + "  of Total count: " + nextId);
        for(String name: names.keySet()){
            Log.i(logTag, "   " + name + ":  " + names.get(name));
        }
    }

    class TrackingKey {
        private Long id;
        private String name;

        private TrackingKey(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof TrackingKey){
                return ((TrackingKey)obj).id == this.id;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }
    }

    /**
     * Runs on the Timer thread; both calls synchronize on the tracker, so they don't interleave
     * with track.
     */
    class CleanupTask extends TimerTask {
        @Override
        public void run() {
            removeCollected();
            logStatistics();
        }
    }
}
