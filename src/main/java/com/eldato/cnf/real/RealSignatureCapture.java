/*
 * Shows a captured signature image for a GUISignatureCapture, and a tap asks it to start a
 * signature pick. The image is loaded through the shared AsyncImageLoader at the laid-out size.
 * References are applied only while active, between cvActivate and cvDeactivate, and are otherwise
 * parked in pendingBinaryRef. onLayout loads only for an active view with a positive size, and
 * loadBinaryForSize skips repeats at an unchanged size. setEnableTouch can switch off touch
 * handling through onTouchEvent. Each request carries a task that resolves binaryRef through the
 * view delegate, whose result returns via onResolveLargeBinary.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageViewTarget;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIOnResolveLargeBinaryListener;
import com.eldato.cnf.gui.GUISignatureCapture;
import com.eldato.model.ResourceUrl;

public class RealSignatureCapture extends android.support.v7.widget.AppCompatImageView implements GUIOnResolveLargeBinaryListener, IRealField {

    private boolean inError;
    private ResourceUrl binaryRef;
    private ResourceUrl pendingBinaryRef;
    /**
     * True makes the next loadBinaryForSize request even at an unchanged size.
     */
    private boolean loadPending = true;
    /**
     * Size of the last request; (-1, -1) before any.
     */
    private Point lastSize = new Point(-1, -1);
    private AsyncImageLoader binaryLoader;

    private GUISignatureCapture signature;
    public GUISignatureCapture getGUISignature() { return signature; }
    public void setGUISignature(GUISignatureCapture signature) { this.signature = signature; }

    public RealSignatureCapture(Context context, AsyncImageLoader loader) {
        super(context);
        binaryLoader = loader;
        setId(IdProvider.nextId());
    }

    @Override
    public GUIComponent getGUIComponent() {
        return signature;
    }

    public void setInError() {
        inError = true;
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    public ResourceUrl getBinaryRef() {
        return this.binaryRef;
    }

    /**
     * While active, this clears the drawable for a null or URL-less reference and invalidates at
     * the previous request's size. It marks a load pending and loads at once if already laid out
     * with a positive size. While inactive, it only parks the reference.
     */
    public void setBinaryRef(ResourceUrl binary) {
        if (active) {
            this.binaryRef = binary;
            if (this.binaryRef == null || this.binaryRef.getUrl() == null) {
                setImageDrawable(null);
            }

            binaryLoader.invalidate(binary, lastSize);
            loadPending = true;
            if (size.x > 0 && size.y > 0) {
                loadBinaryForSize(size);
            }
            requestLayout();
        }
        else {
            pendingBinaryRef = binary;
        }
    }

    private boolean active = false;

    public void cvActivate() {
        if (!active) {
            active = true;
            if (binaryRef != pendingBinaryRef) {
                // Reference comparison, so the same object is not reapplied.
                setBinaryRef(pendingBinaryRef);
            }
        }
    }

    public void cvDeactivate() {
        if (active) {
            pendingBinaryRef = binaryRef;
            // Half the limit used for buttons and images. For example, 800x700 = 560,000 exceeds
            // 524,288 and clears the image, while 700x700 = 490,000 keeps it. The reference
            // survives in pendingBinaryRef.
            final int BINARY_CACHE_LIMIT = 512 * 1024;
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
            signature.requestSignaturePick();
         }
    }

    private boolean touchEnabled = true;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event is neither handled by the image view nor consumed.
        if (touchEnabled)
            return super.onTouchEvent(event);
        else 
            return false;
    }
    
    @Override
    public void setEnableTouch(boolean enable) {
        touchEnabled = enable;       
    }

    @Override
    public void setFocusable() {
        this.setFocusable(false);
    }

    private Point size = new Point(-1, -1);
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        size.x = right - left;
        size.y = bottom - top;
        // Inactive views never load on layout; cvActivate's setBinaryRef loads them instead.
        if (active && size.x > 0 && size.y > 0) {
            loadBinaryForSize(size);
        }
    }

    private void loadBinaryForSize(Point targetSize) {
        // No reference means nothing to load. The request is also skipped when no load is pending
        // and the size matches the last request.
        if (binaryRef == null || loadPending == false && lastSize != null
            && targetSize.x == lastSize.x && targetSize.y == lastSize.y)
        {
            return;
        }
        loadPending = false;
        // Copy, so later layout changes to targetSize are still detected as a new size
        lastSize = new Point(targetSize);

        binaryLoader.setPlaceholderMode(AsyncImageLoader.PlaceholderPolicy.placeholder);
        ImageViewTarget target = new ImageViewTarget(this, targetSize);
        target.setSkipFade(false);
        binaryLoader.requestBitmap(binaryRef, createResolveTask(), target, targetSize);
    }

    private Runnable createResolveTask() {
        return new Runnable() {
            public void run() {
                try {
                    // Uses binaryRef as it is when the task runs. Failures are printed and
                    // swallowed.
                    getGUISignature().getViewDelegate().resolveLargeBinary(binaryRef, getGUISignature().component);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
}
