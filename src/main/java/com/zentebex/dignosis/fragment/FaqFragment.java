/*
 * Inflates its layout and, once the view exists, points the layout's WebView at the page named in
 * its arguments. The same arguments bundle also supplies the screen name returned by
 * getScreenName.
 */
package com.zentebex.dignosis.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentebex.dignosis.R;

/**
 * Shows the page given by the "url" argument in a WebView, under the "title" argument.
 */
public class FaqFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        return inflater.inflate(R.layout.faq_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // Links followed on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Requires an arguments bundle; without one getArguments() returns null and this line
        // throws.
        webView.loadUrl(getArguments().getString("url"));
    }

    @Override
    public String getScreenName() {
        return getArguments().getString("title");
    }
}
