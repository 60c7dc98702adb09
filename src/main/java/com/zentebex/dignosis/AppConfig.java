/*
 * Build-time constants for the application: debug flag, application ID, build type, version, build
 * timestamp and contact details. All are static finals that other code reads directly.
 */
package com.zentebex.dignosis;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zentebex.dignosis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.6.0";
  public static final long BUILD_TIME = 1624362590277L;
  public static final String INTERNAL_CONTACT_EMAIL= "internal@vendor.example";
  public static final String SALES_CONTACT_EMAIL= "sales@vendor.example";
  public static final String SALES_PHONE= "03000000000";
}
