/*
 * Holds the layout and styling settings for one element of a GML layout tree, and supplies the
 * parsing, cascading, qualifier filtering and validation that the concrete element types build on.
 * Attributes arrive as name/value strings through importAttribute, which parses each one into a
 * typed field and records the raw pair. addElement links a child, then replays the parent's
 * cascading pairs and any named styles' pairs into it, so a parent's attributes must be imported
 * before its children are added. Qualifier strings select the elements that apply to a screen
 * size, orientation and read-only or maintenance state: normalizeQualifiers fills in defaults,
 * getFilteredElements picks the matches, and validate walks the tree enforcing layout rules.
 * Values written with the "@const/" prefix are collected in constantKeys, which collectQualifiers
 * gathers across the tree.
 */
package com.eldato.gml;

import android.content.Context;
import android.content.res.Configuration;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class CascadingGML {

	public static final String BOOL_FALSE = "false";
	public static final String BOOL_TRUE = "true";

	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_BOTTOM = "bottom";
	public static final String ALIGN_CENTER = "center";
	/**
	 * These are the values parseChoice accepts for align. Which of them is legal depends on
	 * orientation and is checked in validate: top, bottom or center when horizontal, and left,
	 * right or center when vertical.
	 */
	public static final String[] ALIGN_ARRAY = { ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER, ALIGN_TOP, ALIGN_BOTTOM };

	public static final String DISTRIBUTE_CENTER = "center";
	public static final String DISTRIBUTE_LEFT = "left";
	public static final String DISTRIBUTE_RIGHT = "right";
	public static final String DISTRIBUTE_TOP = "top";
	public static final String DISTRIBUTE_BOTTOM = "bottom";
	public static final String DISTRIBUTE_EVEN = "even";
	public static final String DISTRIBUTE_FULL = "full";
	/**
	 * These are the values parseChoice accepts for distribute. validate allows left, right,
	 * center, even and full when horizontal, and top, bottom, center, even and full when vertical.
	 */
	public static final String[] DISTRIBUTE_ARRAY = { DISTRIBUTE_LEFT, DISTRIBUTE_RIGHT, DISTRIBUTE_CENTER,
			DISTRIBUTE_TOP, DISTRIBUTE_BOTTOM, DISTRIBUTE_EVEN, DISTRIBUTE_FULL };

	public static final String EXPANDABLE_HORIZONTAL = "horizontal";
	public static final String EXPANDABLE_VERTICAL = "vertical";
	/**
	 * "both" makes isExpandableHorizontal and isExpandableVertical both return true.
	 */
	public static final String EXPANDABLE_BOTH = "both";

	/**
	 * parseOrientation maps these strings to the integer orientation field: vertical becomes 1 and
	 * horizontal becomes 0.
	 */
	public static final String ORIENTATION_HORIZONTAL = "horizontal";
	public static final String ORIENTATION_VERTICAL = "vertical";

	public static final String STYLE_BOLD = "bold";
	public static final String STYLE_ITALIC = "italic";
	public static final String STYLE_UNDERLINE = "underline";

	public static final String LABEL_PLACEMENT_NONE = "none";
	public static final String LABEL_PLACEMENT_LEFT = "left";

	public static final String BAR_ORIENTATION_HORIZONTAL = "horizontal";
	public static final String BAR_ORIENTATION_VERTICAL = "vertical";

	public static final String CHART_VALUE_PLACEMENT_ABSOLUTE = "absolute";
	public static final String CHART_VALUE_PLACEMENT_NONE = "none";

	/**
	 * getFormFactor returns one of these form-factor qualifiers, and normalizeQualifiers adds all
	 * three when an element names none of them.
	 */
	public static final String QUAL_SMALL = "small";
	public static final String QUAL_MEDIUM = "medium";
	public static final String QUAL_LARGE = "large";

	public static final String QUAL_PORTRAIT = "portrait";
	public static final String QUAL_LANDSCAPE = "landscape";

	/**
	 * getFilteredElements requires maintenance when its flag is true and readOnly otherwise.
	 * normalizeQualifiers gives an element both when it names neither, so such an element appears
	 * in either state.
	 */
	public static final String QUAL_READ_ONLY = "readOnly";
	public static final String QUAL_MAINTENANCE = "maintenance";

	/**
	 * When none of these four section qualifiers is present, normalizeQualifiers adds only body.
	 */
	public static final String QUAL_HEADER = "header";
	public static final String QUAL_BODY = "body";
	public static final String QUAL_FOOTER = "footer";
	public static final String QUAL_NODATA = "nodata";

	/**
	 * getFilteredElements drops any element carrying this qualifier, and collectQualifiers skips
	 * the element together with its whole subtree.
	 */
	public static final String QUAL_IGNORE = "ignore";

	/**
	 * These are special entries in a plist's property names. applyPropertyFilter expands *all to
	 * every available property and *remaining to those not omitted, and it replaces *repeatOption
	 * with the extender name below.
	 */
	public static final String ID_ALL = "*all";
	public static final String ID_REMAINING = "*remaining";
	public static final String ID_FILLER = "*filler";
	public static final String ID_REPEAT = "*repeatOption";
	public static final String ID_REPEAT_EXTENDER_NAME = "ZZREPEAT_ACTION_PROPERTY_NAMEZZ";
	public static final String ID_CONST = "*const";

	public static final String GAUGE_IMAGE_MODE_FIT = "fit";
	public static final String GAUGE_IMAGE_MODE_STRETCH = "stretch";

	public static final String GAUGE_POINTER_STYLE_BASIC = "basic";
	public static final String GAUGE_POINTER_STYLE_LINE = "line";

	public static final String IMAGE_MASK_NONE = "none";
	public static final String IMAGE_MASK_CIRCLE = "circle";
	public static final String IMAGE_MASK_ROUNDED = "rounded";

	/**
	 * A single instance shared by every element as its starting textSize. It is replaced, not
	 * modified, when a textSize attribute is imported.
	 */
	public static final SizeProperty DEFAULT_TEXT_SIZE = new SizeProperty(Integer.valueOf(18), SizeProperty.Type.dp);

	/**
	 * parseColor, parseColors and parseChoice accept any value with this prefix without further
	 * checks and record it in constantKeys. parseSize, parseWidth and parseFieldWidth record the
	 * constant key their property reports.
	 */
	public static final String CONST_PREFIX = "@const/";

	/**
	 * importFrom skips these attribute names when copying a parent's pairs into a child, so each
	 * element sets them for itself. Styles are applied with ignoreCascading true and copy them
	 * anyway.
	 */
	public static final String[] NON_CASCADING = { "actionID", "align", "backgroundColor", "backgroundImage",
			"backgroundNineSliceInsetPxs", "borderColor", "borderThickness", "cornerRadius", "distribute",
			"equallySized", "expandable", "height", "margin", "marginBottom", "marginLeft", "marginRight", "marginTop",
			"markupEdit", "markupSaveCancel", "markupSelection", "markupTitle", "padding", "qualifiers", "styleNames",
			"width", "debugColor1" };

	/**
	 * The shared default for barProps and gaugeProps. Importing either attribute assigns a new
	 * HashSet, so this class never writes into the shared set.
	 */
	private static final Set<String> EMPTY_PROPS = new HashSet<>();

	/**
	 * Each constructor call takes the current value and increments it, so the ids of objects
	 * created in one process run 0, 1, 2 and so on.
	 */
	private static long instanceCounter = 0;

	/**
	 * Keeps an element only when it carries the given form factor, the given orientation and the
	 * required state qualifier, and does not carry ignore. For example, with small, portrait and
	 * maintenance false, an element with [portrait, readOnly, small, body] is kept and one with
	 * [landscape, readOnly, small, body] is dropped. An element whose qualifiers were never
	 * normalized and are still empty matches nothing. A null formfactor from getFormFactor also
	 * matches nothing, because equals(null) is false.
	 */
	public static CascadingGML[] getFilteredElements(CascadingGML[] elements, String formfactor, String orientation,
			boolean maintenance, int fillWeight) {
		ArrayList<CascadingGML> tempList = new ArrayList<CascadingGML>();
		String requiredStateQual = ((maintenance) ? QUAL_MAINTENANCE : QUAL_READ_ONLY);
		for (CascadingGML curElement : elements) {
			if (curElement.hasQualifier(formfactor) && curElement.hasQualifier(orientation)
					&& curElement.hasQualifier(requiredStateQual) && !curElement.hasQualifier(QUAL_IGNORE)) {
				tempList.add(curElement);
			}
		}

		CascadingGML[] result = new CascadingGML[tempList.size()];
		tempList.toArray(result);

		return result;
	}

	/**
	 * Asks the application provider for small first, then medium, then large, and the first true
	 * answer wins. If none of the three answers true, the result is null.
	 */
	public static String getFormFactor(Context context) {
		String formFactor = null;
		if (AndroidApplicationProvider.getInstance().isSmallScreen(context)) {
			formFactor = QUAL_SMALL;
		} else if (AndroidApplicationProvider.getInstance().isMediumScreen(context)) {
			formFactor = QUAL_MEDIUM;
		} else if (AndroidApplicationProvider.getInstance().isLargeScreen(context)) {
			formFactor = QUAL_LARGE;
		}
		return formFactor;
	}

	/**
	 * Only ORIENTATION_LANDSCAPE maps to landscape; every other configuration value, including
	 * undefined, is treated as portrait.
	 */
	public static String getOrientation(Context context) {
		String orientation;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = QUAL_LANDSCAPE;
		} else {
			orientation = QUAL_PORTRAIT;
		}
		return orientation;
	}

	private long instanceId;

	public boolean barAnimate = true;
	public StringProperty barBackColor;
	public StringProperty barForeColor;
	public StringProperty barBorderColor;
	public Double barMaxValue;
	public Double barMinValue;
	public StringProperty barOrientation;
	/**
	 * Filled from a comma-separated list trimmed by parseQualifiers. Duplicate names collapse into
	 * one set entry.
	 */
	public Set<String> barProps = EMPTY_PROPS;
	public boolean barDrawBack;
	public boolean barReverse;
	public boolean strictMode;
	public StringProperty barValueColor;
	public StringProperty barValueFormat;
	public StringProperty barValuePlacement;
	public Double barValueCenterX;
	public Double barValueCenterY;
	public boolean equallySized = false;
	public boolean gaugeAnimate = true;
	public StringProperty gaugeImageURL;
	public StringProperty gaugeImageMode;
	public Set<String> gaugeProps = EMPTY_PROPS;
	public StringProperty gaugePointerColor;
	public StringProperty gaugePointerStyle;
	public StringProperty gaugeValueColor;
	public StringProperty gaugeValueFormat;
	public StringProperty gaugeValuePlacement;
	public boolean gaugeReverse;
	public Double gaugePointerHorizontalLength;
	public Double gaugePointerVerticalLength;
	public Double gaugePointerPivotX;
	public Double gaugePointerPivotY;
	public Integer gaugeMaxDegrees;
	public Integer gaugeMinDegrees;
	public Double gaugeMaxValue;
	public Double gaugeMinValue;
	public Double gaugeValueCenterX;
	public Double gaugeValueCenterY;
	public SizeProperty gaugeHeight;
	public SizeProperty gaugeWidth;
	public SizeProperty barBorderThickness;
	public SizeProperty barHeight;
	public SizeProperty barValueWidth;
	public SizeProperty barValueTextSize;
	public SizeProperty barWidth;
	public SizeProperty gaugePointerThickness;
	public SizeProperty gaugeValueWidth;
	public SizeProperty gaugeValueTextSize;
	public SizeProperty labelSize;
	public StringProperty labelValueSeparator;

	/**
	 * validate rejects an actionID when an ancestor already has one or is an alist, so each branch
	 * of the tree carries at most one.
	 */
	public StringProperty actionID;
	/**
	 * A null value means the default, which depends on orientation: left for vertical and center
	 * for horizontal (see isAlignLeft and isAlignCenter).
	 */
	private StringProperty align;

	public StringProperty backgroundColor;

	public StringProperty backgroundImage;

	/**
	 * Built from exactly four comma-separated integers in the backgroundNineSliceInsetPxs
	 * attribute, passed to the insets constructor in the order written.
	 */
	public BitmapUtils.NinePatchInsets backgroundNinePatchInsets;
	public StringProperty borderColor;

	public SizeProperty borderThickness;
	/**
	 * validate requires these conditional settings on a conditional element: a property, an
	 * operator, and exactly one of the two operands.
	 */
	public StringProperty conditionalProperty;
	public StringProperty conditionalOperator;
	public StringProperty conditionalOperandConstant;
	public StringProperty conditionalOperandProperty;
	public SizeProperty cornerRadius;
	public StringProperty dataColor;
	public SizeProperty dataSize;
	public StringProperty[] dataStyle;
	public boolean debugColor;
	public boolean debugColor1;
	/**
	 * A null value means the default: left for horizontal and top for vertical (see
	 * isDistributeLeft and isDistributeTop).
	 */
	private StringProperty distribute;
	public FieldWidthProperty editTextWidth;
	public FieldWidthProperty editValueWidth;
	public WidthProperty labelWidth;
	public StringProperty editBackgroundColor;
	public StringProperty[] editStyle;
	public StringProperty editTextColor;
	public StringProperty expandable;
	public WidthProperty constWidth;
	public StringProperty initialZoom;
	public SizeProperty height;
	public StringProperty[] labelStyle;
	public boolean imageAnnotate;
	public StringProperty imageBorderColor;
	public SizeProperty imageBorderThickness;
	public StringProperty imageMask;
	public boolean imagePreviewOnTap;

	public StringProperty labelColor;
	/**
	 * Starts as left. The labelPlacement attribute, or the showLabel boolean, replaces it with
	 * left or none.
	 */
	public StringProperty labelPlacement = new StringProperty(this, LABEL_PLACEMENT_LEFT);
	public StringProperty lineColor = new StringProperty(this, "#000000");
	public SizeProperty lineThickness = new SizeProperty(Integer.valueOf(1), SizeProperty.Type.px);
	public StringProperty[] listAlternatingColors;
	public boolean markupEdit = false;
	public boolean markupSaveCancel = false;
	public boolean markupSelection = false;
	public boolean markupTitle = false;
	/**
	 * 1 means vertical and 0 means horizontal, and the default is vertical. The align, distribute
	 * and percent-width rules in validate all branch on this value.
	 */
	public Integer orientation = 1;
	/**
	 * Starts empty, which getFilteredElements matches against nothing until normalizeQualifiers
	 * has added the default groups.
	 */
	public String[] qualifiers = new String[0];

	public boolean softWidth = true;
	public SizeProperty textSize = DEFAULT_TEXT_SIZE;
	public StringProperty textColor;
	public StringProperty[] textStyle;
	/**
	 * Private so that callers go through getValueWidth, which substitutes
	 * FieldWidthProperty.DEFAULT while this is null.
	 */
	private FieldWidthProperty valueWidth;
	public WidthProperty width;

	/**
	 * These are the comma-separated size lists from imageSize, margin and padding. The getters
	 * read the resolved margin and padding arrays as index 0 top, 1 right, 2 bottom and 3 left.
	 */
	private SizeProperty[] imageSizes;
	private SizeProperty[] margins;
	private SizeProperty[] paddings;
	/**
	 * Single-side margin overrides; when set, each takes precedence over the matching entry of the
	 * margin list.
	 */
	private SizeProperty marginBottomSize;
	private SizeProperty marginLeftSize;
	private SizeProperty marginRightSize;
	private SizeProperty marginTopSize;
	/**
	 * The children in the order addElement received them. The tree walks in validate,
	 * normalizeQualifiers, collectQualifiers and applyPropertyFilter follow this order.
	 */
	private ArrayList<CascadingGML> elements = new ArrayList<CascadingGML>();
	/**
	 * The raw name and value of every attribute that parsed successfully, in import order.
	 * importFrom replays these into children and styled elements, so cascaded values pass on down
	 * the tree.
	 */
	private ArrayList<AttributePair> attributePairs = new ArrayList<AttributePair>();
	private ArrayList<String> constantKeys = new ArrayList<String>();

	private TopGML topGML;

	/**
	 * Each element takes the next id from the static counter, so ids reflect creation order.
	 */
	public CascadingGML(TopGML topGML) {
		this.topGML = topGML;
		instanceId = instanceCounter++;
	}

	/**
	 * Copies the child list into a new array on every call. Changing the array does not change the
	 * children, and the tree walks below iterate over such a copy.
	 */
	public CascadingGML[] getElements() {
		CascadingGML[] e = new CascadingGML[elements.size()];
		elements.toArray(e);
		return e;
	}

	public long getID() {
		return instanceId;
	}

	public Integer[] getImageSize() {
		return SizeProperty.resolveImageSizeArray(imageSizes);
	}

	private Integer[] getMarginValues() {
		return SizeProperty.resolveMarginsArray(margins);
	}

	/**
	 * The marginBottom override wins when present; otherwise the value comes from index 2 of the
	 * resolved margin list. The other three margin getters follow the same pattern with their own
	 * indices.
	 */
	public Integer getMarginBottom() {
		return (marginBottomSize != null) ? marginBottomSize.asPixels() : getMarginValues()[2];
	}

	public Integer getMarginLeft() {
		return (marginLeftSize != null) ? marginLeftSize.asPixels() : getMarginValues()[3];
	}

	public Integer getMarginRight() {
		return (marginRightSize != null) ? marginRightSize.asPixels() : getMarginValues()[1];
	}

	public Integer getMarginTop() {
		return (marginTopSize != null) ? marginTopSize.asPixels() : getMarginValues()[0];
	}

	private Integer[] getPaddingValues() {
		return SizeProperty.resolveMarginsArray(paddings);
	}

	/**
	 * Unlike margins, padding has no single-side overrides, so every side comes only from the
	 * padding list.
	 */
	public Integer getPaddingBottom() {
		return getPaddingValues()[2];
	}

	public Integer getPaddingLeft() {
		return getPaddingValues()[3];
	}

	public Integer getPaddingRight() {
		return getPaddingValues()[1];
	}

	public Integer getPaddingTop() {
		return getPaddingValues()[0];
	}

	public TopGML getTopGML() {
		return topGML;
	}

	public FieldWidthProperty getValueWidth() {
		return (valueWidth == null) ? FieldWidthProperty.DEFAULT : valueWidth;
	}

	/**
	 * Each of these type probes returns false at this level. importAttribute, validate and the
	 * tree walks branch on their answers, so an element type that must pass those checks has to
	 * answer true to the matching probe.
	 */
	public boolean isTop() {
		return false;
	}

	public boolean isAndroid() {
		return false;
	}

	public boolean isIOS(){
		return false;
	}

	public boolean isConditional() {
		return false;
	}

	public boolean isConstant() {
		return false;
	}

	public boolean isDetail() {
		return false;
	}

	public boolean isFormList() {
		return false;
	}

	public boolean isList() {
		return false;
	}

	public boolean isListType() {
		return false;
	}

	public boolean isLine() {
		return false;
	}

	public boolean isDiv() {
		return false;
	}

	public boolean isAlist() {
		return false;
	}

	public boolean isPlist() {
		return false;
	}

	public boolean isStyle() {
		return false;
	}

	public boolean isTableList() {
		return false;
	}

	/**
	 * Left is chosen either explicitly or by default when align is unset on a vertical element. An
	 * unset align on a horizontal element reads as center instead.
	 */
	public boolean isAlignLeft() {
		return ((align == null && orientation == 1) || (align != null && align.getValue().equals(ALIGN_LEFT)));
	}

	public boolean isAlignRight() {
		return (align != null && align.getValue().equals(ALIGN_RIGHT));
	}

	public boolean isAlignCenter() {
		return ((align == null && orientation == 0) || (align != null && align.getValue().equals(ALIGN_CENTER)));
	}

	public boolean isAlignTop() {
		return (align != null && align.getValue().equals(ALIGN_TOP));
	}

	public boolean isAlignBottom() {
		return (align != null && align.getValue().equals(ALIGN_BOTTOM));
	}

	/**
	 * Left is the default for an unset distribute on a horizontal element, and top
	 * (isDistributeTop) is the default on a vertical one.
	 */
	public boolean isDistributeLeft() {
		return ((distribute == null && orientation == 0) || (distribute != null && distribute.getValue().equals(
				DISTRIBUTE_LEFT)));
	}

	public boolean isDistributeRight() {
		return (distribute != null && distribute.getValue().equals(DISTRIBUTE_RIGHT));
	}

	public boolean isDistributeCenter() {
		return (distribute != null && distribute.getValue().equals(DISTRIBUTE_CENTER));
	}

	public boolean isDistributeTop() {
		return ((distribute == null && orientation == 1) || (distribute != null && distribute.getValue().equals(
				DISTRIBUTE_TOP)));
	}

	public boolean isDistributeBottom() {
		return (distribute != null && distribute.getValue().equals(DISTRIBUTE_BOTTOM));
	}

	public boolean isDistributeEven() {
		return (distribute != null && distribute.getValue().equals(DISTRIBUTE_EVEN));
	}

	public boolean isDistributeFull() {
		return (distribute != null && distribute.getValue().equals(DISTRIBUTE_FULL));
	}

	/**
	 * Both expandable checks read "both" as including their own direction; an unset value means
	 * not expandable.
	 */
	public boolean isExpandableHorizontal() {
		return (expandable != null && (expandable.getValue().equals(EXPANDABLE_HORIZONTAL) || expandable.getValue()
				.equals(EXPANDABLE_BOTH)));
	}

	public boolean isExpandableVertical() {
		return (expandable != null && (expandable.getValue().equals(EXPANDABLE_VERTICAL) || expandable.getValue()
				.equals(EXPANDABLE_BOTH)));
	}

	/**
	 * Calling equals on the constant keeps these checks from failing if the property's value is
	 * null.
	 */
	public boolean isLabelPlacementLeft() {
		return LABEL_PLACEMENT_LEFT.equals(labelPlacement.getValue());
	}

	public boolean isLabelPlacementNone() {
		return LABEL_PLACEMENT_NONE.equals(labelPlacement.getValue());
	}

	// ------------------
	// Public Methods
	// ------------------

	public void addElement(CascadingGML element, String styleNames) throws GMLException {
		// The child first takes the parent's cascading pairs and then each named style's pairs,
		// all pairs of a style included. Because imports simply assign fields, parent values land
		// first, each style overrides them, and a later style in the list overrides an earlier
		// one. Style names that are not in the top-level style map are skipped silently.
		elements.add(element);
		element.importFrom(this, false);

		String[] sn = parseList(styleNames);
		for (String styleName : sn) {
			StyleGML styleGml = (StyleGML) getTopGML().getStyles().get(styleName);
			if (styleGml != null) {
				element.importFrom(styleGml, true);
			}
		}
	}

	/**
	 * Snapshots the current children into an array and applies the static qualifier filter to
	 * them.
	 */
	public CascadingGML[] getFilteredElements(String formfactor, String orientation, boolean maintenance,
			int fillWeight) {
		CascadingGML[] elements = new CascadingGML[this.elements.size()];
		this.elements.toArray(elements);
		return getFilteredElements(elements, formfactor, orientation, maintenance, fillWeight);
	}

	/**
	 * An exact, case-sensitive match against the current qualifiers, which after
	 * normalizeQualifiers include the added defaults.
	 */
	public boolean hasQualifier(String qual) {
		boolean found = false;
		for (String curString : qualifiers) {
			if (curString.equals(qual)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public boolean hasQualifier(QualifierSet qualifierSet) {
		return qualifierSet.hasAllQualifiers(qualifiers);
	}

	/**
	 * A copy of the qualifiers, taken on the first call to hasUnexpandedQualifier and never
	 * refreshed afterwards. It holds the author's list only if that first call comes before
	 * normalizeQualifiers adds the defaults.
	 */
	public String[] fOriginalqualifiers = null;

	/**
	 * Searches the snapshot rather than the live array, so qualifiers added or replaced after the
	 * first call are not seen.
	 */
	public boolean hasUnexpandedQualifier(String qual) {
		boolean found = false;
		if (fOriginalqualifiers == null) {
			fOriginalqualifiers = new String[qualifiers.length];
			System.arraycopy(qualifiers, 0, fOriginalqualifiers, 0, qualifiers.length);
		}
		for (String curString : fOriginalqualifiers) {
			if (curString.equals(qual)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Delegates with isInherited true; cascaded and styled imports from importFrom pass false.
	 */
	public void importAttribute(String name, String value) throws GMLException {
		importAttribute(name, value, true);
	}

	public void importAttribute(String name, String value, Boolean isInherited) throws GMLException {

		// This check runs before the try block, so a deprecated name always throws, whatever the
		// strictMode setting.
		for (String curAttr : getDeprecatedAttributes()) {
			if (curAttr.equals(name)) {
				throw new GMLException(String.format("The %s property is not allowed for a %s", name, this.getClass()
						.getName()));
			}
		}

		// A GMLException raised inside this block leaves the pair unrecorded and is rethrown only
		// when strictMode is already true. Because strictMode is itself an attribute, order
		// matters: with "strictMode" before "align=diagonal" the bad align throws, while in the
		// reverse order it is dropped silently. A NumberFormatException is always rethrown, with
		// the attribute name added.
		try {
			switch (name) {
			case "barAnimate":
				barAnimate = parseBoolean(value);
				break;
			case "barBackColor":
				barBackColor = parseColor(value, name);
				break;
			case "barForeColor":
				barForeColor = parseColor(value, name);
				break;
			case "barBorderColor":
				barBorderColor = parseColor(value, name);
				break;
			case "barMaxValue":
				barMaxValue = parseDouble(value, name);
				break;
			case "barMinValue":
				barMinValue = parseDouble(value, name);
				break;
			case "barOrientation":
				barOrientation = parseBarOrientation(value, name);
				break;
			case "barProps":
				// Entries are split on commas and trimmed. An empty value throws before the field
				// is replaced, so the previous set is kept.
				barProps = new HashSet<>(Arrays.asList(parseQualifiers(value)));
				break;
			case "barDrawBack":
				barDrawBack = parseBoolean(value);
				break;
			case "barReverse":
				barReverse = parseBoolean(value);
				break;
			case "barValueColor":
				barValueColor = parseColor(value, name);
				break;
			case "barValueFormat":
				barValueFormat = new StringProperty(this, value);
				break;
			case "barValuePlacement":
				barValuePlacement = parseValuePlacement(value, name);
				break;
			case "barValueCenterX":
				barValueCenterX = parseDouble(value, name);
				break;
			case "barValueCenterY":
				barValueCenterY = parseDouble(value, name);
				break;
			case "equallySized":
				equallySized = parseBoolean(value);
				break;
			case "gaugeAnimate":
				gaugeAnimate = parseBoolean(value);
				break;
			case "gaugeImageURL":
				gaugeImageURL = new StringProperty(this, value);
				break;
			case "gaugeImageMode":
				gaugeImageMode = parseGaugeImageMode(value, name);
				break;
			case "gaugeProps":
				gaugeProps = new HashSet<>(Arrays.asList(parseQualifiers(value)));
				break;
			case "gaugePointerColor":
				gaugePointerColor = parseColor(value, name);
				break;
			case "gaugePointerStyle":
				gaugePointerStyle = parsePointerStyle(value, name);
				break;
			case "gaugeValueColor":
				gaugeValueColor = parseColor(value, name);
				break;
			case "gaugeValueFormat":
				gaugeValueFormat = new StringProperty(this, value);
				break;
			case "gaugeValuePlacement":
				gaugeValuePlacement = parseValuePlacement(value, name);
				break;
			case "gaugeReverse":
				gaugeReverse = parseBoolean(value);
				break;
			case "gaugePointerHorizontalLength":
				gaugePointerHorizontalLength = parseDouble(value, name);
				break;
			case "gaugePointerVerticalLength":
				gaugePointerVerticalLength = parseDouble(value, name);
				break;
			case "gaugePointerPivotX":
				gaugePointerPivotX = parseDouble(value, name);
				break;
			case "gaugePointerPivotY":
				gaugePointerPivotY = parseDouble(value, name);
				break;
			case "gaugeMaxDegrees":
				// Integer.parseInt failures become a NumberFormatException, which the catch below
				// rewraps and rethrows even when strictMode is off.
				gaugeMaxDegrees = parseInteger(value);
				break;
			case "gaugeMinDegrees":
				gaugeMinDegrees = parseInteger(value);
				break;
			case "gaugeMaxValue":
				gaugeMaxValue = parseDouble(value, name);
				break;
			case "gaugeMinValue":
				gaugeMinValue = parseDouble(value, name);
				break;
			case "gaugeValueCenterX":
				gaugeValueCenterX = parseDouble(value, name);
				break;
			case "gaugeValueCenterY":
				gaugeValueCenterY = parseDouble(value, name);
				break;
			case "gaugeHeight":
				gaugeHeight = parseSize(value);
				break;
			case "gaugeWidth":
				gaugeWidth = parseSize(value);
				break;
			case "barBorderThickness":
				barBorderThickness = parseSize(value);
				break;
			case "barHeight":
				barHeight = parseSize(value);
				break;
			case "barWidth":
				barWidth = parseSize(value);
				break;
			case "gaugePointerThickness":
				gaugePointerThickness = parseSize(value);
				break;
			case "gaugeValueWidth":
				gaugeValueWidth = parseSize(value);
				break;
			case "gaugeValueTextSize":
				gaugeValueTextSize = parseSize(value);
				break;
			case "barValueWidth":
				barValueWidth = parseSize(value);
				break;
			case "barValueTextSize":
				barValueTextSize = parseSize(value);
				break;
			case "labelSize":
				labelSize = parseSize(value);
				break;
			case "listAlternatingColors":
				// On other element types the value is silently not applied, but the pair is still
				// recorded below and so cascades to children, where a list type will apply it.
				if (isTop() || isListType()) {
					listAlternatingColors = parseColors(value, name);
				}
				break;
			// Reached only when getDeprecatedAttributes leaves this name out. The colors are
			// stored, but the throw means the pair is never recorded, and the error surfaces only
			// in strict mode.
			case "alternatingColors":
				listAlternatingColors = parseColors(value, "alternatingColors");
				throw new GMLException("alternatingColors is deprecated, use listAlternatingColors");
			case "actionID":
				actionID = new StringProperty(this, value);
				break;
			case "align":
				align = parseChoice(value, ALIGN_ARRAY);
				break;
			case "backgroundColor":
				backgroundColor = parseColor(value, name);
				break;
			case "backgroundImage":
				backgroundImage = new StringProperty(this, value);
				break;
			case "backgroundNineSliceInsetPxs":
				backgroundNinePatchInsets = parseNinePatchInsets(value);
				break;
			case "borderColor":
				borderColor = parseColor(value, name);
				break;
			case "borderThickness":
				borderThickness = parseSize(value);
				break;

			case "cornerRadius":
				cornerRadius = parseSize(value);
				break;

			case "initialZoom":
				initialZoom = new StringProperty(this, value);
				break;
			case "dataSize":
				dataSize = parseSize(value);
				break;
			case "dataStyle":
				dataStyle = parseStyles(value);
				break;
			case "dataColor":
				dataColor = parseColor(value, name);
				break;
			case "debugColor":
				debugColor = parseBoolean(value);
				break;
			case "debugColor1":
				debugColor1 = parseBoolean(value);
				break;
			case "distribute":
				distribute = parseChoice(value, DISTRIBUTE_ARRAY);
				break;
			case "constWidth":
				constWidth = parseWidth(value);
				break;
			case "labelWidth":
				labelWidth = parseWidth(value);
				break;
			case "editBackgroundColor":
				editBackgroundColor = parseColor(value, name);
				break;
			case "editStyle":
				editStyle = parseStyles(value);
				break;
			case "editTextColor":
				editTextColor = parseColor(value, name);
				break;
			case "editTextWidth":
				editTextWidth = parseFieldWidth(value);
				break;
			case "editValueWidth":
				editValueWidth = parseFieldWidth(value);
				break;
			case "expandable":
				expandable = parseChoice(value, new String[] { EXPANDABLE_HORIZONTAL, EXPANDABLE_VERTICAL,
						EXPANDABLE_BOTH });
				break;
			case "height":
				// This throws a NumberFormatException rather than a GMLException, so the catch
				// below rethrows it whatever the strictMode setting.
				if (value != null && value.indexOf("%") > -1) {
					throw new NumberFormatException("'%' height is not currently supported.  Please use an integer value instead.");
				}
				height = parseSize(value);
				break;
			case "labelStyle":
				labelStyle = parseStyles(value);
				break;
			case "imageAnnotate":
				imageAnnotate = parseBoolean(value);
				break;
			case "imageBorderColor":
				imageBorderColor = parseColor(value, name);
				break;
			case "imageBorderThickness":
				imageBorderThickness = parseSize(value);
				break;
			case "imageMask":
				imageMask = parseChoice(value, new String[] { IMAGE_MASK_NONE, IMAGE_MASK_CIRCLE, IMAGE_MASK_ROUNDED });
				break;
			case "imagePreviewOnTap":
				imagePreviewOnTap = parseBoolean(value);
				break;
			case "imageSize":
				imageSizes = parseSizes(value);
				break;
			case "margin":
				margins = parseSizes(value);
				break;
			case "marginBottom":
				marginBottomSize = parseSize(value);
				break;
			case "marginLeft":
				marginLeftSize = parseSize(value);
				break;
			case "marginRight":
				marginRightSize = parseSize(value);
				break;
			case "marginTop":
				marginTopSize = parseSize(value);
				break;
			case "labelColor":
				labelColor = parseColor(value, name);
				break;
			case "labelPlacement":
				labelPlacement = parseChoice(value, new String[] { LABEL_PLACEMENT_NONE, LABEL_PLACEMENT_LEFT });
				break;
			case "labelValueSeparator":
				labelValueSeparator = new StringProperty(this, value);
				break;
			case "lineColor":
				lineColor = parseColor(value, name);
				break;
			case "lineThickness":
				lineThickness = parseSize(value);
				break;
			case "markupEdit":
				// Unlike listAlternatingColors, these markup flags throw on the wrong element
				// type. The pair is therefore neither applied nor recorded, and the error surfaces
				// only in strict mode.
				if (this instanceof DetailGML) {
					markupEdit = parseBoolean(value);
				} else {
					throw new GMLException("markupEdit is only valid on detail");
				}
				break;
			case "markupSaveCancel":
				if (this instanceof DetailGML) {
					markupSaveCancel = parseBoolean(value);
				} else {
					throw new GMLException("markupSaveCancel is only valid on detail");
				}
				break;
			case "markupSelection":
				if (isListType()) {
					markupSelection = parseBoolean(value);
				} else {
					throw new GMLException("markupSelection is only valid on a type of list");
				}
				break;
			case "markupTitle":
				if (this instanceof DetailGML || this instanceof ListGML) {
					markupTitle = parseBoolean(value);
				} else {
					throw new GMLException("markupTitle is only valid on detail or list");
				}
				break;
			case "orientation":
				orientation = parseOrientation(value);
				break;
			case "padding":
				paddings = parseSizes(value);
				break;
			case "qualifiers":
				// Replaces, not merges, any qualifiers set earlier, including cascaded ones.
				qualifiers = parseQualifiers(value);
				break;
			case "showLabel":
				// true maps to label placement left and false to none. Any other text fails in
				// parseBoolean and leaves labelPlacement unchanged.
				if(parseBoolean(value))
					labelPlacement = new StringProperty(this, LABEL_PLACEMENT_LEFT);
				else
					labelPlacement = new StringProperty(this, LABEL_PLACEMENT_NONE);
				break;
			case "softWidth":
				softWidth = parseBoolean(value);
				break;
			case "strictMode":
				strictMode = parseBoolean(value);
				break;
			// Accepted so that it does not reach the unrecognized-property error, but nothing is
			// parsed here. It is still recorded, and because it is non-cascading only styled
			// imports pass it on.
			case "styleNames":
				break;
			case "textSize":
				textSize = parseSize(value);
				break;
			case "textStyle":
				textStyle = parseStyles(value);
				break;
			case "textColor":
				textColor = parseColor(value, name);
				break;
			case "valueWidth":
				valueWidth = parseFieldWidth(value);
				break;
			case "width":
				width = parseWidth(value);
				break;

			// Unknown names are ignored unless strictMode is on, and they are never recorded, so
			// they never cascade.
			default:
				throw new GMLException("Unrecognized property: " + name);
			}

			// Recording only after a successful parse means importFrom replays just the values
			// that were accepted here.
			attributePairs.add(new AttributePair(name, value));

		} catch (GMLException gmlEx) {
			if (strictMode) {
				throw gmlEx;
			}
		} catch (java.lang.NumberFormatException nfEx) {
			throw new NumberFormatException("Error parsing property \"" + name + "\"  : " + nfEx.getMessage());
		}
	}

	/**
	 * A null source does nothing. Each replayed pair runs through this element's own
	 * importAttribute, so this element's strictMode decides whether a bad pair throws, and
	 * accepted pairs join this element's list for its own children.
	 */
	public void importFrom(CascadingGML source, boolean ignoreCascading) throws GMLException {
		if (source != null) {
			for (AttributePair curPair : source.attributePairs) {
				if (isCascading(curPair.attributeName) || ignoreCascading) {
					importAttribute(curPair.attributeName, curPair.attributeValue, false);
				}
			}
		}
	}

	// ------------------
	// Protected Methods
	// ------------------

	protected void collectQualifiers(ArrayList<String> list) {
		// Despite the name, this gathers the "@const/" keys of this element and then of each
		// child, depth first. An element marked ignore contributes nothing, and neither does its
		// subtree. Duplicate keys are kept.
		if (!hasQualifier(QUAL_IGNORE)) {
			for (String constKey : constantKeys) {
				list.add(constKey);
			}

			CascadingGML[] elements = this.getElements();
			for (CascadingGML element : elements) {
				element.collectQualifiers(list);
			}
		}
	}

	/**
	 * A plist contributes its property names and its children are not visited; any other element
	 * only recurses into its children.
	 */
	protected void collectPropertyNames(ArrayList<String> list) {
		if (this.isPlist()) {
			Collections.addAll(list, ((PlistGML) this).propertyNames);
		} else {
			CascadingGML[] elements = this.getElements();
			for (CascadingGML element : elements) {
				element.collectPropertyNames(list);
			}
		}
	}

	/**
	 * A new list is built on every call, and importAttribute calls this once for each attribute.
	 */
	protected ArrayList<String> getDeprecatedAttributes() {

		ArrayList<String> result = new ArrayList<String>();
		result.add("alternatingColors"); // old name for list alternating colors
		return result;
	}

	/**
	 * A null value fails inside parseChoice, so the equals call below never sees null. Surrounding
	 * spaces are allowed, so " true " yields true.
	 */
	protected Boolean parseBoolean(String value) throws GMLException {
		value = trimValue(value);
		parseChoice(value, new String[] { BOOL_FALSE, BOOL_TRUE });
		return value.equals(BOOL_TRUE);
	}

	protected StringProperty parseColor(String value, String attributeName) throws GMLException {
		boolean isError = true;
		value = trimValue(value);
		if (value != null) {
			if (value.startsWith(CONST_PREFIX)) {
				constantKeys.add(value);
				isError = false;
			} else if (value.length() > 1 && value.length() <= 7 && value.charAt(0) == '#') {
				isError = false;
				for (int i = 1; i < value.length(); i++) {
					char c = value.toLowerCase(Locale.US).charAt(i);
					if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
						isError = true;
					}
				}
			}
		}

		if (isError) {
			if (attributeName != null) {
				throw new GMLException("Invalid color (" + attributeName + "): " + value);
			} else {
				throw new GMLException("Invalid color: " + value);
			}
		}

		return new StringProperty(this, value);
	}

	protected StringProperty[] parseColors(String colorList, String attributeName) throws GMLException {
		if (colorList == null || colorList.isEmpty()) {
			throw new GMLException("Empty attribute ignored");
		}

		String[] colorSplit = colorList.split(",");
		StringProperty[] colorValues = new StringProperty[colorSplit.length];

		int i = 0;
		for (String curColor : colorSplit) {
			curColor = trimValue(curColor);
			if (curColor.startsWith(CONST_PREFIX)) {
				constantKeys.add(curColor);
			} else {
				parseColor(curColor, attributeName);
			}
			colorValues[i++] = new StringProperty(this, curColor);
		}
		return colorValues;
	}

	/**
	 * After trimming, the value must be a constant reference or an exact, case-sensitive match
	 * among validValues. Null and empty values are always rejected.
	 */
	protected StringProperty parseChoice(String value, String[] validValues) throws GMLException {
		boolean isError = true;

		value = trimValue(value);
		if (value == null || value.isEmpty()) {
			isError = true;
		} else if (value.startsWith(CONST_PREFIX)) {
			isError = false;
			constantKeys.add(value);
		} else {
			for (String curString : validValues) {
				if (curString.equals(value)) {
					isError = false;
					break;
				}
			}
		}

		if (isError) {
			throwInvalidValue(value, validValues);
		}

		return new StringProperty(this, value);
	}

	/**
	 * Null or empty input gives an empty array. Otherwise entries are split on commas and trimmed,
	 * so "a,,b" keeps an empty middle entry; String.split drops trailing empty strings, so "a,b,"
	 * gives only two entries.
	 */
	protected String[] parseList(String listValue) {
		String[] result;
		if (listValue == null || listValue.isEmpty()) {
			result = new String[0];
		} else {
			String[] split = listValue.split(",");
			result = new String[split.length];
			int i = 0;
			for (String entry : split) {
				result[i++] = trimValue(entry);
			}
		}

		return result;
	}

	/**
	 * Threads one flag through the filtered tree in child order. While it is true, the first plist
	 * that holds *all or *remaining expands it and returns false, and later plists only drop those
	 * anchors. The flag is read once per plist, so a plist that holds both anchors expands both.
	 * For example, with available properties [a, b, c], omitted [a] and plist names [x,
	 * *remaining], the names become [x, b, c]. The plist's names are rewritten in place, so a
	 * second pass finds no anchors.
	 */
	protected boolean applyPropertyFilter(ArrayList<String> propertyList, ArrayList<String> properties2Omit,
			String formfactor, String orientation, boolean maintenance, int fillWeight, boolean markFillAsCompleted) {

		boolean fillMarkedAsCompleted = markFillAsCompleted;
		if (this.isPlist()) {
			PlistGML plistGML = (PlistGML) this;
			ArrayList<String> tempList = new ArrayList<String>();

			if (markFillAsCompleted) {
				// we've not filtered any *all or *remaining anchors yet, so we should look for
				// them.
				for (String curPropertyStr : plistGML.propertyNames) {
					switch (curPropertyStr) {
					case ID_ALL:
						for (String curAvailableProperty : propertyList) {
							tempList.add(curAvailableProperty);
						}
						fillMarkedAsCompleted = false;
						break;
					case ID_REMAINING:
						fillMarkedAsCompleted = false;
						addNotIn(tempList, propertyList, properties2Omit);
						break;
					case ID_REPEAT:
						tempList.add(ID_REPEAT_EXTENDER_NAME);
						break;
					default:
						tempList.add(curPropertyStr);
						break;
					}
				}
			} else {
				// We've already filtered *all or *remaining - so we should no longer look for
				// them
				for (String curPropertyStr : plistGML.propertyNames) {
					if (!curPropertyStr.equals(ID_ALL) && !curPropertyStr.equals(ID_REMAINING)) {
						tempList.add(curPropertyStr);
					}
				}
			}

			// Create the string array of property names
			String[] resolvedPropertyNames = new String[tempList.size()];
			tempList.toArray(resolvedPropertyNames);
			plistGML.propertyNames = resolvedPropertyNames;
		} else {
			// Only children that pass the qualifier filter are visited, so plists hidden for this
			// screen neither consume nor receive the expansion.
			CascadingGML[] filteredElements = this.getFilteredElements(formfactor, orientation, maintenance, fillWeight);
			for (CascadingGML element : filteredElements) {
				fillMarkedAsCompleted = element.applyPropertyFilter(propertyList, properties2Omit, formfactor,
						orientation, maintenance, fillWeight, fillMarkedAsCompleted);
			}

		}

		return fillMarkedAsCompleted;
	}

	/**
	 * Detail and list-type elements keep their own qualifiers unchanged, but their children are
	 * still normalized. For example, [landscape, custom] becomes [custom, landscape, readOnly,
	 * maintenance, small, medium, large, body]: other names keep their place at the front, and
	 * each group gets its defaults when none of it is present. The hasQualifier checks read the
	 * old array until it is replaced at the end, and a repeated group name is written only once.
	 */
	protected void normalizeQualifiers() {
		// Rebuilds the orientation, edit state, form factor and header/body/footer
		// qualifiers, adding defaults for each group that is not set.
		if (!isDetail() && !isListType()) {
			ArrayList<String> newlist = new ArrayList<String>();

			// Keep only the qualifiers that are not handled below
			for (String qualifier : qualifiers) {
				if (!(qualifier.equals(QUAL_PORTRAIT) || qualifier.equals(QUAL_LANDSCAPE)
						|| qualifier.equals(QUAL_READ_ONLY) || qualifier.equals(QUAL_MAINTENANCE)
						|| qualifier.equals(QUAL_SMALL) || qualifier.equals(QUAL_MEDIUM) || qualifier.equals(QUAL_LARGE)
						|| qualifier.equals(QUAL_HEADER) || qualifier.equals(QUAL_BODY)
						|| qualifier.equals(QUAL_FOOTER) || qualifier.equals(QUAL_NODATA))) {
					newlist.add(qualifier);
				}
			}

			// -------------
			// Add portrait / landscape
			// -------------
			boolean hasOrientation = false;
			if (hasQualifier(QUAL_PORTRAIT)) {
				hasOrientation = true;
				newlist.add(QUAL_PORTRAIT);
			}

			if (hasQualifier(QUAL_LANDSCAPE)) {
				hasOrientation = true;
				newlist.add(QUAL_LANDSCAPE);
			}

			if (!hasOrientation) {
				newlist.add(QUAL_PORTRAIT);
				newlist.add(QUAL_LANDSCAPE);
			}

			// -------------
			// Add readOnly / maintenance
			// -------------
			boolean hasEditState = false;
			if (hasQualifier(QUAL_READ_ONLY)) {
				hasEditState = true;
				newlist.add(QUAL_READ_ONLY);
			}

			if (hasQualifier(QUAL_MAINTENANCE)) {
				hasEditState = true;
				newlist.add(QUAL_MAINTENANCE);
			}

			if (!hasEditState) {
				newlist.add(QUAL_READ_ONLY);
				newlist.add(QUAL_MAINTENANCE);
			}

			// -------------
			// Add form factor qualifiers ( small / medium / large )
			// -------------
			boolean hasFormFactors = false;
			if (hasQualifier(QUAL_SMALL)) {
				hasFormFactors = true;
				newlist.add(QUAL_SMALL);
			}

			if (hasQualifier(QUAL_MEDIUM)) {
				hasFormFactors = true;
				newlist.add(QUAL_MEDIUM);
			}

			if (hasQualifier(QUAL_LARGE)) {
				hasFormFactors = true;
				newlist.add(QUAL_LARGE);
			}

			if (!hasFormFactors) {
				newlist.add(QUAL_SMALL);
				newlist.add(QUAL_MEDIUM);
				newlist.add(QUAL_LARGE);
			}

			// -------------
			// Add body qualifiers ( header / body / footer / nodata )
			// -------------
			boolean hasHeaderBodyFooter = false;
			if (hasQualifier(QUAL_HEADER)) {
				hasHeaderBodyFooter = true;
				newlist.add(QUAL_HEADER);
			}

			if (hasQualifier(QUAL_BODY)) {
				hasHeaderBodyFooter = true;
				newlist.add(QUAL_BODY);
			}

			if (hasQualifier(QUAL_FOOTER)) {
				hasHeaderBodyFooter = true;
				newlist.add(QUAL_FOOTER);
			}

			if (hasQualifier(QUAL_NODATA)) {
				hasHeaderBodyFooter = true;
				newlist.add(QUAL_NODATA);
			}

			if (!hasHeaderBodyFooter) {
				newlist.add(QUAL_BODY);
			}

			// Reset qualifiers to new array
			qualifiers = new String[newlist.size()];
			newlist.toArray(qualifiers);

		}

		CascadingGML[] gmlElements = getElements();
		for (CascadingGML gmlElement : gmlElements) {
			gmlElement.normalizeQualifiers();
		}
	}

	/**
	 * Checks this element and then recurses into its children. level is the depth, hasActionID
	 * says an ancestor has an actionID, hasWidth says the parent is a detail, a list or has a
	 * width, and inHeaderOrFooter says an ancestor is marked header or footer. The first rule
	 * broken throws.
	 */
	protected void validate(int level, boolean hasActionID, boolean hasWidth, boolean inHeaderOrFooter)
			throws GMLException {

		// An alist counts as having an actionID, so it may not sit below an element that already
		// has one.
		if (hasActionID && (actionID != null || this.isAlist())) {
			throw new GMLException("A parent already has an actionID defined.");
		}
		if (isPlist()) {
			PlistGML plist = (PlistGML) this;
			if (plist.hasFiller() && plist.orientation == 1) {
				throw new GMLException("*filler may not be used in a vertical orientation.");
			}
		}

		// A special-100 width on a conditional is set to 100 and skips the other width checks.
		// Otherwise, a percent width below level 1 needs a parent with a width, and any width is
		// allowed only on a div, plist, alist or style.
		if (width != null) {
			if (isConditional() && ConditionalGML.isSpecial100(width)) {
				width.adjustRawSize(100);
			} else if (!hasWidth && level > 1 && width.isPercentDefinition()) {
				throw new GMLException("If specifying width as percent, parent must have width specified.");
			} else if (!isDiv() && !isAlist() && !isPlist() && !isStyle()) {
				throw new GMLException("Width is only allowed on a div, plist, alist or style.");
			}
		}

		if (editTextWidth != null && editTextWidth.isPercentDefinition()) {
			throw new GMLException("Percent sizing is not supported for the editTextWidth property.");
		}

		if (editValueWidth != null && editValueWidth.isPercentDefinition()) {
			throw new GMLException("Percent sizing is not supported for the editValueWidth property.");
		}

		if (valueWidth != null && valueWidth.isPercentDefinition()) {
			throw new GMLException("Percent sizing is not supported for the valueWidth property.");
		}

		if (height != null && (!isDiv() && !isAlist() && !isPlist() && !isStyle())) {
			throw new GMLException("Height is only allowed on a div, plist, alist or style.");
		}

		// A conditional may hold expandable only as a StringPropertyC; a plain parsed value is
		// rejected.
		if (expandable != null && isConditional() && !(expandable instanceof StringPropertyC)) {
			throw new GMLException("expandable may not be specified on a conditional");
		}

		// An unset align or distribute passes here, because the getters turn it into center and
		// left for horizontal. For example, align=left fails on a horizontal element.
		if (orientation == 0) {
			// horizontal

			if (!isAlignTop() && !isAlignCenter() && !isAlignBottom()) {
				throw new GMLException("align value must be top, bottom or center for a horizontal.");
			}

			if (!isDistributeLeft() && !isDistributeCenter() && !isDistributeRight() && !isDistributeEven()
					&& !isDistributeFull()) {
				throw new GMLException(
						"distribute value must be left, right, center, even or full for a horizontal.");
			}

		}
		// An unset align or distribute becomes left and top for vertical, so only explicit
		// horizontal-only values such as align=top fail here.
		if (orientation == 1) {
			// vertical

			if (!isAlignLeft() && !isAlignCenter() && !isAlignRight()) {
				throw new GMLException("align value must be left, right or center for a vertical.");
			}
			if (!isDistributeTop() && !isDistributeCenter() && !isDistributeBottom() && !isDistributeEven()
					&& !isDistributeFull()) {
				throw new GMLException("distribute value must be top, bottom, center, even or full for a vertical.");
			}
		}

		if (isExpandableHorizontal() && width != null) {
			throw new GMLException("expandableH and width are mutually exclusive.");
		}

		if (isExpandableVertical() && height != null) {
			throw new GMLException("expandableV and height are mutually exclusive.");
		}

		// Size lists with more than one value may not contain constants.
		if (hasMixedConstants(imageSizes))
			throw new GMLException("The imageSize property may not have a mix of constants and sizes.  "
					+ "Either specify a constant or a size, but not both.");
		if (hasMixedConstants(margins))
			throw new GMLException("The margin property may not have a mix of constants and sizes.  "
					+ "Either specify a constant or a size, but not both.");
		if (hasMixedConstants(paddings))
			throw new GMLException("The padding property may not have a mix of constants and sizes.  "
					+ "Either specify a constant or a size, but not both.");

		// Both checks use a one-qualifier QualifierSet, so an element that carries header or
		// footer and is deeper than level 2 fails.
		if ((hasQualifier(new QualifierSet(QUAL_HEADER)) || hasQualifier(new QualifierSet(QUAL_FOOTER))) && level > 2) {
			throw new GMLException("The header/footer qualifiers are only valid on divs "
					+ "which are a direct child of a detail or list.");
		}

		if (isConditional()) {
			if (conditionalProperty == null || conditionalOperator == null
					|| (conditionalOperandConstant == null && conditionalOperandProperty == null)) {
				throw new GMLException("Conditional must contain a property, operator and "
						+ "(operandConstant or operandProperty).");
			}

			if (conditionalOperandConstant != null && conditionalOperandProperty != null) {
				throw new GMLException("Conditional may not contain both operandConstant and "
						+ "operandProperty.  Use one or the other.");
			}

			if (inHeaderOrFooter && getTopGML().isList()) {
				throw new GMLException("Conditional may not be included in a header or footer of a list.");
			}
		}
		// These flags are widened for the children only after this element's own checks, which
		// used the values passed in.
		hasActionID = (hasActionID || actionID != null);
		inHeaderOrFooter = (inHeaderOrFooter || hasQualifier(QUAL_HEADER) || hasQualifier(QUAL_FOOTER));
		int percentTotal = 0;
		CascadingGML[] elements = getElements();
		// The first child that is not a line or style decides whether percent widths are in use,
		// and every later counted sibling must agree. Under vertical orientation the test is
		// always false, so this only bites when horizontal.
		Boolean ithinkThisIsPercentDefinition = null;
		for (CascadingGML curElement : elements) {
			if (!curElement.isLine() && !curElement.isStyle()) {
				// For example, a vertical parent with a 50% child fails, while 100% or a
				// conditional's special 100 passes.
				if (orientation == 1 && curElement.width != null && curElement.width.isPercentDefinition()
						&& curElement.width.getRawSize() != 100
						&& !ConditionalGML.isSpecial100(curElement.width)) {
					throw new GMLException("Vertical percent width children must be specified as 100%.");
				}

				// If the parent expands vertically too, then - no biggie.
				if (curElement.isExpandableVertical() && height == null && !isExpandableVertical()) {
					throw new GMLException("expandableV requires a height defined on it's parent.");
				}

				// Percent widths of horizontal children are added up. For example, 30% plus 70%
				// gives 100 and passes the check after the loop, while 30% plus 60% gives 90 and
				// fails.
				percentTotal = (orientation == 0 && curElement.width != null
						&& curElement.width.isPercentDefinition() == true) ? percentTotal
								+ curElement.width.getRawSize() : percentTotal;
				boolean isPercentDefinition = orientation == 0 && curElement.width != null
						&& (curElement.width.isPercentDefinition());
				if (ithinkThisIsPercentDefinition == null) {
					ithinkThisIsPercentDefinition = isPercentDefinition;
				} else if (ithinkThisIsPercentDefinition.booleanValue() != isPercentDefinition) {
					throw new GMLException("If a div has a percent based width, all of it's siblings must as well.");
				}

				if (curElement.isConditional()) {
					// A conditional is treated as the right-hand element when the parent is
					// vertical or the conditional is the only child.
					boolean isRightElement = orientation == 1 || getElements().length == 1;
					((ConditionalGML) curElement).updateExpandable(isRightElement);
				}
			}
			// Lines and styles skip the sibling checks above but are still validated recursively,
			// like every other child.
			curElement.validate(level + 1, hasActionID, isDetail() || isList() || width != null, inHeaderOrFooter);
		}

		if (percentTotal > 0 && percentTotal != 100) {
			throw new GMLException("If percent widths are used, horizontal elements must total to 100%.");
		}

	}

	// ------------------
	// Protected Methods
	// ------------------

	protected String trimValue(String value) {
		// Null passes through unchanged, so callers still need their own null checks.
		return (value != null) ? value.trim() : null;
	}

	// ------------------
	// Private Methods
	// ------------------

	private boolean isCascading(String attributeName) {
		// true unless the name appears in NON_CASCADING. The loop does not stop early, but the
		// result is the same either way.
		boolean result = true;
		for (String curString : NON_CASCADING) {
			if (curString.equals(attributeName)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Appends each source entry that does not appear in matchFilter, keeping source order and any
	 * duplicates in the source.
	 */
	private void addNotIn(ArrayList<String> target, ArrayList<String> source, ArrayList<String> matchFilter) {
		for (String curSourceString : source) {
			boolean found = false;
			for (String curMatchString : matchFilter) {
				if (curMatchString.equals(curSourceString)) {
					found = true;
					break;
				}
			}

			if (!found) {
				target.add(curSourceString);
			}
		}
	}

	private StringProperty parseBarOrientation(String value, String attributeName) throws GMLException {
		// The match is exact, with no trimming, so " vertical" fails. A null value makes the
		// String switch throw a NullPointerException, which the catch blocks in importAttribute do
		// not handle.
		switch (value) {
		case "horizontal":
			return new StringProperty(this, BAR_ORIENTATION_HORIZONTAL);
		case "vertical":
			return new StringProperty(this, BAR_ORIENTATION_VERTICAL);
		default:
			throw new GMLException("Bar orientation value (" + attributeName + ") must be horizontal or vertical.");
		}
	}

	private StringProperty parseValuePlacement(String value, String attributeName) throws GMLException {
		switch (value) {
		case "absolute":
			return new StringProperty(this, CHART_VALUE_PLACEMENT_ABSOLUTE);
		case "none":
			return new StringProperty(this, CHART_VALUE_PLACEMENT_NONE);
		default:
			throw new GMLException("Value placement (" + attributeName + ") must be absolute or none.");
		}
	}

	/**
	 * SizeProperty interprets the text. Any constant key it reports is recorded so that
	 * collectQualifiers can gather it.
	 */
	private SizeProperty parseSize(String value) {
		SizeProperty szP = new SizeProperty(this, value);

		if (szP.getConstantKey() != null) {
			constantKeys.add(szP.getConstantKey());
		}
		return szP;
	}

	/**
	 * An empty or null value throws a GMLException, which is ignored unless in strict mode.
	 * Malformed text makes Double.parseDouble throw a NumberFormatException, which importAttribute
	 * always rethrows with the attribute name.
	 */
	private Double parseDouble(String value, String attributeName) throws GMLException {
		Double result;
		value = trimValue(value);
		if (value == null || value.isEmpty()) {
			throw new GMLException("Empty attribute ignored: " + attributeName);
		}

		result = Double.parseDouble(value);
		return result;
	}

	private FieldWidthProperty parseFieldWidth(String value) {
		FieldWidthProperty width = new FieldWidthProperty(this, value);

		if (width.getConstantKey() != null) {
			constantKeys.add(width.getConstantKey());
		}

		return width;
	}

	private Integer parseInteger(String value) throws GMLException {
		value = trimValue(value);
		if (value == null || value.isEmpty()) {
			throw new GMLException("Empty attribute ignored");
		}

		return Integer.parseInt(value);
	}

	private BitmapUtils.NinePatchInsets parseNinePatchInsets(String value) throws GMLException {
		int[] result = new int[4];
		if (value == null || value.isEmpty()) {
			throw new GMLException("Empty attribute ignored");
		}

		// For example "1, 2,3,4" gives insets 1, 2, 3 and 4, because parseInteger trims each
		// entry. Three entries, five entries or an empty entry all fail.
		String[] split = value.split(",");
		if (split.length != 4) {
			throw new GMLException("NinePatchInsets requires exactly 4 integers");
		}

		int i = 0;
		for (String curString : split) {
			int nextVal = parseInteger(curString);
			result[i++] = nextVal;
		}

		return new BitmapUtils.NinePatchInsets(result[0], result[1], result[2], result[3]);
	}

	private StringProperty parseGaugeImageMode(String value, String attributeName) throws GMLException {
		switch (value) {
		case "fit":
			return new StringProperty(this, GAUGE_IMAGE_MODE_FIT);
		case "stretch":
			return new StringProperty(this, GAUGE_IMAGE_MODE_STRETCH);
		default:
			throw new GMLException("Gauge image mode (" + attributeName + ") must be fit or stretch.");
		}
	}

	private StringProperty parsePointerStyle(String value, String attributeName) throws GMLException {
		switch (value) {
		case "line":
			return new StringProperty(this, GAUGE_POINTER_STYLE_LINE);
		case "basic":
			return new StringProperty(this, GAUGE_POINTER_STYLE_BASIC);
		default:
			throw new GMLException("Gauge image mode (" + attributeName + ") must be basic or line.");
		}
	}

	/**
	 * The String switch compares exact values, with no trimming. The initial 1 is always either
	 * overwritten or made irrelevant by the throw.
	 */
	private Integer parseOrientation(String value) throws GMLException {
		Integer result = 1;
		switch (value) {
		case ORIENTATION_VERTICAL:
			result = 1;
			break;
		case ORIENTATION_HORIZONTAL:
			result = 0;
			break;
		default:
			throw new GMLException("Orientation must be horizontal or vertical.");
		}

		return result;
	}

	private SizeProperty[] parseSizes(String value) throws GMLException {
		ArrayList<SizeProperty> tempList = new ArrayList<SizeProperty>();

		if (value == null || value.isEmpty()) {
			throw new GMLException("Empty attribute ignored");
		}

		// Entries are passed to parseSize exactly as split, untrimmed, and each one may record its
		// own constant key.
		String[] split = value.split(",");
		for (String curString : split) {
			SizeProperty size = parseSize(curString);
			tempList.add(size);
		}

		SizeProperty[] result = new SizeProperty[tempList.size()];
		tempList.toArray(result);
		return result;
	}

	private String[] parseQualifiers(String value) throws GMLException {
		if (value == null || value.isEmpty()) {
			throw new GMLException("Empty attribute ignored");
		}

		// Each entry is trimmed in place. Empty entries such as those in "a,,b" are kept as empty
		// strings.
		String[] result = value.split(",");
		int i = 0;
		for (String curString : result) {
			result[i++] = trimValue(curString);
		}

		return result;
	}

	/**
	 * Unlike the other list parsers, an empty or null value returns null instead of throwing.
	 * Importing an empty style attribute therefore clears any inherited styles. Each entry must be
	 * bold, italic, underline or a constant.
	 */
	private StringProperty[] parseStyles(String value) throws GMLException {
		StringProperty[] result = null;

		if (value != null && !value.isEmpty()) {
			String[] split = value.split(",");
			result = new StringProperty[split.length];
			int i = 0;
			for (String curString : split) {
				StringProperty stringValue = parseChoice(curString, new String[] { STYLE_BOLD, STYLE_ITALIC,
						STYLE_UNDERLINE });
				result[i++] = stringValue;
			}
		}

		return result;
	}

	/**
	 * WidthProperty interprets the text. Any constant key it reports is recorded in the same way
	 * as for sizes.
	 */
	private WidthProperty parseWidth(String value) {
		WidthProperty width = new WidthProperty(this, value);

		if (width.getConstantKey() != null) {
			constantKeys.add(width.getConstantKey());
		}

		return width;
	}

	private boolean hasMixedConstants(SizeProperty[] propertyValues) {
		boolean returnVal = false;
		if (propertyValues != null && propertyValues.length > 1) {
			for (SizeProperty curVal : propertyValues) {
				if (curVal.getConstantKey() != null) {
					returnVal = true;
					break;
				}
			}
		}
		return returnVal;
	}

	/**
	 * Always throws. For example, align "diagonal" gives "Invalid value: diagonal  Valid values
	 * are: left right center top bottom".
	 */
	private void throwInvalidValue(String value, String[] validValues) throws GMLException {
		String errorString = "Invalid value: " + value + "  Valid values are:";
		for (String curString : validValues) {
			errorString += " " + curString;
		}
		throw new GMLException(errorString);
	}

	// ------------------
	// Embedded Classes
	// ------------------
	public static class AttributePair {
		/**
		 * The untrimmed strings as importAttribute received them; importFrom parses them again for
		 * each target element.
		 */
		public String attributeName;
		public String attributeValue;

		public AttributePair(String name, String value) {
			attributeName = name;
			attributeValue = value;
		}
	}
}
