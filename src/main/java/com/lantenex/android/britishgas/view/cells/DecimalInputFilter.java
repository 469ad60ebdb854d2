/*
 * Rejects any edit that would leave the field holding something other than a short decimal number.
 */
package com.lantenex.android.britishgas.view.cells;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int decimalLength) {
        super();
        // decimalLength caps the digits before the point, and at most two may follow it; with 3,
        // "123.45", "." and an empty field pass, while "1234" and "1.234" fail.
        pattern = Pattern.compile("[0-9]{0," + decimalLength + "}+((\\.[0-9]{0,2})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Splices the new characters over the replaced range dstart to dend to get the text the
        // field would hold. Returning an empty string drops the edit and null keeps it unchanged.
        String textToMatch = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        
        final Matcher m = pattern.matcher(textToMatch);
        
        if (!m.matches())
            return "";

        return null;
    }
}
