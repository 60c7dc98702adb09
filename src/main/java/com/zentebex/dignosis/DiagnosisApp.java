/*
 * Application entry point that sets up multidex support and then the shared preferences store
 * before any activity runs.
 */
package com.zentebex.dignosis;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.zentebex.dignosis.settings.AppPreferences;

public class DiagnosisApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext so classes in secondary dex files can load before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, so SplashActivity can call AppPreferences.getInstance
        // safely.
        AppPreferences.initialize(this);
    }

}
