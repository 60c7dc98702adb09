/*
 * Shows a help screen as a list of collapsible rows. onCreateView inflates the layout, and
 * onViewCreated then appends seven header and description pairs through addHelpRow. The fragment
 * itself is the click listener for every row, and onClick toggles that row's description and its
 * +/- marker. A row's expanded state exists only as the visibility of its description view.
 */
package com.zentebex.dignosis.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.fragment.BaseFragment;

public class HelpFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Builds one row from the help_row layout, fills its header and description, sets the marker
     * to "+" and appends the row to the end of parentLayout.
     */
    private void addHelpRow(String header, String description, LayoutInflater inflater, LinearLayout parentLayout) {
        // The false flag only borrows the parent's layout params, so the row joins the parent
        // through the addView call below and is not added twice.
        View view = inflater.inflate(R.layout.help_row, parentLayout, false);
        TextView tvHeader = (TextView) view.findViewById(R.id.tv_help_header);
        tvHeader.setText(header);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_help_description);
        tvDescription.setText(description);
        TextView tvClick = (TextView) view.findViewById(R.id.tv_help_click);
        tvClick.setText("+");

        // The child count is read before addView, so the tag is the row's zero-based position: 0
        // for the first row, 6 for the seventh.
        view.setTag(parentLayout.getChildCount());
        view.setOnClickListener(this);

        parentLayout.addView(view);
    }

    @Override
    public void onClick(View view) {
        // The listener is set on the whole row, so the incoming view is that row and the search
        // finds only its own description; a description that is VISIBLE or INVISIBLE is collapsed
        // to GONE.
        View descriptionView = view.findViewById(R.id.tv_help_description);
        if (descriptionView.getVisibility() == View.GONE) {
            descriptionView.setVisibility(View.VISIBLE);
            TextView tvClick = (TextView) view.findViewById(R.id.tv_help_click);
            tvClick.setText("-");
        } else {
            descriptionView.setVisibility(View.GONE);
            TextView tvClick = (TextView) view.findViewById(R.id.tv_help_click);
            tvClick.setText("+");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The calls below run in order, so the rows appear top to bottom as listed and receive
        // tags 0 to 6.
        LinearLayout helpContainer = (LinearLayout) view.findViewById(R.id.help_container);
        addHelpRow(getString(R.string.verify_connectivity),
                getString(R.string.verify_connectivity_help),
                inflater,
                helpContainer);
        addHelpRow(getString(R.string.speed_test),
                getString(R.string.speed_test_help),
                inflater,
                helpContainer);
        addHelpRow(getString(R.string.wifi_inspector),
                getString(R.string.wifi_inspector_help),
                inflater,
                helpContainer);
        addHelpRow(getString(R.string.active_users),
                getString(R.string.active_users_help),
                inflater,
                helpContainer);
        addHelpRow(getString(R.string.data_usage),
                getString(R.string.device_usage_help),
                inflater,
                helpContainer);
        addHelpRow(getString(R.string.network_response),
                getString(R.string.network_response_help),
                inflater,
                helpContainer);
        addHelpRow(getString(R.string.diagnose_all),
                getString(R.string.diagnose_all_help),
                inflater,
                helpContainer);
    }

    @Override
    public String getScreenName() {
        // The screen title comes from a string resource, so it follows the device language.
        return getString(R.string.help);
    }
}
