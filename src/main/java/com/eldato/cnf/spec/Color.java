/*
 * An immutable RGBA colour with named constants, exact equality and a display string. The
 * constants put red, green and blue on a 0 to 255 scale and alpha on 0 to 1.
 */
package com.eldato.cnf.spec;

public class Color extends Property {

    public final double red;
    public final double green;
    public final double blue;
    public final double alpha;

    public static final Color Black = new Color(0.0, 0.0, 0.0, 1.0);
    public static final Color Blue = new Color(0.0, 0.0, 255.0, 1.0);
    public static final Color Clear = new Color(0.0, 0.0, 0.0, 0.0);
    public static final Color Green = new Color(0.0, 255.0, 0.0, 1.0);
    public static final Color LightGreen = new Color(204.0, 255.0, 204.0, 1.0);
    public static final Color Orange = new Color(255.0, 102.0, 51.0, 1.0);
    public static final Color Red = new Color(255.0, 0.0, 0.0, 1.0);
    public static final Color White = new Color(255.0, 255.0, 255.0, 1.0);

    public Color(double red, double green, double blue, double alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public String defaultFormatted(){
        // The text lists blue before green, which differs from the constructor's argument order.
        return "Color(" +
                "red=" + red + "," +
                "blue=" + blue + "," +
                "green=" + green + "," +
                "alpha=" + alpha +
                ")";
    }

    public boolean equals(Object that) {
        boolean result = false;
        if(that instanceof Color){
            Color thatColor = (Color)that;
            // The channels are compared with ==, so two colours are equal only when all four
            // doubles match exactly.
            result = (this.red == thatColor.red && this.green == thatColor.green &&
                            this.blue == thatColor.blue && this.alpha == thatColor.alpha);
        }
        return result;

    }

    public int hashCode() {
        // Each channel is truncated and alpha is scaled to 255. For Orange, 255 + 102 + 51 + 255
        // gives 663. Colours that differ only by fractions share a hash, which is still consistent
        // with equals.
        return (int)red + (int)green + (int)blue + (int)(alpha * 255);
    }

}
