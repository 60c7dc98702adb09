/*
 * Fills the about screen's four text views from string formats with AppConfig's version and
 * contact values. Its license button opens LicenseFragment through the MainNavigator, replacing
 * this fragment in its own frame, and the toolbar title comes from getScreenName.
 */
package com.zentebex.dignosis.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentebex.dignosis.AppConfig;
import com.zentebex.dignosis.R;
import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.fragment.BaseFragment;

/**
 * Shows the app version and the contact addresses, and opens LicenseFragment in the same frame.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The license screen replaces this one in its frame and goes on the back stack, so back
     * returns here and the host's back stack listener sets the title again.
     */
    @Override
    public void onClick(View view) {
        MainNavigator navigator = getListener();
        // Without a navigator the tap does nothing.
        if (navigator != null) {
            // getId() is the id of the frame this fragment was placed in.
            navigator.showFragment(new LicenseFragment(), getId(), true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Each text is a string resource format filled with one or two AppConfig values, so the
        // wording lives only in the resources.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_about_version)).setText(
                getString(R.string.about_version, AppConfig.VERSION_NAME, AppConfig.VERSION_CODE));
        ((TextView) view.findViewById(R.id.tv_about_internal_contact)).setText(
                getString(R.string.about_internal_contact, AppConfig.INTERNAL_CONTACT_EMAIL));
        ((TextView) view.findViewById(R.id.tv_about_sales_contact)).setText(
                getString(R.string.about_sales_contact, AppConfig.SALES_CONTACT_EMAIL));
        ((TextView) view.findViewById(R.id.tv_about_sales_phone)).setText(
                getString(R.string.about_sales_phone, AppConfig.SALES_PHONE));
        // onClick does not check which view was tapped, so any view given this listener opens the
        // license.
        view.findViewById(R.id.btn_open_license).setOnClickListener(this);
    }

    @Override
    public String getScreenName() {
        // Read by the host for the toolbar title, including when back returns here from the
        // license.
        return getString(R.string.about_title);
    }
}
