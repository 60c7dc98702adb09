/*
 * Follows the app's start. SplashActivity is built, and the test waits up to 10000 for the intent
 * it starts. That intent is used to build DiagnoseActivity, whose six section cards must carry
 * their titles in order. A VendorDatabase built afterwards must resolve a MAC to its vendor,
 * showing that the start left the vendor data in place.
 */
package com.zentebex.dignosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

    @Test
    public void splashOpensDiagnoseWithSixSectionsAndInstallsVendors() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = awaitStartedActivity(10000);
        assertEquals(DiagnoseActivity.class.getName(), next.getComponent().getClassName());

        DiagnoseActivity diagnose = Robolectric.buildActivity(DiagnoseActivity.class, next).setup().get();
        int[] cards = {R.id.verify_connectivity, R.id.speed_test, R.id.wifi_inspector,
                R.id.active_users, R.id.data_usage, R.id.network_response};
        int[] titles = {R.string.verify_connectivity, R.string.speed_test, R.string.wifi_inspector,
                R.string.active_users, R.string.data_usage, R.string.network_response};
        // cards and titles are parallel arrays: index i of one pairs with index i of the other, so
        // reordering one alone breaks the check.
        for (int i = 0; i < cards.length; i++) {
            TextView title = diagnose.findViewById(cards[i]).findViewById(R.id.tv_header_name);
            assertEquals(diagnose.getString(titles[i]), title.getText().toString());
        }

        VendorDatabase vendors = new VendorDatabase(RuntimeEnvironment.getApplication());
        assertEquals("Raspberry Pi Foundation", vendors.getVendorName("b8:27:eb:12:34:56"));
    }
}
