package com.eldato.cnf.gui;

import android.graphics.Canvas;

import com.eldato.cnf.spec.Rect;

/**
 * Paints onto the form canvas. Rects are in canvas pixels: gRectPx is the area drawn, gMaskPx the
 * visible part of it; both are null when the form is released.
 */
public interface GUICanvasDelegate {

    void handleCanvasPaint(Canvas canvas, Rect gRectPx, Rect gMaskPx);

    void handleCanvasResized();
}
