/*
 * Binds a gauge chart spec to a RealGaugeChart view and keeps the view's position, scale, style
 * and value in step with the spec. make builds the view with the top form's context and
 * initialises it from the bound property definition when the delegate has one. It then links the
 * view to this wrapper, adds it to the form's view, and only after that applies the spec's
 * styling. setValue accepts numbers or null and flags any other value as an error. Layout converts
 * the spec rectangle to GUI units and tells the view its horizontal scale.
 */
package com.eldato.cnf.gui;

import android.widget.RelativeLayout;

import com.eldato.model.PropertyDef2;
import com.eldato.cnf.CNFAnnotations;
import com.eldato.cnf.CNFErrorLog;
import com.eldato.cnf.real.RealGaugeChart;
import com.eldato.cnf.spec.Color;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.GaugeChart;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;

public class GUIGaugeChart extends GUIComponent implements GUIAnnotation, GUIValueHolder {

    private final RealGaugeChart gauge;

    public static GUIGaugeChart make(Spec spec, GUIViewDelegate viewDelegate) {
        GUIForm topForm = GUIComponent.topForm((Component) spec, viewDelegate);
        RealGaugeChart realGauge = new RealGaugeChart(topForm.getViewDelegate().getContext());
        PropertyDef2 pd = viewDelegate.getPropertyDef((Component) spec);
        // Without a property definition the gauge is not initialised from the model; it is only
        // styled by setupReal.
        if (null != pd) {
            realGauge.initWith(viewDelegate.getEditorModel(), pd, viewDelegate.getImageLoader());
        }
        GUIGaugeChart guiGaugeChart = new GUIGaugeChart((GaugeChart) spec, viewDelegate, realGauge);
        guiGaugeChart.topForm().getViewDelegate().addView(realGauge);
        // Here setupReal runs after addView, whereas GUIDatePicker and GUIImage set up their views
        // before adding them.
        setupReal(spec, realGauge);
        return guiGaugeChart;
    }

    /**
     * Each nullable spec property is copied only when it is set, which leaves the view's own
     * setting otherwise. animate and reverse are always copied. Colors go through toArgbColor, and
     * valuePlacement is passed in its string form.
     */
    public static void setupReal(Spec spec, RealGaugeChart realGauge) {
        GaugeChart s = (GaugeChart) spec;
        realGauge.setAnimate(s.animate);
        if (null != s.gaugeImageURL) realGauge.setGaugeImageURL(s.gaugeImageURL);
        if (null != s.gaugeImageMode) realGauge.setGaugeImageMode(s.gaugeImageMode);
        if (null != s.minDegrees) realGauge.setMinDegrees(s.minDegrees);
        if (null != s.maxDegrees) realGauge.setMaxDegrees(s.maxDegrees);
        if (null != s.minValue) realGauge.setMinValue(s.minValue);
        if (null != s.maxValue) realGauge.setMaxValue(s.maxValue);
        if (null != s.pointerColor) realGauge.setPointerColor(toArgbColor(s.pointerColor));
        if (null != s.pointerHorizontalLength) realGauge.setPointerHorizontalLength(s.pointerHorizontalLength.floatValue());
        if (null != s.pointerVerticalLength) realGauge.setPointerVerticalLength(s.pointerVerticalLength.floatValue());
        if (null != s.pointerPivotX) realGauge.setPointerPivotX(s.pointerPivotX.floatValue());
        if (null != s.pointerPivotY) realGauge.setPointerPivotY(s.pointerPivotY.floatValue());
        if (null != s.pointerStyle) realGauge.setPointerStyle(s.pointerStyle);
        if (null != s.pointerThickness) realGauge.setPointerThickness(s.pointerThickness);
        if (null != s.valueCenterX) realGauge.setValueCenterX(s.valueCenterX);
        if (null != s.valueCenterY) realGauge.setValueCenterY(s.valueCenterY);
        if (null != s.valueColor) realGauge.setValueColor(toArgbColor(s.valueColor));
        if (null != s.valueFormat) realGauge.setValueFormat(s.valueFormat);
        if (null != s.valueHeight) realGauge.setValueHeight(s.valueHeight);
        if (null != s.valuePlacement) realGauge.setValuePlacement(s.valuePlacement.toString());
        if (null != s.valueTextSize) realGauge.setValueTextSizePxls(s.valueTextSize);
        if (null != s.valueWidth) realGauge.setValueWidth(s.valueWidth);
        realGauge.setReverse(s.reverse);
    }

    public GUIGaugeChart(Component component, GUIViewDelegate delegate, RealGaugeChart realGauge) {
        super(component, delegate);
        gauge = realGauge;
        realGauge.setGUIChartGauge(this);
    }

    @Override
    public void applyAnnotations(CNFAnnotations annotations) {
        gauge.applyAnnotations(annotations.foregroundColor, annotations.backgroundColor);
    }

    @Override
    public void prepareForMode(boolean isEditing) {

    }

    @Override
    public Object getValue() {
        return gauge.getValue();
    }

    @Override
    public void setInError() {
        gauge.setInError();
    }

    @Override
    public void setValue(Object value) {
        // A null value is passed to the gauge as it is. A non-number is logged along with its
        // binding path and puts the gauge in error instead of being shown.
        if (null == value) {
            gauge.setValue(value);
        } else if (value instanceof Number) {
            Number numberValue = (Number) value;
            gauge.setValue(numberValue);
        } else {
            CNFErrorLog.INSTANCE.add(String.format("Unexpected value: %s  for binding: %s", value, component.binding.path));
            gauge.setInError();
        }
    }

    public final GaugeChart gaugeChart() {
        return (GaugeChart) component;
    }

    public GUIPageMetrics getPageMetrics() {
        return pageMetrics();
    }

    public final RealGaugeChart realGaugeChart() {
        return gauge;
    }

    @Override
    public void requestFocusWithKeyboard() {

    }

    @Override
    protected final void layoutInPage() {
        Rect aRect = component.rectWithInsets();
        GUIPageMetrics metrics = pageMetrics();
        double aX = metrics.xInGUIUnits(aRect.left());
        double aY = metrics.yInGUIUnits(aRect.top());
        double aW = metrics.widthInGUIUnits(aRect.width);
        double aH = metrics.heightInGUIUnits(aRect.height);

        // setup the layout
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gauge.getLayoutParams();
        lp.leftMargin = (int) aX;
        lp.topMargin = (int) aY;
        lp.width = (int) aW;
        lp.height = (int) aH;
        gauge.setLayoutParams(lp);
        // Uses the untruncated width. For example, 200 spec units shown at 300 GUI units give a
        // scale of 1.5; a zero-width rectangle gives infinity or NaN.
        double scaleFactorX = aW / aRect.width;
        gauge.applyCnfScaling(scaleFactorX);
    }

    /**
     * Always builds an opaque color: the spec's alpha is ignored in favour of 255. Components are
     * truncated to int, so 12.9 becomes 12. setupReal only calls this with non-null colors, so the
     * 0 branch is not reached from there.
     */
    private static final Integer toArgbColor(Color color) {
        if (null != color) {
            return android.graphics.Color.argb(255, (int) color.red, (int) color.green, (int) color.blue);
        } else {
            return 0;
        }
    }
}
