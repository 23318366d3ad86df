package com.eldato.android;

import com.eldato.model.PropertyDef2;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class that provides cached number formats.
 */
public abstract class NumberFormats
{
	/**
	 * Entries are shared by every caller and are built from the default locale on first use. A
	 * cached format must not be modified, and later locale changes do not reach it.
	 */
	protected static Map<String, Format> formatCache = new HashMap<String, Format>();

	/**
	 * Returns an integer format instance.
	 */
	public static Format integerFormat() {
		Format f = formatCache.get("Integer");
		if(f == null) {
			f = NumberFormat.getIntegerInstance();
			formatCache.put("Integer", f);
		}
		return f;		
	}

	/**
	 * Returns a decimal format instance without grouping.
	 */
	public static DecimalFormat nonGroupingFormat() {
		DecimalFormat f = (DecimalFormat) formatCache.get("NonGrouping");
		if(f == null) {
			f = new DecimalFormat();
			f.setGroupingUsed(false);
			formatCache.put("NonGrouping", f);
		}
		return f;		
	}

	/**
	 * Returns a number format instance.
	 */
	public static Format numberFormat(PropertyDef2 pDef) {
		// The key is, for example, "Number-2" for scale 2, or just "Number" when the scale is -1.
		String key = cacheKey("Number", pDef);
		NumberFormat f = (NumberFormat) formatCache.get(key);
		if(f == null) {
			f = NumberFormat.getNumberInstance();
			applyDigits(f, pDef, 0);
			formatCache.put(key, f);
		}
		return f;		
	}
	
	/**
	 * Returns a percent format instance.
	 */
	public static Format percentFormat(PropertyDef2 pDef) {
		String key = cacheKey("Percent", pDef);
		NumberFormat f = (NumberFormat) formatCache.get(key);
		if(f == null) {
			f = NumberFormat.getPercentInstance();
			// A percent format multiplies by 100, so two scale digits are consumed. For example,
			// scale 4 gives 2 fraction digits and 0.1234 prints as "12.34%".
			applyDigits(f, pDef, -2); // it has the extra 2 built in
			formatCache.put(key, f);
		}
		return f;		
	}
	
	/**
	 * Returns a key based on the format name and the scale.  The format name is
	 * pretty coarse, so a cache key must contain more info, such as number of fraction
	 * digits.
	 */
	private static String cacheKey(String formatName, PropertyDef2 pDef) {
		String result = formatName;
		// A scale of -1 means none, and all such properties share the unkeyed format.
		if(pDef.getPresScale() != -1) {
			result += "-" + pDef.getPresScale();
		}
		return result;
	}
	
	/**
	 * Applies the scale of the property, shifted by the offset, as the fraction digits of the format.
	 * Values above 8 use 9 fraction digits; negative values leave the format unchanged.
	 */
	private static void applyDigits(NumberFormat f, PropertyDef2 pDef, int offset) {
		int scale = pDef.getPresScale();
		// Examples: scale 12 gives 9 digits. A number with scale -1, or a percent with scale 0 or
		// 1, gives a negative value and keeps the format's default digits.
		switch(scale + offset) {
		case 0:
			setFractionDigits(f, 0);
			break;
		case 1:
			setFractionDigits(f, 1);
			break;
		case 2:
			setFractionDigits(f, 2);
			break;
		case 3:
			setFractionDigits(f, 3);
			break;
		case 4:
			setFractionDigits(f, 4);
			break;
		case 5:
			setFractionDigits(f, 5);
			break;
		case 6:
			setFractionDigits(f, 6);
			break;
		case 7:
			setFractionDigits(f, 7);
			break;
		case 8:
			setFractionDigits(f, 8);
			break;
		default:
			if(scale + offset > 0) {
				setFractionDigits(f, 9);
			}
		}
	}

	/**
	 * Convenience method.
	 */
	private static void setFractionDigits(NumberFormat f, int d) {
		// Minimum equals maximum, so the digit count is fixed. With 2 digits, 1.5 prints as
		// "1.50".
		f.setMinimumFractionDigits(d);
		f.setMaximumFractionDigits(d);
	}
	

}
