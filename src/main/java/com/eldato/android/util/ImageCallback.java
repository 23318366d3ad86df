/*
 * Callbacks that an image load reports to: start, bitmap arrival and finish, plus an identifying
 * tag.
 */
package com.eldato.android.util;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onLoadStart();

    void onBitmapLoaded(Bitmap bitmap);

    Object getTag();

    void onLoadFinished(Bitmap bitmap);
}
