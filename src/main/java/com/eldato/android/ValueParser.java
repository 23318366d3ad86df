/*
 * Converts text input into a typed value according to the property definition's type name:
 * BigDecimal, Integer or Long for numbers, Joda LocalDate, LocalDateTime or LocalTime for dates
 * and times, and Boolean. Numbers are parsed with the default locale, and a parse failure shows an
 * error and falls back to zero, while a date or time failure prints the stack trace and gives
 * null. A null definition or an unlisted type returns the input string unchanged.
 */
package com.eldato.android;

import com.eldato.model.PropertyDef2;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ValueParser
{  
	/**
	 * Read once when the class loads, whereas each parse creates its NumberFormat from the locale
	 * current at that call.
	 */
	private static String decimalSeparator = Character.toString(DecimalFormatSymbols.getInstance().getDecimalSeparator());

	public static Object parseValue(String string, PropertyDef2 propertyDef)
	{  
		Object value = string;

		if (propertyDef != null)
		{  
			if (propertyDef.getType().equals("DECIMAL"))
			{
				// Empty text or a lone separator, e.g. "," in a German locale, yields zero.
				if (string.length() == 0 || (string.trim().equals(decimalSeparator)))
				{
					value = BigDecimal.ZERO;
				}
				else if (string.trim().equals("-"))
				{
					value = new BigDecimal(0);
				}
				else
				{
					try
					{  
						NumberFormat numberFormat = NumberFormat.getInstance(); // Decimal

						// Parse with the current locale, then reformat in US form for BigDecimal
						Number num = numberFormat.parse(string);

						// Example: in a German locale "1.234,5" parses to Double 1234.5, is
						// printed with %f as "1234.500000" and gives a BigDecimal of scale 6; "12"
						// parses to Long 12 and prints as "12". %f keeps six decimal places.
						String strForBigDecimalFormat = (num instanceof Double)?
									                      String.format(Locale.US, "%f", num):
									                      String.format(Locale.US, "%d", num);
						value = new BigDecimal(strForBigDecimalFormat);
					}
					catch (ParseException pE)
					{
						AlertHelper.showToastAndError("Unexpected error parsing numeric input: " + string, pE);
						value = BigDecimal.ZERO;
					}
				}
			}
			else if (propertyDef.getType().equals("INT") || propertyDef.getType().equals("int"))
			{
				if (string.length() == 0 || string.trim().equals(decimalSeparator))
					value = 0;
				else
				{
					try
					{
						// intValue truncates fractions, e.g. "3.7" in a US locale gives 3, and
						// narrows values beyond int range.
						value = NumberFormat.getInstance().parse(string).intValue();
					}
					catch (ParseException pE)
					{
						AlertHelper.showToastAndError("Unexpected error parsing numeric input: " + string, pE);
						value = 0;
					}
				}
			}
			else if (propertyDef.getType().equals("LONG"))
			{
				if (string.length() == 0 || string.trim().equals(decimalSeparator))
					value = Long.valueOf(0);
				else
				{  
					try
					{
						value = NumberFormat.getInstance().parse(string).longValue();
					}
					catch (ParseException pE)
					{
						AlertHelper.showToastAndError("Unexpected error parsing numeric input: " + string, pE);
						// This fallback is an Integer 0, while the empty-input case above gives a
						// Long.
						value = 0;
					}
				}
			}    
			else if (propertyDef.getType().equals("DATE"))
			{  
				if (string != null)
				{  
					if (string.trim().length() == 0)
					{  
						// Blank text clears the value to null; a null input also leaves null,
						// since value starts as the input.
						string = null;
						value = null;
					}
					else
					{
						try
						{
							// Joda reads ISO-8601 text such as year-month-day; any other format
							// fails and gives null.
							LocalDate date = new LocalDate(string);
							value = date;
						}
						catch (Exception pE)
						{  
							pE.printStackTrace();
							string = null;
							value = null;
						}
					}
				}
			}
			else if (propertyDef.getType().equals("DATE_TIME"))
			{   
				if (string != null)
				{
					if (string.trim().length() == 0)
					{  
						string = null;
						value = null;
					}
					else
					{
						try
						{
							LocalDateTime date = new LocalDateTime(string);
							value = date;
						}
						catch (Exception pE)
						{  
							pE.printStackTrace();
							string = null;
							value = null;
						}
					}
				}
			}    
			else if (propertyDef.getType().equals("TIME"))
			{  
				if (string != null)
				{
					if (string.trim().length() == 0)
					{  
						string = null;
						value = null;
					}
					else
					{
						try
						{
							LocalTime date = new LocalTime(string);
							value = date;
						}
						catch (Exception pE)
						{   
							pE.printStackTrace();
							string = null;
							value = null;
						}
					}
				}          		
			}
			else if (propertyDef.getType().equals("BOOLEAN"))
			{  
				// TRUE or YES in any case, or exactly "1", gives true; anything else, null
				// included, gives false.
				value = (string != null && (string.toUpperCase().equals("TRUE") || string.toUpperCase().equals("YES") ||
						string.equals("1")));
			}
		}
		return value;
	}
}
