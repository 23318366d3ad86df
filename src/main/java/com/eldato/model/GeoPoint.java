/*
 * Holds a latitude and longitude as BigDecimal and converts to and from the text form "lat:lng";
 * the string constructor splits on the first colon and parses each side through parseDegrees.
 */
package com.eldato.model;

import java.math.BigDecimal;

public class GeoPoint extends ModelBase {

    private BigDecimal latitude;
    private BigDecimal longitude;

    public GeoPoint() {
    	super();
    }
    
    public GeoPoint(String initialValueStr) {
        // Null or blank input leaves both coordinates null. Example: for "45.5:-122.25" the colon
        // is at 4, so latitude is "45.5" (indices 0 to 4) and longitude is "-122.25" (5 to 12).
        if (initialValueStr != null && initialValueStr.trim().length()!=0) {
	    	String valueStr = initialValueStr.trim();
	    	int colon = valueStr.indexOf(':', 0/*index*/);
	    	BigDecimal lat = parseDegrees(valueStr, 0, colon);
	    	BigDecimal lng = parseDegrees(valueStr, Math.min(valueStr.length(), colon+1), valueStr.length());
	    	setLatitude(lat);
	    	setLongitude(lng);
	    }        
    }

    final public BigDecimal getLatitude() {
        return latitude;
    }

    final public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    final public BigDecimal getLongitude() {
        return longitude;
    }

    final public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }
   
    /**
     * A null coordinate prints as empty, so a point from the no-argument constructor prints as
     * ":".
     */
    public String toString() {
        return	  (getLatitude()==null ? "" : getLatitude().toString())
        		+ ":"
        		+ (getLongitude()==null ? "" : getLongitude().toString());
    }
    
    protected static BigDecimal parseDegrees(String gpsLocationRef,
                                             int startIdx, int endIdx) {
        // With no colon, endIdx is -1 and an IllegalArgumentException follows; an empty side, as
        // in "45.5:", makes the BigDecimal constructor throw NumberFormatException.
        if (endIdx > -1) {
            String degreesStr = gpsLocationRef.substring(startIdx, endIdx);
            return new BigDecimal(degreesStr);
        } else {
            throw new IllegalArgumentException(
                    "GeoLocation reference is not valid: " + gpsLocationRef);
        }
    }

}
