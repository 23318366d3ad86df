package com.eldato.android.component;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.core.format.RecordBase;
import com.eldato.android.field.ComponentFieldController;
import com.eldato.android.field.FieldController;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.Property;
import com.eldato.model.PropertyDef2;

import java.text.NumberFormat;

/**
 * A field view that displays the value of a gauge in a label.
 */
abstract public class GaugeValueView extends FieldView {

    /**
     * Place the label so that the bounding box is centered at the position.
     */
    public static final String PLACEMENT_ABSOLUTE = "absolute";
    /**
     * Don't place the label, don't show it.
     */
    public static final String PLACEMENT_NONE = "none";

    /**
     * Given in dp; the constructor converts it to pixels.
     */
    private static final Integer DEFAULT_TEXT_SIZE_PX = 18;
    private static final Integer DEFAULT_VALUE_COLOR = Color.BLACK;

	private TextView valueLabel; // for displaying the value
	
	private String valuePlacement;
	private String valueFormat;
	private Double valueCenterX;
	private Double valueCenterY;
	private Integer valueTextSizePxls;
	private Integer valueWidth;
	private Integer valueHeight;
	private Integer valueColor;
    private boolean useFormsSizing;

	/**
	 * The label is supplied by the caller. It is added to this view only when placement is
	 * absolute. Defaults: centered, not placed, format "${0}%".
	 */
	public GaugeValueView(Context context, TextView valueLabel) {
		super(context);
	
		this.valueCenterX = 0.5;
		this.valueCenterY = 0.5;
		this.valuePlacement = PLACEMENT_NONE;
		
		// Must be assigned before the setters below, which all call refreshLabel on this label.
		this.valueLabel = valueLabel;
		
		setValueTextSizePxls(ViewStyles.dpToPx(DEFAULT_TEXT_SIZE_PX));
		// No decimals plus a percent sign. Example: 0.456 scaled to 45.6 shows as "46%".
		setValueFormat("${0}%");
		setValueColor(DEFAULT_VALUE_COLOR);
	}
    // =============================================================================================
    // Getters and Setters
    // =============================================================================================

