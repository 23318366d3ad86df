/*
 * Holds a size attribute that is either a number with an optional "px" or "dp" suffix, defaulting
 * to dp, or a "@const/" key looked up in the top GML's constants for the current orientation on
 * each read. asPixels, asDP and asFieldWidthProperty convert one size, while the static helpers
 * turn arrays of sizes into a Point, an image size or four margin values. Constant values for
 * arrays are read as comma-separated dp numbers.
 */
package com.eldato.gml;

import android.graphics.Point;

import com.eldato.android.util.ViewStyles;

public class SizeProperty extends GMLProperty {
    private Integer size;
    private SizeProperty.Type unit;
    private String constantKey;
    /**
     * This same array instance is returned whenever margins are absent, so a write into it is seen
     * by every later caller.
     */
    public static final Integer[] EMPTY = new Integer[]{Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0)};

    public String getConstantKey() {
        return constantKey;
    }

    /**
     * Example: [4, 8] gives (4, 8), and [4] or any other non-empty array gives (4, 4); null or
     * empty gives (-1, -1).
     */
    public static Point asPoint(Integer[] value){
        Point result = new Point(-1,-1);
        if(value != null && value.length != 0) {
            if (value.length == 2) {
                result.x = value[0];
                result.y = value[1];
            } else {
                result.x = value[0];
                result.y = value[0];
            }
        }
        return result;
    }

    /**
     * With a constant, "20, 30" gives two pixel values and further entries are ignored, while a
     * value without a comma gives one. Without a constant, the array keeps the input's length but
     * only its first two entries are filled; null input gives null.
     */
    public static Integer[] resolveImageSizeArray(SizeProperty[] value){
        Integer[] output = null;
        if(value != null) {
            if (value[0].getConstantKey() != null) {
                String sizeString = value[0].getConstantValue();
                if (sizeString.indexOf(",") != -1) {
                    output = new Integer[2];
                    String[] arr = sizeString.split(",");
                    int index = 0;
                    for(String value1 : arr){
                        output[index++] = ViewStyles.dpToPx(Integer.parseInt(value1.trim()));
                        if(index >= 2){
                            break;
                        }
                    }
                } else {
                    output = new Integer[1];
                    output[0] = ViewStyles.dpToPx(Integer.parseInt(sizeString.trim()));
                }

            } else {
                output = new Integer[value.length];
                output[0] = value[0].asPixels();
                if(value.length > 1 ){
                    output[1]  = value[1].asPixels();
                }
            }
        }
        return output;
    }
    /**
     * Only the first element's constant is consulted; otherwise each element is converted to
     * pixels. The values then expand to four: 1 value is repeated, 2 values become [a, b, a, b],
     * and 4 are kept. Example: constant "5,10" gives [px(5), px(10), px(5), px(10)], and null
     * input gives EMPTY.
     */
    public static Integer[] resolveMarginsArray(SizeProperty[] value){
        Integer[] localArray= null;
        if(value != null) {
            if (value[0].getConstantKey() != null) {
                String marginString = value[0].getConstantValue();
                if (marginString.indexOf(",") == -1) {
                    localArray = new Integer[1];
                    localArray[0] = ViewStyles.dpToPx(Integer.parseInt(marginString.trim()));
                } else {
                    String[] arr = marginString.split(",");
                    localArray = new Integer[arr.length];
                    int index = 0;
                    for(String value1 : arr){
                        localArray[index++] = ViewStyles.dpToPx(Integer.parseInt(value1.trim()));
                    }
                }
            } else {
                localArray = new Integer[value.length];
                for (int i = 0; i < value.length; i++  ){
                    localArray[i] = value[i].asPixels();
                }
            }
        }

        Integer[] output = null;
        if(localArray == null){
            output = EMPTY;
        }else if(localArray.length == 1){
            output = new Integer[4];
            output[0] = localArray[0];
            output[1] = localArray[0];
            output[2] = localArray[0];
            output[3] = localArray[0];
        }else if(localArray.length == 2){
            output = new Integer[4];
            output[0] = localArray[0];
            output[1] = localArray[1];
            output[2] = localArray[0];
            output[3] = localArray[1];
        }else if(localArray.length == 4){
            output = localArray;
        }else if(localArray.length == 3 || localArray.length > 4){
            throw new RuntimeException("Invalid margin value provided.  Margin must contain exactly 1, 2 or 4 values.");
        }
        return output;
    }

    /**
     * Matches the lowercase enum names exactly, so callers lowercase the suffix first; anything
     * else gives null.
     */
    private static Type parseUnit(String value) {
        Type output = null;
        if(value != null){
            if(value.equals(Type.dp.toString())){
                output = Type.dp;
            }else if(value.equals(Type.px.toString())){
                output = Type.px;
            }
        }
        return output;
    }

    /**
     * Constant keys are stored unresolved and parsed on each read; a literal is parsed now, and a
     * non-numeric one throws NumberFormatException.
     */
    public SizeProperty(CascadingGML gml, String attributeValue) {
        super(gml);
        if(attributeValue.startsWith("@const/")) {
            this.constantKey = attributeValue;
        } else {
            SizeProperty.ComplexSize complex = this.parseComplexSize(attributeValue);
            this.size = complex.size;
            this.unit = complex.type;
        }

    }

    /**
     * A null unit defaults to dp; there is no owning GML, so this form has no constant key.
     */
    public SizeProperty(Integer size, Type unit) {
        super(null);
        this.size = size;
        if(unit == null) {
            this.unit = Type.dp;
        } else {
            this.unit = unit;
        }

    }

    /**
     * Example: "12px" gives 12, while "12dp" or "12" gives dpToPx(12).
     */
    public Integer asPixels() {
        SizeProperty.ComplexSize complex = null;
        if(this.constantKey != null) {
            complex = this.parseComplexSize(this.getGml().getTopGML().getConstant(this.getOrientation(), this.constantKey));
        } else {
            complex = new SizeProperty.ComplexSize(this.size, this.unit);
        }

        Integer output = complex.size;
        if(complex.type == Type.dp) {
            output = Integer.valueOf(ViewStyles.dpToPx(complex.size.intValue()));
        }

        return output;
    }

    /**
     * Pixel sizes are converted back through pxToDp, and dp sizes are returned as stored.
     */
    public Integer asDP() {
        SizeProperty.ComplexSize complex = null;
        if(this.constantKey != null) {
            complex = this.parseComplexSize(this.getConstantValue());
        } else {
            complex = new SizeProperty.ComplexSize(this.size, this.unit);
        }

        Integer output = complex.size;
        if(complex.type == Type.px) {
            output = Integer.valueOf(ViewStyles.pxToDp(complex.size.intValue()));
        }

        return output;
    }

    /**
     * A constant-backed size has no unit, so it takes the asDP path, which resolves the constant.
     */
    public FieldWidthProperty asFieldWidthProperty() {
        return this.unit == Type.dp?new FieldWidthProperty(this.size, FieldWidthProperty.Type.discrete):new FieldWidthProperty(this.asDP(), FieldWidthProperty.Type.discrete);
    }

    /**
     * Only a value longer than two characters is checked for a unit suffix. Example: "16PX" gives
     * 16 px; "100" ends in "00", which is no unit, so it gives 100 dp; "8" gives 8 dp.
     */
    private SizeProperty.ComplexSize parseComplexSize(String attributeValue) {
        SizeProperty.ComplexSize complex = new SizeProperty.ComplexSize();
        if(attributeValue.length() > 2) {
            complex.type = parseUnit(attributeValue.substring(attributeValue.length() - 2).toLowerCase());
            if(complex.type == null) {
                complex.type = Type.dp;
            } else {
                attributeValue = attributeValue.substring(0, attributeValue.length() - 2);
            }
        } else {
            complex.type = Type.dp;
        }

        complex.size = Integer.valueOf(Integer.parseInt(attributeValue.trim()));
        return complex;
    }

    private String getConstantValue() {
        return this.getGml().getTopGML().getConstant(this.getOrientation(), this.constantKey);
    }

    public enum Type {
        px,
        dp;
    }
    /**
     * Inner holder pairing a parsed number with its unit.
     */
    public class ComplexSize {
        public Integer size;
        public SizeProperty.Type type;

        public ComplexSize() {
        }

        public ComplexSize(Integer size, SizeProperty.Type type) {
            this.size = size;
            this.type = type;
        }
    }
}
