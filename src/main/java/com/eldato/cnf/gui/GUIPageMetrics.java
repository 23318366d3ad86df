package com.eldato.cnf.gui;

import com.eldato.cnf.spec.Edges;
import com.eldato.cnf.spec.Rect;

/**
 * Helper class with basic metrics for Page and Form placement. Keeps track of
 * which page we're on as well as the gap in between pages and how big these
 * pages are in abstract units of measure (UOM).
 * 
 * Spec coordinates start at each Page's origin. GUIPageMetrics converts them
 * to "global" coordinates that account for where the Page sits in the form as
 * well as the separators between pages.
 */
public class GUIPageMetrics {
	public final double formWidth; /* in UOM */
	public final double formHeight; /* in UOM */
	public final double pointsPerUOM;
	private final int pageIndex;
	/**
	 * This value is in points, not UOM, so yInGUIUnits adds it after scaling rather than
	 * multiplying it.
	 */
	private double pageSeparatorHeight; /* in actual points */

	public double getPageSeparatorHeight() {
		return this.pageSeparatorHeight;
	}

	public void setPageSeparatorHeight(double pageSeparatorHeight) {
		this.pageSeparatorHeight = pageSeparatorHeight;
	}

	public GUIPageMetrics(double formWidth, double formHeight,
            double pointsPerUOM) {
		// With page index 0 the only vertical shift is half a separator.
		this(formWidth, formHeight, pointsPerUOM, 0);
	}

	public GUIPageMetrics(double formWidth, double formHeight,
            double pointsPerUOM, int pageIndex) {
		this.formWidth = formWidth;
		this.formHeight = formHeight;
		this.pointsPerUOM = pointsPerUOM;
		this.pageIndex = pageIndex;
	}

	/**
	 * Convenience function that takes a rect in Spec coordinate space (UOM from
	 * the start of a Page subform's origin) and returns a rect in "global"
	 * space with all coordinates adjusted to account for Page separators,
	 * sizes, etc.
	 * 
	 * @param r
	 *            The UOM-based "Spec" rect.
	 * @return The adjusted GUI coordinate rect.
	 */
	public Rect convertToGUISpace(Rect r) {
		// Only y depends on the page. x, width and height are plain scaling.
		double x = xInGUIUnits(r.x);
		double y = yInGUIUnits(r.y);
		double w = widthInGUIUnits(r.width);
		double h = heightInGUIUnits(r.height);
		return new Rect(x, y, w, h);
	}

	/**
	 * Edges are lengths, so they are scaled with no page offset.
	 */
	public Edges edgesInGUIUnits(Edges other) {
		double t = heightInGUIUnits(other.top);
		double l = widthInGUIUnits(other.left);
		double b = heightInGUIUnits(other.bottom);
		double r = widthInGUIUnits(other.right);
		return new Edges(t, l, b, r);
	}

	public double heightInGUIUnits(double height) {
		return pointsPerUOM * height;
	}

	public double widthInGUIUnits(double width) {
		return pointsPerUOM * width;
	}

	public double xInGUIUnits(double x) {
		return pointsPerUOM * x;
	}

	public double yInGUIUnits(double y) {
		// Example: pointsPerUOM 2, formHeight 100, separator 10, pageIndex 1 and y 5 give 10 + 200
		// + 10 + 5 = 225.
		y = pointsPerUOM * y;
		y += heightInGUIUnits(formHeight) * pageIndex;
		// Each earlier page adds one full separator. Half a separator always sits above the first
		// page.
		y += pageIndex * pageSeparatorHeight + pageSeparatorHeight * .5;
		return y;
	}
}