    public Double getValueCenterX() {
        return valueCenterX;
    }
    public void setValueCenterX(Double valueCenterX) {
        this.valueCenterX = valueCenterX;
        refreshLabel();
    }
    public Double getValueCenterY() {
        return valueCenterY;
    }
    public void setValueCenterY(Double valueCenterY) {
        this.valueCenterY = valueCenterY;
        refreshLabel();
    }
    public Integer getValueColor() {
        return valueColor;
    }
    public void setValueColor(Integer valueColor) {
        this.valueColor = valueColor;
        refreshLabel();
    }
    public String getValueFormat() {
        return valueFormat;
    }
    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
        refreshLabel();
    }
    public Integer getValueHeight() {
        return valueHeight;
    }
    public void setValueHeight(Integer valueHeight) {
        this.valueHeight = valueHeight;
        refreshLabel();
    }
    public String getValuePlacement() {
        return valuePlacement;
    }
    public void setValuePlacement(String valuePlacement) {
        this.valuePlacement = valuePlacement;
        refreshLabel();
    }
    public Integer getValueTextSizePxls() {
        return valueTextSizePxls;
    }
    public void setValueTextSizePxls(Integer valueTextSizePxls) {
        this.valueTextSizePxls = valueTextSizePxls;
        refreshLabel();
    }
    public Integer getValueWidth() {
        return valueWidth;
    }
    public void setValueWidth(Integer valueWidth) {
        this.valueWidth = valueWidth;
        refreshLabel();
    }

    protected TextView getValueLabel() {
        return valueLabel;
    }

    protected boolean getUseFormsSizing() {
        return this.useFormsSizing;
    }
    protected void setUseFormsSizing(boolean useFormsSizing) {
        this.useFormsSizing = useFormsSizing;
    }

    // =============================================================================================
    // FieldView methods
    // =============================================================================================

    @Override
    public void requestFocusWithKeyboard() {
        // Noop
    }

    public void initWith(RecordBase record, PropertyDef2 propertyDef, AsyncImageLoader imageLoader) {
        super.initWith(record, propertyDef.getName(), propertyDef, false, null, null, imageLoader, null);
    }

    // =============================================================================================
    // Protected methods
    // =============================================================================================

    @Override
    protected FieldController createFieldController(RecordBase record, PropertyDef2 propertyDef, boolean enabled, Property property,
 		   AsyncImageLoader imageLoader, ValueChangeListener listener, LinearLayout noLabelLayout) {
    	
		return new ComponentFieldController(record, propertyDef, imageLoader, this);
	}

    protected String formatScaledValue(double value, Double minValue, Double maxValue) {

        double scaledValue = value;
        // With neither bound, the value is taken as a fraction. Example: 0.25 becomes 25. With
        // only one bound it stays unscaled.
        if(minValue==null && maxValue==null) {
            // Assume it is a fraction from 0 to 1 and show it as a percent value
            scaledValue = value * 100;
        }
        return this.valueFormat!=null ? formatValue(scaledValue) : String.valueOf(scaledValue);
    }

    protected String formatValue(double value) {

        String format;
        if(this.valueFormat == null) {

            // There is no value format
            format = String.valueOf(value);

        } else {

            // Parse the value format
            format = valueFormat;
            // Only the first "${" and the first "}" are used. Any later tags are left as written.
            int startIndex = valueFormat.indexOf("${");
            int endIndex = valueFormat.indexOf("}");

            if(startIndex > -1 && endIndex > startIndex) {

                // A number of decimal places was provided so lets figure it out
                String formatTag = valueFormat.substring(startIndex, endIndex + 1);
                // Strips "${" and "}" to leave the text between them.
                String decimalPlaces = formatTag.substring(2, formatTag.length() - 1);

                // Example: "${2}" gives two decimals. "${12}", "${}" or "${x}" fall back to the
                // plain value.
                if(decimalPlaces.length() != 1 || (decimalPlaces.charAt(0) < '0' || decimalPlaces.charAt(0) > '9')) {
                    // Only a single digit is supported as the number of decimal places
                    decimalPlaces = "";
                }

                if(decimalPlaces.length() == 1) {
                    // Format the value with the given number of decimal places
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    numberFormat.setMinimumFractionDigits(Integer.valueOf(decimalPlaces));
                    numberFormat.setMaximumFractionDigits(Integer.valueOf(decimalPlaces));
                    // Example: format "${1} units" with 3.14159 gives "3.1 units".
                    format = format.replace(formatTag, numberFormat.format(value));
                } else {
                    // No valid number of decimal places, so use the plain value
                    format = format.replace(formatTag, String.valueOf(value));
                }
            }
        }
        return format;
    }

    /**
     * padding is the minimum gap kept from the edges. hackFraction scales the text size. Nothing
     * is placed until layout params exist.
     */
    protected void positionLabel(int padding, double hackFraction) {

        // The placement of the label can either be 'absolute' or 'none'
        if (PLACEMENT_ABSOLUTE.equals(this.valuePlacement)) {

            // We need to set the width and height of our layout if the user specified values.  We need
            // layout params to do that.
            if(this.getLayoutParams() != null) {

            	int hackWidth;
            	int hackHeight;
            	hackWidth = getWidthHack();
    			hackHeight = getHeightHack();

            	// The label is added once. The cast below relies on the RelativeLayout params
            	// given here.
            	if(valueLabel.getParent() == null) {
                    // Add the label to the widget initially
            		addView(valueLabel, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            	}
            	
                // Position the value label based on the anchor point within the widget
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) valueLabel.getLayoutParams();

                float hackedTextSize = (float) (getValueTextSizePxls() * hackFraction);
                valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, hackedTextSize);

                // Measure the label explicitly to get its size
                valueLabel.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                valueLabel.setTextColor(valueColor);

                int labelWidth = valueLabel.getMeasuredWidth();
                if(getValueWidth() != null) {
                    // Set the width explicitly
                    layout.width = getValueWidth();
                    labelWidth = getValueWidth();
                }

                int labelHeight = valueLabel.getMeasuredHeight();
                if(getValueHeight() != null) {
                    // Set the height explicitly
                    layout.height = getValueHeight();
                    labelHeight = getValueHeight();
                }

                // The labels center point needs to be placed at center X & Y
                int fromTop = Math.min(Math.max(0 + padding, (int)(hackWidth * valueCenterX) - labelWidth / 2), hackWidth - labelWidth - padding);
                // Vertical offset, applied as the top margin, clamped the same way.
                int fromLeft = Math.min(Math.max(0 + padding, (int)(hackHeight * valueCenterY) - labelHeight / 2), hackHeight - labelHeight - padding);
                layout.leftMargin = fromTop;
                layout.topMargin = fromLeft;
            }

        } else {

            // The label does not have a pre-determined position
            if(valueLabel.getParent() != null) {
                this.removeView(valueLabel);
            }
        }
    }

    protected void refreshLabel() {
    	// positionLabel sets the size again in pixel units, scaled by its fraction.
    	valueLabel.setTextSize(valueTextSizePxls);
    }

    /**
     * Return the value as a fraction of the range from min to max, or the value itself unless min and max
     * are non-null with min less than max.
     */
	protected float toFraction(double value, Double min, Double max) {
		// Example: min 10, max 20, value 15 gives 0.5. The result is not clamped, so 25 gives 1.5.
		return (float) (min != null && max != null && (min < max) ? (float)((value - min) / (max - min)) : value);
	}

    /**
     * With forms sizing, returns the requested layout height, which is known before layout.
     * Otherwise returns the laid-out height, which is 0 before the first layout.
     */
    protected int getHeightHack() {
        if (getUseFormsSizing()) {
            return getLayoutParams().height;
        } else {
            return getHeight();
        }
    }

    protected int getWidthHack() {
        if (getUseFormsSizing()) {
            return getLayoutParams().width;
        } else {
            return getWidth();
        }
    }
}
