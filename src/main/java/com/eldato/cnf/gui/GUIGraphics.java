/*
 * Static drawing helpers that paint spec rectangles and edges onto an Android canvas. Every helper
 * first sets the color of the shared WorkPaint, plus the stroke width where needed, and then
 * draws. The shared paint and rects are also used directly by callers such as GUIForm, so any
 * setting made by one call stays in force until the next setter changes it.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.eldato.cnf.spec.Color;
import com.eldato.cnf.spec.Edges;

public class GUIGraphics {

    /**
     * Shared by all callers. A color or stroke width set on it stays until the next setter runs.
     */
    public static final Paint WorkPaint = new Paint();
    public static final RectF WorkRectF = new RectF();
    public static final Rect WorkRect = new Rect();

    private GUIGraphics() {
    }

    public static void fillRect(com.eldato.cnf.spec.Rect rect, Color color, Canvas canvas) {
        setWorkPaintColor(color);
        // Spec rects hold x, y, width and height, while RectF wants right and bottom, so the size
        // is added to the origin: x 10 with width 30 gives a right of 40. A new RectF is used here
        // rather than WorkRectF.
        RectF destRect = new RectF((float) rect.x, (float) rect.y,
                (float) (rect.width + rect.x), (float) (rect.height + rect.y));
        canvas.drawRect(destRect, WorkPaint);
    }

    public static void drawEdges(Edges edges, com.eldato.cnf.spec.Rect rect, Color color, Canvas canvas) {
        setWorkPaintColor(color);
        // Each edge is drawn only when its thickness is positive, and each uses its own thickness
        // as the stroke width.
        if (edges.top > 0) {
            WorkPaint.setStrokeWidth((float) edges.top);
            canvas.drawLine((float) rect.left(), (float) rect.top(), (float) rect.right(), (float) rect.top(), WorkPaint);
        }
        if (edges.left > 0) {
            WorkPaint.setStrokeWidth((float) edges.left);
            canvas.drawLine((float) rect.left(), (float) rect.top(), (float) rect.left(), (float) rect.bottom(), WorkPaint);
        }
        if (edges.bottom > 0) {
            WorkPaint.setStrokeWidth((float) edges.bottom);
            canvas.drawLine((float) rect.left(), (float) rect.bottom(), (float) rect.right(), (float) rect.bottom(), WorkPaint);
        }
        if (edges.right > 0) {
            WorkPaint.setStrokeWidth((float) edges.right);
            canvas.drawLine((float) rect.right(), (float) rect.top(), (float) rect.right(), (float) rect.bottom(), WorkPaint);
        }
    }

    public static void drawEdges(GUIPageMetrics metrics, double strokeWidth, com.eldato.cnf.spec.Rect rect, Color color, Canvas canvas) {
        setWorkPaintColor(color);
        // Horizontal lines take their thickness from height scaling and vertical lines from width
        // scaling, so each stroke follows the scale of its own axis.
        WorkPaint.setStrokeWidth((float) metrics.heightInGUIUnits(strokeWidth));
        canvas.drawLine((float) rect.left(), (float) rect.top(), (float) rect.right(), (float) rect.top(), WorkPaint);
        canvas.drawLine((float) rect.left(), (float) rect.bottom(), (float) rect.right(), (float) rect.bottom(), WorkPaint);
        WorkPaint.setStrokeWidth((float) metrics.widthInGUIUnits(strokeWidth));
        canvas.drawLine((float) rect.left(), (float) rect.top(), (float) rect.left(), (float) rect.bottom(), WorkPaint);
        canvas.drawLine((float) rect.right(), (float) rect.top(), (float) rect.right(), (float) rect.bottom(), WorkPaint);
    }

    // Font sizes are scaled to 70% of the object scale.
    public static double fontScale(double objectScale) {
        return objectScale * 0.7;
    }

    public static void setWorkPaintColor(Color color) {
        // Scales the spec alpha from the range 0..1 to 0..255 and truncates it, so 0.5 gives 127.
        setWorkPaintColor((int) (color.alpha * 255), color);
    }

    public static void setWorkPaintColor(int alphaOpacity, Color color) {
        // Color components are truncated to int; Paint.setARGB expects values from 0 to 255.
        WorkPaint.setARGB(alphaOpacity, (int) color.red, (int) color.green, (int) color.blue);
    }

    public static void setWorkStrokeWidth(GUIPageMetrics metrics, double size) {
        WorkPaint.setStrokeWidth((float) metrics.heightInGUIUnits(size));
    }

}
