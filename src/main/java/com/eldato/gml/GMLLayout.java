/*
 * Lays out GML-described panes as a LinearLayout that measures its children itself, shrinking or
 * growing nested panes, fillers, lines and label/value pairs to fit the width it is given.
 * Measuring runs top-down: onMeasure resolves this pane's explicit width, then applyWidth gives
 * each child a width (distributeWidths when horizontal, distributeVerticalWidths when vertical),
 * children recurse through their own applyWidth, and this pane then totals their sizes. On the
 * root pane's first onLayout after a measure, distributeExtraSpace stretches expandable panes and
 * fillers into leftover room, level by level, and sets the distributed flag that the next
 * onMeasure uses to undo that stretching. onLayout then places children by the align rule on the
 * cross axis and the distribute rule on the main axis. The spacing field is scratch state that
 * must be read right after updateMargins fills it, and childWidths only lives for one
 * distributeWidths call.
 */
package com.eldato.gml;

import android.content.Context;
import android.graphics.Point;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldato.android.AndroidApplicationProvider;
import com.eldato.android.AppLog;
import com.eldato.android.component.BarGauge;
import com.eldato.android.component.CachedImageView;
import com.eldato.android.component.DialGauge;
import com.eldato.android.field.ImageController;
import com.eldato.android.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Special Linear layout that supports measuring via priority of which children to allocate extra
 * horizontal and vertical space.
 */
public class GMLLayout extends LinearLayout {
	private static AppLog.TaggedLog log = new AppLog.TaggedLog(GMLLayout.class, false);
	public static final boolean TRACE_STATE = false;

	/**
	 * Top panes decide getNeverMeasured from their own firstPass flag, while Other panes ask their
	 * GMLLayout parent, so the answer comes from the nearest Top ancestor.
	 */
	public static enum Type{Top, Other}
	

	/**
	 * Sentinel for "no constrained width seen". Because it is far above any real width, the test
	 * lastMeasuredSize < givenWidth in onMeasure is false until a constrained measure has stored a
	 * real width. An UNSPECIFIED pass also stores it again.
	 */
	public static final long UNMEASURED_SIZE = 999999999;
	/**
	 * Zero-sized UNSPECIFIED spec, reused for the forced root re-measure and as the height spec of
	 * non-image children in measureChildWithWidth.
	 */
	public static final int UNSPECIFIED_MEASURE = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

	/**
	 * Controls how computeWidth treats gml.width values: NoExplictWidths ignores them everywhere,
	 * ExplicitWidthsChildrenOnly uses direct children's explicit widths but sums this pane's own
	 * children, and ExplicitWidthsMeAndChildren returns this pane's explicitWidth outright when
	 * its own gml.width is set.
	 */
	private  static enum MEASURE_METHOD{NoExplictWidths, ExplicitWidthsChildrenOnly, ExplicitWidthsMeAndChildren}

	private CascadingGML gml;
	private Type type;
	/**
	 * Resolved width of this pane; 0 means "not resolved yet" and makes onMeasure resolve
	 * gml.width again. Constrained measures overwrite it with the capped given width, and
	 * resetViews clears it.
	 */
	private  int explicitWidth = 0;
	/**
	 * Set by the root's onLayout once distributeExtraSpace has stretched children, and cleared by
	 * the next onMeasure after resetFillersAndLines, so stretching never accumulates across
	 * passes.
	 */
	private boolean distributed;
	/**
	 * Width of the last EXACTLY or AT_MOST spec, compared in onMeasure to detect a root that is
	 * being offered more room than before.
	 */
	private long lastMeasuredSize = UNMEASURED_SIZE;
	/**
	 * Filled by updateMargins: x is the child's left plus right margin and y its top plus bottom
	 * margin. Any later updateMargins call overwrites it.
	 */
	private Point spacing = new Point(); // note: holds our 2 spacing values in a single instance
	/**
	 * True until this pane first takes the super.onMeasure branch; resetViews sets it back to
	 * true.
	 */
	private boolean firstPass = true;
	/**
	 * Set only when a percent width was resolved against a nonzero parent explicitWidth. Until
	 * then onMeasure re-resolves the percent on every pass, using the screen width meanwhile.
	 */
	private boolean percentWidthApplied = false;
	/**
	 * Scratch point filled from the current display size wherever a screen-width fallback is
	 * needed.
	 */
	private Point screenSize = new Point();

	public GMLLayout(Context context, CascadingGML g, Type type) {
		super(context);
		this.gml = g;
		this.type = type;
	}

	private int getExplicitWidth() {
		return explicitWidth;
	}

	public GMLLayout(Context context, CascadingGML g) {
		this(context, g, Type.Other);
	}

	public CascadingGML getGML() {
		return gml;
	}

	/**
	 * Recursive: true when any direct child is a filler or a nested pane that itself has a filler,
	 * and always false while this pane is GONE.
	 */
	private boolean getHasFiller() {
		return !getFillerChildren().isEmpty();
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return super.getLayoutParams();
	}

	public boolean isOther() {
		return type == Type.Other;
	}

	public boolean isTop() {
		return type == Type.Top;
	}

	/**
	 * Measures with UNSPECIFIED specs for both dimensions, so onMeasure takes the super.onMeasure
	 * branch and lays out label/value pairs against the screen width.
	 */
	public void preMeasure() {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}


