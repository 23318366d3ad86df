// Stand-in for the chart library com.soldario.aiCharts (outside code, not served): ChartView.
package com.soldario.aiCharts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldario.aiCharts.Base.Chart;
import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartSeries;

import java.util.List;

/**
 * A view that shows a {@link Chart} inside its padding, redraws when the chart changes, and pans
 * zoomed axes when dragged with one finger.
 */
public class ChartView extends View {
    /**
     * Panning flags (setPanning): drags move zoomed x axes, y axes; 4 turns dragging on.
     */
    private static final int PAN_X = 1;
    private static final int PAN_Y = 2;
    private static final int PAN_ON = 4;

    private final Chart chart;
    private int panning;
    private float lastX;
    private float lastY;

    public ChartView(final Context context) {
        this(context, null);
    }

    public ChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        chart = new Chart(context.getResources().getDisplayMetrics().density);
        chart.setListener(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        });
    }

    public Chart getChart() {
        return chart;
    }

    public void setHitTestEnabled(final boolean hitTest) {
        chart.setHitTestEnabled(hitTest);
    }

    /**
     * Sets the panning flags: 1 x axes, 2 y axes, 4 dragging on (the last call wins).
     */
    public void setPanning(final int panning) {
        this.panning = panning;
    }

    public List<ChartArea> getAreas() {
        return chart.getAreas();
    }

    public List<ChartSeries> getSeries() {
        return chart.getSeries();
    }

    public List<ChartLegend> getLegends() {
        return chart.getLegends();
    }

    public ChartPalette getPalette() {
        return chart.getPalette();
    }

    /**
     * Adds a new chart area and returns it.
     */
    public ChartArea a() {
        return chart.addArea();
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        super.setPadding(left, top, right, bottom);
        updateBounds();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    private void updateBounds() {
        if (chart != null) {
            chart.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        updateBounds();
        chart.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if ((panning & PAN_ON) != 0 && event.getPointerCount() == 1) {
                    chart.pan(event.getX() - lastX, event.getY() - lastY, (panning & PAN_X) != 0,
                            (panning & PAN_Y) != 0);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the drag goes on from the finger that stays
                final int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            default:
                break;
        }
        // touches select points and zoom (the owner's listener), so the chart redraws after each
        invalidate();
        return true;
    }
}
