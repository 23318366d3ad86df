/*
 * Refreshes whatever displays an image once its bitmap has arrived. onBitmapLoaded only sets a
 * flag, and onLoadFinished acts on that flag and clears it, so a finish with no bitmap before it
 * does nothing. The refresh goes to the adapter when one was given, else to the owning controller
 * for the given row, else to the controller's whole value.
 */
package com.eldato.android.util;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.eldato.android.field.FieldController;
import com.app.core.format.Row;

public class AdapterImageCallback implements ImageCallback {
    private boolean loaded;
    private FieldController owner;
    private Row item;
    private Object tag;
    private BaseAdapter adapter;

    public AdapterImageCallback(FieldController owner, Row item, Object tag, BaseAdapter adapter) {
        this.owner = owner;
        this.item = item;
        this.tag = tag;
        this.adapter = adapter;
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        loaded = true;
    }

    @Override
    public void onLoadFinished(Bitmap bitmap) {
        if (loaded) {
            loaded = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else if (item != null) {
                owner.refreshValue(item);
            } else {
                owner.refreshValue();
            }
        }
    }
}
