package com.eldato.android.util;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Process-wide cache keyed by URL only. The size is not part of the key, so the first size fetched
 * for a URL is the one kept.
 */
public class UrlBitmapCache {

    private static Dictionary<String, Object> cache = new Hashtable<String, Object>();
    private static String notFoundMarker = "NOT_FOUND";

    public static Bitmap getBitmap(String url, Point size) {

        Object bitmapOrNotFound = null;

        // A null URL returns null and caches nothing.
        if (url != null) {

            bitmapOrNotFound = cache.get(url);
            if (bitmapOrNotFound == null) {
                // i.e. try to fetch it only if we have no cached answer yet
                bitmapOrNotFound = fetchBitmap(url, size);
                if (bitmapOrNotFound != null) {
                    // i.e. got a picture, cache it
                    cache.put(url, bitmapOrNotFound);
                } else {
                    // cache the failure so we don't try again with this instance
                    cache.put(url, notFoundMarker);
                }
            }

        }

        // The not-found marker is a String, so it maps to null here.
        Bitmap bitmap = (bitmapOrNotFound instanceof Bitmap) ? (Bitmap) bitmapOrNotFound : null;
        return bitmap;
    }

    /**
     * Forgets every bitmap and failure cached so far, so the next getBitmap fetches again.
     */
    public static void clear() {
        cache = new Hashtable<String, Object>();
    }

    public interface BitmapLoadListener {
        void onLoaded(Bitmap bitmap);

        void onError();
    }

    /**
     * Runs getBitmap on a background thread, then tells the listener (on that thread) whether a
     * bitmap came back.
     */
    public static void loadInBackground(final BitmapLoadListener listener, final String url, final Point size) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmap(url, size);
                if (bitmap != null) {
                    listener.onLoaded(bitmap);
                } else {
                    listener.onError();
                }
            }
        });
    }

    private static Bitmap fetchBitmap(String url, Point size) {
        Bitmap bitmap = null;
        try {
            URL urlObj = new URL(url);
            BitmapUtils.ImageSource ims = new BitmapUtils.ImageSource(urlObj);
            bitmap = BitmapUtils.decodeImage(ims, size);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }
}
