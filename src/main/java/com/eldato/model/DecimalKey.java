/*
 * Parses colon-separated text into latitude, longitude, a decimal value and a free-text
 * description, and toString writes the same four fields back in that order.
 */
package com.eldato.model;

import java.math.BigDecimal;

public class DecimalKey extends GeoPoint {

	private String description;
	private BigDecimal value;
	
	public DecimalKey() {}
	
	public DecimalKey(String decimalKeyStr) {
		super();
        // Null or blank input skips parsing entirely, so none of the four fields are set here.
        if(decimalKeyStr != null && decimalKeyStr.trim().length() !=0) {
	        int pos =0;
	        // Latitude
	        decimalKeyStr = decimalKeyStr.trim();
	        // Each segment runs from pos up to the next colon: for "12.5:7.25:3:Well" the colons
	        // sit at 4, 9 and 11, giving the segments 12.5, 7.25 and 3, and the description starts
	        // at 12.
	        int indexOfFirstColon = decimalKeyStr.indexOf(':', pos);
	        BigDecimal latitude = parseDegrees(decimalKeyStr, pos, indexOfFirstColon);
	
	        // Longitude
	        pos = Math.min(decimalKeyStr.length(), indexOfFirstColon + 1);
	        int indexOfSecondColon = decimalKeyStr.indexOf(':', pos);
	        BigDecimal longitude = parseDegrees(decimalKeyStr, pos, indexOfSecondColon);
	
	        // Value
	        pos = Math.min(decimalKeyStr.length(), indexOfSecondColon + 1);
	        final int indexOfThirdColon = decimalKeyStr.indexOf(':', pos);
	        final BigDecimal value = parseDegrees(decimalKeyStr, pos, indexOfThirdColon);
	
	        pos = Math.min(decimalKeyStr.length(), indexOfThirdColon + 1);
	        final int end = decimalKeyStr.length();
	        // The description is everything after the third colon, colons included, so "1:2:3:a:b"
	        // yields "a:b"; when nothing follows that colon, the description is null.
	        final String description = (pos < end ? decimalKeyStr.substring(pos, end) : null);
	
	        setLatitude(latitude);
	        setLongitude(longitude);
	        this.value = value;
	        this.description = description;
        }
    }
	
	public final BigDecimal getValue() {
		return value;
	}

	public final void setValue(BigDecimal value) {
		this.value = value;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Null fields print as empty segments, but all three separators are always written.
		return (getLatitude()==null?"":getLatitude().toString()) + ":" +
				(getLongitude()==null?"":getLongitude().toString()) + ":" +
				(getValue()==null?"":getValue().toString()) + ":" +
				(getDescription()==null?"":getDescription());
	}
}
