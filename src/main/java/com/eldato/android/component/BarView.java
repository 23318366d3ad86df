/*
 * Draws a bar gauge: an optional background rectangle, a foreground rectangle whose length follows
 * an animated fraction, and a four-line border. BarGauge writes the public fields and paints
 * directly, then invalidates. Each draw with a nonzero size starts a ValueAnimator from the
 * fraction now shown to value, unless one is running or the two already match. Every animation
 * frame invalidates, so onDraw keeps redrawing from getCurrentValue until the target is reached.
 * Any orientation other than the horizontal constant is drawn vertically.
 */
package com.eldato.android.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class BarView extends View implements ValueAnimator.AnimatorUpdateListener {

    private ValueAnimator animator;
    private Rect barRect;

    public String orientation;
    public Paint backPaint;
    public Paint borderPaint;
    public Paint forePaint;
    public boolean drawBack;
    public boolean reverse;
    public boolean animate;
    /**
     * Fraction of the range to fill, normally 0 to 1; computeBarLength clamps the drawn length to
     * the view, so values outside that range still draw within bounds.
     */
    public float value;

    public BarView(Context context) {
        super(context);

        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        forePaint = new Paint(Paint.ANTI_ALIAS_FLAG); 

        barRect = new Rect();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            if (!isAnimating()) {
                startAnimation();
            }
            drawBar(canvas);
        }
    }

    /**
     * Returns the bar's moving edge. Vertical, not reversed: the range is (height, 0), so height
     * 200 and value 0.25 give 200 - 50 = 150, the top of a bar filling up from the bottom.
     * Horizontal reversed: width 300 gives a left edge of 300 - 75 = 225. In the other two cases
     * the edge is span * value measured from 0.
     */
    private int computeBarLength(float value) {
        Point range = isVertical() ? getRangeY() : getRangeX();

        int span = Math.abs(range.x - range.y);
        int scaled = (int) (span * value);
        int length = Math.max(0, range.x > range.y ? span-scaled : scaled);

        return isVertical() ? Math.min(length, getHeight()) : Math.min(length, getWidth());
    }

    private void drawBar(Canvas canvas) {
        if (drawBack) {
            barRect.left = 0;
            barRect.top = 0;
            barRect.right = getWidth();
            barRect.bottom = getHeight();
            canvas.drawRect(barRect, backPaint);
        }

        barRect.top = getBarTop();
        barRect.right = getBarRight();
        barRect.bottom = getBarBottom();
        barRect.left = getBarLeft();
        canvas.drawRect(barRect, forePaint);

        // Lines are centred on their coordinates, so they are inset by half the stroke (a width of
        // 4 gives offset 2) to keep the whole border inside the view.
        int offset = (int)borderPaint.getStrokeWidth() / 2;
        canvas.drawLine(0+offset, 0+offset, getWidth()-offset, 0+offset, borderPaint);
        canvas.drawLine(getWidth()-offset, 0+offset, getWidth()-offset, getHeight()-offset, borderPaint);
        canvas.drawLine(getWidth()-offset, getHeight()-offset, 0+offset, getHeight()-offset, borderPaint);
        canvas.drawLine(0+offset, getHeight()-offset, 0+offset, 0+offset, borderPaint);
    }

    private int getBarBottom() {
        return isHorizontal() ? getHeight() : (reverse ? computeBarLength(getCurrentValue()) : getHeight());
    }

    private int getBarLeft() {
        return isVertical() ? 0 : (reverse ? computeBarLength(getCurrentValue()) : 0);
    }

    private int getBarRight() {
        return isVertical() ? getWidth() : (reverse ? getWidth() : computeBarLength(getCurrentValue()));
    }

    private int getBarTop() {
        return isHorizontal() ? 0 : (reverse ? 0 : computeBarLength(getCurrentValue()));
    }

    private Point getRangeX() {
        return isHorizontal()
            ? (reverse ? new Point(getWidth(),0) : new Point(0,getWidth()))
            : new Point(0,getWidth());
    }

    private Point getRangeY() {
        return isVertical()
            ? (reverse ? new Point(0,getHeight()) : new Point(getHeight(),0))
            : new Point(0,getHeight());
    }

    private boolean isAnimating() {
        boolean isAnimating = animator != null && animator.isRunning();
        // Counting a finished animation as animating stops onDraw from restarting the animator
        // once the shown fraction equals value; with no animator the shown fraction is 0, so a
        // value of 0 never creates one.
        boolean isFinished = value == getCurrentValue();
        return isAnimating || isFinished;
    }

    private boolean isHorizontal() {
        return BarGauge.ORIENTATION_HORIZONTAL.equals(orientation);
    }

    private boolean isVertical() { 
        return !isHorizontal();
    }

    private void startAnimation() {
        // The duration is fixed when the animator is first created; later changes to animate do
        // not alter it.
        if (animator == null) {
            animator = new ValueAnimator();
            if (animate) {
                animator.setDuration(1000);
            } else {
                animator.setDuration(0);
            }
            animator.addUpdateListener(this);
        }
        // Starting from the shown fraction makes a new target continue from where the bar is
        // instead of jumping back to 0.
        animator.setFloatValues(getCurrentValue(), value);
        animator.start();
    }

    private float getCurrentValue() {
        if (animator != null) {
            Object anim = animator.getAnimatedValue();
            if (anim != null) {
                // Falls through to 0 when there is no animator or it has no animated value yet.
                return (Float) anim;
            }
        }
        // default is 0
        return 0f;
    }

}
