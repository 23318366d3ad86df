/*
 * An immutable description of a bar chart component, built from a list of named properties. make
 * looks up each property by name through ImportTools, giving each one a default. It then passes
 * the values to the constructor, which stores them in public final fields and hands padding,
 * binding and layout to Component with a null background colour. defaultFormatted prints only the
 * id.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.Vector;

public class BarChart extends Component {

	public final boolean animate;
	public final Color backColor;
	public final Color borderColor;
	/**
	 * The type is Integer, but make always passes a number here, 0 when BorderThickness is absent.
	 */
	public final Integer borderThickness;
	public final boolean drawBack;
	public final Color foreColor;
	public final BarOrientation orientation;
	/**
	 * minValue and maxValue are null when the properties are absent, because make supplies no
	 * default range.
	 */
	public final Double minValue;
	public final Double maxValue;
	public final boolean reverse;
	/**
	 * Like the other boxed value settings, these are null unless the properties are given.
	 */
	public final Double valueCenterX;
	public final Double valueCenterY;
	public final Color valueColor;
	public final String valueFormat;
	public final Integer valueHeight;
	public final ValuePlacement valuePlacement;
	public final Integer valueTextSize;
	public final Integer valueWidth;
	
	public BarChart(String id, Edges padding, Binding binding, Layout layout, boolean animate,
        Color backColor, Color borderColor, Integer borderThickness, boolean drawBack, Color foreColor,
		BarOrientation orientation, Double minValue, Double maxValue, Double valueCenterX, Double valueCenterY, 
		Color valueColor, String valueFormat, Integer valueHeight, ValuePlacement valuePlacement,
		Integer valueTextSize, Integer valueWidth, boolean reverse) {
        
		// The Component background colour is always null for a bar chart, and its colours live in
		// the fields below.
		super(id, padding, binding, layout, null);
		this.animate=animate;
        this.backColor=backColor;
        this.borderColor=borderColor;
        this.borderThickness=borderThickness;
        this.drawBack=drawBack;
        this.foreColor=foreColor;
        this.orientation=orientation;
        this.minValue=minValue;
        this.maxValue=maxValue;
        this.reverse=reverse;
        this.valueCenterX=valueCenterX;
        this.valueCenterY=valueCenterY;
        this.valueColor=valueColor;
        this.valueFormat = valueFormat;
        this.valueHeight = valueHeight;
        this.valuePlacement = valuePlacement;
        this.valueTextSize = valueTextSize;
        this.valueWidth = valueWidth;
    }

    public static BarChart make(Vector<Assoc<String, Object>> props) {
        String id = ImportTools.getId(props);
        // Padding defaults to Padding.ZERO, while binding and layout default to null. A null
        // layout makes every Component resolve method log that the layout was not found.
        Edges padding = ImportTools.getEdges(Globals.PADDING, props, Padding.ZERO);
        Binding binding = ImportTools.getBinding(Globals.BINDING, props, null);
        Layout layout = ImportTools.getLayout(Globals.LAYOUT, props, null);

		// Animate defaults to true, while DrawBack and Reverse further down default to false.
		boolean animate=ImportTools.getBoolean("Animate", props, true);
        Color backColor=ImportTools.getColor("BackColor", props, null);
        Color borderColor=ImportTools.getColor("BorderColor", props, null);
        // With a default of 0, this unboxes to an int, so borderThickness reaches the constructor
        // as a number.
        int borderThickness=ImportTools.getInteger("BorderThickness", props, 0);
        boolean drawBack=ImportTools.getBoolean("DrawBack", props, false);
        Color foreColor=ImportTools.getColor("ForeColor", props, null);
        // Orientation and value placement are read by dedicated helpers that take no key.
        // Orientation falls back to vertical.
        BarOrientation orientation=ImportTools.getBarOrientation(props, BarOrientation.vertical);
        Double minValue=ImportTools.getDouble("MinValue", props, null);
        Double maxValue=ImportTools.getDouble("MaxValue", props, null);
        Double valueCenterX=ImportTools.getDouble("ValueCenterX", props, null);
        Double valueCenterY=ImportTools.getDouble("ValueCenterY", props, null);
        Color valueColor=ImportTools.getColor("ValueColor", props, null);
        String valueFormat = ImportTools.getString("ValueFormat", props, null);
        // Read from the properties like valueWidth; null when absent.
        Integer valueHeight = ImportTools.getInteger("ValueHeight", props, null);
        // The cast gives the null default the ValuePlacement type, so a missing placement stays
        // null.
        ValuePlacement valuePlacement=ImportTools.getValuePlacement(props, (ValuePlacement)null);
        Integer valueTextSize=ImportTools.getInteger("ValueTextSize", props, null);
        Integer valueWidth = ImportTools.getInteger("ValueWidth", props, null);
        boolean reverse=ImportTools.getBoolean("Reverse", props, false);

        // reverse goes last here to match the constructor's parameter order.
        return new BarChart(id, padding, binding, layout, animate, backColor, borderColor, borderThickness, drawBack,
			foreColor, orientation, minValue, maxValue, valueCenterX, valueCenterY, valueColor, valueFormat,
			valueHeight, valuePlacement, valueTextSize, valueWidth, reverse);
    }
    
    @Override
    public String defaultFormatted(){
        // Only the id appears in the text, and none of the chart settings are shown.
        return "BarChart(" +
                "id=" + id + "," +
                ")";
    }

}
