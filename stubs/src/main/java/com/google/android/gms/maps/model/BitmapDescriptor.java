// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either a bitmap or a drawable resource id (made by BitmapDescriptorFactory).
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
