package com.eldato.android.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a needle from a center point out to an ellipse. Its angle moves between startAngle and
 * endAngle as the value animates. Angle 0 points up and angles grow clockwise on screen.
 */
public class CircularGaugeView extends View implements ValueAnimator.AnimatorUpdateListener {

    private ValueAnimator animator;

    public boolean animated; // is the gauge allowed to animate
    public Paint paint;
    public boolean reversed; // reverse the directionality of startAngle and endAngle
    public int startAngle; // should be in range 0-360
    public int endAngle; // should be in range 0-360
    public float strokeWidth; // pixels
    public String style; // 'line' draws only the line, anything else also draws a center circle
    public float value; // percentage [0-1]
    public float centerXRatio;
    public float centerYRatio;
    public float radiusXRatio;
    public float radiusYRatio;

	public CircularGaugeView(Context context) {
		super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(getWidth() > 0 && getHeight() > 0) {
            // A new animation starts only when none is running and the drawn value differs from
            // the target. Each frame then invalidates, which calls onDraw again.
            if(!isAnimating()) {
                startAnimation();
            }
            drawGauge(canvas);
        }
    }

    // =============================================================================================
    // Private methods
    // =============================================================================================

    private float angleAt(float ratio) {

        // Example: start 270, end 90 gives a sweep of 180. A ratio of 0.5 gives 270 + 90 = 360,
        // which comes back as 0.
        float angle = this.sweepAngle() * ratio;

        if (!this.reversed) {
            angle = angle + this.startAngle;
        }
        else {
            angle = this.endAngle - angle;
        }

        // Shift into [90, 450] first; the modulo then yields a value in [0, 360).
        while(angle > 450) {
            angle -= 360;
        }
        while(angle < 90) {
            angle += 360;
        }

        // At this point the range of 'angle' should be [90, 450] note the edge conditions L & R hand side (can use either)
        angle = angle % 360;
        return angle;
    }

    private void drawGauge(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        // style must be set before drawing, since equals is called on it. Any style other than
        // "line" also draws a center dot of radius strokeWidth.
        if(!style.equals("line")) {
            canvas.drawCircle(centerX(), centerY(), strokeWidth, paint);
        }

        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(centerX(), centerY(), pointX(angleAt(currentAnimatedValue())), pointY(angleAt(currentAnimatedValue())), paint);

    }

    private boolean isAnimating() {
        boolean animationIsRunning = animator!=null && animator.isRunning();
        // Exact float comparison. A gauge already showing its target counts as animating, so no
        // new animation is started.
        boolean targetValueIsCurrentAnimatedValue = (targetValue() == currentAnimatedValue());
        return (animationIsRunning || targetValueIsCurrentAnimatedValue);
    }

    private float centerX() {
        return getWidth() * centerXRatio;
    }

    private float centerY() {
        return getHeight() * centerYRatio;
    }

    /**
     * Blends linearly between the vertical radius rY (at 0 and 180) and the horizontal radius rX
     * (at 90 and 270). Example: rX 100, rY 50, angle 45 gives 75.
     */
    private float radiusAt(float angle) {

        float rX = getWidth() * radiusXRatio;
        float rY = getHeight() * radiusYRatio;

        float a = angle%360;
        float temp;

        if (a <= 90) {
            temp = a/90;
            return rX-(rX-rY)*(1-temp);
        }
        else if (a <= 180) {
            temp = (a-90)/90;
            return rX+(rY-rX) * temp;
        }
        else if (a <= 270) {
            temp = (a-180)/90;
            return rX-(rX-rY)*(1-temp);
        }
        else { // a < 360
            temp = (a-270)/90;
            return rX+(rY-rX) * temp;
        }
    }

    /**
     * The sweep angle in degrees of the gauge, going clockwise.
     *
     * If the start and end are reversed, it is still the same angle but measured "the other way".
     * In other words, this method ignores the reversed flag when it returns the angle.
     */
    private float sweepAngle() {
        // Equal start and end angles mean a full circle.
        if(startAngle == endAngle) {
            return 360f;
        }
        else if(startAngle < endAngle) {
            return endAngle - startAngle;
        }
        else {
            // Wraps past 0. Example: start 300, end 60 gives 360 - 300 + 60 = 120.
            return 360 - startAngle + endAngle;
        }
    }

    /**
     * Start the graphics framework animating the change between the currently drawn value, and the
     * target value.  If animation is turned off, this animation will be instantaneous (but this
     * method won't know that, it will just kick off the framework which will do this).
     */
    private void startAnimation() {
        // The animator is built once, so its duration follows the value of animated at the first
        // start only.
        if (animator == null) {
            animator = new ValueAnimator();
            if(animated) {
                animator.setDuration(1000L);
            }
            else {
                // A zero duration means the animation is instantaneous (the framework handles this case)
                animator.setDuration(0L);
            }
            animator.addUpdateListener(this);
        }
        // Starting from the currently drawn value lets the needle move on from where it is.
        animator.setFloatValues(currentAnimatedValue(), targetValue());
        animator.start();
    }

    /**
     * The currently animated (ie drawn) value, as a percentage from 0 to 1.
     */
    private float currentAnimatedValue() {
        if(animator != null) {
            Object value = animator.getAnimatedValue();
            if (value != null) {
                // setFloatValues makes the animated value a Float.
                return ((Float) value).floatValue();
            }
        }
        // Before the first animation the drawn value is 0.
        return 0f;
    }

    /**
     * The target value that we want to animate to, as a percentage value from 0 to 1.  While we
     * are animating, this value may be different from the currently displayed value.
     *
     * This forces the value to be in range 0 to 1.
     */
    private float targetValue() {
        return Math.max(0f, Math.min(1f, this.value));
    }

    /**
     * Return the x-coordinate of a line leaving the center of the gauge, at the given angle.
     */
    private float pointX(float angle) {
        // Angle 0 maps to straight up because of the -90 shift. The point is clamped to the view
        // bounds.
        return Math.min(Math.max(0, (float) (centerX()  + ( radiusAt(angle) ) * Math.cos(+(angle-90) * (Math.PI/180)) ) ), getWidth());
    }

    /**
     * Return the y-coordinate of a line leaving the center of the gauge, at the given angle.
     */
    private float pointY(float angle) {
        return Math.min(Math.max(0, (float) (centerY()  + ( radiusAt(angle) ) * Math.sin(  (angle-90) * (Math.PI/180)) ) ), getHeight());
    }

}
