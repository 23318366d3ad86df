/*
 * Holds a dial gauge's spec: make reads every gauge setting from parsed element entries and the
 * constructor stores them unchanged. The component background is always null. defaultFormatted
 * prints the id alone.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

/**
 * Immutable dial gauge spec. As with BarChart, the component background is passed as null.
 */
public class GaugeChart extends Component {

    /**
     * Defaults to true when no Animate element is given.
     */
    public final boolean animate;
    /**
     * Null when no GaugeImageURL is given.
     */
    public final String gaugeImageURL;
    /**
     * Kept as the raw string from GaugeImageMode, not as an enum.
     */
    public final String gaugeImageMode;
    /**
     * Boxed like most of the fields below, so null can mean the spec left the value out.
     */
    public final Integer minDegrees;
    public final Integer maxDegrees;
    /**
     * Null when no MinValue is given.
     */
    public final Double minValue;
    public final Double maxValue;
    /**
     * Null when the spec gives no PointerColor.
     */
    public final Color pointerColor;
    /**
     * Read from PointerHorizontalLength; null when absent.
     */
    public final Double pointerHorizontalLength;
    public final Double pointerVerticalLength;
    /**
     * PointerPivotX and PointerPivotY are read separately, and either may be null alone.
     */
    public final Double pointerPivotX;
    public final Double pointerPivotY;
    /**
     * Kept as the raw string from PointerStyle.
     */
    public final String pointerStyle;
    /**
     * Null when no PointerThickness is given.
     */
    public final Integer pointerThickness;
    /**
     * ValueCenterX and ValueCenterY are read separately, and either may be null alone.
     */
    public final Double valueCenterX;
    public final Double valueCenterY;
    /**
     * Null when the spec gives no ValueColor.
     */
    public final Color valueColor;
    /**
     * Kept as the raw string from ValueFormat.
     */
    public final String valueFormat;
    /**
     * Null when no ValueHeight is given.
     */
    public final Integer valueHeight;
    /**
     * Null when no value placement entry is found.
     */
    public final ValuePlacement valuePlacement;
    /**
     * Null when no ValueTextSize is given.
     */
    public final Integer valueTextSize;
    /**
     * Null when no ValueWidth is given.
     */
    public final Integer valueWidth;
    /**
     * A primitive, so it is always set; it defaults to false.
     */
    public final boolean reverse;

    public GaugeChart(String id, Edges padding, Binding binding, Layout layout, boolean animate,
        String gaugeImageURL, String gaugeImageMode, Integer minDegrees, Integer maxDegrees, Double minValue,
        Double maxValue, Color pointerColor, Double pointerHorizontalLength, Double pointerVerticalLength,
        Double pointerPivotX, Double pointerPivotY, String pointerStyle, Integer pointerThickness,
        Double valueCenterX, Double valueCenterY, Color valueColor, String valueFormat, Integer valueHeight,
        ValuePlacement valuePlacement, Integer valueTextSize, Integer valueWidth, boolean reverse) {

        // The background is passed as null, so a BackgroundColor element on a gauge has no effect.
        super(id, padding, binding, layout, null);
        this.animate = animate;
        this.gaugeImageURL = gaugeImageURL;
        this.gaugeImageMode = gaugeImageMode;
        this.minDegrees = minDegrees;
        this.maxDegrees = maxDegrees;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.pointerColor = pointerColor;
        this.pointerHorizontalLength = pointerHorizontalLength;
        this.pointerVerticalLength = pointerVerticalLength;
        this.pointerPivotX = pointerPivotX;
        this.pointerPivotY = pointerPivotY;
        this.pointerStyle = pointerStyle;
        this.pointerThickness = pointerThickness;
        this.valueCenterX = valueCenterX;
        this.valueCenterY = valueCenterY;
        this.valueColor = valueColor;
        this.valueFormat = valueFormat;
        this.valueHeight = valueHeight;
        this.valuePlacement = valuePlacement;
        this.valueTextSize = valueTextSize;
        this.valueWidth = valueWidth;
        this.reverse = reverse;
    }

    /**
     * Builds the gauge from parsed properties. Padding defaults to zero, animate to true and
     * reverse to false; every other value defaults to null, so the gauge keeps its own default.
     */
    public static GaugeChart make(Vector<Assoc<String, Object>> props) {
        String id = ImportTools.getId(props);
        Edges padding = ImportTools.getEdges(Globals.PADDING, props, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, props, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, props, null);

        // Only animate and reverse have non-null defaults; true here means a gauge animates unless
        // the spec says otherwise.
        boolean animate = ImportTools.getBoolean("Animate", props, true);
        String gaugeImageURL = ImportTools.getString("GaugeImageURL", props, null);
        String gaugeImageMode = ImportTools.getString("GaugeImageMode", props, null);
        // Whole-number values go through getInteger and fractional ones through getDouble,
        // matching the field types.
        Integer minDegrees = ImportTools.getInteger("MinDegrees", props, null);
        Integer maxDegrees = ImportTools.getInteger("MaxDegrees", props, null);
        Double minValue = ImportTools.getDouble("MinValue", props, null);
        Double maxValue = ImportTools.getDouble("MaxValue", props, null);
        Color pointerColor = ImportTools.getColor("PointerColor", props, null);
        Double pointerHorizontalLength = ImportTools.getDouble("PointerHorizontalLength", props, null);
        Double pointerVerticalLength = ImportTools.getDouble("PointerVerticalLength", props, null);
        Double pointerPivotX = ImportTools.getDouble("PointerPivotX", props, null);
        Double pointerPivotY = ImportTools.getDouble("PointerPivotY", props, null);
        String pointerStyle = ImportTools.getString("PointerStyle", props, null);
        Integer pointerThickness = ImportTools.getInteger("PointerThickness", props, null);
        Double valueCenterX = ImportTools.getDouble("ValueCenterX", props, null);
        Double valueCenterY = ImportTools.getDouble("ValueCenterY", props, null);
        Color valueColor = ImportTools.getColor("ValueColor", props, null);
        String valueFormat = ImportTools.getString("ValueFormat", props, null);
        Integer valueHeight = ImportTools.getInteger("ValueHeight", props, null);
        // Takes no element name, and the cast gives the null default the type ValuePlacement.
        ValuePlacement valuePlacement = ImportTools.getValuePlacement(props, (ValuePlacement) null);
        Integer valueTextSize = ImportTools.getInteger("ValueTextSize", props, null);
        Integer valueWidth = ImportTools.getInteger("ValueWidth", props, null);
        boolean reverse = ImportTools.getBoolean("Reverse", props, false);

        // The arguments must follow the constructor's order. Many neighbours share a type (Double,
        // Integer, String), so swapping two of them would still compile.
        return new GaugeChart(id, padding, binding, layout, animate, gaugeImageURL, gaugeImageMode, minDegrees,
            maxDegrees, minValue, maxValue, pointerColor, pointerHorizontalLength, pointerVerticalLength,
            pointerPivotX, pointerPivotY, pointerStyle, pointerThickness, valueCenterX, valueCenterY, valueColor,
            valueFormat, valueHeight, valuePlacement, valueTextSize, valueWidth, reverse);
    }

    @Override
    public String defaultFormatted() {
        // Prints only the id, followed by a comma, e.g. "GaugeChart(id=g1,)".
        return "GaugeChart(" +
                "id=" + id + "," +
                ")";
    }
}
