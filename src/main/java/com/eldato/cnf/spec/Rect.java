/*
 * Immutable axis-aligned rectangle used for layout arithmetic; right() and bottom() give the far
 * edges as x+width and y+height. centered, inset and rows each build new Rect values rather than
 * changing this one.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Vector;

final public class Rect {

    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public Rect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Places this size inside rect with an origin relative to rect's own top-left, because rect.x
     * and rect.y are not added; e.g. a 40x10 rect centered in a 100x50 one gets origin (30, 20).
     */
    public Rect centered(Rect rect) {
        double originX = (rect.width - width) / 2;
        double originY = (rect.height - height) / 2;
        Rect newRect = new Rect(originX, originY, width, height);
        return newRect;
    }

    public Rect inset(Edges edges) {
        return new Rect(
                x + edges.left,
                y + edges.top,
                width - edges.left - edges.right,
                height - edges.top - edges.bottom
        );
    }

    /**
     * Edges are inclusive, so rectangles that only touch still intersect; on each axis, rect's
     * start or end lies inside this, or rect spans all of this.
     */
    public boolean intersects(Rect rect) {
        return ((rect.x >= this.x && rect.x <= this.right()) ||
                (rect.right() <= this.right() && rect.right() >= this.x) ||
                (rect.x <= this.x && rect.right() >= this.right())) &&
                ((rect.y >= this.y && rect.y <= this.bottom()) ||
                        (rect.bottom() <= this.bottom() && rect.bottom() >= this.y) ||
                        (rect.y <= this.y && rect.bottom() >= this.bottom()));
    }

    /**
     * Splits the height evenly: height 90 with 3 rows gives rows at y, y+30 and y+60; a numRows of
     * 0 or less skips the loop and returns an empty vector.
     */
    public Vector<Rect> rows(int numRows) {
        Vector<Rect> rowRects = Vector.empty();
        double rowHeight = this.height / numRows;
        for (int i = 0; i < numRows; i++) {
            double y = this.y + (i * rowHeight);
            rowRects = rowRects.added(new Rect(this.x, y, this.width, rowHeight));
        }
        return rowRects;
    }

    public double bottom() {
        return y + height;
    }

    public double left() {
        return x;
    }

    public double right() {
        return x + width;
    }

    public double top() {
        return y;
    }
}
