/*
 * Shows the image for a GUIButton and sends taps to it as button clicks. The image is loaded
 * through the shared AsyncImageLoader at the size the view is laid out to. A binary reference is
 * applied only while the view is active, between cvActivate and cvDeactivate; at other times it is
 * parked in pendingBinaryRef and applied on activation. onLayout records the size and calls
 * loadBinaryForSize, which skips a request when nothing has changed. Each request carries a task
 * that asks the view delegate to resolve binaryRef, and a resolved reference comes back through
 * onResolveLargeBinary into setBinaryRef.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ImageViewTarget;
import com.eldato.cnf.gui.GUIButton;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIOnResolveLargeBinaryListener;
import com.eldato.model.ResourceUrl;

public class RealButton extends android.support.v7.widget.AppCompatImageView implements GUIOnResolveLargeBinaryListener, IRealField {

    @Override
    public GUIComponent getGUIComponent() {
        return button;
    }

    private GUIButton button;
    public GUIButton getGUIButton() { return button; }
    public void setGUIButton(GUIButton button) { this.button = button; }

    /**
     * Once set, taps no longer reach the button; nothing in this class clears it.
     */
    private boolean inError;
    public void setInError() {
        inError = true;
        setBackgroundColor(Util.ERROR_COLOR_A);
    }

    private ResourceUrl binaryRef;
    private ResourceUrl pendingBinaryRef;
    /**
     * True forces the next loadBinaryForSize to send a request even if the size has not changed.
     */
    private boolean loadPending = true;
    /**
     * Size of the last request; (-1, -1) means nothing has been requested yet.
     */
    private Point lastSize = new Point(-1, -1);

    private AsyncImageLoader binaryLoader;

    public RealButton(Context context, AsyncImageLoader loader) {
        super(context);
        binaryLoader = loader;
        setId(IdProvider.nextId());
    }

    public ResourceUrl getBinaryRef() {
        return this.binaryRef;
    }

    /**
     * While active, this clears the drawable for a null reference or one with no URL. It then
     * passes the reference and lastSize to the loader's invalidate and marks a load as pending. It
     * loads at once if the view already has a positive size; otherwise the load waits for
     * onLayout. While inactive, the reference is only stored for cvActivate.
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
            // Compares references, not contents, so re-activating with the same object loads
            // nothing.
            if (binaryRef != pendingBinaryRef) {
                setBinaryRef(pendingBinaryRef);
            }
        }
    }

    public void cvDeactivate() {
        if (active) {
            pendingBinaryRef = binaryRef;
            // Large views drop their image on deactivation. For example, 1000x1100 = 1,100,000 is
            // over 1,048,576, so setBinaryRef(null) clears it, while 800x600 = 480,000 keeps it.
            // The old reference is already in pendingBinaryRef, so cvActivate restores it because
            // null differs from it.
            final int BINARY_CACHE_LIMIT = 1024 * 1024;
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
            button.requestButtonClick();
        }
    }

    @Override
    public void setEnableTouch(boolean enable) {
    }

    @Override
    public void setFocusable() {
        this.setFocusable(false);
    }

    /**
     * Filled in place by onLayout; starts at (-1, -1) until the first layout.
     */
    private Point size = new Point(-1, -1);
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        size.x = right - left;
        size.y = bottom - top;
        loadBinaryForSize(size);
    }

    private void loadBinaryForSize(Point targetSize) {
        // Nothing is loaded without a reference. A repeat call is skipped when no load is pending
        // and the size equals that of the last request.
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
        // The loader receives a task that resolves the large binary through the view delegate,
        // along with the view target and the target size.
        binaryLoader.requestBitmap(binaryRef, createResolveTask(), target, targetSize);
    }

    private Runnable createResolveTask() {
        return new Runnable() {
            public void run() {
                try {
                    // Reads binaryRef when the task runs, not when it was created, so it resolves
                    // whatever reference is current then. Any exception is printed and swallowed.
                    getGUIButton().getViewDelegate().resolveLargeBinary(binaryRef, getGUIButton().component);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
}
