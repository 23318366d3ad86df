/*
 * Static helpers that turn record values into display strings, based on a property definition's
 * type and data-dictionary keys. format dispatches the value: temporal types go to formatDate,
 * formatTime and formatDateTime, and numbers go to a shared NumberFormatter that getFormatter
 * creates lazily unless setFormatter has installed one. Lists are formatted element by element and
 * then shortened with truncate. The formatter and the yes/no texts are mutable static state shared
 * by every caller.
 */
package com.app.core;

import com.app.core.format.DataTypes;
import com.eldato.model.ResourceUrl;
import com.eldato.model.PropertyDef2;
import com.eldato.model.KeyValuePair;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public abstract class ValueFormatter {

	private static NumberFormatter formatter = null;

    public static String yesText = "Yes";
    public static String noText = "No";

	/**
	 * With fullPrecision false, password masking and money or percent styling apply. With no
	 * property definition, only BigDecimal and Integer are reformatted; any other value keeps its
	 * toString, and null gives an empty string.
	 */
	public static String format(Object target, PropertyDef2 propDef, boolean fullPrecision) {
		String value = (target == null) ? "" : target.toString();
		if (propDef==null) {
			if (target instanceof BigDecimal) {
				value = getFormatter().formatDecimal((BigDecimal)target, propDef, fullPrecision);
			} else if (target instanceof Integer) {
				value = getFormatter().formatDecimal(new BigDecimal((Integer)target), propDef, fullPrecision);
			}
		} else {
			if (!fullPrecision && propDef.matchesDataDictionaryKey(DataTypes.DATA_PASSWORD)) {
				value = "*****";
			}
			if(propDef.getType().equals("DATE")){
				value = formatDate(target);
			} else if (propDef.getType().equals("TIME")) {
				value = formatTime(target);
			} else if (propDef.getType().equals("DATE_TIME")) {
				value = formatDateTime(target);
			} else {
				// A null LIST value shows All; a null value of any other non-temporal type shows
				// an empty string.
				if (target == null) {
					value = (propDef.getType().equals("LIST")) ? "All" : "";
				} else if (target instanceof BigDecimal) {
					if (!fullPrecision && propDef.matchesDataDictionaryKey(DataTypes.DATA_MONEY)) {
						value = getFormatter().formatDecimal((BigDecimal)target, propDef);
					} else if (!fullPrecision && propDef.matchesDataDictionaryKey(DataTypes.DATA_PERCENT)) {
						value = getFormatter().formatAsPercent((BigDecimal)target, propDef);
					} else {
						value = getFormatter().formatDecimal((BigDecimal)target, propDef, fullPrecision);
					}
				} else if (target instanceof Integer) {
					value = getFormatter().formatInteger((Integer)target, propDef, fullPrecision);
				} else if (target instanceof KeyValuePair) {
					value = ((KeyValuePair)target).getValue();
				} else if (target instanceof ResourceUrl) {
					value = ((ResourceUrl)target).getUrl();
				} else if (target instanceof Boolean) {
					value = ((Boolean)target).booleanValue() ? yesText : noText;
				} else if (propDef.getType().equals("LIST") && target instanceof List) {
					@SuppressWarnings("unchecked")
					List list = (List)target;
					String value1;
					if (list.size() == 0) {
						value1 = "(none selected)";
					} else {
						value1 = "";
						for (int i = 0; i < list.size(); ++i) {
							value1 += format(list.get(i), propDef, fullPrecision);
							if (i != (list.size() - 1) && list.size() > 0) {
								value1 += ", ";
							}
						}
					}
					value = truncate(value1, 100);
				}
			}
		}
		return value;
	}

	/**
	 * LocalDate and LocalDateTime render in the default locale's short date style; null or any
	 * other type yields EmptyValues.EMPTY_DATE.
	 */
	public static String formatDate(Object target) {
		String value = (target != null) ? target.toString() : "";
		String value1;
		if (target instanceof LocalDate) {
            value1 = ((LocalDate)target).toString(DateTimeFormat.shortDate());
		} else if (target instanceof LocalDateTime) {
            value1 = ((LocalDateTime)target).toString(DateTimeFormat.shortDate());
		} else {
			value1 = EmptyValues.EMPTY_DATE;
		}
		return value1;
	}

	/**
	 * Only LocalDateTime is formatted, as short date, a space, then short time. Everything else,
	 * including a plain LocalDate, gives EmptyValues.EMPTY_DATE_TIME.
	 */
	public static String formatDateTime(Object target) {
		String value = (target != null) ? target.toString() : "";
		String value1;

		if ((target instanceof LocalDateTime)==false) {
			value1 = EmptyValues.EMPTY_DATE_TIME;
		} else {
            LocalDateTime localDateTime = (LocalDateTime)target;
            value1 = localDateTime.toString(DateTimeFormat.shortDate()) + ' ' + localDateTime.toString(DateTimeFormat.shortTime());
		}
		return value1;
	}

	/**
	 * The 12-hour pattern renders 14:30 as 02:30 PM in an English locale; types other than
	 * LocalTime and LocalDateTime give EmptyValues.EMPTY_TIME.
	 */
	public static String formatTime(Object target) {
		String value = (target != null) ? target.toString() : "";
		String value1;

		if (target instanceof LocalTime) {
            value1 = ((LocalTime)target).toString("hh:mm a");
		} else if ((target instanceof LocalDateTime)){
            value1 = ((LocalDateTime) target).toString("hh:mm a");
		} else {
			value1 = EmptyValues.EMPTY_TIME;
		}
		return value1;
	}

	public static void setFormatter(NumberFormatter value) {
		formatter = value;
	}

	/**
	 * Passes value to the shared number formatter's setLocale, creating the default formatter
	 * first if none is installed.
	 */
	public static void logMessage(String value) {
		getFormatter().setLocale(value);
	}

	private static NumberFormatter getFormatter() {
		if (formatter == null) {
			formatter = new DefaultNumberFormatter();
		}
		return formatter;
	}

	/**
	 * Example: Illinois has 8 characters, 5 of them narrow, and integer division turns 5/2 into 2,
	 * so the estimate is 8 - 2 = 6.
	 */
	private static int measureWidth(String text) {

		/* estimates the length of the string on screen; the narrow characters i, I, l, 1, '.', ',' and '\''
		   count as half a character */

		int len = text.length() - ((text.replaceAll("[^iIl1\\.,']", "").length()) /  2);
		return len;
	}

	// shortens the text at a word boundary, with an ellipsis, when its estimated width exceeds max
	public static String truncate(String text, int max) {

		String result = text;

		int substringLength;
		int substringLastSpacePosition;
		int ellipsesLength = 3;

		// Text whose estimate is within max is returned unchanged. If there is no space in the
		// first max-3 characters, the cut falls mid-word: a 15-letter word with max 10 keeps 7
		// letters plus "...".
		if (measureWidth(text) > max) {
			substringLastSpacePosition = text.lastIndexOf(' ', max - ellipsesLength);
			if (substringLastSpacePosition == -1) {
				result = text.substring(0, max - ellipsesLength)  + "...";
			}
			else {
				// Extends word by word from that space and stops before the word whose inclusion,
				// with the ellipsis, would reach max. For "aaaa bbbb cccc" and max 10, "aaaa
				// bbbb..." measures 12, so the result is "aaaa...".
				do {
					substringLength = text.indexOf(' ', substringLastSpacePosition + 1);
					if (substringLength ==- 1) substringLength = text.length();
					if (measureWidth(text.substring(0, substringLength) + "...") >= max) {
						result = text.substring(0, substringLastSpacePosition) + "...";
						break;
					}
					substringLastSpacePosition = substringLength ;
				} while (substringLength < text.length());
			}
		}
		return result;
	}
}
