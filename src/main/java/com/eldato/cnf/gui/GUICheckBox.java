/*
 * Wraps a RealCheckBox for a checkbox spec, which may belong to a named radio group. Values are
 * booleans: true or false sets the selection, null clears it, and anything else is logged and
 * marks the view in error. getValue reports the current selection. The real view reports changes
 * through valueChanged, which notifies the view delegate with the spec, and taps are allowed only
 * when checkboxShouldInteract agrees. make also reads a constant from the binding when it defines
 * one, defaulting to true, and stores it with the wrapper.
 */
package com.eldato.cnf.gui;

import android.widget.RelativeLayout;

import com.eldato.cnf.CNFErrorLog;
import com.eldato.cnf.CvBinding;
import com.eldato.cnf.real.RealCheckBox;
import com.eldato.cnf.spec.CheckBox;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;
import com.eldato.model.PropertyDef2;

public class GUICheckBox extends GUIComponent implements GUITappable, GUIValueHolder {

    private final RealCheckBox image;
    /**
     * Constant taken from the binding, or true when the binding gives none; fixed at construction.
     */
    private final Object constantValue;

    public GUICheckBox(Component component, GUIViewDelegate viewDelegate, RealCheckBox image, Object constantValue) {
        super(component, viewDelegate);
        this.image = image;
        image.setGUICheckBox(this);
        this.constantValue = constantValue;
    }
    
    /**
     * Only the checkbox spec is handed to the delegate; the value argument is not passed on.
     */
    public void valueChanged(Object value) {
        getViewDelegate().checkboxChanged(this.checkBox());
    }

    @Override
    public boolean isBoundCorrectly(GUIViewDelegate viewDelegate) {
        boolean boundCorrectly = super.isBoundCorrectly(viewDelegate);
        // On top of the base rule (binding path plus property definition), a checkbox with a
        // non-empty radioGroup needs a non-empty bracket pair in its path. For "opt[a]" the test
        // is 3+1 < 5 and passes; for "opt[]" it is 4 < 4 and fails; with no brackets it is 0 < -1
        // and fails.
        return boundCorrectly && (((this.checkBox().radioGroup == null) || (this.checkBox().radioGroup.length() <= 0)) || ((this.checkBox().binding.path.indexOf("[") + 1) < this.checkBox().binding.path.indexOf("]")));
    }

    public final CheckBox checkBox() { return (CheckBox)this.component; }

    public final RealCheckBox realCheckBox() { return image; }

    @Override
    public void setInError() {
        this.image.setInError();
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            this.image.setSelected(false);
        }
        else if (value instanceof Boolean) {
            this.image.setSelected(((Boolean)value).booleanValue());
        }
        else {
            CNFErrorLog.INSTANCE.add(String.format("Unexpected value: %s  for binding: %s", value, this.component.binding.path));
            this.image.setInError();
        }
    }
    
    @Override
    public Object getValue() {
        // Always returns a Boolean taken from the view's selected state, never null.
        return this.image.isSelected();
    }
    
    @Override
    public void requestFocusWithKeyboard() {
        // pass in all modes
    }
    
    @Override
    public void prepareForMode(boolean write) {
        // pass in all modes
    }

    public GUIPageMetrics getPageMetrics() {
        return this.pageMetrics();
    }
    
    @Override
    protected boolean canInteract() {
        return getViewDelegate().checkboxShouldInteract(this.checkBox());
    }

    public static GUICheckBox make(Spec s, GUIViewDelegate viewDelegate) {
     
        GUIForm form = GUIComponent.topForm((Component) s, viewDelegate);
        RealCheckBox realCheckBox = new RealCheckBox(form.getViewDelegate().getContext());
        setupReal(s, realCheckBox);

        // Used when the spec has no binding path or the binding carries no constant.
        Object constantFromBinding = true;
        if (GUIComponent.hasBindingPath((Component) s)) {

            String path = CvBinding.pathFromBinding(((Component) s).binding);
            PropertyDef2 propertyDef = viewDelegate.getPropertyDef((Component) s);
            
            // The property definition may be null here; it is passed to CvBinding.fromBinding as
            // is.
            CvBinding cvBinding = CvBinding.fromBinding(((Component) s).binding, propertyDef);
            if (cvBinding.hasConstant()) {
                constantFromBinding = cvBinding.constant;
            }
            
        }
        GUICheckBox guiCheckBox = new GUICheckBox((CheckBox)s, viewDelegate, realCheckBox, constantFromBinding);
        
        // The view is added after the wrapper has registered itself with it through
        // setGUICheckBox.
        form.getViewDelegate().addView(realCheckBox);

        return guiCheckBox;

    }

    @Override
    protected final void layoutInPage() {

        Rect rectPx = this.component.rectWithInsets();

        GUIPageMetrics pageMetrics = this.pageMetrics();
        double xPx = pageMetrics.xInGUIUnits(rectPx.left());
        double yPx = pageMetrics.yInGUIUnits(rectPx.top());
        double wPx = pageMetrics.widthInGUIUnits(rectPx.width);
        double hPx = pageMetrics.heightInGUIUnits(rectPx.height);

        RelativeLayout.LayoutParams realViewLP = (RelativeLayout.LayoutParams)this.image.getLayoutParams();
        realViewLP.leftMargin = (int)xPx;
        realViewLP.topMargin = (int)yPx;
        realViewLP.width = (int)wPx;
        realViewLP.height = (int)hPx;
        this.image.setLayoutParams(realViewLP);
    }

    public static void setupReal(Spec s, RealCheckBox c) {
    }
}
