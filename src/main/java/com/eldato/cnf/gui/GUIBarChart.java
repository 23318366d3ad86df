/*
 * Binds a bar chart spec to a RealBarChart view. make builds the view and initialises it with the
 * editor model, property definition and image loader when the delegate has a property definition.
 * It then creates the wrapper, which registers itself with the view, adds the view to the top
 * form's delegate, and copies the spec's display settings onto the chart. Values pass straight
 * through: null and Number are accepted, and anything else is logged and marks the chart in error.
 * layoutInPage places the view and hands the chart the ratio between on-screen and spec width.
 */
package com.eldato.cnf.gui;

import android.widget.RelativeLayout;

import com.eldato.cnf.CNFAnnotations;
import com.eldato.cnf.CNFErrorLog;
import com.eldato.cnf.real.RealBarChart;
import com.eldato.cnf.spec.BarChart;
import com.eldato.cnf.spec.Color;
import com.eldato.cnf.spec.Component;
import com.eldato.cnf.spec.Rect;
import com.eldato.cnf.spec.Spec;
import com.eldato.model.PropertyDef2;

public class GUIBarChart extends GUIComponent implements GUIAnnotation, GUIValueHolder {

   private final RealBarChart realChart;

   public GUIBarChart(
      Component component,
      GUIViewDelegate viewDelegate,
      RealBarChart realChart
   ) {
      super(component, viewDelegate);
      this.realChart = realChart;
      realChart.setGUIChartBar(this);
   }

   /**
    * A chart behaves the same in read and write mode, so there is nothing to prepare.
    */
   @Override
   public void prepareForMode(boolean write) {
   }

   @Override
   public void applyAnnotations(CNFAnnotations annotations) {
      // Only the foreground and background annotation colours reach the chart.
      this.realChart.applyAnnotations(annotations.foregroundColor, annotations.backgroundColor);
   }

   @Override
   public void requestFocusWithKeyboard() {
   }

   @Override
   public void setValue(Object value) {
      // Null is forwarded unchanged, leaving the chart to decide how an absent value is shown.
      if (value == null) {
         this.realChart.setValue(value);
      }
      else if (value instanceof Number) {
         this.realChart.setValue((Number)value);
      }
      else {
         // The log entry names the binding path so the offending field can be found. The chart is
         // also put in error so the display reflects the failure.
         CNFErrorLog.INSTANCE.add(String.format("Unexpected value: %s  for binding: %s", value, this.component.binding.path));
         this.realChart.setInError();
      }
   }

   @Override
   public void setInError() {
      this.realChart.setInError();
   }

   @Override
   public Object getValue() {
      return this.realChart.getValue();
   }

   public final BarChart barChart() { return (BarChart)this.component; }

   public GUIPageMetrics getPageMetrics() {
      return this.pageMetrics();
   }

   public final RealBarChart realBarChart() { return this.realChart; }

   /**
    * The spec must be a BarChart, since the wrapper is built with that cast. The view is created
    * and added through the top form's view delegate, so the form's wrapper must already be
    * registered in the factory.
    */
   public static GUIBarChart make(Spec spec, GUIViewDelegate viewDelegate) {
      final Component component = (Component) spec;
      GUIForm form = topForm(component, viewDelegate);
      RealBarChart realBarChart = new RealBarChart(form.getViewDelegate().getContext());

      PropertyDef2 propertyDef = viewDelegate.getPropertyDef(component);
      if (null != propertyDef) {
         realBarChart.initWith(
            viewDelegate.getEditorModel(),
            propertyDef,
            viewDelegate.getImageLoader()
         );
      }
      GUIBarChart guiBarChart = new GUIBarChart((BarChart) spec, viewDelegate, realBarChart);
      form.getViewDelegate().addView(realBarChart);

      setupReal(spec, realBarChart);

      return guiBarChart;

   }

   /**
    * Each optional setting is copied only when the spec gives one, leaving the chart's own default
    * otherwise; animate, drawBack and reverse are always copied. Orientation and value placement
    * are passed by their string form.
    */
   public static void setupReal(Spec s, RealBarChart c) {

      final BarChart barChart = (BarChart)s;
      c.setAnimate(barChart.animate);

      if (barChart.backColor != null) {
         c.setBackColor(toArgb(barChart.backColor));
      }

      if (barChart.borderColor != null) {
         c.setBorderColor(toArgb(barChart.borderColor));
      }

      if (barChart.borderThickness != null) {
         c.setBorderThickness(barChart.borderThickness);
      }

      c.setDrawBack(barChart.drawBack);

      if (barChart.foreColor != null) {
         c.setForeColor(toArgb(barChart.foreColor));
      }

      if (barChart.orientation != null) {
         c.setOrientation(barChart.orientation.toString());
      }

      if (barChart.minValue != null) {
         c.setMinValue(barChart.minValue);
      }

      if (barChart.maxValue != null) {
         c.setMaxValue(barChart.maxValue);
      }

      if (barChart.valueCenterX != null) {
         c.setValueCenterX(barChart.valueCenterX);
      }

      if (barChart.valueCenterY != null) {
         c.setValueCenterY(barChart.valueCenterY);
      }

      if (barChart.valueColor != null) {
         c.setValueColor(toArgb(barChart.valueColor));
      }

      if (barChart.valueFormat != null) {
         c.setValueFormat(barChart.valueFormat);
      }

      if (barChart.valueHeight != null) {
         c.setValueHeight(barChart.valueHeight);
      }

      if (barChart.valuePlacement != null) {
         c.setValuePlacement(barChart.valuePlacement.toString());
      }

      if (barChart.valueTextSize != null) {
         c.setValueTextSizePxls(barChart.valueTextSize);
      }

      if (barChart.valueWidth != null) {
         c.setValueWidth(barChart.valueWidth);
      }

      c.setReverse(barChart.reverse);
   }

   /**
    * Spec colours carry no alpha, so the result is always opaque; a null colour maps to 0, which
    * is fully transparent.
    */
   private static final Integer toArgb(Color color) {
      return (color == null)
         ? 0
         : android.graphics.Color.argb(255, (int) color.red, (int) color.green, (int) color.blue)
         ;
   }

   @Override
   protected final void layoutInPage() {

      Rect rectPx = this.component.rectWithInsets();

      GUIPageMetrics pageMetrics = this.pageMetrics();
      double xPx  = pageMetrics.xInGUIUnits(rectPx.left());
      double yPx = pageMetrics.yInGUIUnits(rectPx.top());
      double wPx  = pageMetrics.widthInGUIUnits(rectPx.width);
      double hPx = pageMetrics.heightInGUIUnits(rectPx.height);

      RelativeLayout.LayoutParams realViewLP = (RelativeLayout.LayoutParams)this.realChart.getLayoutParams();
      realViewLP.leftMargin = (int)xPx;
      realViewLP.topMargin = (int)yPx;
      realViewLP.width = (int)wPx;
      realViewLP.height = (int)hPx;
      this.realChart.setLayoutParams(realViewLP);

      // On-screen width divided by spec width, e.g. a 200-unit spec rectangle laid out 300 px wide
      // gives 1.5, which the chart receives through applyCnfScaling.
      double scale = wPx / rectPx.width;
      this.realChart.applyCnfScaling(scale);

   }
}
