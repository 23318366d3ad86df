/*
 * Holds Android styling attributes: single colors, color lists, a separator color with alpha, and
 * two flags. importAttribute maps each known key to its field through the color and boolean
 * parsers. It leaves a field untouched when the value is undefined and passes any other key to the
 * parent class. The element may not contain children.
 */
package com.eldato.gml;

class AndroidGML extends CascadingGML{

	Boolean showPanelBorder = false ;
	StringProperty actionBarTitleTextColor ;

	StringProperty panelBorderColor;

	/**
	 * The array fields take a list of colors through parseColors, while the single StringProperty
	 * fields take one color through parseColor.
	 */
	StringProperty[] panelGutterColors ;

	StringProperty detailTextColor;
	StringProperty detailLabelTextColor;
	StringProperty detailConstantTextColor;
	StringProperty listTextColor;
	StringProperty listLabelTextColor;
	StringProperty listItemSelectedColor;
	StringProperty listHeaderTextColor;
	StringProperty panelSelectorTextColor;
	StringProperty sectionTitleTextColor;
	StringProperty workbenchSelectorTextColor;

	StringProperty panelSelectorIndicatorColor;
	StringProperty workbenchSelectorIndicatorColor;

	StringProperty[] listHeaderBackgroundColors;

	/**
	 * Unlike the other colors, this one carries an alpha.
	 */
	ColorProperty listSeparatorColor;

	StringProperty[] detailConstantBackgroundColors;

	StringProperty[] actionBarTabBackgroundColors;

	StringProperty[] actionBarBackgroundColors;

	Boolean honorUserPreferenceTextSize = false;

	StringProperty[] panelColors;

	public AndroidGML(TopGML cmgr) {
		super(cmgr);
	}

	@Override
	public boolean isAndroid() {
		return true;
	}

	@Override
	public void addElement(CascadingGML aElement, String aTagName) throws GMLException {
		throw new GMLException("Invalid heirarchy.  android may not have children.");
	}
	/**
	 * Matched exactly, so only this lowercase spelling selects the zero-alpha separator.
	 */
	public static final String TRANSPARENT = "transparent";

	@Override
	public void importAttribute(String aKey, String aValue, Boolean strictMode)
			throws GMLException {
		try{
			// Every case first skips the value undefined, which leaves the field at its previous
			// value; for the flags that is false.
			switch(aKey){
			case("actionBarBackgroundColor"):
				if(!aValue.equals("undefined"))
					actionBarBackgroundColors = parseColors(aValue, aKey);
				break;
			case("actionBarTabBackgroundColor"):
				if(!aValue.equals("undefined"))
					actionBarTabBackgroundColors = parseColors(aValue, aKey);
				break;
			case("actionBarTitleTextColor"):
				if(!aValue.equals("undefined"))
					actionBarTitleTextColor = parseColor(aValue, aKey);
				break;
			case("detailConstantBackgroundColor"):
				if(!aValue.equals("undefined"))
					detailConstantBackgroundColors = parseColors(aValue, aKey);
				break;
			case("detailConstantTextColor"):
				if(!aValue.equals("undefined"))
					detailConstantTextColor = parseColor(aValue, aKey);
				break;
			case("detailLabelTextColor"):
				if(!aValue.equals("undefined"))
					detailLabelTextColor = parseColor(aValue, aKey);
				break;
			case("detailTextColor"):
				if(!aValue.equals("undefined"))
					detailTextColor = parseColor(aValue, aKey);
				break;
			case("listHeaderBackgroundColor"):
				if(!aValue.equals("undefined"))
					listHeaderBackgroundColors = parseColors(aValue, aKey);
				break;
			case("listHeaderTextColor"):
				if(!aValue.equals("undefined"))
					listHeaderTextColor = parseColor(aValue, aKey);
				break;
			case("listItemSelectedColor"):
				if(!aValue.equals("undefined"))
					listItemSelectedColor = parseColor(aValue, aKey);
				break;
			case("listLabelTextColor"):
				if(!aValue.equals("undefined"))
					listLabelTextColor = parseColor(aValue, aKey);
				break;
			case("listSeparatorColor"):
				if(!aValue.equals("undefined")){
					// Transparent is stored as a ColorProperty with alpha 0; any other value keeps
					// its parsed color at alpha 1.
					if(aValue.equals(TRANSPARENT)){
						listSeparatorColor = new ColorProperty(this, "000000", (float)0.0);
					}else{
						StringProperty aSP = parseColor(aValue, aKey);
						listSeparatorColor = new ColorProperty(this, aSP.getValue(), (float)1.0);
					}
				}
				break;
			case("listTextColor"):
				if(!aValue.equals("undefined"))
					listTextColor = parseColor(aValue, aKey);
				break;
			case("honorUserPreferenceTextSize"):
				if(!aValue.equals("undefined"))
					honorUserPreferenceTextSize = parseBoolean(aValue);
				break;
			case("panelBorderColor"):
				if(!aValue.equals("undefined"))
					panelBorderColor = parseColor(aValue, aKey);
				break;
			case("panelColor"):
				if(!aValue.equals("undefined"))
					panelColors = parseColors(aValue, aKey);
				break;
			case("panelGutterColor"):
				if(!aValue.equals("undefined"))
					panelGutterColors = parseColors(aValue, aKey);
				break;
			case("panelSelectorTextColor"):
				if(!aValue.equals("undefined"))
					panelSelectorTextColor = parseColor(aValue, aKey);
				break;
			case("panelSelectorIndicatorColor"):
				if(!aValue.equals("undefined"))
					panelSelectorIndicatorColor = parseColor(aValue, aKey);
				break;
			case("workbenchSelectorIndicatorColor"):
				if(!aValue.equals("undefined"))
					workbenchSelectorIndicatorColor = parseColor(aValue, aKey);
				break;
			case("sectionTitleTextColor"):
				if(!aValue.equals("undefined"))
					sectionTitleTextColor = parseColor(aValue, aKey);
				break;
			case("showPanelBorder"):
				if(!aValue.equals("undefined"))
					showPanelBorder = parseBoolean(aValue);
				break;
			case("workbenchSelectorTextColor"):
				if(!aValue.equals("undefined"))
					workbenchSelectorTextColor = parseColor(aValue, aKey);
				break;
			// Unknown keys are still handed to the parent importer first. Afterwards, if the
			// strictMode argument is true, any key except strictMode itself is rejected as not
			// allowed for android.
			default:
				super.importAttribute(aKey, aValue, strictMode);
				if(!aKey.equals("strictMode") && strictMode)
					throw new GMLException("Property not allowed for android: " + aKey);
				break;
			}
		}catch(GMLException aException){
			// Errors from the parsers or from the strict check are rethrown only when the
			// strictMode field is set; otherwise the attribute is skipped without notice. This
			// field is separate from the strictMode argument.
			if(this.strictMode)
				throw aException;
		}

	}

}
