package com.eldato.gml;

public class GMLProperty {
	
	/**
	 * Static and shared by every property, starting as "portrait"; changing it affects every later
	 * constant lookup.
	 */
	private static String orientation = "portrait";
	
	private CascadingGML gml;
	
	/**
	 * The gml instance containing this property.  Provides
	 * access to the constant sizes of the TopGML.
	 * @return this's owner
	 */
	protected CascadingGML getGml() {
		return gml;
	}

	/**
	 * Orientation used to look up constants.
	 * 
	 * @return the orientation
	 */
	public static String getOrientation() {
		return orientation;
	}

	/**
	 * @param orientation the orientation to set
	 */
	public static void setOrientation(String orientation) {
		GMLProperty.orientation = orientation;
	}

	/**
	 * The GML instance containing this type of property.
	 * @param gml
	 */
	public GMLProperty(CascadingGML gml) {
		this.gml = gml;
	}
}
