package com.eldato.cnf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.eldato.cnf.gui.GUIForm;
import com.eldato.cnf.spec.Rect;

/**
 * The layer below the form's fields. It is as large as the zoomed form and has the form paint its
 * backgrounds, borders and page separators. The viewport rect, in the same pixels, tells the
 * components which of them are visible.
 */
public class CNFCanvasView extends View {

    private GUIForm form;
    private Rect viewPortRect;

    public CNFCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPortRect(Rect viewPortRect) {
        this.viewPortRect = viewPortRect;
    }

    /**
     * Repaints with the given form; null paints nothing.
     */
    public void invalidateWith(GUIForm form) {
        this.form = form;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (form != null && viewPortRect != null) {
            form.handleCanvasPaint(canvas, new Rect(0, 0, getWidth(), getHeight()), viewPortRect);
        }
    }
}
