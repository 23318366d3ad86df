/*
 * Specializes the label/value row for gauge values, BarGauge and DialGauge views, which take the
 * chart width rule instead of the inherited choice and report a fixed height. When null sizes are
 * passed to the constructor, the width defaults to 50 as a discrete rule and the height to 50 dp
 * converted to pixels.
 */
package com.eldato.gml;

import android.content.Context;
import android.view.View;

import com.eldato.android.component.BarGauge;
import com.eldato.android.component.DialGauge;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.PropertyDef2;

public class LabelValuePairChart extends LabelValuePair {
    private FieldWidthProperty chartWidth;
    private Integer fixedSize;

    /**
     * The chart width is converted from the SizeProperty into a discrete FieldWidthProperty; the
     * fixed size is stored already in pixels.
     */
    public LabelValuePairChart(Context context, PropertyDef2 propertyDef, SizeProperty chartWidth, SizeProperty fixedSize) {
        super(context, propertyDef);
        if(chartWidth != null){
            this.chartWidth = chartWidth.asFieldWidthProperty();
        }else{
            this.chartWidth = new FieldWidthProperty(Integer.valueOf(50), FieldWidthProperty.Type.discrete);
        }
        if(fixedSize != null){
            this.fixedSize =fixedSize.asPixels();
        }else{
            this.fixedSize = ViewStyles.dpToPx(50);
        }

    }

    @Override
    public FieldWidthProperty activeFieldWidth() {
        // The inherited choice is computed first, and any gauge value view then replaces it with
        // chartWidth.
        FieldWidthProperty props = super.activeFieldWidth();
        if(isSizedChart(getValueView()) || isSizedWidget(getValueView())) {
            props = chartWidth;
        }
        return props;

    }

    @Override
    protected int valueHeightSpec(int valueWidth) {
        if(fixedSize != null){
            return MeasureSpec.makeMeasureSpec(fixedSize, MeasureSpec.EXACTLY);
        }
        return super.valueHeightSpec(valueWidth);
    }

    @Override
    protected int measuredHeight(View v) {
        int height = v.getMeasuredHeight();
        if(isFixedSizeChart(v) || isFixedSizeWidget(v)){
            height = fixedSize;
        }
        return height;
    }

    /**
     * Returns true only for a BarGauge; being private, it is unrelated to the superclass's private
     * method of the same name.
     */
    private boolean paramsOf(View v){
        return v instanceof BarGauge;
    }

    private boolean isChartWidget(View v){
        return v instanceof DialGauge;
    }

    private boolean isFixedSizeChart(View v){
        return paramsOf(v) && fixedSize != null;
    }

    private boolean isFixedSizeWidget(View v){
        return isChartWidget(v)  && fixedSize != null;
    }

    private boolean isSizedChart(View v){
        return paramsOf(v) && chartWidth != null;
    }

    private boolean isSizedWidget(View v){
        return isChartWidget(v)  && chartWidth != null;
    }
}
