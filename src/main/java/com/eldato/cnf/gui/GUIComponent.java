/*
 * Base for every GUI wrapper around a component spec. Each wrapper keeps its spec and the view
 * delegate, and finds its parent, top form and page metrics by looking specs up in the delegate's
 * component factory. Those lookups therefore work only after the factory has registered the
 * wrappers involved. Canvas callbacks drive the hooks: a paint calls render, which calls
 * paintContent, and a resize calls layoutInPage, which by default only runs afterLayout.
 * canInteract is false by default, so taps are ignored unless a subclass allows them.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.eldato.android.ObjectTracker;
import com.eldato.cnf.real.IRealField;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Rect;
import com.eldato.model.PropertyDef2;

public abstract class GUIComponent implements GUICanvasDelegate{

	public static final String GUI_COMPONENT_KEY = GUIComponent.class.getName();

	public static final String GUI_PACKAGE_NAME = GUIComponent.class.getPackage().getName();
	
    public final Component component;
    
    private final GUIViewDelegate viewDelegate;

	public final GUIViewDelegate getViewDelegate() {
		return viewDelegate;
	}

	/**
	 * Every instance is registered with ObjectTracker under its runtime class name.
	 */
	public GUIComponent(Component component, GUIViewDelegate viewDelegate) {
        this.component = component;
        this.viewDelegate = viewDelegate;
        ObjectTracker.getInstance().track("GUIComponent: " + this.getClass().getName(), this);
    }

    public static boolean hasBindingPath(Component c) {
        return c != null &&
               c.binding != null &&
               c.binding.path != null;
    }

    public static boolean hasBindingPath(GUIComponent c) {
        return hasBindingPath(c.component);
    }

    /**
     * Static form of topForm for make methods, which run before the wrapper exists. It works
     * because buildTree registers each wrapper before creating its children.
     */
    public final static GUIForm topForm(Component c, GUIViewDelegate viewDelegate) {

        GUIForm form = (GUIForm)viewDelegate.getGUIComponentFactory().get(((Component)c).topForm());
        return form;

    }

    /**
     * Only value holders need a binding, meaning a path plus a property definition from the
     * delegate; other components always pass.
     */
    public boolean isBoundCorrectly(GUIViewDelegate viewDelegate) {
        boolean okFlag = true;
        if (this instanceof GUIValueHolder) {
             okFlag = (hasBindingPath(this.component) && viewDelegate.getPropertyDef(this.component) != null);
        }
        return okFlag;
    }

    public boolean isMaintainableDef() {
        PropertyDef2 propertyDef = viewDelegate.getPropertyDef(component);
        return propertyDef != null ? propertyDef.isMaintainable() : false;
    }

    /**
     * When interaction is allowed, touch is enabled on the real field and the event is forwarded;
     * otherwise the tap is dropped.
     */
    public void fieldTapped( IRealField realField, MotionEvent event) {
        if (canInteract()) {
            realField.setEnableTouch(true);
            realField.onTap(event);
        }
    }

    @Override
    public void handleCanvasPaint(Canvas canvas, Rect gRectPx, Rect gMaskPx) {
        this.render(canvas, gRectPx, gMaskPx);
    }

    @Override
    public void handleCanvasResized() {
        this.layoutInPage();
    }

    /**
     * Metrics are inherited up the parent chain, so a component without a parent gets null unless
     * a subclass overrides this method.
     */
    public GUIPageMetrics pageMetrics() {
        return (parent() != null) ? parent().pageMetrics() : null;
    }

    public final GUIContainer parent() {
        GUIContainer gParent = null;
        if (this.component.parent() != null) {
            gParent = (GUIContainer) getViewDelegate().getGUIComponentFactory().get(this.component.parent());
        }
        return gParent;
    }

    public final GUIForm topForm() {
        return (GUIForm)getViewDelegate().getGUIComponentFactory().get(this.component.topForm());
    }

    /**
     * A null mask counts as off screen. Otherwise the inset rectangle is converted to GUI space
     * and tested against the mask, which needs non-null page metrics.
     */
    protected boolean isOnScreen( Rect gMaskPx) {
        return gMaskPx != null &&
               gMaskPx.intersects(this.pageMetrics().convertToGUISpace(this.component.rectWithInsets()));
    }

    protected void render(Canvas canvas, Rect gRectPx, Rect gMaskPx) {
        this.paintContent(canvas, gRectPx, gMaskPx);
    }

    /**
     * Overridden where necessary.
     */
    protected void paintContent(Canvas canvas, Rect gRectPx, Rect gMaskPx) {
    }

    protected void layoutInPage() {
        this.afterLayout();
    }

    protected void afterLayout() {
    }

    protected boolean canInteract() {
        return false;
    }
}
