/*
 * Draws a cell container's background fill and border edges on the page canvas, and leaves its
 * children to the container base class. Painting uses the cell's inset rectangle and its border
 * widths, both converted into GUI pixels through the page metrics.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;

import com.eldato.cnf.spec.Cell;
import com.eldato.cnf.spec.Edges;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;

public class GUICell extends GUIContainer {

    public GUICell(Cell cell, GUIViewDelegate viewDelegate) {
        super(cell, viewDelegate);
    }

    public static GUICell make(Spec s, GUIViewDelegate viewDelegate) {
        Cell spec = (Cell)s;
        return new GUICell(spec, viewDelegate);
    }

    public Cell cell() { return (com.eldato.cnf.spec.Cell)this.component; }

    @Override
    protected void paintContent(Canvas canvas, Rect gRectPx, Rect gMaskPx) {

        // only real cell rendering going in here

        if (isOnScreen(gRectPx)) {

            GUIPageMetrics pageMetrics = this.pageMetrics();
            com.eldato.cnf.spec.Rect gRectWithInsetsPx = pageMetrics.convertToGUISpace(this.cell().rectWithInsets());
            Edges gEdgesPx = pageMetrics.edgesInGUIUnits(this.cell().borderWidths);

            // The background is filled before the borders so the edges sit on top. Each step is
            // skipped when its colour is null, and the borders are also skipped when every edge
            // width is empty.
            if (this.cell().backgroundColor != null)
            {
                GUIGraphics.fillRect(gRectWithInsetsPx, this.cell().backgroundColor, canvas);
            }

            if (gEdgesPx.notEmpty() && this.cell().borderColor != null)
            {
                GUIGraphics.drawEdges(gEdgesPx, gRectWithInsetsPx, this.cell().borderColor, canvas);
            }
        }
    }

    @Override
    protected void renderChildren(Canvas canvas, Rect gRectPx, Rect gMaskPx) {
        super.renderChildren(canvas, gRectPx, gMaskPx);
    }

}
