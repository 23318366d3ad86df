/*
 * An abstract base for laid-out components that holds the shared id, padding, binding, layout and
 * background colour. It turns the layout's row, column, size and position directives into absolute
 * bounds inside the parent. resizeSelf resolves the x, the y and the lists of widths and heights,
 * each computed once and cached, then stores left, top, width and height for the accessors and
 * rect(). Children read their parent's resolved lists and stored bounds, so a parent must be
 * resized before its children. A row or column index in the layout places a child in one cell of
 * the parent.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Vector;

import java.util.ArrayList;

public abstract class Component extends Spec {

	public final String id;
	public final Edges padding;
	public final Binding binding;
	public final Layout layout;

	public final Color backgroundColor;

	/**
	 * These caches are filled by the resolve methods, and nothing in this class clears them. A
	 * later change in the parent's size therefore does not alter the cached values.
	 */
	private Double actualX;
	private Double actualY;
	private Vector<Double> actualWidths;
	private Vector<Double> actualHeights;

	/**
	 * These absolute bounds are written only by resizeSelf and stay 0 until it has run.
	 */
	private double left;
	private double top;
	private double width;
	private double height;

	/**
	 * parent is null for a component with no parent, and then the parent's origin and size count
	 * as zero everywhere below.
	 */
	private Container parent;

	public Component(String id, Edges padding, Binding binding, Layout layout, Color backgroundColor) {
		this.id = id;
		this.padding = padding;
		this.binding = binding;
		this.layout = layout;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Resolves one absolute height per declared row from layout.heights. The list is computed on
	 * the first call and returned from the cache afterwards.
	 */
	protected final Vector<Double> resolveActualHeights() {

		if (this.actualHeights != null) {
			return this.actualHeights;
		}
		ArrayList<Double> heights = new ArrayList<>(10);

		if (layout != null) {
			Vector<RichNum> hs = layout.heights;
			// check for row reference
			if (layout.row.isAbsolute()) {
				if (parent() != null) {
					Vector<Double> parentsHeights = parent().resolveActualHeights();
					int idx = (int) layout.row.value;
					// When the index is at or past the parent's row count, the error is logged and
					// hs keeps the component's own heights.
					if (idx < parentsHeights.size()) {
						Double height = parentsHeights.get(idx);
						hs = new Vector<RichNum>().added(new RichNum(height));
					} else {
						Logger.error(String.format("[%s>>resolveActualHeights] Invalid row reference at %s; index %d is out of bounds with %d", getClass().getName(), id, idx,
								parentsHeights.size()));
					}
				} else {
					Logger.error(String.format("[%s>>resolveActualHeights] Invalid row reference at %s; parent is null", getClass().getName(), id));
				}
			}
			// Percent, fill and remainder sizes use the parent's stored height from its last
			// resize, so the parent must be resized first.
			double ph = parent() != null ? parent().height() : 0.0;
			for (int i = 0; i < hs.size(); i++) {
				RichNum h = hs.get(i);
				if (h.isAbsolute()) {
					heights.add(h.value);
				} else if (h.isPercentOfParent()) {
					// Percent values use a 0 to 100 scale, so 25 of a parent 200 high gives 50.
					heights.add((h.value / 100.0) * ph);
				} else if (h.isFillParent()) {
					heights.add(ph);
				} else if (h.isRemainder()) {
					// A remainder that is not last is logged and adds no entry, so the list ends
					// up shorter than hs.
					if (i == hs.size() - 1) {
						double height = 0.0;
						// Subtracts the resolved heights of all entries before this one.
						// For example, parent 300 and entries 100 and 50 give 150.
						for (int j = 0; j < heights.size(); j++) {
							height += heights.get(j);
						}
						heights.add(ph - height);
					} else {
						Logger.error(String.format("[%s>>resolveActualHeights] Invalid use of Remainder, it must appear as the last directive", getClass().getName(), id));
					}
				}
			}
		} else {
			Logger.error(String.format("[%s>>resolveActualHeights] Layout not found at %s", getClass().getName(), id));
		}

		// Even after errors a list is cached, possibly empty, so each problem is logged only once.
		this.actualHeights = new Vector<Double>().added(heights);
		return this.actualHeights;

	}

	/**
	 * Works like resolveActualHeights but for columns. It uses layout.widths, lets a column index
	 * take the parent's column width, and measures percent, fill and remainder against the
	 * parent's stored width.
	 */
	protected final Vector<Double> resolveActualWidths() {

		if (this.actualWidths != null) {
			return this.actualWidths;
		}
		ArrayList<Double> widths = new ArrayList<Double>(10);

		if (layout != null) {
			// check for column reference
			Vector<RichNum> ws = layout.widths;
			if (layout.column.isAbsolute()) {
				if (parent != null) {
					Vector<Double> parentsWidths = parent.resolveActualWidths();
					int idx = (int) layout.column.value;
					if (idx < parentsWidths.size()) {
						Double width = parentsWidths.get(idx);
						ws = new Vector<RichNum>().added(new RichNum(width));
					} else {
						Logger.error(String.format("[%s>>resolveActualWidths] Invalid column reference at %s; index %d is out of bounds with %d", getClass().getName(), id, idx,
								parentsWidths.size()));
					}
				} else {
					Logger.error(String.format("[%s>>resolveActualWidths] Invalid column reference at %s; parent is null", getClass().getName(), id));
				}
			}
			// A remainder takes what is left of the parent. Parent 300 with entries 100 and 120
			// gives 80, and the result turns negative when the earlier entries exceed the parent.
			double pw = parent() != null ? parent().width() : 0.0;
			for (int i = 0; i < ws.size(); i++) {
				RichNum w = ws.get(i);
				if (w.isAbsolute()) {
					widths.add(w.value);
				} else if (w.isPercentOfParent()) {
					widths.add((w.value / 100.0) * pw);
				} else if (w.isFillParent()) {
					widths.add(pw);
				} else if (w.isRemainder()) {
					if (i == ws.size() - 1) {
						double width = 0.0;
						for (int j = 0; j < widths.size(); j++) {
							width += widths.get(j);
						}
						widths.add(pw - width);
					} else {
						Logger.error(String.format("[%s>>resolveActualWidths] Invalid use of Remainder, it must appear as the last directive", getClass().getName(), id));
					}
				}
			}
		} else {
			Logger.error(String.format("[%s>>resolveActualWidths] Layout not found at %s", getClass().getName(), id));
		}

		this.actualWidths = new Vector<Double>().added(widths);
		return this.actualWidths;
	}

	/**
	 * Starts from the parent's left edge and adds an offset. With a column index, the offset is
	 * the summed widths of the earlier parent columns, and otherwise it comes from the layout.x
	 * directive. The result is cached like the size lists.
	 */
	protected final double resolveActualX() {
		if (this.actualX != null) {
			return this.actualX;
		}
		double x = parent() != null ? parent().x() : 0.0;

		if (layout != null) {
			// check for column reference
			if (layout.column.isAbsolute()) {
				if (parent != null) {
					Vector<Double> parentsWidths = parent.resolveActualWidths();
					int idx = (int) layout.column.value;
					if (idx < parentsWidths.size()) {
						// add up the widths from the preceding columns
						for (int i = 0; i < idx; i++) {
							x += parentsWidths.get(i);
						}
					} else {
						Logger.error(String.format("[%s>>resolveActualX] Invalid column reference at %s; index %d is out of bounds with %d", getClass().getName(), id, idx,
								parentsWidths.size()));
					}
				} else {
					Logger.error(String.format("[%s>>resolveActualX] Invalid column reference at %s; parent is null", getClass().getName(), id));
				}
			} else {
				// Without a column index, x is placed within the parent's stored width.
				double pw = parent() != null ? parent().width() : 0.0;
				RichNum x2 = layout.x;
				if (x2.isAbsolute()) {
					x += x2.value;
				} else if (x2.isPercentOfParent()) {
					x += (pw * (x2.value / 100.0));
				} else if (x2.isFillParent() || x2.isHorizontalLeft()) {
					// nothing to do
				} else if (x2.isHorizontalCenter()) {
					// Centring uses this component's summed widths. A parent of 300 with widths
					// 100 and 50 gives an offset of 75.
					x += ((pw - totalWidth()) / 2.0);
				} else if (x2.isHorizontalRight()) {
					x += (pw - totalWidth());
				} else if (x2.isRemainder()) {
					// Remainder has no meaning for a position, so it is logged and x stays at the
					// parent's left edge.
					Logger.error(String.format("[%s>>resolveActualX] Invalid Remainder directive found for X at %s", getClass().getName(), id));
				}
			}
		} else {
			Logger.error(String.format("[%s>>resolveActualX] Layout not found at %s", getClass().getName(), id));
		}
		this.actualX = x;
		return this.actualX;
	}

	/**
	 * Works like resolveActualX but for rows. The offset is the summed heights of the earlier
	 * parent rows, or it comes from the layout.y directive.
	 */
	protected final double resolveActualY() {
		if (this.actualY != null) {
			return this.actualY;
		}
		double y = parent() != null ? parent().y() : 0.0;

		if (layout != null) {
			// check for row reference
			if (layout.row.isAbsolute()) {
				if (parent != null) {
					Vector<Double> parentsHeights = parent.resolveActualHeights();
					int idx = (int) layout.row.value;
					if (idx < parentsHeights.size()) {
						// add up the heights from the preceding rows
						for (int i = 0; i < idx; i++) {
							y += parentsHeights.get(i);
						}
					} else {
						Logger.error(String.format("[%s>>resolveActualY] Invalid row reference at %s; index %d is out of bounds with %d", getClass().getName(), id, idx,
								parentsHeights.size()));
					}
				} else {
					Logger.error(String.format("[%s>>resolveActualY] Invalid row reference at %s; parent is null", getClass().getName(), id));
				}
			} else {
				double ph = parent() != null ? parent().height() : 0.0;
				RichNum y2 = layout.y;
				if (y2.isAbsolute()) {
					y += y2.value;
				} else if (y2.isPercentOfParent()) {
					y += (ph * (y2.value / 100.0));
				} else if (y2.isFillParent() || y2.isVerticalTop()) {
					// nothing to do
				} else if (y2.isVerticalCenter()) {
					// A parent of 200 with heights 40 and 60 gives (200 - 100) / 2 = 50.
					y += ((ph - totalHeight()) / 2.0);
				} else if (y2.isVerticalBottom()) {
					// Bottom alignment puts the lower edge on the parent's, so a component taller
					// than the parent gets a negative offset.
					y += (ph - totalHeight());
				} else if (y2.isRemainder()) {
					Logger.error(String.format("[%s>>resolveActualY] Invalid Remainder directive found for Y at %s", getClass().getName(), id));
				}
			}
		} else {
			Logger.error(String.format("[%s>>resolveActualY] Layout not found at %s", getClass().getName(), id));
		}
		this.actualY = y;
		return this.actualY;
	}

	/**
	 * The sum of the resolved row heights serves as this component's height for sizing and for
	 * centre or bottom alignment. It is 0 when no heights resolve.
	 */
	protected final double totalHeight() {
		double result = 0.0;
		for (Double h : resolveActualHeights()) {
			result += h;
		}
		return result;
	}

	/**
	 * Sums the resolved column widths in the same way, for the width and for horizontal alignment.
	 */
	protected final double totalWidth() {
		double result = 0.0;
		for (Double w : resolveActualWidths()) {
			result += w;
		}
		return result;
	}

	/**
	 * Retrieves absolute height for this component.
	 */
	public final double height() {
		// Holds 0 until resizeSelf has stored the resolved total.
		return this.height;
	}

	public final Container parent() {
		return this.parent;
	}

	protected final void setParent(Container parent) {
		// Setting a parent does not clear cached positions or sizes, so the parent must be set
		// before the first resize.
		this.parent = parent;
	}

	/**
	 * This entry point can be overridden, and the base version recomputes only this component's
	 * own bounds.
	 */
	public void resize() {
		resizeSelf();
	}

	public Form topForm() {
		// Delegates up the parent chain, and a component without a parent returns null.
		return this.parent() != null ? this.parent().topForm() : null;
	}

	protected void resizeSelf() {
		// initialize with parent's bounds
		double wt = parent() != null ? parent().x() : 0.0;
		double ht = parent() != null ? parent().y() : 0.0;

		double maxWidth = parent() != null ? parent().width() : 0.0;
		double maxHeight = parent() != null ? parent().height() : 0.0;

		if (layout != null) {
			// Position is resolved before size here, but centring inside resolveActualX and
			// resolveActualY already fills the size caches through totalWidth and totalHeight.
			wt = resolveActualX();
			ht = resolveActualY();
			maxWidth = totalWidth();
			maxHeight = totalHeight();
		} else {
			Logger.error(String.format("[%s>>resizeSelf] Layout not found at %s", getClass().getName(), id));
		}

		left = wt;
		top = ht;
		width = maxWidth;
		height = maxHeight;
	}

	public final double width() {
		return this.width;
	}

	public final double x() {
		return this.left;
	}

	/**
	 * Retrieves absolute y for this component.
	 */
	public final double y() {
		return this.top;
	}

	public final Rect rect() {
		// The rect is built from the stored bounds, so it is zero-sized before the first resize.
		return new Rect(left, top, width, height);
	}

	public final Rect rectWithInsets() {
		Rect result;

		result = this.rect();
		// Padding is applied through Rect.inset only when it is present, and otherwise the plain
		// rect is returned.
		if (this.padding != null) {
			result = result.inset(this.padding);
		}
		return result;
	}

}
