/*
 * Rejects edits that would put more than maxIntegerDigits digits before the default locale's
 * decimal separator, more than maxDecimals after it, or a second separator. Following the
 * InputFilter contract, filter returns "" to drop the change and null to accept it. The decision
 * depends on where the edit falls relative to the first separator already in dest.
 */
package com.eldato.android.component;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DecimalInputFilter implements InputFilter {
 
    private final int maxIntegerDigits;
    private final int maxDecimals;
 
    public DecimalInputFilter(int maxIntegerDigits, int maxDecimals) {
        this.maxIntegerDigits = maxIntegerDigits;
        this.maxDecimals = maxDecimals;
    }
 
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        String decimalSeparator = Character.toString(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
        String value = source.toString();
        if ((value.equals(""))) { // for backspace
        }

        int decimalIndex = -1;
        int digitsBeforeSeparator = dest.length();
        for (int cursor=0; cursor<dest.length(); cursor++) {
            if (Character.toString(dest.charAt(cursor)).equals(decimalSeparator)) {
                decimalIndex = cursor;
                digitsBeforeSeparator = cursor;
                break;
            }
        }

        // The edit lands after the separator. Example with maxDecimals 2: "12.3" has 2 characters
        // from the separator on, so a digit is accepted; "12.34" has 3, so it is refused.
        // Returning "" for a deletion still deletes.
        if (decimalIndex >= 0 && dend > decimalIndex) {
            if (value.equals(decimalSeparator)) {
                return "";
            } else if (dest.length() - decimalIndex > maxDecimals) {
                return "";
            }
        } else {
            // count integer digits, ignoring a leading minus sign
            int offsetCheckings = digitsBeforeSeparator;
            // A leading minus sign is not counted, so "-123" already fills a limit of 3.
            if (offsetCheckings > 0 && dest.charAt(0) == '-') {
                offsetCheckings--;
            }
            // don't allow a second separator
            if (decimalIndex >= 0 && value.equals(decimalSeparator)) {
                return "";
            }
            // When decimals are allowed, a separator is accepted even if the integer part is full.
            if (maxDecimals > 0 && value.equals(decimalSeparator)) {
            } else if (offsetCheckings >= maxIntegerDigits) {
                return "";
            }
        }

        return null;
    }
}
