/*
 * Shows a loaded image in an ImageView. It shows a loading marker at the start, then the bitmap on
 * load and again on finish, masked and optionally wrapped as a nine-patch. The image view itself
 * serves as the tag. Mask, corner radius, border width and insets must be set before the bitmap
 * arrives, because toDrawable reads them at that moment.
 */
package com.eldato.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.eldato.android.AndroidApplicationProvider;

public class ImageViewTarget implements ImageCallback {
    private ImageView imageView;
    private Point size;
    private boolean skipFade = false;

    private Integer cornerRadius;
    private Integer borderWidth;
    private String maskMode;
    private BitmapUtils.NinePatchInsets insets;

    public ImageViewTarget(ImageView imageView, Point size) {
        this.imageView = imageView;
        this.size = size;
    }

    @Override
    public void onLoadStart() {
        this.imageView.setImageResource(AsyncImageLoader.LOADING_MARKER);
    }

    public boolean isSkipFade() {
        return skipFade;
    }

    public void setSkipFade(boolean skipFade) {
        this.skipFade = skipFade;
    }

    @Override
    public Object getTag() {
        return this.imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            this.imageView.setImageDrawable(toDrawable(bitmap));
        }
    }

    @Override
    public void onLoadFinished(Bitmap b) {
        // A null result clears the view, which also removes the loading marker.
        if (b == null) {
            imageView.setImageDrawable(null);
        } else {
            this.imageView.setImageDrawable(toDrawable(b));
        }
    }

    public void setCornerRadius(Integer cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBorderWidth(Integer borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setMaskMode(String maskMode) {
        this.maskMode = maskMode;
    }

    public void setInsets(BitmapUtils.NinePatchInsets insets) {
        this.insets = insets;
    }

    private Drawable toDrawable(Bitmap b) {
        Resources res = AndroidApplicationProvider.getInstance().getCurrentContext().getResources();

        try {
            if (isSkipFade()) {
            }

            // Errors from applyMask, such as an unknown mask name, are printed and the unmasked
            // bitmap is used.
            b = BitmapUtils.applyMask(b, maskMode, cornerRadius, borderWidth);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // With insets the bitmap stretches as a nine-patch; otherwise it becomes a plain drawable.
        if (insets != null) {
            return BitmapUtils.buildNinePatch(res, b, insets);
        } else {
            return new BitmapDrawable(res, b);
        }
    }
}