	/**
	 * Resets cached widths and locked sizes of this layout and its children so they are measured anew.
	 */
	public void resetViews() {
		explicitWidth = 0;
		distributed = false;
		firstPass = true;
		// Marks this view so the next layout pass remeasures it instead of reusing the cached
		// size.
		forceLayout();
		// Each child kind is reset in its own way: fillers and lines drop their locked sizes,
		// nested panes recurse, gauges keep their width, non-resource cached images get the GML
		// image size and a placeholder, and any other view goes back to WRAP_CONTENT.
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof GMLFiller) {
				((GMLFiller) child).resetLocked();
			}
			else if (child instanceof GMLLine) {
				((GMLLine) child).resetLocked();
			}
			else if (child instanceof GMLLayout) {
				((GMLLayout) child).resetViews();
			}
			else if (child instanceof BarGauge) {
				// don't change width
			}
			else if (child instanceof DialGauge) {
				// don't change width
			}
			else if (child instanceof CachedImageView) {
				CachedImageView image = (CachedImageView) child;
				if (!image.isMarkedAsRes()) {
					ImageController.applySize((ImageView) child, getGML().getImageSize());
					image.applyPlaceholder();
				}
			}
			else {
				// Returns plain views to content width so the next measure starts from their
				// natural size.
				child.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			}
		}
		log.log("resetViews", "");
	}


	/***********************************************************************************/
	/***************** Layout and Distribute Methods ***********************************/
	/***********************************************************************************/

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the outermost pane (its parent is not a GMLLayout) runs distribution, and the
		// distributed flag keeps it to one run per measure. distributeExtraSpace recurses, so
		// nested panes are stretched from here and never start it themselves.
		if (isRootLayout() && !distributed) {
			distributed = true;
			distributeExtraSpace();  // only occurs on initial (non cached) layout
			r = explicitWidth;
		}

		log.log("onLayout", "Top: "+t+"  Bottom: "+b+"  Left: "+l+"  Right: "+r+"  CC: "+getChildCount()+"  depth: "+getNestingDepth());

		// Sums the children's outer sizes (margins included) along the main axis; the center,
		// right/bottom, full and even rules in computeDistributeOffset need this total.
		int totalSize = 0, offsetPixels = 0;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (getOrientation() == LinearLayout.VERTICAL) {
				totalSize += getOuterHeight(child);
			}
			else {
				totalSize += getOuterWidth(child);
			}
		}

		// -1 marks "no previous child", so the left/top rule adds no advance before the first
		// child.
		int prevSize = -1;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			int left, top;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
			if (getOrientation() == LinearLayout.VERTICAL) {
				// The cross axis uses the align rule. On the main axis, offsetPixels carries the
				// previous child's start without margin, and computeDistributeOffset advances it
				// by that child's outer size plus any gap the rule inserts.
				left = computeAlignOffset(getMeasuredWidth() - getHorizontalPadding(), getOuterWidth(child)) + lp.leftMargin;
				int thisSize = getOuterHeight(child);
				offsetPixels = computeDistributeOffset(getMeasuredHeight() - getVerticalPadding(), totalSize, getChildCount(), i, thisSize, prevSize, offsetPixels);
				top = offsetPixels + lp.topMargin;
				prevSize = thisSize;
			}
			else {
				top = computeAlignOffset(getMeasuredHeight()-getVerticalPadding(), getOuterHeight(child)) + lp.topMargin;
				int thisSize = getOuterWidth(child);
				offsetPixels = computeDistributeOffset(getMeasuredWidth()-getHorizontalPadding(), totalSize, getChildCount(), i, thisSize, prevSize, offsetPixels);
				left = offsetPixels + lp.leftMargin;
				prevSize = thisSize;
			}
			// The offsets above already include the child's leading margin, so only the padding is
			// added here, and the child keeps its measured size.
			child.layout(left + getPaddingLeft(), top + getPaddingTop(), left + getPaddingLeft()+child.getMeasuredWidth(), top + getPaddingTop()+child.getMeasuredHeight());
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int givenWidth = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Stays at UNMEASURED_SIZE for UNSPECIFIED specs and is stored into lastMeasuredSize at
		// the end of this method.
		long originalGivenWidth = UNMEASURED_SIZE;

		// Only used to build the log message.
		String constraint = "UNKNOWN-" + givenWidth;
		if (widthMode == MeasureSpec.EXACTLY) {
			constraint = "EXACTLY-" + givenWidth;
			originalGivenWidth =  givenWidth;
		}
		else if (widthMode == MeasureSpec.AT_MOST) {
			constraint = "AT_MOST-" + givenWidth;
			originalGivenWidth = givenWidth;
		}
		else if (widthMode == MeasureSpec.UNSPECIFIED) {
			constraint = "UNSPECIFIED-" + givenWidth;
		}

		////////// reset fillers and lines left over from the last distribution
		if (distributed) {
			resetFillersAndLines();
			distributed = false;
		}
		//////////


		if (lastMeasuredSize < givenWidth && isRootLayout()) {
			super.measure(UNSPECIFIED_MEASURE, UNSPECIFIED_MEASURE);
		}


		////////////////////////////////////////////////////////////////////////////////////////////
		// Compute explicit width if gml.width set.  Result is cached in this.explicitWidth until
		// the call to #resetViews()
		if (gml.width != null) {
			if (gml.width.isPercentDefinition()) {
				// recompute a percent width until it was resolved against a parent width
				if ((explicitWidth == 0) || !percentWidthApplied) {
					explicitWidth = resolveParentWidth();
				}
			}
			else if (explicitWidth == 0) {
				explicitWidth = gml.width.asPixels(0);
			}
		}
		//////////////////////////////////////////////////////////////////////////////


		if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
			//////////////////// This section sets constraint fields ////////////////////////////////////
			if (gml.width != null) {
				givenWidth = Math.min(givenWidth, getExplicitWidth());
			}

			this.explicitWidth = givenWidth;
			applyWidth(givenWidth);
		}

		// Unspecified specs, the root, and panes under a Top ancestor that has not finished its
		// first pass let LinearLayout measure the children. The width then comes from the larger
		// of that result and the label/value widths, or from the explicit width when gml.width is
		// set. This overrides any dimension applyWidth just set.
		if (widthMode == MeasureSpec.UNSPECIFIED || isRootLayout() || getNeverMeasured()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			firstPass = false;
			AndroidApplicationProvider.getInstance().getCurrentDisplay().getSize(screenSize);
			// Label/value width rules are resolved against the screen width when no width was
			// given, otherwise against the given width.
			final int parentWidth = widthMode == MeasureSpec.UNSPECIFIED ? screenSize.x : givenWidth;
			int labelWidths =layoutLabelValuePairs(parentWidth);
			final int measuredWidth = getMeasuredWidth();
			int targetWidth = Math.max(measuredWidth, labelWidths);
			setMeasuredDimension((gml.width != null ? Math.max(measuredWidth, getExplicitWidth()) : targetWidth), computeHeight());
		}
		else {
			// constrained by the parent, no need to call super
			setMeasuredDimension(computeMeasuredWidth(), computeHeight());
		}

		// Recorded last, so the root re-measure test above compares against the previous pass and
		// not the current one.
		lastMeasuredSize = originalGivenWidth;
		log.log("onMeasure", " "+constraint+"  MW: "+getMeasuredWidth()+"  MH: "+getMeasuredHeight()+"  CC: "+getChildCount() + "  depth: " + getNestingDepth());
	}

	/**
	 * Measures each label/value pair that has a width rule: a label width (with placement other
	 * than "none"), a non-min field width, or a const width. Constant pairs get label width 0 and
	 * the const width; other pairs keep their measured sizes unless a rule replaces them, and
	 * image values keep their measured width. Returns the summed measured widths of the pairs it
	 * handled, with defaultLabelWidth as the reference for percent rules.
	 */
	private int layoutLabelValuePairs(int defaultLabelWidth) {
		int labelValueWidthSum = 0;
		for (int i=0; i<getChildCount(); i++) {
			View viewAt = getChildAt(i);
			if (viewAt instanceof LabelValuePair) {
				LabelValuePair pair = (LabelValuePair) viewAt;
				final boolean hasLabelWidth = (gml.labelWidth != null && gml.labelPlacement != null && !gml.labelPlacement.getValue().equals("none"));
				if (hasLabelWidth ||  (!pair.activeFieldWidth().isMinDefinition() || gml.constWidth != null)) {
					AndroidApplicationProvider.getInstance().getCurrentDisplay().getSize(screenSize);
					if (pair.isConstant()) {
						if (gml.constWidth != null) {
							pair.measureLabelAndValue(0, gml.constWidth.asPixels(defaultLabelWidth).intValue());
						}
					}
					else {
						int labelWidth = pair.getLabelMeasuredWidth();
						int valueWidth = pair.getValueMeasuredWidth();
						if (hasLabelWidth) {
							labelWidth = gml.labelWidth.asPixels(defaultLabelWidth);
						}
						///// if not min width, we always force value to width rule /////
						FieldWidthProperty fieldWidth = pair.activeFieldWidth();
						if (!fieldWidth.isMinDefinition() && !(pair.getValueView() instanceof ImageView)) {
							valueWidth = fieldWidth.asPixels(pair.getPropertyDef(), pair.getValueView());
						}
						///// measure to set both label and value widths to actual widths ////////
						pair.measureLabelAndValue(labelWidth, valueWidth);
					}
					labelValueWidthSum += pair.getMeasuredWidth();
				}
			}
		}
		return labelValueWidthSum;
	}


	/**
	 * If the parent is not a GMLLayout, or its explicitWidth is still 0, returns the screen width
	 * without applying the rule and leaves percentWidthApplied false, so onMeasure tries again on
	 * a later pass once the parent has resolved.
	 */
	private int resolveParentWidth() {
		// if no parent has an explicit width or we hit top, use the device screen width
		int parentWidth;
		if (this.getParent() instanceof GMLLayout) {
			parentWidth = ((GMLLayout) this.getParent()).getExplicitWidth();
		}
		else {
			parentWidth = 0;
		}

		int result;
		if (parentWidth == 0) {
			// no parent with an explicit width
			AndroidApplicationProvider.getInstance().getCurrentDisplay().getSize(screenSize);
			result = screenSize.x;
		}
		else {
			result = gml.width.asPixels(parentWidth);
			percentWidthApplied = true;
		}
		return result;
	}


	/********************************************************************************/
	/************************ Following are Utility Methods **********************/
	/********************************************************************************/
	private void applyWidth(int measuredWidth) {
		if (gml.width != null && gml.width.isPercentDefinition()) {
			// always reset width for reapplied widthPercent value
			explicitWidth = measuredWidth;
		}
		else {
			explicitWidth = Math.min(measuredWidth, explicitWidth);
		}

		if (getOrientation() == LinearLayout.HORIZONTAL) {
			distributeWidths(measuredWidth);
		}
		else {
			distributeVerticalWidths(measuredWidth);
		}
		setMeasuredDimension(computeMeasuredWidth(), computeHeight());
	}


	// spreads the requested measureWidth across L/R oriented child views
	private void distributeWidths(int measureWidth) {
		// Shrinks children to fit: widthToDistribute is how far the children's natural width (with
		// child explicit widths) exceeds the available width, for example natural 500 against 400
		// gives 100. A percent child switches to assignChildWidths; otherwise distributeExtraWidth
		// narrows the widest children by that amount.
		log.log("distributeDownH", "" + measureWidth);

		if (gml.width != null) {
			measureWidth = Math.min(explicitWidth, measureWidth);
		}

		int naturalWidth = computeWidth(MEASURE_METHOD.ExplicitWidthsChildrenOnly);
		int widthToDistribute = Math.max(0, (naturalWidth-measureWidth));

		// Entries are keyed by child index; a missing entry means the child was given no width in
		// this pass.
		childWidths.clear();
		if (hasPercentWidthChild()) {
			assignChildWidths(measureWidth);
		}
		else {
			distributeExtraWidth(measureWidth, widthToDistribute, 0, false);
		}


		// cause child layouts to measure to their new shrink wrapped or distributed widths

		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			Integer childWidth = childWidths.get(i);
			// Nested panes always get a width: the assigned one (never negative) or their own
			// computeWidth with explicit widths. Pairs and plain views are only remeasured when
			// they received an entry.
			if (child instanceof GMLLayout) {
				GMLLayout childLayout = (GMLLayout) child;
				((GMLLayout) child).applyWidth((childWidth != null ? Math.max(0, childWidth) : childLayout.computeWidth(MEASURE_METHOD.ExplicitWidthsMeAndChildren)));
			}
			else if (child instanceof LabelValuePair) {
				if (childWidth != null) {
					LabelValuePair pair = (LabelValuePair) child;
					// The assigned width includes the pair's margins, which are removed before
					// splitting it between label and value.
					childWidth -= pair.horizontalMargins();
					Pair<Integer, Integer> lv = splitLabelValueWidths(childWidth, pair.getLabelMeasuredWidth(), pair.getValueMeasuredWidth());
					// Pairs with a non-min field width or an image value may be scaled up to the
					// split widths as well as down.
					boolean scaleUp = !pair.activeFieldWidth().isMinDefinition() || pair.getValueView() instanceof ImageView;
					pair.measureLabelAndValueWithMode(lv.first, lv.second, scaleUp);
				}
			}
			else {
				if (childWidth != null) {
					measureChildWithWidth(child, childWidth);
				}
			}
		}
	}


	/**
	 * Each visible non-filler, non-line child is offered the full inner width minus its own
	 * margins. Nested panes recurse, and plain views are remeasured only when wider than that.
	 * Label/value pairs are not measured in the first loop; it collects the widest label and
	 * widest value so that all pairs share one column split afterwards.
	 */
	private void distributeVerticalWidths(int measureWidth) {
		log.log("distributeDownV", "" + measureWidth);

		if (gml.width != null) {
			measureWidth = Math.min(explicitWidth, measureWidth);
		}

		// -1 means no pair was seen. rightPadding ends up holding the margins of the last pair
		// visited.
		int rightPadding = 0, totalLabelWidth=-1, totalValueWidth=-1;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);

			if(isFillerOrLine(child) || child.getVisibility() == GONE) {
				continue;
			}

			updateMargins(child);
			// Depends on spacing having been filled by the updateMargins call just above.
			int proposed = Math.max(0, measureWidth - getHorizontalPadding() - spacing.x);

			if (child instanceof GMLLayout) {
				((GMLLayout) child).applyWidth(proposed);
			}
			else if (child instanceof LabelValuePair) {
				LabelValuePair pair = (LabelValuePair) child;
				rightPadding = pair.horizontalMargins();
				totalLabelWidth = Math.max(totalLabelWidth, pair.getLabelMeasuredWidth());
				totalValueWidth = Math.max(totalValueWidth, pair.getValueMeasuredWidth());
			}
			else {
				// single column case
				if (child.getMeasuredWidth() > proposed) {
					measureChildWithWidth(child, proposed);
				}
			}
		}

		if (totalLabelWidth > 0 || totalValueWidth > 0) {
			int totalPadding = Math.max(0, measureWidth - getHorizontalPadding() - rightPadding);
			Pair<Integer, Integer> lv = splitLabelValueWidths(totalPadding, totalLabelWidth, totalValueWidth);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof LabelValuePair) {
					LabelValuePair pair = (LabelValuePair) child;
					Pair<Integer, Integer> pairLv = lv;
					// Pairs whose field width is a meta definition keep their own value width in
					// the split instead of the column-wide maximum.
					if (pair.activeFieldWidth().isMetaDefinition()) {
						pairLv = splitLabelValueWidths(totalPadding, totalLabelWidth, pair.getValueMeasuredWidth());
					}
					boolean scaleUp = !pair.activeFieldWidth().isMinDefinition() || pair.getValueView() instanceof ImageView;
					pair.measureLabelAndValueWithMode(pairLv.first, pairLv.second, scaleUp);
				}
			}
		}
	}


	/**
	 * The order matters: this pane stretches its children's measured sizes first, and only then do
	 * the children distribute within those new sizes, because they read their own measured width
	 * and height.
	 */
	private void distributeExtraSpace() {
		if (getOrientation() == LinearLayout.HORIZONTAL) {
			distributeHorizontal();
		}
		else {
			distributeVertical();
		}
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof GMLLayout) {
				((GMLLayout) child).distributeExtraSpace();
			}
		}
	}


	/**
	 * Fillers and horizontally expandable panes form the grow list. Lines are locked to this
	 * pane's height, and panes without a height that expand vertically are stretched to the inner
	 * height minus their margins. Extra space is the inner width minus the children's outer
	 * widths. It is shared either by computeAllotments (equallySized) or in equal shares with the
	 * remainder going to the first children: 10 pixels over 3 gives 4, 3, 3.
	 */
	private void distributeHorizontal() {
		ArrayList<View> growList = new ArrayList<View>();

		int totalWidth = 0;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof GMLLayout) {
				GMLLayout gml = (GMLLayout) child;
				if (isExpandableChild(gml)) {
					growList.add(gml);
				}

				// if this layout is shrink wrap vertical, but child wants to spread, actually make it spread
				if (gml.getGML().height == null && gml.getGML().isExpandableVertical()) {
					int requestedHeight = getMeasuredHeight() - getVerticalPadding();
					int childHeight = getOuterHeight(gml);
					if (childHeight < requestedHeight) {
						updateMargins(gml);
						gml.setMeasuredDimension(gml.getMeasuredWidth(), (requestedHeight - spacing.y));
					}
				}

			}
			else if (child instanceof GMLFiller) {
				growList.add(child);
			}
			else if (child instanceof GMLLine) {
				((GMLLine) child).setLockedHeight(getMeasuredHeight());
			}

			totalWidth += getOuterWidth(child);
		}

		final int available = Math.max(0, getMeasuredWidth() - getHorizontalPadding());
		int extraSpace = available - totalWidth;

		if ((growList.size() > 0) && (extraSpace > 0)) {
			if (getGML().equallySized) {
				Integer[] allotments = computeAllotments(growList, extraSpace);
				int index = 0;
				for (View child : growList) {
					int allotment = allotments[index] != null ? allotments[index] : 0;
					if (child instanceof GMLLayout) {
						GMLLayout layout = (GMLLayout) child;
						// With equallySized, a pane's allotment is added to its measured width,
						// while a filler is locked to the allotment alone.
						layout.setMeasuredDimension((allotment + layout.getMeasuredWidth()), layout.getMeasuredHeight());
					}
					else if (child instanceof GMLFiller) {
						((GMLFiller) child).setLockedSize(allotment);
					}
					index++;
				}
			}
			else {
				Distribution baseLine = new Distribution(extraSpace, growList.size());
				for (View child : growList) {
					int base = child.getMeasuredWidth();
					int width = (base + baseLine.getBaseAndRemainderAllotment());
					if (child instanceof GMLLayout) {
						GMLLayout layout = (GMLLayout) child;
						layout.setMeasuredDimension(width, layout.getMeasuredHeight());
					}
					else if (child instanceof GMLFiller) {
						((GMLFiller) child).setLockedSize(width);
					}
				}
			}
		}
	}


	/**
	 * Mirrors distributeHorizontal on the vertical axis. Vertically expandable panes share the
	 * height left over after all children, in equal shares with the remainder going to the first
	 * children. Panes without a width that are expandable are widened to the reference width minus
	 * their margins, and lines are locked to this pane's measured width.
	 */
	private void distributeVertical() {
		int maxVertical = 0;
		ArrayList<GMLLayout> growList = new ArrayList<GMLLayout>();
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof GMLLayout) {
				GMLLayout gml = (GMLLayout) child;
				if (gml.getGML().isExpandableVertical()) {
					growList.add(gml);
				}

				// if this layout is shrink wrap horizontal, but child wants to spread, actually make it spread
				if (gml.getGML().width == null && isExpandableChild(gml)) {
					// When the GML reports isTop the resolved explicitWidth is the reference;
					// otherwise the measured width minus padding is used.
					int parentMeasuredSize = getGML().isTop() ? explicitWidth : Math.max(0, getMeasuredWidth()) - getHorizontalPadding();
					int childWidth = getOuterWidth(gml);
					if (childWidth < parentMeasuredSize) {
						updateMargins(gml);
						int measuredSize = (parentMeasuredSize - spacing.x);
						gml.setMeasuredDimension(measuredSize, gml.getMeasuredHeight());
					}
				}

			}
			else if (child instanceof GMLLine) {
				((GMLLine) child).setLockedWidth(getMeasuredWidth());
			}

			int childHeight = getOuterHeight(child);
			maxVertical += childHeight;
		}

		int available = getMeasuredHeight() - getVerticalPadding();

		if (growList.size() > 0 && maxVertical < available) {
			Distribution baseLine = new Distribution(available-maxVertical, growList.size());
			for (GMLLayout gml : growList) {
				int width = (gml.getMeasuredHeight() + baseLine.getBaseAndRemainderAllotment());
				gml.setMeasuredDimension(gml.getMeasuredWidth(), width);
			}
		}
	}


	/**
	 * A pane counts as expandable if its rule says so or if it has a flexible child: a filler, or
	 * a nested pane with a filler and no explicit width.
	 */
	private boolean isExpandableChild(GMLLayout gml) {
		return gml.getGML().isExpandableHorizontal() || gml.getFlexibleChildren().size() > 0;
	}


	// images are measured exactly at the new width with a matching height, other views at most that wide
	private void measureChildWithWidth(View child, int width) {
		int widthSpec;
		int heightSpec;
		if (child instanceof ImageView) {
			// Images get an EXACTLY spec on both axes, with the height produced by
			// BitmapUtils.scaleLength from the layout params' width and height and the new width.
			int height = BitmapUtils.scaleLength(child.getLayoutParams().width, width, child.getLayoutParams().height);
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		else {
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			heightSpec = UNSPECIFIED_MEASURE;
		}
		child.measure(widthSpec, heightSpec);
	}


	/*************************************************************************************************/
	/****************************  Computational Utility Methods *************************************/
	/*************************************************************************************************/


	private boolean isFillerOrLine(View child) {
		return (child instanceof GMLFiller || child instanceof GMLLine);
	}


	/**
	 * During the non-inclusive pass of distributeExtraWidth only these panes can be narrowed;
	 * panes with a firm explicit width count as width 0 there.
	 */
	private boolean isSoftOrUnsized(GMLLayout gmlChild) {
		return gmlChild.getGML().softWidth || gmlChild.getGML().width == null;
	}

	/**
	 * Also true while the view has no parent at all.
	 */
	private boolean isRootLayout() {
		return !(getParent() instanceof GMLLayout);
	}

	private int getHorizontalPadding() {
		return getPaddingLeft()+getPaddingRight();
	}

	private int getVerticalPadding() {
		return getPaddingTop()+getPaddingBottom();
	}


	/**
	 * Left/top gives 0, center gives half the free space with integer division (300 - 101 gives
	 * 99), and any other rule gives all of it. The result is negative when the child is larger
	 * than the parent.
	 */
	private int computeAlignOffset(int parentMeasuredSize, int childMeasuredSize) {
		int offset = 0;
		CascadingGML gml = getGML();
		if (gml.isAlignLeft() || gml.isAlignTop()) {
			offset = 0;
		}
		else if (gml.isAlignCenter()) {
			offset = (parentMeasuredSize - childMeasuredSize)/2;
		}
		else {
			offset = (parentMeasuredSize - childMeasuredSize);
		}
		return offset;
	}


	/**
	 * Returns the child's start before its margin. Example with parent 300 and outer sizes 50, 70,
	 * 80 (total 200): full gives 0, 100, 220 with 50 pixels between children, and even gives a gap
	 * of 33 and offsets 16, 99, 202. When no rule matches, every child gets 0.
	 */
	private int computeDistributeOffset(int parentSize, int totalOffspringSize, int childCount, int currentIndex, int currentChildSize, int previousChildSize, int priorOffset) {
		int offset = 0;
		CascadingGML gml = getGML();
		if (gml.isDistributeLeft() || gml.isDistributeTop()) {
			int advanceDistance = previousChildSize == -1 ? 0 : previousChildSize;
			offset = priorOffset + advanceDistance;
		}
		else if (gml.isDistributeCenter()) {
			if (currentIndex == 0) {
				int totalOffspringSpace = parentSize - totalOffspringSize;
				offset = (totalOffspringSpace/2);
			}
			else {
				offset = priorOffset + previousChildSize;
			}
		}
		else if (gml.isDistributeRight() || gml.isDistributeBottom()) {
			if (currentIndex == 0) {
				offset = parentSize - totalOffspringSize;
			}
			else {
				offset = priorOffset + previousChildSize;
			}
		}
		else if (gml.isDistributeFull()) {
			if (currentIndex == 0) {
				offset = 0;
			}
			else {
				int totalFreeSpace = parentSize - totalOffspringSize;
				int totalSpacing = childCount-1;
				int spacePerElement = totalFreeSpace/totalSpacing;
				offset = (priorOffset + previousChildSize) + spacePerElement;
			}
		}
		else if (gml.isDistributeEven()) {
			int totalFreeSpace = parentSize - totalOffspringSize;
			int totalSpacing = childCount;
			int spacePerElement = totalFreeSpace/totalSpacing;
			if (currentIndex == 0) {
				offset = spacePerElement/2;
			}
			else {
				offset = (priorOffset + previousChildSize) + spacePerElement;
			}
		}
		return offset;
	}

	/**
	 * Vertical panes add up the children's heights plus margins, and horizontal panes take the
	 * tallest child plus its margins. For example, vertical children of 40 and 60 with 4 pixels of
	 * margins each give 108, to which padding is added, and the result is raised to gml.height
	 * when that is set.
	 */
	private int computeHeight() {
		int requestedHeight = 0;

		if (getOrientation() == LinearLayout.VERTICAL) {
			// children stack up top to bottom so add up their heights
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				updateMargins(child);
				int childH = child.getMeasuredHeight();
				requestedHeight += spacing.y;
				requestedHeight += childH;
			}
		}
		else {
			// height is the largest child height plus its Top/Bottom margins
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				updateMargins(child);
				int childH = child.getMeasuredHeight() + spacing.y;
				requestedHeight = Math.max(childH, requestedHeight);
			}
		}

		// bound computed height below by both padding and any GML specified height (if supplied)
		int minHeight = gml.height != null ? gml.height.asPixels().intValue() : 0;
		return Math.max(getVerticalPadding() + requestedHeight, minHeight);
	}


	/**
	 * @return Max(padding plus children width, explicitWidth if gml.width is set)
	 */
	private int computeMeasuredWidth() {
		int requestedWidth = 0;

		if (getOrientation() == LinearLayout.HORIZONTAL) {
			// children packed up Left to Right so add up their widths
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				updateMargins(child);
				int childW = child.getMeasuredWidth();
				requestedWidth += spacing.x;
				requestedWidth += childW;
			}
		}
		else {
			// children packed up vertically so just return largest margins.x plus measured width
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				updateMargins(child);
				int childW = child.getMeasuredWidth() + spacing.x;
				requestedWidth = Math.max(childW, requestedWidth);
			}
		}

		// if getGML() has a width specified, then that is a lower bound for our width
		int minWidth = gml.width != null ? explicitWidth : 0;
		return Math.max(getHorizontalPadding()+requestedWidth, minWidth);
	}




	/**
	 * Narrows children in rounds. Each round takes the widest candidates (within 1 pixel of each
	 * other) down toward the next width, capped by the space still owed, then recurses. Example
	 * with widths 200, 120, 80 and 100 to remove: the first round takes 80 from the 200 child, and
	 * the second splits the remaining 20 between the two 120 children, giving 110, 110, 80. If no
	 * candidate has a width, it retries with inclusive set so explicitly sized panes count.
	 */
	private void distributeExtraWidth(int totalPadding, int extraSpace, int chainedAllotment, boolean inclusive) {
		candidates.clear();
		// width covered by this layout's own explicit width beyond its children is not taken from them
		extraSpace = Math.max(0, extraSpace - (gml.width != null
				? Math.max(0, computeWidth(MEASURE_METHOD.ExplicitWidthsMeAndChildren) - computeWidth(MEASURE_METHOD.ExplicitWidthsChildrenOnly))
				: 0));
		if (extraSpace > 0) {
			int maxOf = 0;
			int lastOf = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (!isFillerOrLine(child)) {
					int checkSize;
					if (child instanceof GMLLayout) {
						GMLLayout childLayout = (GMLLayout) child;
						if (isSoftOrUnsized(childLayout) || inclusive) {
							checkSize = getChildWidth(i, childWidths);
						}
						else {
							checkSize = 0;
						}
					}
					else {
						checkSize = getChildWidth(i, childWidths);
					}
					if (checkSize > maxOf && Math.abs(checkSize-maxOf) > 1) {
						candidates.clear();
						candidates.add(i);
						lastOf = maxOf;
						maxOf = checkSize;
					}
					else if (checkSize == maxOf || Math.abs(checkSize-maxOf)==1) { // in case of rounding issues
						candidates.add(i);
					}
					else if (checkSize > lastOf) {
						lastOf = checkSize;
					}
				}
			}
			if (maxOf > 0) {
				int newAllotment = Math.min((maxOf-lastOf)*candidates.size(), extraSpace);
				Distribution distro = new Distribution(newAllotment, candidates.size());
				for (int index : candidates) {
					if (childWidths.get(index)==null) {
						int maxWidth1 = getChildWidth(index, childWidths);
						childWidths.put(index, maxWidth1 - distro.getBaseAndRemainderAllotment());
					}
					else {
						int maxWidth2 = childWidths.get(index);
						childWidths.put(index, maxWidth2-distro.getBaseAndRemainderAllotment());
					}
				}
				if (newAllotment < extraSpace) {
					distributeExtraWidth(totalPadding, (extraSpace-newAllotment), (chainedAllotment+newAllotment), inclusive);
				}
			}
			else if (!inclusive) {
				distributeExtraWidth(totalPadding, extraSpace, chainedAllotment, true);
			}
		}
	}

	/**
	 * Scratch list of the child indices tied for the largest width, cleared at the start of each
	 * distributeExtraWidth round.
	 */
	private	ArrayList<Integer> candidates = new ArrayList<Integer>();

	/**
	 * Filled by assignChildWidths or distributeExtraWidth and read by distributeWidths when
	 * remeasuring children.
	 */
	private SparseArray<Integer> childWidths = new SparseArray<Integer>();  // mapping of childIndex to its width

	/**
	 * Gives every child layout its width rule resolved against the space left after padding,
	 * margins and non-layout children. GMLLayout children without gml.width get no assigned width
	 * here.
	 */
	private void assignChildWidths(int parentDistro) {
		// Space left for nested panes once padding, all margins and non-pane children are taken
		// out; a 400 offer against a natural width of 100 leaves 300. Each child pane's width rule
		// is resolved against that figure.
		int hardPadding = Math.max(0, parentDistro-getNaturalWidth());
		int flexChildCount = 0;
		int totalFlex = 0;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);

			if (child instanceof GMLLayout && ((GMLLayout) child).getGML().width != null) {
				GMLLayout childLayout = (GMLLayout) child;
				flexChildCount++;
				int widthPercent = childLayout.getGML().width.asPixels(hardPadding);
				childWidths.put(i, widthPercent);
				totalFlex += widthPercent;
			}
		}
	}


	/**
	 * When label plus value overflow the space, the larger side is first cut toward the smaller,
	 * and any remaining overage is split evenly, with the odd pixel taken from the label. With
	 * total 90, label 80 and value 50: overage 40, the label loses 30 down to 50, and the
	 * remaining 10 leaves 45 and 45. When they already fit, both are returned unchanged.
	 */
	private Pair<Integer, Integer> splitLabelValueWidths(int totalSpace, int labelWidth, int valueWidth) {
		int newLabel=labelWidth;
		int newValue= valueWidth;

		if (totalSpace < (labelWidth + valueWidth)) {
			int overage = (labelWidth+valueWidth)-totalSpace;
			int allotment = Math.min(Math.abs(labelWidth-valueWidth), overage);
			int balance = overage-allotment;
			if (labelWidth > valueWidth) {
				newLabel -= allotment;
			}
			else if (valueWidth > labelWidth) {
				newValue -= allotment;
			}
			if (balance > 0) {
				int splitBalance = balance/2;
				newLabel -= balance%2 + splitBalance;
				newValue -= splitBalance;
			}
		}
		return new Pair<Integer, Integer>(newLabel, newValue);
	}

	/**
	 * An assigned width wins; otherwise nested panes report computeWidth with explicit widths, and
	 * other views their measured width.
	 */
	private int getChildWidth(int i, SparseArray<Integer> childWidths) {
		View child = getChildAt(i);

		Integer maxWidth = childWidths.get(i);
		if (maxWidth == null) {
			if (child instanceof GMLLayout) {
				maxWidth = ((GMLLayout) child).computeWidth(MEASURE_METHOD.ExplicitWidthsMeAndChildren);
			}
			else {
				maxWidth = child.getMeasuredWidth();
			}
		}
		return maxWidth;
	}


	private int getNaturalWidth() {
		int requestedWidth = getHorizontalPadding();

		// sum of padding, all child margins and the widths of children that are not layouts
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			updateMargins(child);
			requestedWidth += spacing.x;
			if (!(child instanceof GMLLayout)) {
				requestedWidth += child.getMeasuredWidth();
			}

		}
		return requestedWidth;
	}


	/**
	 * Recursive through nested panes with the same method. GONE children are skipped and fillers
	 * count as 0. Horizontal panes sum the children's widths plus margins, vertical panes take the
	 * widest, and padding is added at the end. The MeAndChildren shortcut returns explicitWidth
	 * with no padding added.
	 */
	private int computeWidth(MEASURE_METHOD measureMethodDesired) {
		boolean includeExplicitWidths = false;
		boolean justChildren = false;
		if (measureMethodDesired == MEASURE_METHOD.NoExplictWidths) {
			justChildren=false;
			includeExplicitWidths=false;
		}
		else if (measureMethodDesired == MEASURE_METHOD.ExplicitWidthsChildrenOnly) {
			justChildren=true;
			includeExplicitWidths=false;
		}
		else if (measureMethodDesired == MEASURE_METHOD.ExplicitWidthsMeAndChildren) {
			justChildren = true;
			includeExplicitWidths=true;
		}

		int totalWidth=0;
		if (includeExplicitWidths && gml.width != null) {
			totalWidth = getExplicitWidth();
		}
		else {
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == View.GONE) continue;

				int childWidth = 0;
				if (child instanceof GMLLayout) {
					GMLLayout childLayout = (GMLLayout) child;
					// A child's explicitWidth can still be 0 here if that child has not resolved
					// its rule yet.
					if (justChildren && childLayout.getGML().width != null) {
						childWidth = childLayout.getExplicitWidth();
					}
					else {
						childWidth = childLayout.computeWidth(measureMethodDesired);
					}
					updateMargins(child);
					childWidth += spacing.x;
				}
				else if (child instanceof GMLFiller) {
					// do nothing of interest - zero is correct, filler just fills spec
				}
				else {
					childWidth += child.getMeasuredWidth();
					updateMargins(child);
					childWidth += spacing.x;
				}

				if (getOrientation() == LinearLayout.HORIZONTAL) {
					totalWidth += childWidth;
				}
				else {
					totalWidth = Math.max(totalWidth, childWidth);
				}
			}
			totalWidth += getHorizontalPadding();
		}
		return totalWidth;
	}


	/**
	 * Looks only at direct children; one child pane with a percent width is enough to make
	 * distributeWidths use assignChildWidths.
	 */
	private boolean hasPercentWidthChild() {
		boolean result = false;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof GMLLayout) {
				GMLLayout childLayout = (GMLLayout) child;
				if (childLayout.getGML().width != null && childLayout.getGML().width.isPercentDefinition()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}



	/**
	 * Fillers are locked back to 0 rather than unlocked, lines are unlocked, and nested panes
	 * recurse. forceLayout makes the next layout pass run again.
	 */
	private void resetFillersAndLines() {
		log.log("resetFillersAndLines", "");
		forceLayout();
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof GMLFiller) {
				((GMLFiller) child).setLockedSize(0);
			}
			else if (child instanceof GMLLine) {
				((GMLLine) child).resetLocked();
			}
			else if (child instanceof GMLLayout) {
				((GMLLayout) child).resetFillersAndLines();
			}
		}
	}


	/**
	 * Counts GMLLayout ancestors; it is only used in log messages.
	 */
	private int getNestingDepth() {
		int depth = 0;
		ViewParent parent = this.getParent();
		while(parent instanceof GMLLayout) {
			depth++;
			parent = parent.getParent();
		}
		return depth;
	}


	/**
	 * A Top pane answers with its own firstPass. Any other pane asks its GMLLayout parent, and a
	 * pane with no GMLLayout parent that is not Top returns true.
	 */
	private boolean getNeverMeasured() {
		boolean result = true;
		if (isTop()) {
			result = firstPass;
		}
		else {
			if (getParent() instanceof GMLLayout) {
				result = ((GMLLayout) getParent()).getNeverMeasured();
			}
		}
		return result;
	}

	/**
	 * True for a filler, or for a nested pane whose subtree has a filler, through getHasFiller.
	 */
	private boolean containsFiller(View child) {
		boolean result = false;
		if (child instanceof GMLFiller) {
			result = true;
		}
		else if (child instanceof GMLLayout) {
			result = ((GMLLayout) child).getHasFiller();
		}
		return result;
	}

	/**
	 * Writes the shared spacing point. Children without LinearLayout params count as having no
	 * margins.
	 */
	private void updateMargins(View child) {
		if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			spacing.x = ((LinearLayout.LayoutParams) child.getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) child.getLayoutParams()).rightMargin;
			spacing.y = ((LinearLayout.LayoutParams) child.getLayoutParams()).topMargin + ((LinearLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
		}
		else {
			spacing.x = 0;
			spacing.y = 0;
		}
	}

	private int getOuterHeight(View child) {
		// Casts without a check, unlike updateMargins, so every child must carry
		// LinearLayout.LayoutParams.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
		return (lp.topMargin+child.getMeasuredHeight()+lp.bottomMargin);
	}

	private int getOuterWidth(View child) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
		return (lp.leftMargin+child.getMeasuredWidth()+lp.rightMargin);
	}

	/**
	 * Splits a value into an equal base per item plus a remainder handed out one unit at a time.
	 */
	public static class Distribution extends Point
	{
		/**
		 * x holds the equal share and y the leftover units; count must be nonzero. For 10 over 3,
		 * the base is 3 and the remainder 1.
		 */
		public Distribution(int valueToDistribute, int count) {
			super(valueToDistribute/count, valueToDistribute%count);
		}

		public int getBase() {
			return x;
		}

		/**
		 * Each call uses up one remainder unit, so successive calls on one instance return 1 until
		 * y reaches 0. With base 3 and remainder 1 the allotments are 4, 3, 3.
		 */
		public int getRemainderAllotment() {
			int allotment = (y == 0 ? 0 : 1);
			if (allotment > 0) {
				y--;
			}
			return allotment;
		}

		public int getBaseAndRemainderAllotment() {
			return (getBase() + getRemainderAllotment());
		}

		public int peekRemainder() {
			return y;
		}
	}

	/**
	 * Returns the direct children that are fillers or contain one, and an empty list while this
	 * pane is GONE.
	 */
	private ArrayList<View> getFillerChildren() {
		ArrayList<View> result = new ArrayList<View>();
		if (this.getVisibility() != View.GONE) {
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if (containsFiller(child)) {
					result.add(child);
				}
			}
		}
		return result;
	}

	/**
	 * A subset of getFillerChildren.
	 */
	private ArrayList<View> getFlexibleChildren() {
		ArrayList<View> result = new ArrayList<View>();
		for (View argChild : getFillerChildren()) {
			if (argChild instanceof GMLLayout) {
				// only nested panes without an explicit width compete for spare space
				GMLLayout gmlLayout = (GMLLayout) argChild;
				if (gmlLayout.getGML().width == null) {
					result.add(argChild);
				}
			}
			else {
				// non-layout children can be handled by distribution code
				result.add(argChild);
			}
		}
		return result;
	}


	/**
	 * Target width is (extra space + sum of the children's widths) / count. If some child is
	 * already wider, the target is recomputed over only the narrower children. Each child is
	 * allotted target minus its width (never below 0), and the remainder pixels go to the first
	 * children below the target. Example with extra 30 and widths 10, 20, 90: the first target is
	 * 50; recomputed over 10 and 20 it becomes 30, giving 20, 10, 0. If no child is below the
	 * target, the extra space is split evenly instead.
	 */
	private Integer [] computeAllotments(List<View> children, final int extraSpace) {
		Integer [] allotments = new Integer[children.size()];
		int spaceRemaining = extraSpace;
		if (!children.isEmpty()) {
			boolean isEqualPartitioning = getGML().equallySized;
			if (isEqualPartitioning) {
				int maxWidth = -1;
				for (View v : children) {
					spaceRemaining += v.getMeasuredWidth();
					maxWidth = Math.max(maxWidth, v.getMeasuredWidth());
				}
				int avgWidth = (spaceRemaining / children.size());
				int avgOfLessThanAverage = (spaceRemaining % children.size());
				if (maxWidth > avgWidth) {
					// recompute w/o those larger than average
					int accum = extraSpace;
					int numLess = 0;
					for (View v : children) {
						if (v.getMeasuredWidth() < avgWidth) {
							accum += v.getMeasuredWidth();
							numLess++;
						}
					}
					if (numLess > 0) {
						avgWidth = (accum / numLess);
						avgOfLessThanAverage = (accum % numLess);
					}
					else {
						isEqualPartitioning = false;
					}
				}
				if (isEqualPartitioning) {
					for (int i=0; i<children.size(); i++) {
						int avgWidthAligned = avgWidth;
						int childWidth = children.get(i).getMeasuredWidth();
						avgWidthAligned -= childWidth;
						if (avgWidthAligned > 0) {
							if (avgOfLessThanAverage > 0) {
								avgWidthAligned += 1;
								avgOfLessThanAverage--;
							}
						}
						else {
							avgWidthAligned = 0;
						}
						allotments[i] = avgWidthAligned;
					}
				}
			}
			if (!isEqualPartitioning) {
				int distroWidth  = (extraSpace/children.size());
				int distroRemain = (extraSpace % children.size());
				for (int i=0; i<children.size(); i++) {
					int childWidth = 0;
					if (distroRemain > 0) {
						distroRemain--;
						childWidth = (distroWidth+1);
					}
					else {
						childWidth = distroWidth;
					}
					allotments[i] = childWidth;
				}
			}
		}
		return allotments;
	}



}
