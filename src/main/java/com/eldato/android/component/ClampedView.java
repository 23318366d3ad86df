package com.eldato.android.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Supports 'clamping' of view sizes at an upper limit. Otherwise acts like base View.
 */

public final class ClampedView extends View {
    /**
     * Starts invisible when visible, so it takes space in layout but draws nothing until shown.
     */
    public ClampedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }

    public ClampedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClampedView(Context context) {
        this(context, null);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * AT_MOST 500 with suggested 80 gives 80. EXACTLY 500 gives 500. UNSPECIFIED keeps 80.
     */
    private static int clampSize(int suggestedSize, int measureSpec) {
        int result = suggestedSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            /* Parent says we can be as big as we want; keep the suggested size.
             */
            break;
        case MeasureSpec.AT_MOST:
            // Use smaller of suggested or caller, not both
            result = Math.min(suggestedSize, specSize);
            break;
        case MeasureSpec.EXACTLY:
            /* No choice. Do what we are told
             */
            result = specSize;
            break;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The suggested minimum sizes come from the view's minimum size and background.
        int measuredWidth = clampSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int measuredHeight = clampSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
