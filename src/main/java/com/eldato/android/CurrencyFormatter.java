/*
 * Formats numbers for display, giving currency amounts either a configured symbol prefix or the
 * platform currency format. setLocale stores a non-empty code as that symbol and rebuilds the
 * DecimalFormat so negatives start with a minus and then the symbol. The symbol path formats the
 * magnitude through the three-argument formatDecimal, which draws cached formats from
 * NumberFormats.
 */
package com.eldato.android;

import com.app.core.NumberFormatter;
import com.app.core.format.DataTypes;
import com.eldato.model.PropertyDef2;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CurrencyFormatter implements NumberFormatter
{
	protected String currencySymbol;
	
	protected DecimalFormat currencyFormat;
	
	public CurrencyFormatter() {
		refreshCurrencyFormat();
	}

	@Override
	public String formatDecimal(BigDecimal bigDecimal, PropertyDef2 propertyDef) {
		bigDecimal.toString();
		String result;
		if (currencySymbol != null) {
			// The sign is split off so the minus goes before the symbol: with symbol "$", scale 2
			// and value -1234.5, the magnitude formats as 1,234.50 in an English locale and the
			// result is "-$1,234.50".
			if (bigDecimal.doubleValue() >= 0) {
				String s2 = formatDecimal(bigDecimal, propertyDef, false);
				result = currencySymbol + s2;
			} else {
				BigDecimal bigDecimal2 = bigDecimal.abs();
				String s3 = formatDecimal(bigDecimal2, propertyDef, false);
				result = "-" + currencySymbol + s3;
			}
		} else {
			result = currencyFormat.format(bigDecimal);
		}
		return result;
	}

	@Override
	public String formatDecimal(BigDecimal bigDecimal, PropertyDef2 propertyDef, boolean plain) {
		// A plain request or an unformatted-number property drops grouping separators; otherwise
		// the fraction digits follow the property's presentation scale.
		return !plain && !propertyDef.matchesDataDictionaryKey(DataTypes.DATA_UNFORMATTED_NUMBER)
				? NumberFormats.numberFormat(propertyDef).format(bigDecimal)
				: NumberFormats.nonGroupingFormat().format(bigDecimal);
	}

	@Override
	public String formatInteger(Integer int1, PropertyDef2 propertyDef, boolean plain) {
		return !plain && !propertyDef.matchesDataDictionaryKey(DataTypes.DATA_UNFORMATTED_NUMBER)
				? NumberFormats.integerFormat().format(Integer.valueOf(int1.intValue()))
				: NumberFormats.nonGroupingFormat().format(int1);
	}

	@Override
	public String formatAsPercent(BigDecimal bigDecimal, PropertyDef2 propertyDef) {
		return NumberFormats.percentFormat(propertyDef).format(bigDecimal);
	}

	@Override
	public void setLocale(String localeCode) {
		// An empty code counts as no symbol, so refreshCurrencyFormat falls back to the currency's
		// own symbol.
		if (localeCode != null && !localeCode.isEmpty())
			currencySymbol = localeCode;
		else
			currencySymbol = null;
		refreshCurrencyFormat();
	}

	private void refreshCurrencyFormat() {
		if (NumberFormat.getCurrencyInstance() instanceof DecimalFormat) {
			currencyFormat=(DecimalFormat)NumberFormat.getCurrencyInstance();
			String s;
			if (currencySymbol == null)
				s = currencyFormat.getCurrency().getSymbol();
			else
				s = currencySymbol;
			// Sets negatives to a leading minus and symbol with no suffix, matching the symbol
			// path in formatDecimal.
			currencyFormat.setNegativePrefix("-" + s);
			currencyFormat.setNegativeSuffix("");
		}
	}

}
