/*
 * Keeps the app's global style colors in static fields and hands them out as Android color ints
 * and gradient drawables. setGlobalGML first restores defaults through initDefaultValues. It then
 * walks each Android element of the given GML that lacks the "ignore" qualifier and copies over
 * the values that element sets, so a later element overrides an earlier one. The action bar
 * background and title colors are also written to PreferencesStore under the tenant session token,
 * and initDefaultValues reads them back on the next call. The apply methods push the stored colors
 * onto an action bar and a tab layout.
 */
package com.eldato.gml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.core.format.CellAttributes;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.PreferencesStore;

/**
 * Holds global style GML
 */
public class GlobalGML {
	
	/**
	 * Last GML passed to setGlobalGML. GmlXmlHandler reads it to seed each parsed TopGML, and
	 * initDefaultValues clears it.
	 */
	private static TopGML globalGml = null;
	
	/**
	 * String color fields hold colors as written in the GML and are converted by
	 * CellAttributes.toColor on every get. The array fields hold gradient stops with at least two
	 * entries.
	 */
	private static String panelBorderColor;
	private static String[] panelColors;
	private static String[] panelGutterColors;
	private static String sectionTitleTextColor;
	private static boolean showPanelBorder;
	private static String workbenchSelectorIndicatorColor;
	private static String workbenchSelectorTextColor;
	private static String tabTextColor;
	private static String tabIndicatorColor;
	
	private static String[] listHeaderBackgroundColors;
	private static String[] detailBackgroundColors;
	private static String listHeaderTextColor;
	/**
	 * The only color kept already converted, because the GML property is read through
	 * toColorNumber.
	 */
	private static int listSeparatorColor;
	private static String listItemSelectedColor;
	private static String detailConstantTextColor;
	private static String listLabelTextColor;
	private static String detailLabelTextColor;
	private static String listTextColor;
	private static String detailTextColor;
	/**
	 * Mirrors honorUserPreferenceTextSize of the last Android element applied.
	 */
	private static boolean inlineStyle;

	/**
	 * These two values start from what PreferencesStore holds for the tenant, not from constants,
	 * and are persisted again by setGlobalGML.
	 */
	private static String[] actionBarGradientColors;
	private static String actionBarColor;
    /**
     * Null means applyTabLayoutStyle leaves the tab container background unchanged.
     */
    private static String[] tabLayoutBackgroundColors;

    /**
     * Defaults are assigned to the fields by reference, so nothing may write into these arrays.
     */
    private static final String[] defaultPanelColors = new String[] {"#ffffff", "#ffffff"};
    private static final String[] defaultDetailBackgroundColors = new String[] { "#969696", "#969696" };
    /**
     * Converted once when the class loads; initDefaultValues resets listSeparatorColor to this
     * value.
     */
    private static final int defaultSeparatorColor = CellAttributes.toColor("#969696");
    private static final String[] defaultGutterColors = new String[] {"#E3E3E3", "#E3E3E3"};
    private static final String[] defaultListHeaderColors = new String[] {"#A9BEFC", "#7293F7"};

	public static Drawable getDetailConstantBackgroundColor() {
		return buildGradientDrawable(toColorArray(detailBackgroundColors));
	}

	public static int getDetailConstantTextColor() {
		return CellAttributes.toColor(detailConstantTextColor);
	}

	/**
	 * The Integer getters return null when the style leaves the color unset, so callers can keep
	 * their own color.
	 */
	public static Integer getDetailLabelTextColor() {
		return (detailLabelTextColor != null ? CellAttributes.toColor(detailLabelTextColor) : null);
	}

	public static Integer getDetailTextColor() {
		return (detailTextColor != null ? CellAttributes.toColor(detailTextColor) : null);
	}

	private static Integer getTabTextColor() {
		return (tabTextColor != null ? CellAttributes.toColor(tabTextColor) : null);
	}

	private static Integer getTabIndicatorColor() {
		return (tabIndicatorColor != null ? CellAttributes.toColor(tabIndicatorColor) : null);
	}

	public static Drawable getListHeaderBackgroundColor() {
		return buildGradientDrawable(toColorArray(listHeaderBackgroundColors));
	}

