/*
 * Draws and lays out a component that owns children. render paints the container's own content
 * first, then walks the spec children in order and renders each one through the view delegate's
 * component factory, so children are drawn over the parent. Layout follows the same pattern: the
 * container finishes its own layout, then asks each child to lay itself out. A child with no GUI
 * counterpart from the factory is logged and skipped, so one missing mapping does not stop its
 * siblings.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;

import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Container;
import com.eldato.cnf.spec.Logger;
import com.eldato.cnf.spec.Rect;

public abstract class GUIContainer extends GUIComponent {

    public Container container() {
        return(Container)component;
    }

    public GUIContainer(Container container, GUIViewDelegate delegate) {
        super(container, delegate);
    }

    /**
     * The order matters: if children were painted before paintContent, the container's fill would
     * cover them.
     */
    @Override
    protected void render(Canvas parentCanvas, com.eldato.cnf.spec.Rect rowRect, Rect containerRect) {
        this.paintContent(parentCanvas, rowRect, containerRect);
        this.renderChildren(parentCanvas, rowRect, containerRect);
    }

    protected void renderChildren(Canvas parentCanvas, com.eldato.cnf.spec.Rect rowRect, Rect containerRect) {
        for(Component childComp : container().children) {
            GUIComponent guiComponent = this.getViewDelegate().getGUIComponentFactory().get(childComp);
            if(null!=guiComponent) {
                guiComponent.render(parentCanvas, rowRect, containerRect);
            } else {
                Logger.error(String.format("[%s>>renderChildren] GUIComponent: %s not found at: %s", this.getClass().getName(), childComp.id, component.id));
            }
        }
    }

    @Override
    protected void layoutInPage() {
        // afterLayout runs before any child lays out, so the container's own post-layout work,
        // such as GUIForm refreshing its page metrics, is already done by then.
        this.afterLayout();
        this.resizeChildren();
    }

    protected void resizeChildren() {
        for(Component childComp : container().children) {
            GUIComponent guiComponent = getViewDelegate().getGUIComponentFactory().get(childComp);
            if(null!=guiComponent) {
                guiComponent.layoutInPage();
            } else {
                Logger.error(String.format("[%s>>resizeChildren] GUIComponent: %s not found at: %s", this.getClass().getName(), childComp.id, component.id));
            }
        }
    }

}
