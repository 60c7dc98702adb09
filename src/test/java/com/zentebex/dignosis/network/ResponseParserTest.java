/*
 * Parses a configuration response whose data holds only an "ios" object. The response code is
 * still reported, but no stored setting is written or changed.
 */
package com.zentebex.dignosis.network;

import static org.junit.Assert.assertEquals;

import com.zentebex.dignosis.AppTestCase;
import com.zentebex.dignosis.settings.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class ResponseParserTest extends AppTestCase {

    @Test
    public void aConfigurationWithoutAndroidStoresNothing() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance();
        // Seeding 42 makes an overwrite of the timestamp visible.
        prefs.putLong("configuration_updated_at", 42L);

        HttpResponseItem item = new ResponseParser().parseResponse(ResultType.TYPE_CONFIG,
                new JSONObject("{\"response_code\":200,\"data\":\"{\\\"ios\\\":{}}\"}"));

        assertEquals(200, item.getResponseCode());
        assertEquals(42L, prefs.getLong("configuration_updated_at", 0));
        // The key was never stored, so reading back the -1 default shows that no Android timeout
        // was saved.
        assertEquals(-1L, prefs.getLong("speed_test_timeout_individual", -1L));
    }
}