	/**
	 * Keeps the RGB of the first header color and ANDs its alpha byte with 0x30, so an opaque
	 * 0xFFA9BEFC becomes 0x30A9BEFC. Because this is an AND and not a replacement, an alpha of
	 * 0x80 gives 0x00.
	 */
	public static int getListHeaderPinchColor() {
		int color = CellAttributes.toColor(listHeaderBackgroundColors[0]);
        int opacity = 0x30;
        return color & ((opacity << 24) | 0x00ffffff);
	}

	public static int getListHeaderTextColor() {
		return CellAttributes.toColor(listHeaderTextColor);
	}

	public static int getListItemSelectedColor() {
		return CellAttributes.toColor(listItemSelectedColor);
	}

	public static int getListLabelTextColor() {
		return CellAttributes.toColor(listLabelTextColor);
	}

	public static int getListSeparatorColor() {
		return listSeparatorColor;
	}

	public static Integer getListTextColor() {
		return (listTextColor != null ? CellAttributes.toColor(listTextColor) : null);
	}

	static boolean isInlineStyle() {
		return inlineStyle;
	}

	public static int getPanelBorderColor() {
		return CellAttributes.toColor(panelBorderColor);
	}

	/**
	 * Builds a new int array from the current panel color strings on each call.
	 */
	public static int[] getPanelColor() {
		return toColorArray(panelColors);
	}

	public static Drawable getPanelColorGradient() {
		return buildGradientDrawable(toColorArray(panelColors));
	}

	public static Drawable getPanelGutterColorGradient() {
		return buildGradientDrawable(toColorArray(panelGutterColors));
	}

	public static int getSectionTitleTextColor() {
		return CellAttributes.toColor(sectionTitleTextColor);
	}

	public static boolean getShowPanelBorder() {
		return showPanelBorder;
	}

	public static Integer getWorkbenchSelectorTextColor() {
		return (workbenchSelectorTextColor != null ? CellAttributes.toColor(workbenchSelectorTextColor) : null);
	}

	public static Integer getWorkbenchSelectorIndicatorColor() {
		return (workbenchSelectorIndicatorColor != null ? CellAttributes.toColor(workbenchSelectorIndicatorColor) : null);
	}
	
	static TopGML getGlobalGml() {
		return globalGml;
	}

