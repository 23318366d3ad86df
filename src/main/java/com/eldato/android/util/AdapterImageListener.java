package com.eldato.android.util;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Refreshes the whole adapter once a queued load finishes. The label is used only as the tag that
 * identifies this holder to the loader, so each label gets at most one registration per entry.
 */
public class AdapterImageListener implements ImageCallback {

    private BaseAdapter adapter;
    private boolean loaded;
    private Object target;

    public AdapterImageListener(BaseAdapter adapter, TextView label) {
        this.adapter = adapter;
        this.target  = label;
    }

    @Override
    public void onBitmapLoaded(Bitmap b) {
        // only called when a placeholder was handed out; results served
        // straight from the cache must not refresh the adapter
        loaded = true;
    }

    @Override
    public void onLoadFinished(Bitmap b) {
        // only go to the ui thread if we've come through
        // the normal loading path
        if (loaded) adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public Object getTag() { 
      return target;
    }
}
