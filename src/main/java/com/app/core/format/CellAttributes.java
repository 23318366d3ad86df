/*
 * Parses a data annotation's "key:value" strings into a lookup and resolves the display formatting
 * of one cell of an AttributedRecord. Each pair of static overloads works the same way. The record
 * overload fetches the row attributes and that column's attributes. It passes both to the
 * two-argument overload, where the cell's own setting wins over the row's. Boolean flags are
 * OR-ed. Colors, image name and override text take the cell value when present and otherwise fall
 * back to the row value. Color strings go through parseHexColor, and toColor or toColorWithAlpha
 * then set the top (alpha) byte.
 */
package com.app.core.format;

import com.eldato.android.AlertHelper;
import com.eldato.model.DataAnnotation;

import java.util.Dictionary;
import java.util.Hashtable;

public class CellAttributes {

    /**
     * Maps attribute name to raw string value and is filled only by the constructor; Hashtable
     * rejects null keys and values, but substring never yields null here.
     */
    private Dictionary<String, String> attributes = new Hashtable<String, String>();

    public CellAttributes(DataAnnotation da) {

        for (int i = 0; i < da.getAnnotations().size(); i++) {

            String attribute = da.getAnnotations().get(i);

            // Each annotation is split at its first colon, so "OVRD_TEXT:a:b" gives key OVRD_TEXT
            // and value "a:b". An entry with no colon makes substring(0, -1) throw
            // StringIndexOutOfBoundsException. A key repeated later in the list replaces the
            // earlier value.
            int pos = attribute.indexOf(":");
            String key = attribute.substring(0, pos);
            String value = attribute.substring(pos + 1);

            attributes.put(key, value);

        }

    }

    /**
     * The cell lookup is null when the record has no attribute map, when the map lacks the column,
     * or when it holds an explicit null entry for it; in each case only the row attributes count.
     */
    public static boolean isBold(AttributedRecord record, String column) {

        return isBold(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : record.getCellAttributes().get(column)
        );

    }

    /**
     * A row flagged bold cannot be un-bolded by a cell: a cell without the flag just gives false,
     * and the OR falls through to the row.
     */
    public static boolean isBold(CellAttributes rowAttributes, CellAttributes cellAttributes) {

        return (cellAttributes != null && cellAttributes.isBold())
                || (rowAttributes != null && rowAttributes.isBold());

    }

    public static Integer getBackgroundColor(AttributedRecord record, String column) {

        return getBackgroundColor(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : record.getCellAttributes().get(column)
        );

    }

    /**
     * Null only when neither level defines BGND_COLOR.
     */
    public static Integer getBackgroundColor(CellAttributes rowAttributes, CellAttributes cellAttributes) {

        Integer backgroundColor = null;

        if (cellAttributes != null && cellAttributes.getBackgroundColor() != null) {

            backgroundColor = cellAttributes.getBackgroundColor();

        } else if (rowAttributes != null && rowAttributes.getBackgroundColor() != null) {

            backgroundColor = rowAttributes.getBackgroundColor();

        }

        return backgroundColor;
    }

