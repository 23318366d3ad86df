/*
 * Shows a loaded image as a view's background. Mask and border settings come from a CascadingGML
 * template, and optional nine-patch insets stretch the image. The loading marker is shown when a
 * load starts or fails.
 */
package com.eldato.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.app.core.format.CellAttributes;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.gml.CascadingGML;

public class GmlImageListener implements ImageCallback {

    private Resources resources;
    private View target;
    private String maskName;
    private Integer borderColor;
    private Integer borderThickness;
    private BitmapUtils.NinePatchInsets insets;

    /**
     * Each template setting that is absent stays null and is passed to applyMask as such.
     */
    public GmlImageListener(Resources resources, View target, CascadingGML template) {
        this.resources = resources;
        this.target = target;
        this.borderColor = template.imageBorderColor == null ? null : CellAttributes.toColor(template.imageBorderColor.getValue());
        this.borderThickness = template.imageBorderThickness == null ? null : template.imageBorderThickness.asPixels();
        this.maskName = template.imageMask == null ? null : template.imageMask.getValue();
        this.insets = template.backgroundNinePatchInsets;
    }

    /**
     * Takes effect only for an onLoadFinished that happens after this call.
     */
    public void setInsets(BitmapUtils.NinePatchInsets insets) {
        this.insets = insets;
    }

    /**
     * The placeholder is ignored, so the view keeps its current background until the real image or
     * onLoadStart arrives.
     */
    @Override
    public void onBitmapLoaded(Bitmap b) {
    }

    @Override
    public void onLoadFinished(Bitmap b) {
        try {
            b = BitmapUtils.applyMask(b, maskName, borderColor, borderThickness);
        } catch (Throwable t) {
            // fall back to the unmasked bitmap
            t.printStackTrace();
        }
        Resources r = AndroidApplicationProvider.getInstance().getCurrentContext().getResources();
        // With insets the image is wrapped as a nine-patch; otherwise it is shown as a plain
        // bitmap drawable.
        Drawable dd = (insets != null) ? BitmapUtils.buildNinePatch(r, b, insets) : new BitmapDrawable(r, b);
        UiUtil.setBackgroundDrawable(target, dd);
    }

    @Override
    public void onLoadStart() {
        // AsyncImageLoader calls this for failed loads too, so a failure leaves the loading marker
        // in place.
        this.target.setBackgroundResource(AsyncImageLoader.LOADING_MARKER);
    }

    @Override
    public Object getTag() {
        // The view is the holder key, so AsyncImageLoader registers one listener per view and
        // tracks the view's latest request.
        return target;
    }
}
