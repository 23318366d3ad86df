/*
 * Holds width and height specifications as vectors of RichNum, so one size can carry several
 * values per axis. The constructors wrap single values into one-element vectors, and make
 * assembles the vectors from the Width and Height entries of a spec.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Vector;

/**
 * Specification for a size property.
 * Size is composed of lists of RichNum values for widths and heights.
 */

public class Size extends Property {

    public final Vector<RichNum> widths;
    public final Vector<RichNum> heights;

    /**
     * Plain doubles become Absolute RichNums through the single-argument RichNum constructor.
     */
    public Size(double width, double height) {
        this(new RichNum(width), new RichNum(height));
    }

    public Size(RichNum width, RichNum height) {
        this.widths = new Vector<RichNum>().added(width);
        this.heights = new Vector<RichNum>().added(height);
    }

    public Size(Vector<RichNum> widths, Vector<RichNum> heights) {
        this.widths = widths;
        this.heights = heights;
    }

    /**
     * Collects every value that AssocList.getStartsWith returns for the width key and then the
     * height key. Any value that is not a Width or Height throws NativeFormsException, and no Size
     * is built. With no matches, both vectors stay empty.
     */
    static public Size make(Vector<Assoc<String, Object>> assocs) {
        Vector<RichNum> widths = new Vector<>();
        Vector<RichNum> heights = new Vector<>();
        for (Object widthObj : AssocList.getStartsWith(Globals.WIDTH, assocs)) {
            if (widthObj instanceof Width) {
                Width width = (Width) widthObj;
                widths = widths.added(width.richNum);
            } else {
                throw new NativeFormsException("Width not valid: " + widthObj);

            }
        }
        for (Object heightObj : AssocList.getStartsWith(Globals.HEIGHT, assocs)) {
            if (heightObj instanceof Height) {
                Height height = (Height) heightObj;
                heights = heights.added(height.richNum);
            } else {
                throw new NativeFormsException("Height not valid: " + heightObj);

            }
        }
        return new Size(widths, heights);
    }

    @Override
    public String defaultFormatted() {
        return "Size(widths=" + this.widths + ",heights=" + this.heights + ")";
    }

}
