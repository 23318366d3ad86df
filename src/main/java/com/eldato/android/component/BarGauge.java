/*
 * Shows a numeric value as a filled rectangle in a child BarView, next to the text label that
 * GaugeValueView manages. The colour and border setters write straight into the BarView paints.
 * The other setters store their value and call refreshLabel, which formats the label from the
 * value and the min/max range, places it inside the border, copies the drawing flags and the value
 * fraction into the BarView, and invalidates it. When the layout changes, resizeTask is posted so
 * the label is refreshed and the bar resized once the new size is known. applyCnfScaling sets a
 * factor that widens the border stroke and the label inset.
 */
package com.eldato.android.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldato.android.util.ViewStyles;

public class BarGauge extends GaugeValueView {
    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final String ORIENTATION_VERTICAL = "vertical";

    private static final Integer DEFAULT_BACK_COLOR = Color.YELLOW;
    private static final Integer DEFAULT_BORDER_COLOR = Color.BLACK;
    private static final Integer DEFAULT_FORE_COLOR = Color.BLUE;
    private static final Integer DEFAULT_TEXT_SIZE = 18;
    private static final Integer DEFAULT_VALUE_COLOR2 = Color.BLACK;

    private boolean animate = true;
    private Integer backColor = DEFAULT_BACK_COLOR;
    /**
     * A null colour stays null in this field while the border paint falls back to
     * DEFAULT_BORDER_COLOR; foreColor works the same way with DEFAULT_FORE_COLOR.
     */
    private Integer borderColor;
    private int borderThickness = 0;
    private BarView barView;   
    private boolean drawBack = false;
    private Integer foreColor;
    private String orientation;
    private boolean reverse;
    private Double value;
    private Double minValue;
    private Double maxValue;

    public BarGauge(Context context) {
        super(context, new TextView(context));

        // The bar view must exist before the setter calls below, because they write to its paints
        // without a null check.
        barView = new BarView(context);

        addView(barView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Square caps extend each border line by half its width, so the four separate lines that
        // BarView draws meet at the corners.
        barView.borderPaint.setStrokeCap(Paint.Cap.SQUARE);
        setOrientation(ORIENTATION_VERTICAL);

        // wire up properties with the gauge proper.
        setValueTextSizePxls(ViewStyles.dpToPx(DEFAULT_TEXT_SIZE));
        setValueFormat("${0}%");
        setValueColor(DEFAULT_VALUE_COLOR2);
        // Passing the initial fields through the setters gives the paints their starting colours
        // and stroke; borderColor and foreColor are still null here, so their defaults are used.
        setBackColor(backColor);
        setBorderColor(borderColor);
        setBorderThickness(borderThickness);
        setForeColor(foreColor);
    }

    // -- public properties

    public boolean getAnimate() {
        return animate;
    }

    public void setAnimate(boolean value) {
        animate = value;
        refreshLabel();
    }

    public Integer getBackColor() {
        return backColor;
    }

    /**
     * Unlike the border and fore setters, null is replaced in the field as well, so backColor is
     * never null and applyAnnotations can restore it directly.
     */
    public void setBackColor(Integer value) {
        if (value == null) {
            backColor = DEFAULT_BACK_COLOR;
            barView.backPaint.setColor(DEFAULT_BACK_COLOR);    
        } else {
            backColor = value;
            barView.backPaint.setColor(value);   
        }
    }

    public Integer getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Integer value) {
        borderColor = value;
        if (borderColor != null) {
            barView.borderPaint.setColor(value);
        } else {
            barView.borderPaint.setColor(DEFAULT_BORDER_COLOR);
        }
    }

    public int getBorderThickness() {
        return borderThickness;
    }

    public void setBorderThickness(int value) {
        borderThickness = value;
        // The stroke is set unscaled here; applyCnfScaling applies cnfScale to it, and this setter
        // does not reapply that scale.
        barView.borderPaint.setStrokeWidth(value);
    }

    public boolean getDrawBack() {
        return drawBack;
    }

    public void setDrawBack(boolean value) {
        drawBack = value;
        refreshLabel();
    }

    public Integer getForeColor() {
        return foreColor;
    }

    public void setForeColor(Integer value) {
        foreColor = value;
        if (foreColor != null) {
            barView.forePaint.setColor(value);
        } else {
            barView.forePaint.setColor(DEFAULT_FORE_COLOR);
        }
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String value) {
        orientation = value;
        refreshLabel();
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double value) {
        minValue = value;
        refreshLabel();
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double value) {
        maxValue = value;
        refreshLabel();
    }

    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean value) {
        reverse = value;
        refreshLabel();
    }

    // -- public methods

    public double getValueAsDouble() {
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * Overrides the paint colours without touching the stored fields; a null argument restores the
     * configured colour, or DEFAULT_FORE_COLOR when foreColor is null. The new colours show on the
     * next redraw.
     */
    public void applyAnnotations(Integer foreColor, Integer backColor) {
        if (foreColor != null) {
            barView.forePaint.setColor(foreColor);
        } else {
            barView.forePaint.setColor(this.foreColor != null ? this.foreColor : DEFAULT_FORE_COLOR);
        }

        if (backColor != null) {
            barView.backPaint.setColor(backColor);
        } else {
            barView.backPaint.setColor(this.backColor);
        }
    }

    private double cnfScale = 1.0;
    /**
     * Example: borderThickness 4 and scale 1.5 give a 6 px border stroke and, in refreshLabel, a
     * label inset of (int)(4 * 1.5 / 2) = 3.
     */
    public void applyCnfScaling(double scale) {
        cnfScale = scale;
        setUseFormsSizing(true);
        barView.borderPaint.setStrokeWidth((float)(borderThickness * scale));
        refreshLabel();
    }

    // -- implement field view base calls

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Non-numbers, including null, are ignored and the previous value stays; any Number is
        // widened to double.
        if (value instanceof Number) {
            this.value = ((Number)value).doubleValue();
            refreshLabel();
        }
    }

    // -- protected methods

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Posting defers the resize until the current layout pass ends, when the gauge's new size
        // is known.
        if (changed) {
            post(resizeTask);
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void refreshLabel() {
        super.refreshLabel();

        getValueLabel().setText(formatScaledValue(getValueAsDouble(), minValue, maxValue));
        // The label is inset by half the scaled border width so it sits inside the stroke.
        positionLabel((int)(borderThickness * cnfScale / 2), cnfScale);

        // barView may not exist yet while the gauge is being constructed
        if (barView != null) {
            barView.animate = getAnimate();
            barView.drawBack = getDrawBack();
            barView.orientation = getOrientation();
            barView.reverse = getReverse();
            // The bar only sees the fraction that toFraction derives from value, minValue and
            // maxValue, not the raw value.
            barView.value = toFraction(getValueAsDouble(), minValue, maxValue);
            barView.invalidate();
        }
    }

    // -- private methods

    private Runnable resizeTask = new Runnable() {
        public void run() {
            refreshLabel();
            // Runs refreshLabel first, then sizes the bar from getWidthHack and getHeightHack.
            barView.getLayoutParams().width = getWidthHack();
            barView.getLayoutParams().height = getHeightHack();
        }
    };
}