	/**
	 * Needs the current activity from the activity provider to reach PreferencesStore. A null GML
	 * leaves the defaults in place.
	 */
	public static void setGlobalGML(String tenantSessionToken, TopGML gml) {
		boolean hasActionBarColors = false;
		
		initDefaultValues(tenantSessionToken);
		
		Activity a = AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
		
		globalGml = gml;
		
		if (globalGml != null) {
			if (!globalGml.hasQualifier("ignore")) {
				// Elements are applied in document order. Fields behind a null check keep the
				// earlier value when an element omits them. actionBarGradientColors,
				// actionBarColor, inlineStyle and showPanelBorder are overwritten by every Android
				// element, so the last one decides them.
				for (CascadingGML e : globalGml.getElements()) {
					if (e.isAndroid() && !e.hasQualifier("ignore")) {
						// The cast relies on isAndroid being true only for AndroidGML instances.
						AndroidGML androidGml = (AndroidGML) e;
						
						if (androidGml.actionBarBackgroundColors != null) {
							hasActionBarColors = true;
							// toColorStrings doubles a single color so the gradient always has at
							// least two stops.
							actionBarGradientColors = toColorStrings(androidGml.actionBarBackgroundColors);
						} else {
							actionBarGradientColors = null;
						}
						
						if (androidGml.actionBarTabBackgroundColors != null) {
							// initDefaultValues resets this field to null, so it keeps its value
							// from earlier elements of this GML until an element sets it.
							tabLayoutBackgroundColors = toColorStrings(androidGml.actionBarTabBackgroundColors);
						}

						if (androidGml.actionBarTitleTextColor != null) {
							actionBarColor = androidGml.actionBarTitleTextColor.getValue();
						} else {
							actionBarColor = null;
						}
						if (androidGml.detailConstantBackgroundColors != null) {
							detailBackgroundColors = toColorStrings(androidGml.detailConstantBackgroundColors);
						}
						if (androidGml.detailConstantTextColor != null) {
							detailConstantTextColor = androidGml.detailConstantTextColor.getValue();
						}
						if (androidGml.detailLabelTextColor != null) {
							detailLabelTextColor = androidGml.detailLabelTextColor.getValue();
						}
						if (androidGml.detailTextColor != null) {
							detailTextColor = androidGml.detailTextColor.getValue();
						}
						inlineStyle = androidGml.honorUserPreferenceTextSize;
						if (androidGml.listHeaderBackgroundColors != null) {
							listHeaderBackgroundColors = toColorStrings(androidGml.listHeaderBackgroundColors);
						}
						if (androidGml.listHeaderTextColor != null) {
							listHeaderTextColor = androidGml.listHeaderTextColor.getValue();
						}
						if (androidGml.listItemSelectedColor != null) {
							listItemSelectedColor = androidGml.listItemSelectedColor.getValue();
						}
						if (androidGml.listLabelTextColor != null) {
							listLabelTextColor = androidGml.listLabelTextColor.getValue();
						}
						if (androidGml.listSeparatorColor != null) {
							listSeparatorColor = androidGml.listSeparatorColor.toColorNumber();
						}
						if (androidGml.listTextColor != null) {
							listTextColor = androidGml.listTextColor.getValue();
						}
						if (androidGml.panelBorderColor != null) {
							panelBorderColor = androidGml.panelBorderColor.getValue();
						}
						if (androidGml.panelColors != null) {
							panelColors = toColorStrings(androidGml.panelColors);
						}
						if (androidGml.panelGutterColors != null) {
							panelGutterColors = toColorStrings(androidGml.panelGutterColors);
						}
						if (androidGml.sectionTitleTextColor != null) {
							sectionTitleTextColor = androidGml.sectionTitleTextColor.getValue();
						}
						if (androidGml.workbenchSelectorTextColor != null) {
							workbenchSelectorTextColor = androidGml.workbenchSelectorTextColor.getValue();
						}
						if (androidGml.workbenchSelectorIndicatorColor != null) {
							workbenchSelectorIndicatorColor = androidGml.workbenchSelectorIndicatorColor.getValue();
						}
						if (androidGml.panelSelectorTextColor != null) {
							tabTextColor = androidGml.panelSelectorTextColor.getValue();
						}
						if (androidGml.panelSelectorIndicatorColor != null) {
							tabIndicatorColor = androidGml.panelSelectorIndicatorColor.getValue();
						}
						showPanelBorder = androidGml.showPanelBorder;
					}
				}
			}
		}
		
		// Also covers a null or ignored GML: the background read back by initDefaultValues is
		// dropped, and null is stored for the tenant. actionBarColor has no such reset and keeps
		// the stored title color in that case.
		if (!hasActionBarColors) {
			actionBarGradientColors = null;
		}
			
		// store branding info; initDefaultValues reads it back
		PreferencesStore.getInstance(a).setBrandingActionBarBackgroundColor(tenantSessionToken, actionBarGradientColors);
		PreferencesStore.getInstance(a).setBrandingActionBarTitleTextColor(tenantSessionToken, actionBarColor);
	}

	

	
	/**
	 * The title color goes to the platform title view of the current activity, not through
	 * actionBar; only the background uses actionBar. Color.parseColor throws
	 * IllegalArgumentException on an unparseable string, and this method does not catch it.
	 */
	public static void applyActionBarStyle(ActionBar actionBar) {
		if (actionBarColor != null) {
			setActionBarTitleColor(Color.parseColor(actionBarColor));
		}
		if (actionBarGradientColors != null) {
			GradientDrawable gradientDrawable = buildGradientDrawable(toColorArray(actionBarGradientColors));
			if (gradientDrawable != null) {
				try {
					// A failure here is printed and otherwise ignored, leaving the previous
					// background.
					actionBar.setBackgroundDrawable(gradientDrawable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Nothing is styled when tabLayout is null, even if a container is given. The background
	 * gradient goes on tabContainer, not on the tab layout itself.
	 */
	public static void applyTabLayoutStyle(TabLayout tabLayout, ViewGroup tabContainer) {
		Integer color;
		
		if (tabLayout != null) {
			color = getTabTextColor();
			if (color != null) {
				// Uses the same color for the normal and selected states, so tabs differ only by
				// the indicator.
				tabLayout.setTabTextColors(color, color);
			}
			color = getTabIndicatorColor();
			if (color != null) {
				tabLayout.setSelectedTabIndicatorColor(color);
			}
			if (tabContainer != null) {
				if (tabLayoutBackgroundColors != null) {
					GradientDrawable gradientDrawable = buildGradientDrawable(toColorArray(tabLayoutBackgroundColors));
					if (gradientDrawable != null) {
						try {
							tabContainer.setBackgroundDrawable(gradientDrawable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null only for a null array. When isJellyBean is true, the drawable gets every stop
	 * through setColors. Otherwise it gets one solid color at index Math.round(length / 2F): index
	 * 1 for a two-entry array, index 2 for three entries.
	 */
	@SuppressLint("NewApi")
	public static GradientDrawable buildGradientDrawable(int[] colorsArray) {	
		GradientDrawable gradientDrawable = null;
		
		if (colorsArray != null) {
			gradientDrawable = new GradientDrawable();
			if (AndroidApplicationProvider.isJellyBean()) {
				gradientDrawable.setColors(colorsArray);
			} else {
				gradientDrawable.setColor(colorsArray[Math.round(colorsArray.length / 2F)]);
			}
		}
		return gradientDrawable;
	}
	
	/**
	 * Must run before any color is read, since the fields otherwise hold Java's default null. It
	 * also clears globalGml, so calling it alone leaves GmlXmlHandler without a global GML to
	 * inherit from.
	 */
	public static void initDefaultValues(String tenantSessionToken) {
		Activity a = AndroidApplicationProvider.getInstance().getActivityProvider().getActivity();
		actionBarGradientColors = PreferencesStore.getInstance(a).getBrandingActionBarBackgroundColor(tenantSessionToken);
		actionBarColor = PreferencesStore.getInstance(a).getBrandingActionBarTitleTextColor(tenantSessionToken);
		
		detailBackgroundColors = defaultDetailBackgroundColors;
		detailConstantTextColor = "#FFFFFF"; // FFF-WHITE
		detailLabelTextColor = null;
		detailTextColor = "#3A3A3A"; // 3A3A3A-MEDIUM GRAY
		listHeaderBackgroundColors = defaultListHeaderColors;
		listHeaderTextColor = "#000000"; // 000-BLACK
		listItemSelectedColor = "#dedede";
		listLabelTextColor = "#888888";
		listSeparatorColor = defaultSeparatorColor;
		listTextColor = "#3A3A3A"; // 3A3A3A-MEDIUM GRAY
		panelBorderColor = "#969696"; // 969696-DARK GRAY
		panelColors = defaultPanelColors;
		panelGutterColors = defaultGutterColors;
		sectionTitleTextColor = "#787878"; // 787878-MEDIUM DARK GRAY
		inlineStyle = false;
		showPanelBorder = false;
		tabIndicatorColor = null;
		tabTextColor = null;
		workbenchSelectorTextColor = null;
		workbenchSelectorIndicatorColor = null;
		tabLayoutBackgroundColors = null;
		
		globalGml = null;
	}
	
	/**
	 * The output has the same length and order as the input.
	 */
	private static int[] toColorArray(String[] colorStrings) {
		int[] colors = new int[colorStrings.length];
		int i = 0;
		for (String colorString : colorStrings) {
			colors[i++] = CellAttributes.toColor(colorString);
		}
		return colors;
	}
	
	/**
	 * One property "#ff0000" gives {"#ff0000", "#ff0000"}, and three properties give three
	 * entries. An empty array gives two null entries.
	 */
	private static String[] toColorStrings(StringProperty[] colorProperties) {
		// at least two entries; a single color is repeated as the second one
		String[] colors = new String[Math.max(2, colorProperties.length)];
		int i = 0;
		for (StringProperty colorProperty : colorProperties) {
			colors[i++] = colorProperty.getValue();
		}
		if (colorProperties.length == 1) {
			colors[1] = colorProperties[0].getValue();	
		}
		return colors;
	}

	
	/**
	 * Looks up the platform "action_bar_title" view by identifier in the current context, which
	 * the cast requires to be an Activity. If no such view is found, the color is not applied.
	 */
	private static void setActionBarTitleColor(int color) {
	    Context actionBarContext = AndroidApplicationProvider.getInstance().getCurrentContext();
	    int titleId = actionBarContext.getResources().getIdentifier("action_bar_title", "id", "android");
	    TextView actionBarTitle = (TextView) ((Activity)actionBarContext).findViewById(titleId);
	    if (actionBarTitle != null){
	        actionBarTitle.setTextColor(color);
	    }
	}
	

}