    public static Integer getForegroundColor(AttributedRecord record, String column) {

        return getForegroundColor(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    /**
     * Same precedence as getBackgroundColor, applied to FGND_COLOR.
     */
    public static Integer getForegroundColor(CellAttributes rowAttributes, CellAttributes cellAttributes) {

        Integer foregroundColor = null;

        if (cellAttributes != null && cellAttributes.getForegroundColor() != null) {

            foregroundColor = cellAttributes.getForegroundColor();

        } else if (rowAttributes != null && rowAttributes.getForegroundColor() != null) {

            foregroundColor = rowAttributes.getForegroundColor();

        }

        return foregroundColor;
    }

    public static String getImageName(AttributedRecord record, String column) {

        return getImageName(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    public static String getImageName(CellAttributes rowAttributes, CellAttributes cellAttributes) {

        String imageName = null;

        if (cellAttributes != null && cellAttributes.getImageName() != null) {

            imageName = cellAttributes.getImageName();

        } else if (rowAttributes != null && rowAttributes.getImageName() != null) {

            imageName = rowAttributes.getImageName();

        }

        return imageName;
    }

    public static boolean isItalic(AttributedRecord record, String column) {

        return isItalic(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : record.getCellAttributes().get(column)
        );

    }

    public static boolean isItalic(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isItalic())
                || (rowAttributes != null && rowAttributes.isItalic());
    }

    public static String getOverrideText(AttributedRecord record, String column) {

        return getOverrideText(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    /**
     * Only null falls through to the row, so an empty cell override ("OVRD_TEXT:") is non-null and
     * still beats the row's text.
     */
    public static String getOverrideText(CellAttributes rowAttributes, CellAttributes cellAttributes) {

        String overrideText = null;

        if (cellAttributes != null && cellAttributes.getOverrideText() != null) {

            overrideText = cellAttributes.getOverrideText();

        } else if (rowAttributes != null && rowAttributes.getOverrideText() != null) {

            overrideText = rowAttributes.getOverrideText();

        }

        return overrideText;
    }

    public static boolean isCentered(AttributedRecord record, String column) {

        return isCentered(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    /**
     * Each placement check reads the same IMAGE_PLACEMENT key, so at one level at most one of the
     * placement flags holds. A cell and its row with different placements can still make two of
     * them true together.
     */
    public static boolean isCentered(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isCentered())
                || (rowAttributes != null && rowAttributes.isCentered());
    }

    public static boolean isLeft(AttributedRecord record, String column) {

        return isLeft(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    public static boolean isLeft(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isLeft())
                || (rowAttributes != null && rowAttributes.isLeft());
    }

    public static boolean isRight(AttributedRecord record, String column) {

        return isRight(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    public static boolean isRight(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isRight())
                || (rowAttributes != null && rowAttributes.isRight());
    }

    /**
     * Unlike its siblings, this overload takes a Row, so an EditorRecord can only reach this check
     * through the two-attribute overload.
     */
    public static boolean isStretchUnder(Row row, String column) {

        return isStretchUnder(
                row.getRowAttributes(),
                row.getCellAttributes() == null ? null
                        : (CellAttributes) row.getCellAttributes().get(column)
        );

    }

    public static boolean isStretchUnder(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isStretchUnder())
                || (rowAttributes != null && rowAttributes.isStretchUnder());
    }

    public static boolean isUnder(AttributedRecord record, String column) {

        return isUnder(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    public static boolean isUnder(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isUnder())
                || (rowAttributes != null && rowAttributes.isUnder());
    }

    public static boolean isUnderlined(AttributedRecord record, String column) {

        return isUnderlined(
                record.getRowAttributes(),
                record.getCellAttributes() == null ? null
                        : (CellAttributes) record.getCellAttributes().get(column)
        );

    }

    public static boolean isUnderlined(CellAttributes rowAttributes, CellAttributes cellAttributes) {
        return (cellAttributes != null && cellAttributes.isUnderlined())
                || (rowAttributes != null && rowAttributes.isUnderlined());
    }

    /**
     * Subtracting 1 << 24 from a six-digit value wraps its empty top byte to 0xFF. For example,
     * "#FF0000" parses to 0x00FF0000 (16711680), and minus 16777216 gives -65536, i.e. 0xFFFF0000.
     * A blank string parses to 0 and so comes out as 0xFF000000.
     */
    public static Integer toColor(String value) {

        Integer color = parseHexColor(value);

        // Make the color opaque
        if (color != null)
            color -= (1 << 24);

        return color;

    }

    /**
     * (int) (255 * alpha) truncates, so alpha 0.5 gives 127 and "#FF0000" becomes 0x7FFF0000.
     * Alpha 1.0 gives 255, whose shift reaches the sign bit and yields 0xFFFF0000. Adding rather
     * than OR-ing relies on the parsed value having an empty top byte, as six hex digits do.
     */
    public static Integer toColorWithAlpha(String value, float alpha) {

        Integer color = parseHexColor(value);

        if (color != null)
            color += ((int) (255 * alpha)) << 24;

        return color;

    }

    /**
     * Flags are on only for the exact string "1"; "true", "01" or " 1" all read as off.
     */
    boolean isBold() {

        String boldValue = getAttributes().get("BOLD_TEXT");

        return boldValue != null && boldValue.equals("1");

    }

    /**
     * Returns null only when the key is absent; a present but blank value parses to 0 and becomes
     * 0xFF000000 through toColor.
     */
    Integer getBackgroundColor() {

        Integer color = null;
        String value = getAttributes().get("BGND_COLOR");

        if (value != null) {

            color = toColor(value);

        }

        return color;

    }

    Integer getForegroundColor() {

        Integer color = null;
        String value = getAttributes().get("FGND_COLOR");

        if (value != null) {

            color = toColor(value);

        }

        return color;

    }

    String getImageName() {

        return getAttributes().get("IMAGE_NAME");

    }

    /**
     * Raw placement string; the placement checks below compare it case-sensitively against fixed
     * words.
     */
    String getImagePlacement() {

        return getAttributes().get("IMAGE_PLACEMENT");

    }

    boolean isItalic() {

        String value = getAttributes().get("ITALIC_TEXT");

        return value != null && value.equals("1");

    }

    String getOverrideText() {

        return getAttributes().get("OVRD_TEXT");

    }

    boolean isCentered() {
        return getImagePlacement() != null && getImagePlacement().equals("CENTER");
    }

    boolean isLeft() {
        return getImagePlacement() != null && getImagePlacement().equals("LEFT");
    }

    boolean isRight() {
        return getImagePlacement() != null && getImagePlacement().equals("RIGHT");
    }

    boolean isStretchUnder() {
        return getImagePlacement() != null && getImagePlacement().equals("STRETCH_UNDER");
    }

    boolean isUnder() {
        return getImagePlacement() != null && getImagePlacement().equals("UNDER");
    }

    boolean isUnderlined() {
        String value = getAttributes().get("UNDERLINE");
        return value != null && value.equals("1");
    }

    private Dictionary<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Everything up to and including the first '#' is dropped, then everything up to and including
     * the first 'x' or 'X'. So "#FF8800", "0xFF8800" and "FF8800" all give 0xFF8800 (16746496).
     * Null or blank input returns 0 without parsing.
     */
    private static Integer parseHexColor(String color) {

        Integer result = 0;

        if (color != null && color.trim().length() > 0) {

            String hexDigits = color;

            int pos = color.indexOf('#');

            // Found
            if (pos != -1) {

                // Ignore the #
                hexDigits = color.substring(pos + 1);

            }

            pos = hexDigits.toLowerCase().indexOf('x');

            // Found
            if (pos != -1) {

                // Ignore the X
                hexDigits = hexDigits.substring(pos + 1);

            }

            // The trim is used only for the blank test, so " FF8800" reaches parseInt with its
            // space and fails. Eight digits starting at 8 or above overflow int and fail too. On
            // failure the stack trace is printed, the message goes to
            // AlertHelper.showToastAndError, and 0 is returned, which callers cannot tell apart
            // from "000000".
            try {

                // Input such as "#" or "0x" leaves no digits and returns 0 without raising an
                // error.
                if (hexDigits.length() > 0) {

                    // Parse the hex digits
                    result = Integer.parseInt(hexDigits, 16);

                }

            } catch (Exception e) {

                e.printStackTrace();

                AlertHelper.showToastAndError("Color value not parsable: " + color, e);

            }

        }

        return result;

    }

}
