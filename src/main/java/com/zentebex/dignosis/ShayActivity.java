/*
 * Shows a web page whose URL comes from the "notification" bundle in the launching intent. A
 * progress dialog covers each load until the page finishes. Every link is loaded inside the same
 * WebView. Pressing back opens DiagnoseActivity instead of closing this screen directly. If the
 * extras or URL are missing, the exception is logged and nothing loads.
 */
package com.zentebex.dignosis;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.util.Logger;

public class ShayActivity extends AppCompatActivity {
    private static final String TAG = ShayActivity.class.getSimpleName();
    WebView webView;
    Integer loadCount = 0;
    Integer requestCode;
    ProgressDialog progressDialog;
    String url;

    private void loadWebPage() {

        // The dialog is shown before the WebView starts loading and cannot be cancelled, so it
        // stays until onPageFinished dismisses it.
        progressDialog = ProgressDialog.show(ShayActivity.this, "Loading", "Please wait...", true);
        progressDialog.setCancelable(false);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();

            }

            // Returning true after loadUrl keeps navigation inside this WebView, and the same
            // dialog is shown again for every new page.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                progressDialog.show();
                view.loadUrl(url);
                return true;
            }

        });
        webView.loadUrl(url);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shay);
        try {
            // getExtras() can be null, and bundle.get("url") can be null. Both cases throw, the
            // exception is caught below, and the page is left unloaded.
            Bundle bundle = getIntent().getExtras().getBundle("notification");

            if(bundle!=null) {
                url = bundle.get("url").toString();
                loadWebPage();
            }


        }
        catch (Exception e){
            Logger.logException(e);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Only the first, non-repeating back press is tracked and consumed, so the action runs
        // once on release in onKeyUp.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Tell the framework to start tracking this event.
            event.startTracking();
            return true;


        }

        return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)  {
        // Starts DiagnoseActivity on a tracked, uncancelled back release. This activity is not
        // finished here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking()
                && !event.isCanceled()) {
            Intent i = new Intent(ShayActivity.this, DiagnoseActivity.class);
            startActivity(i);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }


}
