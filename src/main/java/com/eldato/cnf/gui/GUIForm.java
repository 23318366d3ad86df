/*
 * Root GUI container for a form spec. It turns the form's first layout width and height into page
 * metrics, which scale page units to the available view width. The host calls
 * setAvailableLayoutSize with the view size. When that size has changed and controls are enabled,
 * the form spec is resized, the whole tree is laid out, and the time taken is kept. Rendering
 * refreshes the metrics, then paints the background as a stack of pages with dark separator bands
 * between them, and then draws the children.
 */
package com.eldato.cnf.gui;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.eldato.android.AppLog;
import com.eldato.android.util.ViewStyles;
import com.eldato.cnf.spec.Color;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Form;
import com.eldato.cnf.spec.Page;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;

public class GUIForm extends GUIContainer {

    /**
     * Holds the last width passed to setAvailableLayoutSize. It is 0 until the first call, so
     * metrics built earlier have a scale of 0.
     */
    private float availableWidth;
    /**
     * While this is false, setAvailableLayoutSize also skips recording the size, so the next
     * enabled call with that same size still lays out.
     */
    private boolean controlsEnabled = true;
    private long resizeTime;
    private float lastHeight;
    private float lastWidth;
    private GUIPageMetrics metrics;

    public static GUIForm make(Spec formSpec, GUIViewDelegate delegate) {
        return new GUIForm((Form) formSpec, delegate);
    }

    public GUIForm(Form form, GUIViewDelegate delegate) {
        super(form, delegate);
        this.updatePageMetrics();
    }

    public void disableControls() {
        controlsEnabled = false;
    }

    public void enableControls() {
        controlsEnabled = true;
    }

    public final Form form() {
        return (Form) component;
    }

    public final int pageCount() {
        int count = 0;
        for (Component child : form().children) {
            if (child instanceof Page) {
                count++;
            }
        }
        // A form with no Page children counts as one page.
        return count == 0 ? 1 : count;
    }

    @Override
    public GUIPageMetrics pageMetrics() {
        return metrics;
    }

    /**
     * Counts the Page children that come before the given one. If the page is not a child, the
     * result is the total number of pages.
     */
    public int pageIndex(Page page) {
        int idx = 0;
        for (Component child : form().children) {
            if (child == page) break;
            if (child instanceof Page) {
                idx++;
            }
        }
        return idx;
    }

    public long getResizeTime() {
        return resizeTime;
    }

    public void release() {
        this.render(null, null, null);
    }

    public PointF setAvailableLayoutSize(float w, float h) {
        availableWidth = w;
        if (controlsEnabled && (w != lastWidth || h != lastHeight)) {
            lastWidth = w;
            lastHeight = h;
            long startTime = System.currentTimeMillis();
            form().resize();
            layoutInPage();
            resizeTime = (System.currentTimeMillis() - startTime);
            AppLog.logInfo(String.format("GUIForm.setAvailableLayoutSize: %s x %s  %s", w, h, (double) (resizeTime / 1000d)));
        }
        // The page size in GUI units is returned whether or not a relayout happened.
        return new PointF((float) pageMetrics().widthInGUIUnits(form().layout.widths.get(0).value),
                (float) pageMetrics().heightInGUIUnits(form().layout.heights.get(0).value));
    }

    public double singlePageSeperatorHeight() {
        if (pageCount() > 1) {
            // Separators exist only when there is more than one page. Their height is 15 dp
            // converted to pixels and then passed through heightInGUIUnits.
            int seperatorHeightInPixels = ViewStyles.dpToPx(15);
            return ((float) pageMetrics().heightInGUIUnits(seperatorHeightInPixels));
        }
        return (0d);
    }

    public double totalPageSeperatorHeight() {
        if (pageCount() > 1) {
            double singleHeight = this.singlePageSeperatorHeight();
            // Adds one full separator per page. For example, 3 pages with a 10-unit separator give
            // 30.
            return pageCount() * singleHeight;
        }
        return (0d);
    }

    @Override
    public void render(Canvas parentCanvas, Rect rowRect, Rect containerRect) {
        this.updatePageMetrics();
        super.render(parentCanvas, rowRect, containerRect);
    }

    @Override
    protected void paintContent(Canvas parentCanvas, Rect rowRect, Rect containerRect) {
        if (this.isOnScreen(rowRect)) {
            GUIGraphics.setWorkPaintColor(form().backgroundColor);
            float x = (float) pageMetrics().xInGUIUnits(form().layout.x.value);
            float y = (float) pageMetrics().yInGUIUnits(form().layout.y.value);
            float w = (float) pageMetrics().widthInGUIUnits(form().layout.widths.get(0).value);
            float pageHeight = (float) pageMetrics().heightInGUIUnits(form().layout.heights.get(0).value);
            float spaceRemaining = pageHeight;
            if (pageCount() > 1) {
                // Covers every page plus all separators. For example, 3 pages of 800 with 30 of
                // separators give 2430.
                spaceRemaining = ((float) this.totalPageSeperatorHeight()) + (pageCount() * pageHeight);
            }
            GUIGraphics.WorkRectF.set(x, y, w, (float) spaceRemaining);
            parentCanvas.drawRect(GUIGraphics.WorkRectF, GUIGraphics.WorkPaint);

            // page separator
            GUIGraphics.setWorkPaintColor(new Color(50.0, 50.0, 50.0, 1.0));

            if (pageCount() > 1) {
                // the first separator is only half as high as the others
                float separatorBottom = ((float) singlePageSeperatorHeight()) / 2;
                float separatorHeight = separatorBottom;
                float focus = 0;
                // Each pass draws the band above one page and then steps past that page. With 2
                // pages, page height H and separator S, the bands run y to y+S/2 and y+H+S/2 to
                // y+H+1.5S. The closing band runs y+2H+1.5S to y+2H+2S, which matches the
                // background height of 2H+2S.
                for (int count = 0; count < pageCount(); count++) {
                    GUIGraphics.WorkRectF.set(x, y + focus, w, separatorBottom + y);
                    parentCanvas.drawRect(GUIGraphics.WorkRectF, GUIGraphics.WorkPaint);
                    focus += pageHeight + separatorHeight;

                    separatorHeight = (float) singlePageSeperatorHeight();
                    separatorBottom = focus + separatorHeight;
                }
                // The closing band below the last page is also half height.
                float lastSeparatorBottom = separatorBottom - ((float) singlePageSeperatorHeight()) / 2;
                GUIGraphics.WorkRectF.set(x, y + focus, w, lastSeparatorBottom + y);
                parentCanvas.drawRect(GUIGraphics.WorkRectF, GUIGraphics.WorkPaint);
            }
        }
    }

    @Override
    protected void afterLayout() {
        // Metrics are rebuilt before the base afterLayout, so the layout uses the latest available
        // width.
        this.updatePageMetrics();
        super.afterLayout();
    }

    private void updatePageMetrics() {
        int pageWidth = (int) form().layout.widths.get(0).value;
        int pageHeight = (int) form().layout.heights.get(0).value;
        // This is the available width divided by the page width; for example, 1080 over 540 gives
        // 2.0. A page width of 0 gives infinity or NaN under double division.
        double pagesPerPixel = (double) availableWidth / (double) pageWidth;
        this.metrics = new GUIPageMetrics(pageWidth, pageHeight, pagesPerPixel);
    }

}
