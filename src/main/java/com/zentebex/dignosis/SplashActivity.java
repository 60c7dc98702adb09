/*
 * Entry screen that decides whether the vendor database must be rebuilt before opening
 * DiagnoseActivity. It compares the stored "vendor_db" value with the package versionCode. If they
 * differ, it rebuilds in an AsyncTask behind a non-cancelable dialog. If they match, it opens
 * DiagnoseActivity after one second. Every path ends by starting DiagnoseActivity and finishing
 * the splash, and onPause dismisses any dialog that is still showing.
 */
package com.zentebex.dignosis;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;

import com.zentebex.dignosis.data.VendorDatabase;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.util.Logger;
import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;

public class SplashActivity extends AppCompatActivity {

    private static String TAG = SplashActivity.class.getSimpleName();

    private ProgressDialog progressDialog = null;

    /*******************************************************************************************************
     * ******************************************************************************************************
     * ****************************************** General *****************************************
     * ******************************************************************************************************
     *******************************************************************************************************/

    private void dismissProgressDialog() {
        // Dismiss failures are only logged. The field is cleared afterwards either way, so a
        // second call does nothing.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.logError(true, e);
        }
        progressDialog = null;
    }

    /*******************************************************************************************************
     * ******************************************************************************************************
     * ****************************************** Vendor Database Update **************************************
     * ******************************************************************************************************
     *******************************************************************************************************/
    private void checkDatabaseVersion() {
        try {
            // Defaults to 1 when nothing is stored, so a fresh install rebuilds unless versionCode
            // is also 1.
            int savedVersion = AppPreferences.getInstance().getInt("vendor_db", 1);
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            
            // Any difference triggers a rebuild, whether versionCode is higher or lower than the
            // stored value.
            if (savedVersion != currentVersion) {
                new DatabaseUpdateTask().execute();
            } else {
                // Handler() binds to the main thread's looper because it is created in onCreate,
                // so the launch runs on the UI thread after 1000 ms.
                new Handler().postDelayed(() -> launchDiagnoseDelayed(), 1000); // 1 second delay
            }
        } catch (Exception e) {
            // If the version lookup or preference access fails, the rebuild is skipped and
            // DiagnoseActivity opens immediately.
            Logger.logException(e);
            launchDiagnose();
        }
    }
    /**
     * onPreExecute and onPostExecute run on the UI thread around the background VendorDatabase
     * construction. The dialog therefore exists before the work begins and is removed before
     * navigation.
     */
    private class DatabaseUpdateTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The VendorDatabase instance is not kept. Only the work its constructor does matters
            // here.
            new VendorDatabase(SplashActivity.this);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SplashActivity.this);
            progressDialog.setMessage(getString(R.string.task_services));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Calling this is harmless even if onPause has already dismissed the dialog and
            // cleared the field.
            dismissProgressDialog();
            launchDiagnose();
        }
    }
    private void launchDiagnoseDelayed() {
        Intent intent = new Intent(SplashActivity.this, DiagnoseActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from DiagnoseActivity does not
        // return here.
        finish();
    }
    private void launchDiagnose() {
        Intent intent = new Intent(SplashActivity.this, DiagnoseActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view first
        setContentView(R.layout.activity_splash);
        
        // Allow network and disk access on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Runs after setContentView and the StrictMode change, so the splash layout is visible and
        // the package and preference reads are permitted on the main thread.
        checkDatabaseVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing the dialog here keeps it from outliving the activity's window when the screen
        // goes into the background.
        dismissProgressDialog();
    }


}
