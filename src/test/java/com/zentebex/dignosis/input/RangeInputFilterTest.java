/*
 * Puts a RangeInputFilter on a real EditText and types keys one at a time. Each key is accepted
 * only if the value it would produce could still lie in the range.
 */
package com.zentebex.dignosis.input;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import com.zentebex.dignosis.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RangeInputFilterTest extends AppTestCase {

    /**
     * Each call uses a fresh field. Every append passes through the filter once, as a typed key
     * would, and the method returns only the text that survived.
     */
    private static String type(int min, int max, String... keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new RangeInputFilter(min, max)});
        for (String key : keys) {
            field.getText().append(key);
        }
        return field.getText().toString();
    }

    @Test
    public void keysTypedOneAtATimeAreCheckedAsTheFieldsWholeValue() {
        assertEquals("1024", type(32, 1024, "1", "0", "2", "4"));
        // The "6" is kept although 6 is below the minimum of 32, so a value still under the
        // minimum stays while it is being typed.
        assertEquals("64", type(32, 1024, "6", "4"));
        // 5 then 5 would make 55, above the range
        assertEquals("5", type(1, 10, "5", "5"));
    }
}
