/*
 * Draws a check box for a GUICheckBox and keeps its checked state in this view. Changes are
 * reported to the GUI object and trigger a redraw. Taps toggle the state unless the field is in
 * error, or is checked and its binding has a constant. onDraw fills the clip area with the checked
 * or unchecked colour, adds a cross when checked, and outlines the edges.
 */
package com.eldato.cnf.real;

import android.content.Context;
import android.view.MotionEvent;

import com.eldato.android.IdProvider;
import com.eldato.cnf.CvBinding;
import com.eldato.cnf.gui.GUICheckBox;
import com.eldato.cnf.gui.GUIComponent;
import com.eldato.cnf.gui.GUIGraphics;
import com.eldato.cnf.spec.Rect;

public class RealCheckBox extends android.view.View implements IRealField {

    private GUICheckBox checkBox;
    public GUICheckBox getGUICheckBox() { return checkBox; }
    public void setGUICheckBox(GUICheckBox checkBox) { this.checkBox = checkBox; }

    @Override
    public GUIComponent getGUIComponent() {
        return checkBox;
    }

    private boolean inError;
    public void setInError() {
        inError = true;
    }

    /**
     * isSelected reports this flag rather than the View's own selected state.
     */
    private boolean checked = false;
    @Override
    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean value) {
        // Setting the current value again neither notifies the GUI object nor redraws.
        if (this.checked != value) {
            this.checked = value;
            checkBox.valueChanged(this.checked);
            invalidate();
        }
    }

    public RealCheckBox(Context context) {
        super(context);
        setId(IdProvider.nextId());
    }

    @Override
    public void onTap(MotionEvent e) {
        // A checked box whose binding has a constant cannot be unchecked by tapping, but an
        // unchecked one can still be checked.
        if (!inError && !(checked && CvBinding.hasConstant(getGUICheckBox().component.binding))) {
            setSelected(!checked);
        }
    }

    @Override
    public void setEnableTouch(boolean enable) {
    }

    @Override
    public void setFocusable() {
        this.setFocusable(false);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // Writes the clip into the shared GUIGraphics.WorkRect. The drawing bounds run from the
        // origin to the clip's right and bottom.
        canvas.getClipBounds(GUIGraphics.WorkRect);
        Rect bounds = new Rect(0, 0, GUIGraphics.WorkRect.right, GUIGraphics.WorkRect.bottom);

        if (inError) {
            GUIGraphics.fillRect(bounds, Util.ERROR_COLOR, canvas);
        }
        else {
            if (checked) {
                // A checked box with no checked colour gets neither fill nor cross, only the edges
                // below.
                if (checkBox.checkBox().checkedColor != null) {
                    GUIGraphics.fillRect(bounds, checkBox.checkBox().checkedColor, canvas);
                    GUIGraphics.setWorkPaintColor(checkBox.checkBox().lineColor);
                    GUIGraphics.setWorkStrokeWidth(checkBox.getPageMetrics(), checkBox.checkBox().lineWidth);
                    // The two diagonals form a cross from corner to corner, drawn only with a
                    // positive line width.
                    if (checkBox.checkBox().lineWidth > 0) {
                        canvas.drawLine(0, 0, (int)bounds.right(), (int)bounds.bottom(), GUIGraphics.WorkPaint);
                        canvas.drawLine((int)bounds.right(), 0, 0, (int)bounds.bottom(), GUIGraphics.WorkPaint);
                    }
                }
            }
            else {
                if (checkBox.checkBox().uncheckedColor != null) {
                    GUIGraphics.fillRect(bounds, checkBox.checkBox().uncheckedColor, canvas);
                }
            }
            if (checkBox.checkBox().lineWidth > 0) {
                GUIGraphics.drawEdges(checkBox.getPageMetrics(), checkBox.checkBox().lineWidth, bounds, checkBox.checkBox().lineColor, canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever the measure mode, so the view fills the space its
        // parent gives it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
