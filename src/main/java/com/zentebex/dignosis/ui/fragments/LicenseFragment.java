/*
 * Shows a fixed license screen: onCreateView inflates the license layout without attaching it to
 * the container, and getScreenName takes the screen title from a string resource.
 */
package com.zentebex.dignosis.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.fragment.BaseFragment;

public class LicenseFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.license_fragment, container, false);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.open_source_license);
    }
}
