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
     * Checks the value the field would hold after the edit. Returning null keeps the edit;
     * returning "" drops it, including non-numeric input. A value below the range is kept while
     * more digits typed after it can still bring it into range, so 32 can be typed as 3, then 2.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length()));
            if (isInRange(minValue, maxValue, input))
                return null;
            // low..high: the values that k more digits after the input can give
            for (long low = input, high = input; low >= 0 && low <= Math.max(minValue, maxValue); low *= 10, high = high * 10 + 9) {
                if (high >= Math.min(minValue, maxValue))
                    return null;
            }
        } catch (NumberFormatException nfe) {
            Logger.logException(nfe);
        }
        return "";
    }

    private boolean isInRange(int bound1, int bound2, int value) {
        // The bounds may come in either order and both are inclusive: (10, 1) accepts 1 through
        // 10.
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }
}
