package com.pelnenix.android.library.helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts input only while the current field text matches a pattern built from the digit limits.
 */
public class DecimalDigitsInputFilter implements InputFilter {
    private Pattern mPattern;

    private int[] digits;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        digits = new int[2];
        digits[0] = digitsBeforeZero;
        digits[1] = digitsAfterZero;
        initialize();
    }

    /**
     * Keeps the caller's array; initialize changes its values in place.
     */
    public DecimalDigitsInputFilter(int[] digits) {
        this.digits = digits;
        initialize();
    }

    private void initialize() {
        if(digits[1] == 0) {
            digits[1] = 1;
        }
        // Raised here and lowered again in the pattern, so (3, 2) compiles to
        // "[0-9]{0,3}+((\\.[0-9]{0,1})?)||(\\.)?".
        digits[0] += 1;
        mPattern = Pattern.compile("[0-9]{0," + (digits[0] - 1) + "}+((\\.[0-9]{0," + (digits[1] - 1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Tests the text already in the field: "" drops the new input, null keeps it as typed.
        Matcher matcher = mPattern.matcher(dest);
        if (!matcher.matches())
            return "";
        return null;
    }
}
