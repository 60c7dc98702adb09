package com.zentebex.dignosis.input;

import android.text.InputFilter;
import android.text.Spanned;

import com.zentebex.dignosis.util.Logger;

public class RangeInputFilter implements InputFilter {
    private int minValue, maxValue;

    public RangeInputFilter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }


    public RangeInputFilter(String minValue, String maxValue) {
        this.minValue = Integer.parseInt(minValue);
        this.maxValue = Integer.parseInt(maxValue);
    }

    /**
     * Checks only the inserted text (source), not the resulting field value. Returning null keeps
     * the edit; returning "" drops it, including non-numeric input.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            int input = Integer.parseInt(source.toString());
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) {
            Logger.logException(nfe);
        }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // The bounds may come in either order and both are inclusive: (10, 1) accepts 1 through
        // 10.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
