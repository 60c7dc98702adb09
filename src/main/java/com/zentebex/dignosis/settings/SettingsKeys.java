/*
 * Shared string constants: preference key names, JSON field names that ResponseParser reads from
 * the server configuration, and a few default values, plus two getters for stored contact details.
 * Several labels serve twice, once as a JSON field name and once as part of a stored key.
 */
package com.zentebex.dignosis.settings;

import android.content.Context;

public class SettingsKeys {

	public static final String WIFI_INSPECTOR_TIMEOUT_INDIVIDUAL = "wifi_inspector_timeout_individual";
	public static final String WIFI_INSPECTOR_TIMEOUT_AUTO = "wifi_inspector_timeout_auto";

	//Active Users
	public static final String ACTIVE_USERS = "active_users";
	public static final String ACTIVE_USERS_TIMEOUT_INDIVIDUAL = "active_users_timeout_individual";
	public static final String ACTIVE_USERS_TIMEOUT_AUTO = "active_users_timeout_auto";

	//Device Usage
	public static final String DEVICE_USAGE = "device_usage";
	public static final String DEVICE_USAGE_TIMEOUT_INDIVIDUAL = "device_usage_timeout_individual";
	public static final String DEVICE_USAGE_TIMEOUT_AUTO = "device_usage_timeout_auto";

	//Network Response
	public static final String NETWORK_RESPONSE = "network_response";
	/**
	 * These hold values 1000 times the received number, because ResponseParser multiplies them;
	 * the other timeout keys hold the value as received.
	 */
	public static final String NETWORK_RESPONSE_TIMEOUT_INDIVIDUAL = "network_response_timeout_individual";
	public static final String NETWORK_RESPONSE_TIMEOUT_AUTO = "network_response_timeout_auto";

	public static final String NETWORK_RESPONSE_MAX_TTL = "network_response_max_ttl";

	/**
	 * JSON field inside network_response; its value is stored under NETWORK_RESPONSE_MAX_TTL.
	 */
	public static final String MAX_TTL = "max_ttl";
	public static final String ITERATION_INTERVAL = "iteration_interval";
	public static final String ITERATIONS_PER_HOST = "iterations_per_host";
	public static final String PACKET_SIZE = "packet_size";

	/**
	 * ResponseParser writes the hop discovery timeouts under the literal keys
	 * hop_discovery_default and hop_discovery_custom, which equal HOP_DISCOVERY + SEPARATOR +
	 * DEFAULT_LABEL or CUSTOM_LABEL.
	 */
	public static final String HOP_DISCOVERY = "hop_discovery";

	/**
	 * Also used as key suffixes: PACKET_SIZE + SEPARATOR + MIN_LABEL gives packet_size_min.
	 */
	public static final String DEFAULT_LABEL = "default";
	public static final String MIN_LABEL = "min";
	public static final String MAX_LABEL = "max";
	public static final String CUSTOM_LABEL = "custom";
	public static final String SEPARATOR = "_";

	public static final String EMAIL = "email";
	public static final String CONTACT_NO = "contact_no";
	public static final String SUBSCRIBER_ID = "subscriber_id";

	/**
	 * Package-private; AppPreferences uses these to open its file.
	 */
	static final String PREFS_NAME = "zentebex_diagnosis";
	static final int MODE_PRIVATE = Context.MODE_PRIVATE;

	public static final String VENDOR_DB = "vendor_db";
	public static final int DB_VERSION = 1;

	//Wifi Inspector
	public static final String WIFI_INSPECTOR = "wifi_inspector";
	public static final String INTERFACE = "interface";
	public static final String IP_START = "ip_start";
	public static final String IP_END = "ip_end";
	/**
	 * DEFAULT_IP, IP_CUSTOM_ENABLED, CIDR_CUSTOM_ENABLED and DEFAULT_CIDR are values, not key
	 * names.
	 */
	public static final String DEFAULT_IP = "0.0.0.0";
	public static final String IP_CUSTOM = "ip_custom";
	public static final boolean IP_CUSTOM_ENABLED = false;

	public static final String CIDR_CUSTOM = "cidr_custom";
	public static final boolean CIDR_CUSTOM_ENABLED = false;

	public static final String CIDR = "cidr";
	public static final String DEFAULT_CIDR = "24";

	//Configuration
	public static final String CONFIGURATION_UPDATED_AT = "configuration_updated_at";

	/**
	 * Path segments inside each feature section: individual or diagnose_all, then connected, then
	 * timeout.
	 */
	public static final String CONNECTED = "connected";
	public static final String TIMEOUT = "timeout";
	public static final String INDIVIDUAL = "individual";
	public static final String DIAGNOSE_ALL = "diagnose_all";

	//Connectivity Verification
	public static final String VERIFY_CONNECTIVITY = "verify_connectivity";
	public static final String CONNECTIVITY_TIMEOUT_INDIVIDUAL = "connectivity_timeout_individual";
	public static final String CONNECTIVITY_TIMEOUT_AUTO = "connectivity_timeout_auto";

	//Speed Test
	public static final String SPEED_TEST = "speed_test";
	public static final String SPEED_TEST_TIMEOUT_INDIVIDUAL = "speed_test_timeout_individual";
	public static final String SPEED_TEST_TIMEOUT_AUTO = "speed_test_timeout_auto";

	/**
	 * Returns N/A when nothing is stored. AppPreferences must be initialized first; otherwise
	 * getInstance returns null and this call throws NullPointerException.
	 */
	public static String getEmail() {
		return AppPreferences.getInstance().getString(SettingsKeys.EMAIL,"N/A");
	}

	public static String getContactNo() {
		return AppPreferences.getInstance().getString(SettingsKeys.CONTACT_NO,"N/A");
	}
}
