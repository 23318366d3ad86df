/*
 * Shows the image of a GUIImage, and a tap asks it to start an image pick. setBinaryRef and
 * cvActivate both go through applyBinary. applyBinary stores the reference when active, or parks
 * it in pendingBinaryRef when inactive, and requests a load for any non-null reference. The load
 * uses the size last recorded by onLayout; onLayout itself starts no load. Each request carries a
 * task that resolves that exact reference through the view delegate, and the result returns via
 * onResolveLargeBinary.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageViewTarget;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIImage;
import com.eldato.cnf.gui.GUIOnResolveLargeBinaryListener;
import com.eldato.model.ResourceUrl;

public class RealImage extends android.support.v7.widget.AppCompatImageView implements GUIOnResolveLargeBinaryListener, IRealField {
    
    @Override
    public GUIComponent getGUIComponent() {
        return image;
    }

    private GUIImage image;
    public GUIImage getGUIImage() { return image; }
    public void setGUIImage(GUIImage image) { this.image = image; }
    
    private boolean inError;
    public void setInError() {
        inError = true;
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    private ResourceUrl binaryRef;
    private ResourceUrl pendingBinaryRef;
    /**
     * After a load this is the same Point object as size, so it follows later layout changes.
     */
    private Point loadSize = new Point(-1, -1);
    private AsyncImageLoader binaryLoader;

    public RealImage(Context context, AsyncImageLoader loader) {
        super(context);
        binaryLoader = loader;
        setId(IdProvider.nextId());
    }

    public ResourceUrl getBinaryRef() {
        return binaryRef;
    }

    public void setBinaryRef(ResourceUrl binary) {
        applyBinary(binary, true);
    }

    /**
     * The invalidate argument is true for setBinaryRef and false when cvActivate restores a parked
     * reference.
     */
    private void applyBinary(ResourceUrl binary, boolean invalidate) {
        if (active) {
            this.binaryRef = binary;
            if (this.binaryRef == null || this.binaryRef.getUrl() == null) {
                setImageDrawable(null);
            }

            // Only local references are invalidated, and only on an explicit set.
            if (binary != null && binary.isLocal() && invalidate) {
                binaryLoader.invalidate(binary, loadSize);
            }
            requestLayout();
        }
        else {
            pendingBinaryRef = binary;
        }
        // Runs whether or not the view is active, and with whatever size holds. Before the first
        // layout that is (-1, -1).
        if (binary != null) {
            loadBinary(binary, size);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    private boolean active = false;

    public void cvActivate() {
        if (!active) {
            active = true;
            if (binaryRef != pendingBinaryRef) {
                // Restores the parked reference without invalidating the loader's copy.
                applyBinary(pendingBinaryRef, false);
            }
        }
    }

    public void cvDeactivate() {
        if (active) {
            pendingBinaryRef = binaryRef;
            // For example, 1000x1100 = 1,100,000 exceeds 1,048,576, so the image is cleared;
            // pendingBinaryRef keeps the reference for reactivation. A null reference starts no
            // load.
            int BINARY_CACHE_LIMIT = 1024 * 1024;
            if (getWidth() * getHeight() > BINARY_CACHE_LIMIT) {
                setBinaryRef(null);
            }
            active = false;
        }
    }

    public void onResolveLargeBinary(ResourceUrl binary) {
        setBinaryRef(binary);
    }

    @Override
    public void onTap(MotionEvent e) {
        if (!inError) {
            image.requestImagePick();
         }
    }

    @Override
    public void setEnableTouch(boolean enable) {
    }

    @Override
    public void setFocusable() {
        this.setFocusable(false);
    }
    
    private Point size = new Point(-1, -1);
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only records the size; later loads read it through the shared Point.
        size.x = right - left;
        size.y = bottom - top;
    }

    private void loadBinary(ResourceUrl binary, Point targetSize) {
        loadSize = targetSize;
        binaryLoader.setPlaceholderMode(AsyncImageLoader.PlaceholderPolicy.placeholder);
        ImageViewTarget target = new ImageViewTarget(this, targetSize);
        target.setSkipFade(false);
        binaryLoader.requestBitmap(binary, createResolveTask(binary), target, targetSize);
    }

    /**
     * Captures the reference passed in, so a later change to binaryRef does not alter what this
     * task resolves.
     */
    private Runnable createResolveTask(final ResourceUrl binary) {
        return new Runnable() {
            public void run() {
                try {
                    getGUIImage().getViewDelegate().resolveLargeBinary(binary, getGUIImage().component);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
}
