/*
 * Builds an Android view tree from GML layout elements and records bindings that later push row or
 * edit-record values into the built views. newView picks the element variant that best fits the
 * current form factor, orientation and zoom, then walks the filtered children through addElement,
 * which hands each one to the conditional, div, plist, alist or line builder. Every builder
 * appends views to its parent layout and adds GMLBinding objects to one shared list, which ends up
 * in the ViewContext placed as tag on the built layouts. Several things outlive a single build and
 * are reused by the next one: the name-to-id map, measured label widths per plist, cached space
 * widths, and CommonID, which gives the nth view of a property the same id every time.
 */
package com.eldato.gml;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.util.Linkify;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.core.ValueComparator;
import com.app.core.format.CellAttributes;
import com.app.core.format.EditableRecord;
import com.app.core.format.RecordBase;
import com.app.core.format.Row;
import com.app.core.format.RowSet;
import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.FieldComponentFactory;
import com.eldato.android.IdGenerator;
import com.eldato.android.IdProvider;
import com.eldato.android.PreferencesStore;
import com.eldato.android.AlertHelper;
import com.eldato.android.ValueParser;
import com.eldato.android.action.Action;
import com.eldato.android.component.BarGauge;
import com.eldato.android.component.CachedImageView;
import com.eldato.android.component.DialGauge;
import com.eldato.android.component.MultiSelectionSpinner;
import com.eldato.android.field.FieldController;
import com.eldato.android.field.HasView;
import com.eldato.android.field.ImageController;
import com.eldato.android.field.MultiSelectionController;
import com.eldato.android.field.ValueSetter;
import com.eldato.android.util.AsyncImageLoader;
import com.eldato.android.util.UiUtil;
import com.eldato.android.util.GmlImageListener;
import com.eldato.android.util.ViewStyles;
import com.eldato.model.PropertyDef2;
import com.eldato.model.FieldDef;
import com.eldato.model.ResourceUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class GMLViewBuilder {

	/**
	 * Pairs a property definition with an optional field style and a display label; plist building
	 * reads these from viewSource.getPropertySpecs() by property name. The two-argument
	 * constructor leaves propStyle null.
	 */
	public static class GMLPropertySpec {
		PropertyDef2 prop;
		FieldDef propStyle; 
		String label;
		public GMLPropertySpec(PropertyDef2 prop, FieldDef propStyle, String label) {
			this.prop = prop;
			this.propStyle = propStyle;
			this.label = label;
		}
		public GMLPropertySpec(PropertyDef2 prop, String label) {
			this.prop = prop;
			this.label = label;
		}
	}

	/**
	 * Hands out view ids that repeat from one build to the next: after reset, the first request
	 * for a name returns the same id as in the previous build, the second request returns that
	 * build's second id, and so on. Example: "amount" requested twice gives ids A then B; after
	 * reset the next two requests give A then B again.
	 */
	public static class CommonID {
		public class CommonIDList {
			private SparseIntArray map = null;
			private int id = -1;
			private int lastIndex = 0;
			/**
			 * Reset time this list last saw; a different value from the outer commonResetTime
			 * means a new build has started.
			 */
			private long listSnapshot = -1;
			// hands out one id per occurrence since the last reset, reusing the ids created before
			public int value() {
				int result = -1;
				// A reset happened since the last call, so counting restarts at slot 0 and ids
				// come back in the same order as in the earlier build.
				if(listSnapshot != CommonID.this.commonResetTime) {
					lastIndex = 0;
					listSnapshot = CommonID.this.commonResetTime;
				}
				// Slot 0 lives in the plain id field; slots 1 and up live in the SparseIntArray,
				// which is only created once a name is used more than once.
				if(lastIndex == 0) {
					if(id == -1) {
						result = IdGenerator.nextId();
						id = result;
					}
					else {
						result = id;
					}
				}
				else {
					if(map == null) {
						map = new SparseIntArray();
						result = IdGenerator.nextId();
						map.put(lastIndex, result);
					}
					else {
						if(map.indexOfKey(lastIndex) < 0) {
							result = IdGenerator.nextId();
							map.put(lastIndex, result);
						}
						else {
							result = map.get(lastIndex);
						}
					}
				}
				// Advanced after every call, so the Nth call since a reset always reads or fills
				// slot N-1.
				lastIndex++;
				return result;
			}
		}


		/**
		 * One id list per name, kept across resets so the ids stay stable.
		 */
		private HashMap<String,CommonIDList> commonIDMap = new HashMap<String,CommonIDList>();
		/**
		 * Starts at -1, the same as each new list's listSnapshot, so calls made before any reset
		 * just keep counting.
		 */
		private long commonResetTime = -1;

		public void reset() {
			this.commonResetTime = System.currentTimeMillis();
		}

		/**
		 * Finds or creates the list for this name and returns its next id; different names never
		 * share a list.
		 */
		public int next(String ID) {
			CommonIDList commonID = null;
			int result;
			if(this.commonIDMap.containsKey(ID)) {
				commonID = this.commonIDMap.get(ID);
			} 
			else {
				commonID = new CommonIDList();
				this.commonIDMap.put(ID, commonID);
			}
			result = commonID.value(); 
			
			return result;
		}
	}

	/**
	 * Two bind paths: one for showing a row of a RowSet, one for an EditableRecord whose pending
	 * edits take part. viewIdForRelease returns the id of the view the binding belongs to, or null
	 * when it has none.
	 */
	public static interface GMLBinding {
		public void bind(ViewGroup parent, RowSet model, Row row);
		public void bind(ViewGroup parent, EditableRecord modelEdits);
		public Integer viewIdForRelease();
	}

	/**
	 * Pushes data into one FieldController. After each bind it can add links to the controller's
	 * TextView, as chosen by the linkFlags mask.
	 */
	public static class PropertyBinding implements GMLBinding {

		public PropertyBinding(FieldController controller, int viewId, Integer linkFlags) {
			this.controller = controller;
			this.viewId = viewId;
			this.linkFlags = linkFlags;
		}

		@Override
		public void bind(ViewGroup parent, RowSet model, Row row) {
			// Binding is skipped unless the view can be found under parent and still hangs below a
			// top GMLLayout. Views detached by a hidden conditional fail this check, so their
			// controllers are not updated.
			if(isActiveViewID(parent)) {
				this.controller.setRowSet(model, row);
				this.applyLinkify();
			}
		}

		@Override
		public void bind(ViewGroup parent, EditableRecord modelEdits) {
			if(isActiveViewID(parent)) {
				this.controller.setEditRecord(modelEdits);
				this.applyLinkify();
			}
		}

		public FieldController getController() {
			return controller;
		}

		@Override
		public Integer viewIdForRelease() {
			return this.viewId;
		}

		/**
		 * Looks the view up by id below parent, then checks its ancestors; a view that cannot be
		 * found counts as inactive.
		 */
		public boolean isActiveViewID(ViewGroup parent) {
			//first check to make sure the children are part of the view
			boolean result = false;
			View theView = parent.findViewById(this.viewId);
			if(theView != null) {
				result = this.isActiveView(theView.getParent());
			}
			return result;
		}

		/**
		 * Walks up the parent chain one step per call and stops at the first GMLLayout whose
		 * isTop() is true; running out of parents gives false.
		 */
		public boolean isActiveView(ViewParent v) {
			boolean result = false;
			if(v != null) {
				if(v instanceof GMLLayout && ((GMLLayout)v).isTop()) {
					result = true;
				}
				else if(v != null) {
					result = this.isActiveView(v.getParent());
				}
			}
			return result;
		}

		/**
		 * Runs only when linkFlags is set and the controller exposes a TextView. Phone numbers go
		 * through a custom pattern with the "tel:" scheme, and the PHONE_NUMBERS bit is then
		 * cleared so the built-in phone matcher does not run as well. Example: a mask of
		 * PHONE_NUMBERS | WEB_URLS gives one pattern pass, then addLinks with WEB_URLS only.
		 */
		private void applyLinkify() {
			if(this.linkFlags != null && (this.controller instanceof HasView)) {
				View v = ((HasView)this.controller).getView();
				if(v instanceof TextView) {
					TextView tv = (TextView)v;
					int mask = linkFlags.intValue();
					if((mask & Linkify.PHONE_NUMBERS) != 0) {
						// phone numbers separated by space, dot or dash
						final Pattern PHONE_PATTERN = Pattern.compile(
							"(?<=(?:^|\\s))(\\+?\\d{1,2}\\s)?\\(?\\d{3}\\)?[\\s.-]\\d{3}[\\s.-]\\d{4}");
						// The pattern only matches at the start of the text or after whitespace,
						// and allows an optional "+" country code of one or two digits followed by
						// a space, so "555.123.4567" and "+1 (555) 123-4567" both match.
						Linkify.addLinks(tv, PHONE_PATTERN, "tel:");
						mask ^= Linkify.PHONE_NUMBERS;
					}
					Linkify.addLinks(tv, mask);
				}
			}
		}

		private final FieldController controller;
		private final Integer viewId;
		private final Integer linkFlags;
	}

	/**
	 * Owns the views built inside a conditional element. On each bind it compares a value with an
	 * operand and either attaches those views to the conditional's layout or removes all of them.
	 */
	public static class ConditionalBinding implements GMLBinding {

		public ConditionalBinding(int viewId, ConditionalGML gml, String orientation) {
			this.viewId = viewId;
			this.gml = gml;
			this.orientation = orientation;
		}

		public void setChildren(View[] children) {
			this.children = children;
		}

		/**
		 * A constant conditionalProperty is compared as the value itself. Otherwise it names a
		 * property that must exist in the model definition; if it does not, a toast is shown and
		 * the children are hidden.
		 */
		@Override
		public void bind(ViewGroup parent, RowSet model, Row row) {

			ViewGroup theView = (ViewGroup)parent.findViewById(this.viewId);
			boolean shouldSetVisible = false;
			PropertyDef2 property = null;
			Object object = null;

			if(this.gml.conditionalProperty.isConstant()) {
				object = this.gml.conditionalProperty.getValue();
				if(object == null) {
					AlertHelper.showToast("Property used in conditional not found: " + this.gml.conditionalProperty.getConstantKey());
				}
				else {
					shouldSetVisible = true;
				}
			}
			else {
				property = model.getDefinition().getPropertyDef(this.gml.conditionalProperty.getValue());
				if(property == null) {
					AlertHelper.showToast("Property used in conditional not found: " + this.gml.conditionalProperty.getValue());
				}
				else {
					shouldSetVisible = true;
				}
			}

			if (shouldSetVisible) {

				// For a constant, object already holds the value; otherwise it is read from the
				// row under the property name.
				if(object == null) {
					object = row.getValue(this.gml.conditionalProperty.getValue());
				}

				// An operand property must be defined in the row's definition, or the operand
				// stays null; in strict mode the toast replaces an empty name with two quote marks
				// so the message stays readable. Without an operand property, the operand constant
				// is parsed against the property's type.
				Object operand = null;
				if(this.gml.conditionalOperandProperty != null) {
					String str = this.gml.conditionalOperandProperty.getValue();
					if(row.getDefinition().getPropertyDef(str) == null) {
						if(this.gml.strictMode) {
							if(str == null || str.isEmpty()) {
								str = "\"\"";
							}
							AlertHelper.showToast("Conditional operandProperty not found: " + str + "\n Did you mean to use operandConstant?");
						}
					}
					else {
						operand = row.getValue(str);
					}
				}
				else {
					operand = this.resolveOperand(object, property);
				}
				shouldSetVisible = this.compareOperands(object, operand);
			}

			// The comparison, and any toast it shows, runs even when the layout is missing; only
			// the show or hide step needs the layout.
			if(theView != null) {
				this.showChildren(parent, theView, shouldSetVisible);
			}
		}

		/**
		 * Same decision as the row path, but values come from resolveProperty, so pending edits
		 * win over stored values. Here the operand property is not checked against the definitions
		 * before it is read.
		 */
		@Override
		public void bind(ViewGroup parent, EditableRecord modelEdits) {

			ViewGroup theView = (ViewGroup)parent.findViewById(this.viewId);

			// Unlike the row path, this returns before any lookup or toast when the conditional
			// layout is not under parent.
			if ( theView == null ) return;

			boolean shouldSetVisible = false;
			PropertyDef2 property = null;
			Object object = null;

			if(this.gml.conditionalProperty.isConstant()) {
				object = this.gml.conditionalProperty.getValue();
				if(object == null) {
					AlertHelper.showToast("Property used in conditional not found: " + this.gml.conditionalProperty.getConstantKey());
				}
				else {
					shouldSetVisible = true;
				}
			}
			else {
				property = modelEdits.getRecord().getPropertyDefs().getPropertyDef(this.gml.conditionalProperty.getValue());
				if(property == null) {
					AlertHelper.showToast("Property used in conditional not found: " + this.gml.conditionalProperty.getValue());
				}
				else {
					shouldSetVisible = true;
				}
			}

			if (shouldSetVisible) {

				if(object == null) {
					object = this.resolveProperty(modelEdits, this.gml.conditionalProperty.getValue());
				}

				Object operand = null;
				if(this.gml.conditionalOperandProperty != null) {
					operand = this.resolveProperty(modelEdits, this.gml.conditionalOperandProperty.getValue());
				}
				else {
					operand = this.resolveOperand(object, property);
				}
				shouldSetVisible = this.compareOperands(object, operand);
			}

			this.showChildren(parent, theView, shouldSetVisible);
		}

		/**
		 * Maps the operator string to ValueComparator calls. ">=" and "<=" are built from two
		 * calls each. An operator matching none of the six gives false, which hides the children.
		 */
		private boolean compareOperands(Object property, Object operand) {

			boolean result = false;

			if(this.gml.conditionalOperator.getValue().equals(ConditionalGML.CONDITIONAL_OPERATOR_EQUAL)) {
				result = ValueComparator.isEqual(property, operand);
			}
			else if(this.gml.conditionalOperator.getValue().equals(ConditionalGML.CONDITIONAL_OPERATOR_NOT_EQUAL)) {
				result = ValueComparator.isNotEqual(property, operand);
			}
			else if(this.gml.conditionalOperator.getValue().equals(ConditionalGML.CONDITIONAL_OPERATOR_GREATER_THAN)) {
				result = ValueComparator.isGreaterThan(property, operand);
			}
			else if(this.gml.conditionalOperator.getValue().equals(ConditionalGML.CONDITIONAL_OPERATOR_GREATER_THAN_OR_EQUAL)) {
				if(ValueComparator.isGreaterThan(property, operand) || ValueComparator.isEqual(property, operand)) {
					result = true;
				}
			}
			else if(this.gml.conditionalOperator.getValue().equals(ConditionalGML.CONDITIONAL_OPERATOR_LESS_THAN)) {
				result = ValueComparator.isLessThan(property, operand);
			}
			else if(this.gml.conditionalOperator.getValue().equals(ConditionalGML.CONDITIONAL_OPERATOR_LESS_THAN_OR_EQUAL)) {
				if(ValueComparator.isLessThan(property, operand) || ValueComparator.isEqual(property, operand)) {
					result = true;
				}
			}

			return result;
		}

		@Override
		public Integer viewIdForRelease() {
			return null;
		}

		public ConditionalGML getConditionalGML() {
			return gml;
		}


		/**
		 * Parses the operand constant into the property's type through ValueParser; when
		 * conditionalProperty is a constant, property is null here. If parsing gives an empty
		 * string and the compared value is null, the operand becomes null, so a missing value is
		 * compared against null rather than "".
		 */
		private Object resolveOperand(Object object, PropertyDef2 property) {

			Object result = ValueParser.parseValue(this.gml.conditionalOperandConstant.getValue(), property);
			if(object == null && result instanceof String && ((String)result).length() == 0) {
				result = null;
			}
			return result;
		}

		/**
		 * Only children with no parent are added, so binding true twice does not add them twice,
		 * and they go back in their original order. Hiding removes every view from the layout, not
		 * only these children.
		 */
		private void showChildren(ViewGroup parent, ViewGroup theView, boolean shouldShow) {

			if(shouldShow) {
				for(View v : this.children) {
					if(v.getParent() == null) {
						theView.addView(v);
					}
				}
			}
			else {
				theView.removeAllViews();
			}
		}

		/**
		 * A property changed in the edit record gives its edited value; any other property falls
		 * back to the stored record.
		 */
		private Object resolveProperty(EditableRecord edits, String propName) {

			Object result;

			if(edits.isPropertyChanged(propName)) {
				result = edits.getEdits().getValue(propName);
			}
			else {
				result = edits.getRecord().getValue(propName);
			}

			return result;
		}

		private final ConditionalGML gml;
		/**
		 * Filled once by addConditional after the children are built; it stays null until then.
		 */
		private View[] children;
		private final int viewId;
		private final String orientation;
	}

	/**
	 * Moves focus to one controller, and only on edit binds; row binds do nothing. Focus is
	 * skipped if any LinearLayout ancestor of the view is not VISIBLE. The walk up stops at the
	 * first ancestor that is not a LinearLayout.
	 */
	public static class FocusBinding implements GMLBinding {

		public FocusBinding(FieldController controller, GMLViewSource viewSource, int viewId) {
			this.controller = controller;
			this.viewSource = viewSource;
			this.viewId = viewId;
		}

		@Override
		public void bind(ViewGroup parent, RowSet model, Row row) {
		}

		@Override
		public void bind(ViewGroup parent, EditableRecord modelEdits) {
			View v = parent.findViewById(this.viewId);
			if(v != null) {
				ViewParent pg = v.getParent();
				boolean shouldFocus = true;
				while(pg != null) {
					if(pg instanceof LinearLayout && ((LinearLayout)pg).getVisibility() != View.VISIBLE) {
						shouldFocus = false;
						break;
					}
					if(pg instanceof LinearLayout) {
						pg = ((LinearLayout)pg).getParent();
					}
					else {
						pg = null;
					}
				}
				if(shouldFocus) {
					this.viewSource.setFocusView(this.controller);
				}
			}
		}

		@Override
		public Integer viewIdForRelease() {
			return this.viewId;
		}

		private final FieldController controller;
		private final GMLViewSource viewSource;
		private final int viewId;
	}

	/**
	 * Position in alternatingColors for debug backgrounds; newView resets it to 0 and it wraps
	 * after the last color.
	 */
	private int colorIndex;
	/**
	 * Orientation and form factor are refreshed from the context by updateQualifiers. Together
	 * with zoomFactor they form the qualifier name and pick the GML variant.
	 */
	private String orientation;
	/**
	 * The constructor sets "large" or "medium" from screen size; it stays null on other screens
	 * until updateQualifiers overwrites it.
	 */
	private String formFactor;
	private boolean isMaintainable;
	private Context context;
	private GMLViewSource viewSource;
	private LinearLayout rootLayout;
	/**
	 * Root layout id per qualifier name. Cleared when the qualifiers change between builds and
	 * when the root width is set, so the next root gets a new id.
	 */
	private HashMap<String,Integer> nameIds = new HashMap<String,Integer>();
	/**
	 * Widest left label per plist id, measured in one build and reused in later ones so those
	 * labels get the same width without being measured again.
	 */
	private HashMap<Long, Integer> idWidths = new HashMap<Long, Integer>();
	private Integer rootViewWidth;
	/**
	 * One placeholder cache shared by every CachedImageView value built by this builder.
	 */
	private CachedImageView.PlaceholderCache placeholderCache = new CachedImageView.PlaceholderCache();
	private CommonID commonIds = new CommonID();
	/**
	 * Measured widths of two spaces and of one space, keyed by text size in dp, where 0 stands for
	 * the default size.
	 */
	private SparseIntArray doubleSpaceWidths = new SparseIntArray();
	private SparseIntArray spaceWidths = new SparseIntArray();
	private String focusedProperty;
	private int zoomFactor = 0;
	/**
	 * Height of every alist button: 35 dp converted to pixels once, when the class loads.
	 */
	private static int buttonHeight = ViewStyles.dpToPx(35);
	private static Integer[] alternatingColors = new Integer[] { Color.BLUE, Color.RED, Color.GREEN, Color.CYAN, 
		Color.YELLOW, Color.GRAY, 0xffff00ff, Color.LTGRAY};
	/**
	 * Any non-null value, true or false, turns debug coloring on for every element.
	 */
	private Boolean debugOverride = null;
	/**
	 * Static, so it is loaded from PreferencesStore on the first construction and shared by every
	 * builder after that. It is passed as the third PropertyBinding argument for fields that
	 * cannot be edited.
	 */
	private static Integer fallbackColor  = null;
	/**
	 * Text size in dp used when neither the caller nor the element gives one.
	 */
	private static int defaultTextSize = 18;

	public GMLViewBuilder(Context ctx, GMLViewSource viewSource, String focusedProperty) {
		this.context = ctx;
		this.focusedProperty = focusedProperty;
		if(AndroidApplicationProvider.getInstance().isLargeScreen(ctx)) {
			this.formFactor = "large";
		}
		else if(AndroidApplicationProvider.getInstance().isMediumScreen(ctx)) {
			this.formFactor = "medium";
		}
		this.viewSource = viewSource;
		if(GMLViewBuilder.fallbackColor == null) {
			GMLViewBuilder.fallbackColor = PreferencesStore.getInstance(ctx).getTenantLimit();
		}
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Qualifiers are refreshed first. A name keeps the same id until nameIds is cleared; an
	 * unknown name gets a new IdProvider id, which is stored.
	 */
	public int getIdForName(String name) {
		int result;
		updateQualifiers();
		Integer qIds = this.nameIds.get(name);
		if(qIds != null) {
			result = qIds.intValue();
		}
		else {
			result = IdProvider.nextId();
			this.nameIds.put(name, result);
		}
		return result;
	}

	public boolean getIsMaintainable() {
		return isMaintainable;
	}

	public void setIsMaintable(boolean isMaintainable) {
		this.isMaintainable = isMaintainable;
	}

	public Integer getRootViewWidth() {
		return this.rootViewWidth;
	}

	/**
	 * Clearing nameIds gives the next built root a new id after a width change.
	 */
	public void setRootViewWidth(Integer w) {
		this.rootViewWidth = w;
		this.nameIds.clear();
	}

	@SuppressWarnings("static-method")
	protected void onActionButtonCreated(View v, String actionId, String orientation, TopGML gml) {
		//easy to override
	}

	@SuppressWarnings("static-method")
	protected void onControllerCreated(FieldController c) {
		//easy to override
	}

	/**
	 * Size comes from textSize, then gml.textSize, then 18 dp; with inline style the number is
	 * used as sp, otherwise dp is converted to px. An edit field gets a minimum width of 1.6 times
	 * its size, for example 18 gives ceil(28.8) = 29 dp. An explicit editTextWidth or
	 * editValueWidth that is not a minimum definition then replaces that. Colors and styles for
	 * edit fields prefer the edit-specific values first. Constant style strings are split on
	 * commas, so "bold, italic" gives BOLD_ITALIC, while underline only adds a paint flag.
	 */
	@SuppressWarnings("static-method")
	public static void styleTextView(TextView tv, PropertyDef2 pd, StringProperty defaultTextColor, SizeProperty textSize, 
			StringProperty[] textStyles, CascadingGML gml, boolean isEditField) {
		Integer ts;
		if(textSize != null) {
			ts = textSize.asDP();
		}
		else if(gml.textSize != null) {
			ts = gml.textSize.asDP();
		}
		else {
			ts = GMLViewBuilder.defaultTextSize;
		}
		// Always true for the values chosen above unless asDP() returns null.
		if(ts != null) {
			if(GlobalGML.isInlineStyle()) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ts.intValue());
			}
			else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewStyles.dpToPx(ts.intValue()));
			}
			if(isEditField) {
				tv.setMinWidth(ViewStyles.dpToPx((int)Math.ceil(ts * 1.6)));
			}
		}
		if(isEditField & pd != null) {
			if(gml.editTextWidth != null) {
				if(!gml.editTextWidth.isMinDefinition()) {
					tv.setMinWidth(gml.editTextWidth.asPixels(pd, tv));
				}
			}
			else if(gml.editValueWidth != null) {
				if(!gml.editValueWidth.isMinDefinition()) {
					tv.setMinWidth(gml.editValueWidth.asPixels(pd, tv));
				}
			}
		}
		if(isEditField && gml.editBackgroundColor != null) {
			ViewStyles.styleTextView(tv, CellAttributes.toColor(gml.editBackgroundColor.getValue()));
		}
		String color = GMLViewBuilder.chooseValueWithDefault((isEditField ? gml.editTextColor : null), 
				defaultTextColor, gml.textColor);
		if(color != null) {
			tv.setTextColor(CellAttributes.toColor(color));
		}
		StringProperty[] styles = GMLViewBuilder.chooseStylesWithDefault((isEditField ? gml.editStyle : null), 
				textStyles, gml.textStyle);
		if(styles != null) {
			boolean hasBold = false;
			boolean hasItalic = false;
			String tmp;
			ArrayList<String> alStyles = new ArrayList<String>();
			for(StringProperty style : styles) {
				tmp = style.getValue();
				if(style.isConstant()) {
					String buf[] = tmp.split(",");
					for(String b : buf) {
						alStyles.add(b.trim());
					}
				}
				else {
					alStyles.add(tmp);
				}
			}
			for(String st : alStyles) {
				if(st.equals("bold")) {				
					hasBold = true;
				}
				if(st.equals("underline")) {
					tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				}
				if(st.equals("italic")) {
					hasItalic = true;
				}
			}
			if(hasBold && !hasItalic) {
				tv.setTypeface(null, Typeface.BOLD);
			}
			else if(!hasBold && hasItalic) {
				tv.setTypeface(null, Typeface.ITALIC);
			} 
			else if(hasBold && hasItalic) {
				tv.setTypeface(null, Typeface.BOLD_ITALIC);
			}
		}
	}

	/**
	 * Short form for a standalone view: no list layout to reuse and no list background.
	 */
	public LinearLayout newView(QualifierSet qualifiers, TopGML topGML, AsyncImageLoader imageLoader) {
		return newView(qualifiers, topGML, imageLoader, null, null);
	}

	/**
	 * Each call is a full rebuild. Ids restart through commonIds, debug colors restart at the
	 * first one, and a fresh ViewContext collects the bindings.
	 */
	public LinearLayout newView(QualifierSet qualifiers, TopGML topGML, AsyncImageLoader imageLoader, LinearLayout listLayout, View listView) {

		int rootId = 0;
		this.commonIds.reset();
		// The name built without a refresh uses the qualifiers from the previous build, and the
		// refreshed one uses the current ones; if they differ, the stored root ids no longer apply
		// and are dropped.
		if(!this.buildNameViaQualifiers(false).equals(this.buildNameViaQualifiers(true))) {
			this.nameIds.clear(); //orientation changed
		}
		this.colorIndex = 0;
		CascadingGML gml = this.selectEffectiveGML(topGML.getElements());
		GMLBinding[] propertyBindings;
		ArrayList<GMLBinding> alPropertyBindings = new ArrayList<GMLBinding>();
		ViewContext viewContext = new ViewContext();
		viewContext.imageLoader = imageLoader;
		GMLLayout theLayout = new GMLLayout(this.context, gml, GMLLayout.Type.Top);
		LinearLayout parentLayout = null;
		// When a list row layout is supplied, it is reused as root: it is cleared, tagged and made
		// the parent of the new top layout. Otherwise the top layout itself is the root and has no
		// parent.
		if(listLayout == null) {
			this.rootLayout = theLayout;
		}
		else {
			this.rootLayout = listLayout;
			this.rootLayout.removeAllViews();
			this.rootLayout.setTag(viewContext);
			parentLayout = this.rootLayout;
		}
		rootId = this.getIdForName(this.buildNameViaQualifiers());
		this.setupLayout(theLayout, parentLayout, gml, viewContext, rootId, this.createFillWidthLayoutParams());
		if(listView != null) {
			this.applyListBackground(listView, gml);
		}

		// Children are filtered by the builder's qualifiers and then by the caller's QualifierSet.
		for(CascadingGML g : gml.getFilteredElements(this.orientation, this.formFactor, this.isMaintainable, this.zoomFactor)) {
			if(g.hasQualifier(qualifiers)) {
				this.addElement(theLayout, g, alPropertyBindings, viewContext);
			}
		}
		// An empty top layout is removed only when it sits inside a reused list layout.
		if(theLayout.getChildCount() == 0) {
			if(theLayout.getParent() == this.rootLayout) {
				this.rootLayout.removeView(theLayout);
			}
		}
		// Bindings are stored after the whole tree is built; the same ViewContext is the tag of
		// each layout built here.
		propertyBindings = new GMLBinding[alPropertyBindings.size()];
		alPropertyBindings.toArray(propertyBindings);
		viewContext.propertyBindings = propertyBindings;
		return this.rootLayout;
	}

	public String buildNameViaQualifiers() {
		return this.buildNameViaQualifiers(true);
	}

	/**
	 * Gives "formFactor-orientation-zoom", for example "large-" followed by the orientation and
	 * "-0" at zoom 0; a null form factor appears as "null". Pass false to read the stored
	 * qualifiers without refreshing them.
	 */
	public String buildNameViaQualifiers(boolean updateQualifiers) {
		String result;
		if(updateQualifiers) {
			this.updateQualifiers();
		}
		result = this.formFactor + "-" + this.orientation + "-" + this.zoomFactor;
		return result;
	}

	/**
	 * Only div elements directly under the best variant are checked; nested elements and other
	 * element types are not searched.
	 */
	public boolean hasQualifier(String qualifier, TopGML gml) {
		boolean result = false;
		CascadingGML cGML = this.selectEffectiveGML(gml.getElements());
		for(CascadingGML sub : cGML.getFilteredElements(this.orientation, this.formFactor, this.isMaintainable, this.zoomFactor)) {
			if(sub.isDiv()) {
				if(sub.hasQualifier(qualifier)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Refreshes orientation and form factor from the context before choosing, so the variant
	 * picked matches the current screen.
	 */
	public CascadingGML selectEffectiveGML(CascadingGML[] gmls) {

		this.updateQualifiers();
		return TopGML.getBestForQualifiers(gmls, this.orientation, this.formFactor, this.zoomFactor);
	}

	protected LinearLayout.LayoutParams createWrapLayoutParams() {
		LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		result.gravity = Gravity.CENTER_VERTICAL;
		return result;
	}

	/**
	 * Hook for subclasses that need per-element layout parameters; by default every element wraps
	 * its content.
	 */
	protected LinearLayout.LayoutParams createLayoutParams(CascadingGML gml) {
		return this.createWrapLayoutParams();
	}


	// returns how many active entries an unresolved plist property adds; by default none
	protected int handleUnresolvedProperty(LinearLayout layout, CascadingGML gml, String propName, boolean required) {
		int result = 0;
		if(gml.strictMode) {
			AlertHelper.showToast("plist entry not resolved: " + propName);
		}
		return result;
	}

	protected LinearLayout.LayoutParams createFillWidthLayoutParams() {
		LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		result.gravity = Gravity.CENTER_VERTICAL;
		return result;
	}

	public void setZoomFactor(int level) {
		this.zoomFactor = level;
	}

	/**
	 * Element types are tested in this order; an element matching none of them adds nothing.
	 */
	private void addElement(LinearLayout parentLayout, CascadingGML gml, ArrayList<GMLBinding> alPropertyBindings, ViewContext viewContext) {
		if(gml.isConditional()) {
			this.addConditional(parentLayout, (ConditionalGML)gml, alPropertyBindings, viewContext);
		}
		else if(gml.isDiv()) {
			this.addDiv(parentLayout, (DivGML)gml, alPropertyBindings, viewContext);
		}
		else if(gml.isPlist()) {
			this.addPlist(parentLayout, (PlistGML)gml, alPropertyBindings, viewContext);
		}
		else if(gml.isAlist()) {
			this.addAlist(parentLayout, (AlistGML)gml, alPropertyBindings, viewContext);
		}
		else if(gml.isLine()) {
			this.addLine(parentLayout, (LineGML)gml, alPropertyBindings, viewContext);
		}
	}

	/**
	 * Children are built inside the conditional's layout first, so they get their ids and
	 * bindings, and are then detached and handed to the binding; the layout stays empty until a
	 * bind shows them. Bindings of nested elements are added to the list after the conditional's
	 * own binding.
	 */
	private void addConditional(LinearLayout parentLayout, ConditionalGML gml, ArrayList<GMLBinding> alPropertyBindings, ViewContext viewContext) {
		int id;
		GMLLayout theLayout = new GMLLayout(this.context, gml);
		id = IdProvider.nextId();
		this.setupLayout(theLayout, parentLayout, gml, viewContext, id, this.createLayoutParams(gml));
		ConditionalBinding binding = new GMLViewBuilder.ConditionalBinding(theLayout.getId(), gml, this.orientation);
		alPropertyBindings.add(binding);
		for(CascadingGML g : gml.getFilteredElements(this.orientation, this.formFactor, this.isMaintainable, this.zoomFactor)) {
			this.addElement(theLayout, g, alPropertyBindings, viewContext);
		}
		ArrayList<View> alKids = new ArrayList<View>();
		for(int i = 0; i < theLayout.getChildCount(); i++) {
			alKids.add(theLayout.getChildAt(i));
		}
		theLayout.removeAllViews();
		View[] kids = new View[alKids.size()];
		alKids.toArray(kids);
		binding.setChildren(kids);

	}

	/**
	 * Does nothing unless debug coloring is on. Each colored layout takes the next of the eight
	 * colors, and the index wraps to 0 after the last one.
	 */
	protected void applyAlternatingBackground(LinearLayout l, CascadingGML gml) {
		if(this.isDebugColored(gml)) {
			l.setBackgroundColor(GMLViewBuilder.alternatingColors[this.colorIndex++]);
			if(this.colorIndex >= alternatingColors.length) {
				this.colorIndex = 0;
			}
		}
	}

	private boolean isDebugColored(CascadingGML gml) {
		boolean result = this.debugOverride != null || gml.debugColor || gml.debugColor1;
		return result;
	}

	/**
	 * The filler has 0 width and 0 height, or 5 px height when debug coloring is on, so its blue
	 * color only shows then.
	 */
	private void addFiller(LinearLayout parent, CascadingGML gml) {
		GMLFiller f = new GMLFiller(this.context);
		int height = this.isDebugColored(gml) ? 5 : 0;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height);
		f.setBackgroundColor(Color.BLUE);
		parent.addView(f, lp);
	}

	/**
	 * Runs after the view has been added, because the margins are written into its existing
	 * LinearLayout.LayoutParams.
	 */
	private void applyMargins(View theView, CascadingGML gml) {
		if(theView != null && theView.getLayoutParams() != null) {
			((LinearLayout.LayoutParams)theView.getLayoutParams()).topMargin = gml.getMarginTop();
			((LinearLayout.LayoutParams)theView.getLayoutParams()).rightMargin = gml.getMarginRight();
			((LinearLayout.LayoutParams)theView.getLayoutParams()).bottomMargin = gml.getMarginBottom();
			((LinearLayout.LayoutParams)theView.getLayoutParams()).leftMargin = gml.getMarginLeft();
		}
	}

	/**
	 * For container elements, the border thickness is added to the padding on every side so
	 * content stays inside the stroke; for example padding 4 with border 2 gives 6 px per side.
	 */
	private void applyPadding(View theView, CascadingGML gml) {

		int border = 0;
		if((gml instanceof DivGML) || (gml instanceof PlistGML) || (gml instanceof AlistGML) || (gml instanceof DetailGML) || (gml instanceof ListGML)) {
			if(gml.borderThickness != null) {
				border = gml.borderThickness.asPixels();
			}
		}
		theView.setPadding(
				gml.getPaddingLeft().intValue() + border, 
				gml.getPaddingTop().intValue() + border, 
				gml.getPaddingRight().intValue() + border,
				gml.getPaddingBottom().intValue() + border);
	}

	/**
	 * An empty label gives an empty string with no separator. Otherwise the element's separator is
	 * appended, or ":" by default, so "Name" becomes "Name:".
	 */
	private String buildLabel(GMLPropertySpec pSpec, CascadingGML gml) {
		String result = "";
		if(!pSpec.label.isEmpty()) {
			result = pSpec.label;
			if(gml.labelValueSeparator != null) {
				result = result + gml.labelValueSeparator.getValue();
			}
			else {
				result = result + ":";
			}
		}
		return result;
	}
		
	/**
	 * Builds one LabelValuePair or chart per property name, in order. Horizontal spacing,
	 * left-label widths and bindings are tracked across the entries. Bar and gauge entries add no
	 * count, so hasActivePropCount only reflects fillers, constants, images and fields.
	 */
	private void addPlist(LinearLayout layout, PlistGML gml, ArrayList<GMLBinding> alPropertyBindings, ViewContext viewContext) {
		int id;
		boolean hasSpaceAfterLabel = false;

		GMLLayout theLayout = new GMLLayout(this.context, gml);
		id = IdProvider.nextId();
		this.setupLayout(theLayout, layout, gml, viewContext, id, this.createLayoutParams(gml));
		int maxLabelWidth = -1;
		int hasActivePropCount = 0;
		// Width measured in an earlier build for this plist; when present it is applied directly
		// and nothing is measured.
		Integer commonWidth = this.idWidths.get(gml.getID());
		ArrayList<View> alCommonWidthViews = null;
		// Measuring only runs for vertical plists with left labels and no stored width, and only
		// with more than one property, since a single label needs no alignment.
		if(gml.orientation.intValue() == LinearLayout.VERTICAL && gml.isLabelPlacementLeft() && commonWidth == null && gml.propertyNames.length > 1) {
			alCommonWidthViews = new ArrayList<View>();
		}
		// True as soon as any name resolves to a property spec. Constant rows then get a one-space
		// right margin so their text lines up with field values.
		if(gml.isLabelPlacementLeft()) {
			for(String propName : gml.propertyNames) {
				GMLPropertySpec pSpec = (GMLPropertySpec)this.viewSource.getPropertySpecs().get(propName);
				if(pSpec != null) {
					hasSpaceAfterLabel = true;
					break;
				}
			}
		}

		// Set after a field in a horizontal plist. The next label or value then gets a two-space
		// left margin, and the flag is cleared once used.
		boolean needsSpaceAfterValue = false;
		for(String propName : gml.propertyNames) {
			if(propName.equals("*filler")) {
				++hasActivePropCount;
				this.addFiller(theLayout, gml);
				needsSpaceAfterValue = false;
			}
			else if(propName.startsWith("@const/")) {
				++hasActivePropCount;
				LabelValuePair labelValue = new LabelValuePair(this.context);
				this.applyAlternatingBackground(labelValue, gml);
				if(theLayout.getOrientation() == LinearLayout.VERTICAL) {
					theLayout.addView(labelValue, this.createFillWidthLayoutParams());
				}
				else {
					theLayout.addView(labelValue, this.createWrapLayoutParams());
				}
				TextView textValue = new TextView(this.context);
				String keyVal = gml.getTopGML().getConstant(this.orientation, propName);
				if(keyVal == null) {
					AlertHelper.showToast("Constant not found: " + propName);
				}
				textValue.setText(keyVal);
				LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
				GMLViewBuilder.styleTextView(textValue, null, gml.dataColor, gml.dataSize, gml.dataStyle, gml, false);
				labelValue.assignAsConstant(this.context);
				labelValue.addView(textValue, lp);
				if(alCommonWidthViews != null) {
					alCommonWidthViews.add((View)labelValue.getLabelView());
				}
				else if(commonWidth != null) {
					((LinearLayout.LayoutParams)labelValue.getLabelView().getLayoutParams()).width = commonWidth.intValue();
				}
				if(hasSpaceAfterLabel) {
					((LinearLayout.LayoutParams)labelValue.getLabelView().getLayoutParams()).rightMargin = this.getSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
				}
				needsSpaceAfterValue = false;
			}
			else if(TopGML.isAssetURL(propName)) {
				++hasActivePropCount;
				LabelValuePair labelValue = new LabelValuePair(this.context);
				this.applyAlternatingBackground(labelValue, gml);
				if(theLayout.getOrientation() == LinearLayout.VERTICAL) {
					theLayout.addView(labelValue, this.createFillWidthLayoutParams());	
				}
				else {
					theLayout.addView(labelValue, this.createWrapLayoutParams());	
				}

				CachedImageView imageView = new CachedImageView(this.getContext());
				imageView.setIsMarkedAsRes(true);
				ImageController imageController = new ImageController(viewContext.dialogModel, null, false, null,
						viewContext.imageLoader, this.viewSource, null, imageView);
				labelValue.assignPlaceholderLabel(this.context);
				labelValue.addView(imageView, this.createWrapLayoutParams());	
				needsSpaceAfterValue = false;
				imageController.setIntValues(gml.getImageSize());
				imageController.setEnabled(gml.imagePreviewOnTap);
				if(gml.imageBorderColor != null) {
					imageController.setIntValue(CellAttributes.toColor(gml.imageBorderColor.getValue()));
				}
				if(gml.imageBorderThickness != null) {
					imageController.setSelectedIndex(gml.imageBorderThickness.asPixels());
				}
				if(gml.imageMask != null) {
					imageController.setText2(gml.imageMask.getValue());
				}
				imageController.setValue(TopGML.resolveAssetURL(propName));
			}
			else if(gml.barProps.contains(propName)) {
				GMLPropertySpec pSpec = (GMLPropertySpec)this.viewSource.getPropertySpecs().get(propName);
				if(pSpec != null) {
					BarGauge barGauge = new BarGauge(this.getContext());
					barGauge.initWith(viewContext.dialogModel, pSpec.prop, viewContext.imageLoader);
					// Each next call for the same name moves that name's counter forward by one
					// slot.
					barGauge.setId(this.commonIds.next(propName));
					barGauge.setAnimate(gml.barAnimate);
					if(gml.barBackColor != null) {
						barGauge.setBackColor(CellAttributes.toColor(gml.barBackColor.getValue()));
					}
					if(gml.barBorderColor != null) {
						barGauge.setBorderColor(CellAttributes.toColor(gml.barBorderColor.getValue()));
					}
					if(gml.barBorderThickness != null) {
						barGauge.setBorderThickness(gml.barBorderThickness.asPixels());
					}
					barGauge.setDrawBack(gml.barDrawBack);
					if(gml.barForeColor != null) {
						barGauge.setForeColor(CellAttributes.toColor(gml.barForeColor.getValue()));
					}
					if(gml.barOrientation != null) {
						barGauge.setOrientation(gml.barOrientation.getValue());
					}
					if(gml.barMinValue != null) {
						barGauge.setMinValue(gml.barMinValue);
					}
					if(gml.barMaxValue != null) {					
						barGauge.setMaxValue(gml.barMaxValue);
					}
					barGauge.setReverse(gml.barReverse);
					if(gml.barValueCenterX != null) {
						barGauge.setValueCenterX(gml.barValueCenterX);
					}
					if(gml.barValueCenterY != null) {
						barGauge.setValueCenterY(gml.barValueCenterY);
					}
					if(gml.barValueColor != null) {
						barGauge.setValueColor(CellAttributes.toColor(gml.barValueColor.getValue()));
					}
					if(gml.barValueFormat != null) {
						barGauge.setValueFormat(gml.barValueFormat.getValue());
					}
					if(gml.barValuePlacement != null) {
						barGauge.setValuePlacement(gml.barValuePlacement.getValue());
					}
					if(gml.barValueTextSize != null) {
						barGauge.setValueTextSizePxls(gml.barValueTextSize.asPixels());
					}
					if(gml.barValueWidth != null) {
						barGauge.setValueWidth(gml.barValueWidth.asPixels());
					}
					LabelValuePairChart labelValue = new LabelValuePairChart(this.context, pSpec.prop, gml.barWidth, gml.barHeight);
					this.applyAlternatingBackground(labelValue, gml);
					if(theLayout.getOrientation() == LinearLayout.VERTICAL) {
						theLayout.addView(labelValue, this.createFillWidthLayoutParams());	
					}
					else {
						theLayout.addView(labelValue, this.createWrapLayoutParams());	
					}
					if(gml.isLabelPlacementLeft()) {
						TextView labelName = new TextView(this.context);
						GMLViewBuilder.styleTextView(labelName, null, gml.labelColor, gml.labelSize, gml.labelStyle, gml, false);
						labelName.setText(this.buildLabel(pSpec, gml));
						LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
						if(needsSpaceAfterValue) {
							lp.leftMargin = this.getDoubleSpaceWidth(this.chooseSize(gml.labelSize, gml.textSize));
							needsSpaceAfterValue = false;
						}
						lp.rightMargin = this.getSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
						if(alCommonWidthViews != null) {
							alCommonWidthViews.add(labelName);
							// Measured with no constraints to get the label's natural width for
							// the later shared width.
							labelName.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
							maxLabelWidth = Math.max(maxLabelWidth, labelName.getMeasuredWidth());

						}
						else if(commonWidth != null) {
							lp.width = commonWidth;
						}
						labelValue.addView(labelName, lp);
					}
					else {
						labelValue.assignPlaceholderLabel(this.context);
					}
					// A second next call for the same name sets the id the binding uses, so with
					// the earlier call each bar uses two slots of its name's list; the ids stay
					// the same across rebuilds because the order does not change.
					barGauge.setId(this.commonIds.next(propName));
					LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
					if(needsSpaceAfterValue) {
						lp.leftMargin = this.getDoubleSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
						needsSpaceAfterValue = false;
					}
					labelValue.addView(barGauge, lp);
					alPropertyBindings.add(new PropertyBinding(barGauge.getFieldController(), barGauge.getId(), 
						null));
				}
			}
			else if(gml.gaugeProps.contains(propName)) {
				GMLPropertySpec pSpec = (GMLPropertySpec)this.viewSource.getPropertySpecs().get(propName);
				if(pSpec != null) {
					DialGauge dialGauge = new DialGauge(this.getContext());
					dialGauge.initWith(viewContext.dialogModel, pSpec.prop, viewContext.imageLoader);
					dialGauge.setId(this.commonIds.next(propName));
					dialGauge.setAnimate(gml.gaugeAnimate);
					if(gml.gaugeImageMode != null) {
						dialGauge.setGaugeImageMode(gml.gaugeImageMode.getValue());
					}
					if(gml.gaugeImageURL != null) {
						dialGauge.setGaugeImageURL(TopGML.resolveAssetURL(gml.gaugeImageURL.getValue()));
					}
					if(gml.gaugeMinDegrees != null) {
						dialGauge.setMinDegrees(gml.gaugeMinDegrees);
					}
					if(gml.gaugeMaxDegrees != null) {
						dialGauge.setMaxDegrees(gml.gaugeMaxDegrees);
					}
					if(gml.gaugeMinValue != null) {
						dialGauge.setMinValue(gml.gaugeMinValue);
					}
					if(gml.gaugeMaxValue != null) {
						dialGauge.setMaxValue(gml.gaugeMaxValue);
					}
					if(gml.gaugePointerColor != null) {
						dialGauge.setPointerColor(CellAttributes.toColor(gml.gaugePointerColor.getValue()));
					}
					if(gml.gaugePointerHorizontalLength != null) {
						dialGauge.setPointerHorizontalLength(gml.gaugePointerHorizontalLength.floatValue());
					}
					if(gml.gaugePointerPivotX != null) {
						dialGauge.setPointerPivotX(gml.gaugePointerPivotX.floatValue());
					}
					if(gml.gaugePointerPivotY != null) {
						dialGauge.setPointerPivotY(gml.gaugePointerPivotY.floatValue());
					}
					if(gml.gaugePointerStyle != null) {
						dialGauge.setPointerStyle(gml.gaugePointerStyle.getValue());
					}
					if(gml.gaugePointerThickness != null) {
						dialGauge.setPointerThickness(gml.gaugePointerThickness.asPixels());
					}
					if(gml.gaugePointerVerticalLength != null) {
						dialGauge.setPointerVerticalLength(gml.gaugePointerVerticalLength.floatValue());
					}
					dialGauge.setReverse(gml.gaugeReverse);
					if(gml.gaugeValueCenterX != null) {
						dialGauge.setValueCenterX(gml.gaugeValueCenterX);
					}
					if(gml.gaugeValueCenterY != null) {
						dialGauge.setValueCenterY(gml.gaugeValueCenterY);
					}
					if(gml.gaugeValueColor != null) {
						dialGauge.setValueColor(CellAttributes.toColor(gml.gaugeValueColor.getValue()));
					}
					if(gml.gaugeValueFormat != null) {
						dialGauge.setValueFormat(gml.gaugeValueFormat.getValue());
					}
					if(gml.gaugeValuePlacement != null) {
						dialGauge.setValuePlacement(gml.gaugeValuePlacement.getValue());
					}
					if(gml.gaugeValueTextSize != null) {
						dialGauge.setValueTextSizePxls(gml.gaugeValueTextSize.asPixels());
					}
					if(gml.gaugeValueWidth != null) {
						dialGauge.setValueWidth(gml.gaugeValueWidth.asPixels());
					}
					LabelValuePairChart labelValue = new LabelValuePairChart(this.context, pSpec.prop, gml.gaugeWidth, gml.gaugeHeight);
					this.applyAlternatingBackground(labelValue, gml);
					if(theLayout.getOrientation() == LinearLayout.VERTICAL) {
						theLayout.addView(labelValue, this.createFillWidthLayoutParams());			
					}
					else {
						theLayout.addView(labelValue, this.createWrapLayoutParams());
					}
					if(gml.isLabelPlacementLeft()) {
						TextView labelName = new TextView(this.context);
						GMLViewBuilder.styleTextView(labelName, null, gml.labelColor, gml.labelSize, gml.labelStyle, gml, false);
						labelName.setText(this.buildLabel(pSpec, gml));
						LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
						if(needsSpaceAfterValue) {
							lp.leftMargin = this.getDoubleSpaceWidth(this.chooseSize(gml.labelSize, gml.textSize));
							needsSpaceAfterValue = false;
						}
						lp.rightMargin = this.getSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
						if(alCommonWidthViews != null) {
							alCommonWidthViews.add(labelName);
							labelName.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
							maxLabelWidth = Math.max(maxLabelWidth, labelName.getMeasuredWidth());
						}
						else if(commonWidth != null) {
							lp.width = commonWidth;
						}
						labelValue.addView(labelName, lp);	

					}
					else {
						labelValue.assignPlaceholderLabel(this.context);
					}
					dialGauge.setId(this.commonIds.next(propName));
					LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
					if(needsSpaceAfterValue) {
						lp.leftMargin = this.getDoubleSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
						needsSpaceAfterValue = false;
					}
					labelValue.addView(dialGauge, lp);
					alPropertyBindings.add(new PropertyBinding(dialGauge.getFieldController(), dialGauge.getId(), 
						null));
				}
			}
			else {
				// The controller is editable only when the builder and the property are both
				// maintainable. onControllerCreated lets subclasses adjust it before it is placed.
				GMLPropertySpec pSpec = (GMLPropertySpec)this.viewSource.getPropertySpecs().get(propName);
				if(pSpec != null) {
					++hasActivePropCount;
					FieldController controller = FieldComponentFactory.createAdapter(this.context, viewContext.dialogModel, 
							pSpec.prop, pSpec.propStyle, this.getIsMaintainable() && pSpec.prop.isMaintainable(), 
							viewContext.imageLoader, this.viewSource);
					this.onControllerCreated(controller);
					LabelValuePair labelValue = new LabelValuePair(this.context, pSpec.prop, gml.getValueWidth(), gml.editTextWidth, gml.editValueWidth);
					this.applyAlternatingBackground(labelValue, gml);
					if(theLayout.getOrientation() == LinearLayout.VERTICAL) {
						theLayout.addView(labelValue, this.createFillWidthLayoutParams());			
					}
					else {
						theLayout.addView(labelValue, this.createWrapLayoutParams());
					}
					if(gml.isLabelPlacementLeft()) {
						TextView labelName = new TextView(this.context);
						GMLViewBuilder.styleTextView(labelName, null, gml.labelColor, gml.labelSize, gml.labelStyle, gml, false);
						labelName.setText(this.buildLabel(pSpec, gml));
						LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
						if(needsSpaceAfterValue) {
							lp.leftMargin = this.getDoubleSpaceWidth(this.chooseSize(gml.labelSize, gml.textSize));
							needsSpaceAfterValue = false;
						}
						lp.rightMargin = this.getSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
						if(alCommonWidthViews != null) {
							alCommonWidthViews.add(labelName);
							labelName.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
							maxLabelWidth = Math.max(maxLabelWidth, labelName.getMeasuredWidth());
						}
						else if(commonWidth != null) {
							lp.width = commonWidth;
						}
						labelValue.addView(labelName, lp);	
					}
					else {
						labelValue.assignPlaceholderLabel(this.context);
					}
					if (controller instanceof HasView) {
						View value = ((HasView)controller).getView();
						// The value view's id comes from commonIds, so the same property keeps the
						// same id across rebuilds and the binding can find it again with
						// findViewById.
						value.setId(this.commonIds.next(propName));
						if(value instanceof TextView) {
							GMLViewBuilder.styleTextView((TextView)value, pSpec.prop, gml.dataColor, gml.dataSize, 
									gml.dataStyle, gml, this.getIsMaintainable() && pSpec.prop.isMaintainable());
						}
						else if(value instanceof MultiSelectionSpinner) {
							if(controller instanceof MultiSelectionController) { 
								((MultiSelectionController)controller).setPlist(gml);
							}
							// When the width in effect is only a minimum definition, the spinner
							// does not size itself to fit its values.
							boolean isStatic;
							if(this.getIsMaintainable() && pSpec.prop.isMaintainable() && gml.editValueWidth != null) {
								isStatic = gml.editValueWidth.isMinDefinition();
							}
							else {
								isStatic = gml.getValueWidth().isMinDefinition();
							}
							if(isStatic) {
								((MultiSelectionSpinner)value).setSizeByValues(false); 
								
							}
						}
						// Only the property named as focused when the builder was created gets a
						// FocusBinding.
						if(this.focusedProperty != null && this.focusedProperty.equals(propName)) {
							alPropertyBindings.add(new FocusBinding(controller, this.getViewSource(), value.getId()));
						}
						LinearLayout.LayoutParams lp = this.createWrapLayoutParams();
						if(needsSpaceAfterValue) {
							lp.leftMargin = this.getDoubleSpaceWidth(this.chooseSize(gml.dataSize, gml.textSize));
							needsSpaceAfterValue = false;
						}
						labelValue.addView(value, lp);
						// Image-capable controllers get the same generic setter mapping as asset
						// images; annotation is only allowed when the field can be edited.
						if(controller instanceof ValueSetter) {
							ValueSetter vc = (ValueSetter)controller;
							vc.setIntValues(gml.getImageSize());
							vc.setEnabled(gml.imagePreviewOnTap);
							if(this.getIsMaintainable() && pSpec.prop.isMaintainable()) {
								vc.setFlag(gml.imageAnnotate);
							}
							if(value instanceof CachedImageView) {
								((CachedImageView)value).setPlaceholderCache(this.placeholderCache);
							}
							if(gml.imageBorderColor != null) {
								vc.setIntValue(CellAttributes.toColor(gml.imageBorderColor.getValue()));
							}
							if(gml.imageBorderThickness != null) {
								vc.setSelectedIndex(gml.imageBorderThickness.asPixels());
							}
							if(gml.imageMask != null) {
								vc.setText2(gml.imageMask.getValue());
							}
						}
						if(!TopGML.isAssetURL(propName)) {
							alPropertyBindings.add(new PropertyBinding(controller, value.getId(), 
									this.getNonEditableColor(gml, pSpec)));
						}
					} 
					else {
						// The error is printed, not thrown, so the build goes on without a value
						// view and the entry still counts as active.
						new RuntimeException("Controller from factory not supported: " + controller.getClass().getName()).printStackTrace();
					}
					if(gml.orientation.intValue() == LinearLayout.HORIZONTAL) {
						needsSpaceAfterValue = true;
					}
				} 
				else {
					// A subclass may count an unresolved name as active; spacing resets either
					// way.
					hasActivePropCount += this.handleUnresolvedProperty(theLayout, gml, propName, false);
					needsSpaceAfterValue = false;
				}
			}
		}
		// Every collected label gets the widest measured width, and it is stored per plist id for
		// later builds. For example, labels of 80, 120 and 95 px all become 120 px.
		if(hasActivePropCount > 0) {
			if(alCommonWidthViews != null) {
				for(View v : alCommonWidthViews) {
					v.getLayoutParams().width = maxLabelWidth;
				}
				this.idWidths.put(gml.getID(), maxLabelWidth);
			}
		}
	}

	/**
	 * Gives fallbackColor for fields that cannot be edited, and null for editable ones.
	 */
	private Integer getNonEditableColor(CascadingGML gml, GMLPropertySpec pSpec) {
		return (!this.getIsMaintainable() || !(pSpec.prop.isMaintainable())) ? GMLViewBuilder.fallbackColor : null;
	}

	/**
	 * A cached 0 counts as missing, so a zero-width result is measured again on every call. The
	 * same applies to getSpaceWidth.
	 */
	private int getDoubleSpaceWidth(SizeProperty size) {
		int result = 0;
		int size1 = 0;
		if(size != null) {
			size1 = size.asDP();
		}
		result = this.doubleSpaceWidths.get(size1);
		if(result == 0) {
			result = this.measureTextWidth("  ", size1);
			this.doubleSpaceWidths.put(size1, result);
		}
		 
		return result;
	}

	private int getSpaceWidth(SizeProperty size) {
		int result = 0;
		int size1 = 0;
		if(size != null) {
			size1 = size.asDP();
		}
		result = this.spaceWidths.get(size1);
		if(result == 0) {
			result = this.measureTextWidth(" ", size1);
			this.spaceWidths.put(size1, result);
		}
		return result;
	}

	/**
	 * Measures with a throwaway TextView using the same unit choice as styleTextView, so the
	 * spacing matches the text it sits beside; size 0 means the default size.
	 */
	private int measureTextWidth(String text, int size1) {
		TextView label = new TextView(this.getContext());
		if(size1 == 0) {
			size1 = GMLViewBuilder.defaultTextSize;
		}
		if(GlobalGML.isInlineStyle()) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size1);
		}
		else {
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewStyles.dpToPx(size1));
		}
		label.setText(text);
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return label.getMeasuredWidth();
	}
	

	/**
	 * One button per action ID that resolves against the view source's actions. Buttons share the
	 * width equally in a horizontal layout and fill the width in a vertical one. The layout is
	 * removed again when no action resolves.
	 */
	private void addAlist(LinearLayout parentLayout, AlistGML gml, ArrayList<GMLBinding> alPropertyBindings, ViewContext viewContext) {
		int id;
		GMLLayout theLayout = new GMLLayout(this.context, gml);
		id = IdProvider.nextId();
		this.setupLayout(theLayout, parentLayout, gml, viewContext, id, this.createLayoutParams(gml));
		int hasActiveActionCount = 0;
		for(String actionID : gml.actionIDs) {
			Action action = Action.ActionLookup.findById(actionID, this.viewSource.getActions());
			if(action != null) {
				++hasActiveActionCount;
				Button btn = new Button(this.context);
				// The tag ties the button to this build's ViewContext; onActionButtonCreated lets
				// subclasses attach behavior.
				btn.setTag(viewContext);
				btn.setText(action.getTitle());
				btn.setFocusable(false);
				this.onActionButtonCreated(btn, actionID, this.orientation, gml.getTopGML());
				LinearLayout.LayoutParams lp;
				if(theLayout.getOrientation() == LinearLayout.HORIZONTAL) {
					lp = new LinearLayout.LayoutParams(0, GMLViewBuilder.buttonHeight);
					lp.weight = 1;
				}
				else {
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GMLViewBuilder.buttonHeight);
				}
				theLayout.addView(btn, lp);
			}
		}	
		if(hasActiveActionCount == 0) {
			parentLayout.removeView(theLayout);
		}
	}

	/**
	 * A div only adds a layout and recurses into its filtered children.
	 */
	private void addDiv(LinearLayout parentLayout, DivGML gml, ArrayList<GMLBinding> alPropertyBindings, ViewContext viewContext) {
		int id;
		GMLLayout theLayout = new GMLLayout(this.context, gml);
		id = IdProvider.nextId();
		this.setupLayout(theLayout, parentLayout, gml, viewContext, id, this.createLayoutParams(gml));
		for(CascadingGML g : gml.getFilteredElements(this.orientation, this.formFactor, this.isMaintainable, this.zoomFactor)) {
			this.addElement(theLayout, g, alPropertyBindings, viewContext);
		}
	}

	/**
	 * The line's thickness runs along the parent's stacking direction and its other dimension is
	 * set to 0. A missing lineColor gives 0 through parseColor.
	 */
	private void addLine(LinearLayout layout, LineGML gml, ArrayList<GMLBinding> alPropertyBindings, ViewContext viewContext) {
		GMLLine theView = new GMLLine(this.context);
		theView.setId(IdProvider.nextId());
		theView.setThickness(gml.lineThickness);
		LinearLayout.LayoutParams lp;
		if(layout.getOrientation() == LinearLayout.VERTICAL) {
			lp = new LinearLayout.LayoutParams(0, gml.lineThickness.asPixels());
		}
		else {
			lp = new LinearLayout.LayoutParams(gml.lineThickness.asPixels(), 0);
		}
		theView.setBackgroundColor(this.parseColor(gml.lineColor));
		layout.addView(theView, lp);
		this.applyMargins(theView, gml);
		this.applyPadding(theView, gml);
	}


	/**
	 * Reads orientation and form factor from the context and passes the orientation to
	 * GMLProperty, so values that depend on orientation follow the current screen.
	 */
	private void updateQualifiers() {
		this.orientation = CascadingGML.getOrientation(this.context);
		this.formFactor = CascadingGML.getFormFactor(this.context);
		GMLProperty.setOrientation(this.orientation);
	}

	/**
	 * With only a border color, the stroke is 2 px; with only a thickness, the stroke is black.
	 */
	private Drawable createBackgroundDrawable(CascadingGML gml) {
		Drawable result;
		GradientDrawable d = new GradientDrawable();
		if(gml.backgroundColor != null) {
			d.setColor(this.parseColor(gml.backgroundColor));
		}
		if(gml.borderColor != null || gml.borderThickness != null) {
			int color = Color.BLACK;
			if(gml.borderColor != null) {
				color = this.parseColor(gml.borderColor);
			}
			int thickness = 2;
			if(gml.borderThickness != null) {
				thickness = gml.borderThickness.asPixels();
			}
			d.setStroke(thickness, color);
		}
		if(gml.cornerRadius != null) {
			d.setCornerRadius(gml.cornerRadius.asPixels());
		}
		result = d;
		return result;
	}

	private boolean hasBorder(CascadingGML gml) {
		boolean result = (gml.borderThickness != null) || (gml.borderColor != null) || (gml.cornerRadius != null);
		return result;
	}

	/**
	 * Debug coloring leaves the debug color alone. Otherwise any old drawable is cleared, then the
	 * first match applies: an asset background image, loaded asynchronously with a 200 by 200
	 * request, then a border drawable, then a plain color, then transparent.
	 */
	private void applyBackground(View v, CascadingGML gml) {
		if(!this.isDebugColored(gml)) {
			UiUtil.setBackgroundDrawable(v, null);
			if(gml.backgroundImage != null && TopGML.isAssetURL(gml.backgroundImage.getValue())) {
				GmlImageListener listener = new GmlImageListener(this.context.getResources(), v, gml);
				ResourceUrl resUrl = new ResourceUrl(TopGML.resolveAssetURL(gml.backgroundImage.getValue()));
				Point size = new Point(200, 200);
				listener.setInsets(gml.backgroundNinePatchInsets);
				this.getViewSource().getImageLoader().requestBitmap(resUrl, null, listener, size);
			}
			else if(this.hasBorder(gml)) {
				UiUtil.setBackgroundDrawable(v, this.createBackgroundDrawable(gml));
			}
			else if(gml.backgroundColor != null) {
				v.setBackgroundColor(this.parseColor(gml.backgroundColor));
			}
			else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * With exactly two alternating list colors, the background is left untouched here.
	 */
	private void applyListBackground(View v, CascadingGML gml) {
		if(gml.listAlternatingColors == null || gml.listAlternatingColors.length != 2) {
			this.applyBackground(v, gml);
		}
	}

	/**
	 * The order matters: id, debug color, orientation and tag come first; then the background,
	 * which is skipped for detail and list elements; then the view is added to the parent. Margins
	 * need the layout parameters that addView assigns, so they come after it.
	 */
	private void setupLayout(GMLLayout theLayout, LinearLayout parentLayout, CascadingGML gml, ViewContext viewContext, int id, LinearLayout.LayoutParams params) {
		theLayout.setId(id);
		this.applyAlternatingBackground(theLayout, gml);
		theLayout.setOrientation(gml.orientation);
		theLayout.setTag(viewContext);
		boolean dontApply = false;
		if(gml instanceof DetailGML || gml instanceof ListGML) {
			dontApply = true;
		}
		if(!dontApply) {
			this.applyBackground(theLayout, gml);
		}
		if(parentLayout != null) {
			parentLayout.addView(theLayout, params);
		}
		this.applyMargins(theLayout, gml);
		this.applyPadding(theLayout, gml);
		if(gml.actionID != null) {
			this.onActionButtonCreated(theLayout, gml.actionID.getValue(), this.orientation, gml.getTopGML());
		}
	}

	
	/**
	 * A null property gives 0, a fully transparent color.
	 */
	protected Integer parseColor(StringProperty color) {
		Integer result = 0;
		if(color != null) {
			result = CellAttributes.toColor(color.getValue());
		}
		return result;
	}

	/**
	 * Edit-specific styles win when present; otherwise the caller's styles, then the element's.
	 */
	private static StringProperty[] chooseStylesWithDefault(
			StringProperty[] st1,
			StringProperty[] st2, 
			StringProperty[] st3) {

		if(st1 == null) {
			return GMLViewBuilder.chooseStyles(st2, st3);
		}
		else {
			return st1;
		}
	}

	private SizeProperty chooseSize(
			SizeProperty s1,
			SizeProperty s2) {

		if(s1 == null) {
			return s2;
		}
		else {
			return s1;
		}
	}

	private static StringProperty[] chooseStyles(StringProperty[] st2, StringProperty[] st3) {
		 
		return(st2 == null) ? st3 : st2;
	}

	/**
	 * A non-null v1 always supplies the value; otherwise v2 is used, then v3.
	 */
	private static String chooseValueWithDefault(StringProperty v1, StringProperty v2, StringProperty v3) {
		if(v1 == null) {
			return GMLViewBuilder.chooseValue(v2, v3);
		}
		else {
			return GMLViewBuilder.chooseValue(v1, v2);
		}
	}

	private static String chooseValue(StringProperty v1, StringProperty v2) {
		String result = null;
		if(v1 != null) {
			result = v1.getValue();
		}
		else if(v2 != null) {
			result = v2.getValue();
		}
		return result;
	}

	protected GMLViewSource getViewSource() {
		return this.viewSource;
	}

	/**
	 * One per build, shared as tag by each layout and button built in it. dialogModel is handed to
	 * every controller and gauge, and propertyBindings is filled at the end of newView.
	 */
	public static class ViewContext {
		public RecordBase dialogModel;
		public GMLBinding[] propertyBindings;
		public int position;
		public AsyncImageLoader imageLoader;
	}

}
