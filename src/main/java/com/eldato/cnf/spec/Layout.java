/*
 * Immutable placement for a component in a named unit of measure, in one of two forms: an x/y
 * position with lists of widths and heights, or a grid cell given by column and row. Each
 * constructor fills in one form and sets the other form's fields to Undefined or empty. make reads
 * an imported key/value list in a fixed order, letting later keys override earlier ones:
 * fill-parent, then Origin, then Size, then Column and Row. When both column and row are defined,
 * the grid form is built and any position and size read are dropped.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Option;
import com.eldato.cnf.util.Vector;

public class Layout extends Property {

	/**
	 * Unit name; the no-argument constructor and make default it to "inches".
	 */
	public final String uom;
	public final RichNum x;
	public final RichNum y;
	/**
	 * One entry per width in the positional form, and empty in the grid form.
	 */
	public final Vector<RichNum> widths;
	public final Vector<RichNum> heights;
	/**
	 * Undefined unless the layout was built as a grid cell.
	 */
	public final RichNum column;
	public final RichNum row;
	
	/* --- Constructor(s) --- */
	
	public Layout() {
		// The default layout sits at zero origin with a single fill-parent width and height, which
		// is the shape isFillParent tests for.
		uom = "inches";
		
		x = RichNum.Zero;
		y = RichNum.Zero;

		widths = new Vector<RichNum>().added(RichNum.FillParent);
		heights = new Vector<RichNum>().added(RichNum.FillParent);

		column = RichNum.Undefined;
		row = RichNum.Undefined;
	}
	
	public Layout(String uom, double x, double y, double width, double height) {
		this.uom = uom;

		this.x = new RichNum( x);
		this.y = new RichNum(y);

		this.widths = new Vector<RichNum>().added(new RichNum( width));
		this.heights = new Vector<RichNum>().added(new RichNum( height));

		column = RichNum.Undefined;
		row = RichNum.Undefined;
	}

	public Layout(String uom, RichNum x, RichNum y, RichNum width, RichNum height) {
		this.uom = uom;

		this.x = x;
		this.y = y;

		this.widths = new Vector<RichNum>().added(width);
		this.heights = new Vector<RichNum>().added(height);

		column = RichNum.Undefined;
		row = RichNum.Undefined;
	}

	public Layout(String uom, RichNum x, RichNum y, Vector<RichNum> widths, Vector<RichNum> heights) {
		this.uom = uom;

		this.x = x;
		this.y = y;

		this.widths = widths;
		this.heights = heights;

		column = RichNum.Undefined;
		row = RichNum.Undefined;
	}

	public Layout(String uom, int column, int row) {
		this.uom = uom;
		
		x = RichNum.Undefined;
		y = RichNum.Undefined;

		widths = new Vector<RichNum>();
		heights = new Vector<RichNum>();
		
		// The int overload tags column and row as Absolute; the RichNum overload below stores them
		// as given.
		this.column = new RichNum(column, RichNumUsage.Absolute);
		this.row = new RichNum(row, RichNumUsage.Absolute);
	}

	public Layout(String uom, RichNum column, RichNum row) {
		this.uom = uom;

		x = RichNum.Undefined;
		y = RichNum.Undefined;

		widths = new Vector<RichNum>();
		heights = new Vector<RichNum>();

		this.column = column;
		this.row = row;
	}

	/* --- Public --- */

	public static Layout make(Vector<Assoc<String, Object>> values) {
		Vector<RichNum> widths = new Vector<RichNum>();
		Vector<RichNum> heights = new Vector<RichNum>();

		RichNum x = RichNum.Undefined;
		RichNum y = RichNum.Undefined;
		RichNum column = RichNum.Undefined;
		RichNum row = RichNum.Undefined;

		String uom = ImportTools.getString("UOM", values, "inches"); //$NON-NLS-1$

		//
		// Check for (FILL_PARENT:[])
		//
		if (AssocList.get(Globals.FILL_PARENT,values).isSome()) {
			// A FILL_PARENT entry sets position and size to fill-parent values; an Origin or Size
			// entry read below replaces them.
			x = new RichNum(0, RichNumUsage.FillParent);
			y = new RichNum(0, RichNumUsage.FillParent);
			heights = heights.added(new RichNum(0, RichNumUsage.FillParent));
			widths = widths.added(new RichNum(0, RichNumUsage.FillParent));
		}

		//
		// Check For unary relation type "Origin"
		//
		Option<Object> originOptionRef = AssocList.get(Globals.ORIGIN, values);
		if (originOptionRef.isSome()) {
			Origin origin = (Origin) originOptionRef.value();
			x = origin.x;
			y = origin.y;
		}

		//
		// Check for unary relation type "Size"
		//
		Option<Object> sizeOptionRef = AssocList.get(Globals.SIZE, values);
		if (sizeOptionRef.isSome()) {
			Size size = (Size) sizeOptionRef.value();
			// Size replaces both lists outright rather than appending to any fill-parent entry.
			widths = size.widths;
			heights = size.heights;
		}

		//
		// Check for Column:x and Row:y
		//
		Option<Object> columnOptionRef = AssocList.get("Column", values); //$NON-NLS-1$
		if (columnOptionRef.isSome()) {
			// Column and Row are parsed as doubles, so "2" becomes 2.0.
			column = new RichNum(Double.parseDouble((String) columnOptionRef
					.value()));
		}

		Option<Object> rowOptionRef = AssocList.get("Row", values); //$NON-NLS-1$
		if (rowOptionRef.isSome()) {
			row = new RichNum(Double.parseDouble((String) rowOptionRef.value()));
		}

		// Both must be defined for the grid form; a Column given without a Row falls through to
		// the positional form and is ignored.
		return (column.isDefined() && row.isDefined()) ? new Layout(uom,
				column, row) : new Layout(uom, x, y, widths, heights);
	}
	
	@Override
	public String defaultFormatted() {
		// The unit of measure is not part of this text.
		return "Layout(" +
				"x="+x+"," +
				"y="+y+"," +
				"widths="+widths+"," +
				"heights="+heights+"," +
				"column="+column+"," +
				"row="+row+"," +
               ")";
	}

	/**
	 * True when x carries one of the three horizontal justification usages.
	 */
	public boolean isHorizontalJustification() {
		return  (x.usage==RichNumUsage.HorizontalLeft ||
				x.usage==RichNumUsage.HorizontalCenter ||
				x.usage==RichNumUsage.HorizontalRight);
	}

	public boolean isVerticalJustification() {
		return  (y.usage==RichNumUsage.VerticalTop ||
				y.usage==RichNumUsage.VerticalCenter ||
				y.usage==RichNumUsage.VerticalBottom);
	}

	public boolean isFillParent() {
		// All three conditions must hold; for example a Size with two widths makes this false even
		// at origin.
		boolean atOrigin = x.equals(RichNum.Zero) && y.equals(RichNum.Zero);
		boolean singleWidth = widths.size() == 1 && widths.get(0).equals(RichNum.FillParent);
		boolean singleHeight = heights.size() == 1 && heights.get(0).equals(RichNum.FillParent);
 		return atOrigin && singleWidth && singleHeight;
	}

}
