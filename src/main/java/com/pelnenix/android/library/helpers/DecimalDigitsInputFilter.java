package com.pelnenix.android.library.helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts input only when the field text after the edit matches a pattern built from the digit
 * limits.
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
        // "[0-9]{0,3}+((\\.[0-9]{0,2})?)||(\\.)?".
        digits[0] += 1;
        mPattern = Pattern.compile("[0-9]{0," + (digits[0] - 1) + "}+((\\.[0-9]{0," + digits[1] + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Tests the field text as it would be after the edit: "" drops the new input, null keeps it as typed.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);
        if (!matcher.matches())
            return "";
        return null;
    }
}
