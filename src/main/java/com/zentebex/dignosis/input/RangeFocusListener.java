/*
 * Clamps an EditText's whole-number text into a fixed range when the field loses focus. A value at
 * or below minValue is rewritten as minValue, and one at or above maxValue as maxValue. Text that
 * fails StringUtils.isNumeric is left untouched. The field is held weakly, and release() clears
 * that reference.
 */
package com.zentebex.dignosis.input;

import android.view.View;
import android.widget.EditText;

import com.zentebex.dignosis.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class RangeFocusListener implements android.view.View.OnFocusChangeListener {

    private int minValue, maxValue;
    private WeakReference<EditText> fieldRef;

    public RangeFocusListener(EditText field, int minValue, int maxValue) {
        this.fieldRef = new WeakReference<>(field);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public void release() {
        fieldRef.clear();
        this.fieldRef = null;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Gaining focus does nothing; the check runs only as focus leaves.
        if (!hasFocus) {

            EditText field = fieldRef.get();
            String text = field.getText().toString();
            if (!StringUtils.isNumeric(text))
                return;
            int currentValue;
            try {
                currentValue = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                // Too many digits for an int: above any bound.
                currentValue = Integer.MAX_VALUE;
            }
            // The lower bound is tested first. With range 10..50, "5" becomes "10", "70" becomes
            // "50" and "30" is kept; an exact "10" is rewritten with the same text.
            if (currentValue <= minValue) {
                field.setText(String.format(Locale.getDefault(), "%d", minValue));
            } else if (currentValue >= maxValue) {
                field.setText(String.format(Locale.getDefault(), "%d", maxValue));
            }


        }
    }

    private boolean isInRange(int bound1, int bound2, int value) {
        return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
    }
}
