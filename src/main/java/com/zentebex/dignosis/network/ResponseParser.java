/*
 * Turns a successful JSON response into an HttpResponseItem and, for configuration requests,
 * stores the server's settings in AppPreferences. The configuration's data field is itself a JSON
 * string, which is parsed again; its android object holds one section per feature, and each
 * section keeps its individual and diagnose_all timeouts under connected.timeout. Each value is
 * committed as soon as it is read, in the order parseConfiguration calls the save methods. A
 * missing field therefore stops the rest with a JSONException, while earlier values stay stored
 * and CONFIGURATION_UPDATED_AT is left unchanged.
 */
package com.zentebex.dignosis.network;

import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.settings.SettingsKeys;
import com.zentebex.dignosis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ResponseParser {

	/**
	 * Walks root, then label, then connected, and reads timeout as a long; a missing level at any
	 * step throws JSONException.
	 */
	private long getConnectedTimeout(JSONObject root, String label) throws JSONException {
		return root.getJSONObject(label)
				.getJSONObject(SettingsKeys.CONNECTED)
				.getLong(SettingsKeys.TIMEOUT);
	}

	private double getNestedDouble(JSONObject root,String parent, String child, String key) throws JSONException {
		return root.getJSONObject(parent)
				.getJSONObject(child)
				.getDouble(key);
	}

	private void saveActiveUsersConfig(JSONObject root) throws JSONException {
		AppPreferences prefs = AppPreferences.getInstance();
		JSONObject activeUsers = root.getJSONObject(SettingsKeys.ACTIVE_USERS);

		prefs.putLong(SettingsKeys.ACTIVE_USERS_TIMEOUT_INDIVIDUAL,
				getConnectedTimeout(activeUsers, SettingsKeys.INDIVIDUAL));

		prefs.putLong(SettingsKeys.ACTIVE_USERS_TIMEOUT_AUTO,
				getConnectedTimeout(activeUsers, SettingsKeys.DIAGNOSE_ALL));
	}

	private void parseConfiguration(JSONObject object) throws JSONException{
		String mobile = object.getString("data");
		JSONObject mobileConfig = new JSONObject(mobile);

		// Without an android object nothing is stored and the update time is not touched, yet the
		// call still returns normally.
		if (mobileConfig.has("android")) {
			JSONObject android = mobileConfig.getJSONObject("android");

			saveVerifyConnectivityConfig(android);
			saveSpeedTestConfig(android);
			saveWifiInspectorConfig(android);

			saveActiveUsersConfig(android);
			saveDeviceUsageConfig(android);
			saveNetworkResponseConfig(android);

			// Written only after every section has been saved, so it marks a complete update.
			AppPreferences prefs = AppPreferences.getInstance();
			prefs.putLong(SettingsKeys.CONFIGURATION_UPDATED_AT, System.currentTimeMillis());
			Logger.logInfo(ResponseParser.class.getSimpleName(), "Configuration updated");
		}
	}

	private void saveVerifyConnectivityConfig(JSONObject root) throws JSONException {
		AppPreferences prefs = AppPreferences.getInstance();
		JSONObject verifyConnectivity = root.getJSONObject(SettingsKeys.VERIFY_CONNECTIVITY);

		prefs.putLong(SettingsKeys.CONNECTIVITY_TIMEOUT_INDIVIDUAL,
				getConnectedTimeout(verifyConnectivity, SettingsKeys.INDIVIDUAL));

		prefs.putLong(SettingsKeys.CONNECTIVITY_TIMEOUT_AUTO,
				getConnectedTimeout(verifyConnectivity, SettingsKeys.DIAGNOSE_ALL));
	}

	private void saveDeviceUsageConfig(JSONObject root) throws JSONException {
		AppPreferences prefs = AppPreferences.getInstance();
		JSONObject deviceUsage = root.getJSONObject(SettingsKeys.DEVICE_USAGE);

		prefs.putLong(SettingsKeys.DEVICE_USAGE_TIMEOUT_INDIVIDUAL,
				getConnectedTimeout(deviceUsage, SettingsKeys.INDIVIDUAL));

		prefs.putLong(SettingsKeys.DEVICE_USAGE_TIMEOUT_AUTO,
				getConnectedTimeout(deviceUsage, SettingsKeys.DIAGNOSE_ALL));
	}

	private void saveNetworkResponseConfig(JSONObject root) throws JSONException {
		AppPreferences prefs = AppPreferences.getInstance();
		JSONObject networkResponse = root.getJSONObject(SettingsKeys.NETWORK_RESPONSE);

		prefs.putInt(SettingsKeys.NETWORK_RESPONSE_MAX_TTL,
				networkResponse.getInt(SettingsKeys.MAX_TTL));

		// Only these two timeouts are multiplied by 1000, so a received 3 is stored as 3000; the
		// other sections store their timeouts as received.
		prefs.putLong(SettingsKeys.NETWORK_RESPONSE_TIMEOUT_INDIVIDUAL,
				getConnectedTimeout(networkResponse, SettingsKeys.INDIVIDUAL) * 1000L);

		prefs.putLong(SettingsKeys.NETWORK_RESPONSE_TIMEOUT_AUTO,
				getConnectedTimeout(networkResponse, SettingsKeys.DIAGNOSE_ALL) * 1000L);


		// Each call stores three ints taken from the named sub-object.
		saveRangeConfig(prefs, networkResponse, SettingsKeys.PACKET_SIZE);
		saveRangeConfig(prefs, networkResponse, SettingsKeys.ITERATION_INTERVAL);
		saveRangeConfig(prefs, networkResponse, SettingsKeys.ITERATIONS_PER_HOST);

		// Seconds to milliseconds, fractions kept: 2.5 becomes 2500. These key strings are written
		// literally, not built from SettingsKeys.
		prefs.putLong("hop_discovery_default",
				(long)(getNestedDouble(networkResponse, SettingsKeys.HOP_DISCOVERY, SettingsKeys.DEFAULT_LABEL, "timeout") * 1000L));

		prefs.putLong("hop_discovery_custom",
				(long)(getNestedDouble(networkResponse, SettingsKeys.HOP_DISCOVERY, SettingsKeys.CUSTOM_LABEL, "timeout") * 1000L));
	}

	private void saveSpeedTestConfig(JSONObject root) throws JSONException {
		AppPreferences prefs = AppPreferences.getInstance();
		JSONObject speedTest = root.getJSONObject(SettingsKeys.SPEED_TEST);

		prefs.putLong(SettingsKeys.SPEED_TEST_TIMEOUT_INDIVIDUAL,
				getConnectedTimeout(speedTest, SettingsKeys.INDIVIDUAL));

		prefs.putLong(SettingsKeys.SPEED_TEST_TIMEOUT_AUTO,
				getConnectedTimeout(speedTest, SettingsKeys.DIAGNOSE_ALL));
	}

	private void saveWifiInspectorConfig(JSONObject root) throws JSONException {
		AppPreferences prefs = AppPreferences.getInstance();
		JSONObject wifiInspector = root.getJSONObject(SettingsKeys.WIFI_INSPECTOR);

		prefs.putLong(SettingsKeys.WIFI_INSPECTOR_TIMEOUT_INDIVIDUAL,
				getConnectedTimeout(wifiInspector, SettingsKeys.INDIVIDUAL));

		prefs.putLong(SettingsKeys.WIFI_INSPECTOR_TIMEOUT_AUTO,
				getConnectedTimeout(wifiInspector, SettingsKeys.DIAGNOSE_ALL));
	}

	/**
	 * Builds each key as key + SEPARATOR + label; for packet_size this writes packet_size_min,
	 * packet_size_max and packet_size_default from that object's min, max and default fields.
	 */
	private void saveRangeConfig(AppPreferences prefs, JSONObject root, String key) throws JSONException {
		JSONObject jsonConfig = root.getJSONObject(key);

		prefs.putInt(key + SettingsKeys.SEPARATOR + SettingsKeys.MIN_LABEL,
				jsonConfig.getInt(SettingsKeys.MIN_LABEL));

		prefs.putInt(key + SettingsKeys.SEPARATOR + SettingsKeys.MAX_LABEL,
				jsonConfig.getInt(SettingsKeys.MAX_LABEL));

		prefs.putInt(key + SettingsKeys.SEPARATOR + SettingsKeys.DEFAULT_LABEL,
				jsonConfig.getInt(SettingsKeys.DEFAULT_LABEL));
	}

	/**
	 * Reads response_code from the object again rather than from the caller. For TYPE_CONFIG the
	 * returned item carries only that code, for TYPE_MESSAGE it also carries the data string, and
	 * for any other type it carries only the code.
	 */
	HttpResponseItem parseResponse(int requestType, JSONObject jsonObject) throws JSONException{
		HttpResponseItem httpResponseItem = new HttpResponseItem();

		switch (requestType) {
		case ResultType.TYPE_CONFIG:
			parseConfiguration(jsonObject);
			break;
		case ResultType.TYPE_MESSAGE:
			httpResponseItem.setMessage(jsonObject.getString("data"));
			break;
		default:
			break;
		}

		httpResponseItem.setResponseCode(jsonObject.getInt("response_code"));
		return httpResponseItem;
	}
}
