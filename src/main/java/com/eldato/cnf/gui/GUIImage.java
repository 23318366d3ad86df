/*
 * Wraps a RealImage view so an image spec can show either a fixed picture from its URL string or a
 * bound binary value, which the user may pick. make builds the view with the top form's context
 * and the delegate's image loader, and loads the spec URL. It then links the wrapper, adds the
 * view to the top form's delegate and sets it to fit centred. Painting never draws the bitmap
 * itself. It activates the view while the container rect is on screen, deactivates it when the
 * rect leaves, and lays the view out again once it has a drawable. Values come in as URLs or
 * strings and go out as PNG bytes of the current bitmap.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eldato.android.util.BitmapUtils;
import com.eldato.model.PropertyDef2;
import com.eldato.model.ResourceUrl;
import com.eldato.cnf.CNFErrorLog;
import com.eldato.cnf.real.RealImage;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Image;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;

public class GUIImage extends GUIComponent implements GUITappable, GUIValueHolder {

    /**
     * Counts as having a path whenever URLString is non-null, even when it is empty, although
     * setupReal skips empty strings.
     */
    public static boolean hasPath(Image image) {
        return (null != image.URLString);
    }

    public static boolean hasPath(GUIImage guiImage) {
        return GUIImage.hasPath(guiImage.image());
    }

    public static GUIImage make(Spec imageSpec, GUIViewDelegate delegate) {
        GUIForm topForm = GUIComponent.topForm((Component) imageSpec, delegate);
        RealImage realImage = new RealImage(topForm.getViewDelegate().getContext(), delegate.getImageLoader());
        GUIImage.setupReal(imageSpec,realImage);
        GUIImage guiImage = new GUIImage((Image)imageSpec, delegate, realImage);
        guiImage.topForm().getViewDelegate().addView(realImage);
        realImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return guiImage;
    }

    public static void setupReal(Spec spec, RealImage realImage) {
        Image sImage = (Image)spec;
        // A missing or empty URL leaves the view with no reference set.
        if(null!=sImage.URLString && !sImage.URLString.isEmpty()) {
            ResourceUrl ref = new ResourceUrl(sImage.URLString);
            realImage.setBinaryRef(ref);
        }
    }

    private final RealImage imageView;
    /**
     * Records whether cvActivate was called without a matching cvDeactivate, so each on-screen or
     * off-screen transition sends exactly one call.
     */
    private boolean active = false;

    private Point scratchPoint = new Point();

    public GUIImage(Component component, GUIViewDelegate delegate, RealImage imageView) {
        super(component, delegate);
        this.imageView = imageView;
        imageView.setGUIImage(this);
    }

    public final Image image() {
        return (Image)component;
    }

    @Override
    public boolean isBoundCorrectly(GUIViewDelegate delegate) {
        // With a picker, the component needs a binding path and a property definition of
        // binary-reference type. Without a picker, either a URL or a binding path is enough.
        if(image().allowPicker) {
            if(!hasBindingPath(component)) { return false; }
            PropertyDef2 pd = delegate.getPropertyDef(component);
            if(null==pd) { return false; }
            if(!pd.isBinaryRef()) {
                CNFErrorLog.INSTANCE.add(String.format("Binding error: %s  (Not LargeBinary)", component.binding));
                return false;
            }
        } else {
            if(!hasPath(this)) {
                if (!hasBindingPath(this)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void prepareForMode(boolean isEditing) {

    }

    public final ImageView realImage() {
        return imageView;
    }

    @Override
    public void requestFocusWithKeyboard() {

    }

    public void requestImagePick() {
        getViewDelegate().imagePickValue(image());
    }

    @Override
    public void setInError() {
        imageView.setInError();
    }

    @Override
    public Object getValue() {
        // Only a bitmap drawable can be turned into PNG bytes; anything else, including no
        // drawable at all, yields null.
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        byte[] bytes = BitmapUtils.toPngBytes(bitmapDrawable.getBitmap());
        return bytes;
    }

    @Override
    public void setValue(Object value) {
        // null passes through the cast and reaches setBinaryRef as null. Types other than null,
        // ResourceUrl or String throw.
        if(null == value ||  (value instanceof ResourceUrl)) {
            imageView.setBinaryRef((ResourceUrl) value);
        } else if(value instanceof String) {
            ResourceUrl ref = new ResourceUrl((String)value);
            imageView.setBinaryRef(ref);
        } else {
            throw new RuntimeException("Unexpected type on GUIImage.setValue: "+value.getClass().getName());
        }
    }

    @Override
    protected void paintContent(Canvas canvas, Rect rowRect, Rect containerRect) {
        if(isOnScreen(containerRect)) {
            if(!this.active) {
                this.active = true;
                imageView.cvActivate();
            }
        } else {
            if(this.active) {
                this.active = false;
                imageView.cvDeactivate();
            }
        }
        // Layout is refreshed only when a drawable exists and a real canvas is given. A render
        // with a null canvas therefore only updates activation.
        if (null != imageView.getDrawable() && null!=canvas) {
            this.layoutInPage();
        }
    }

    @Override
    protected boolean canInteract() {
        return this.getViewDelegate().imageShouldInteract(image());
    }

    @Override
    protected final void layoutInPage() {
        Rect aRect = component.rectWithInsets();
        GUIPageMetrics metrics = pageMetrics();
        double aX = metrics.xInGUIUnits(aRect.left());
        double aY = metrics.yInGUIUnits(aRect.top());
        double aW = metrics.widthInGUIUnits(aRect.width);
        double aH = metrics.heightInGUIUnits(aRect.height);

        // setup the layout
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        lp.leftMargin = (int)aX;
        lp.topMargin = (int)aY;
        lp.width = (int)aW;
        lp.height = (int)aH;
        imageView.setLayoutParams(lp);
    }

}
