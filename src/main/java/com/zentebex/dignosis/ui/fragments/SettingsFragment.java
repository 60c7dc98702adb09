/*
 * Lets the user edit the email address and contact number stored in AppPreferences. onViewCreated
 * finds both fields, fills them from the "email" and "contact_no" keys and makes the fragment the
 * save button's listener. onClick checks the input and, only when every check passes, writes both
 * values back under the same keys and closes the activity. onDestroyView drops the field
 * references, so onClick relies on the view being live.
 */
package com.zentebex.dignosis.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.fragment.BaseFragment;
import com.zentebex.dignosis.util.EmailValidator;
import com.zentebex.dignosis.util.StringUtils;
import com.zentebex.dignosis.util.ViewUtils;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private EditText emailField;

    private EditText contactNoField;

    private String savedValue = null;

    @Override
    public void onClick(View view) {
        if (emailField == null || contactNoField == null) {
            getActivity().finish();
        }
        StringUtils.hideKeyboard(getActivity());
        String email = emailField.getText().toString();
        String contactNo = contactNoField.getText().toString();
        // The checks run in a fixed order (email present, email valid, number present, number at
        // least 11 characters), and the first one that fails shows its own snackbar and saves
        // nothing.
        if (StringUtils.isNotEmpty(email)) {
            if (EmailValidator.isValid(email)) {
                if (StringUtils.isNotEmpty(contactNo)) {
                    // This counts characters, not digits, so "+1 234 5678" passes with 11
                    // characters, and "1234567890" fails with 10.
                    if (contactNo.length() >= 11) {
                        AppPreferences prefs = AppPreferences.getInstance();
                        // Both values are written only together, after all checks pass, so the
                        // stored pair never mixes a new email with an old number.
                        prefs.putString("email", email);
                        prefs.putString("contact_no", contactNo);
                        getActivity().finish();
                    } else {
                        ViewUtils.showSnackbar(getView(), getString(R.string.invalid_phone), Snackbar.LENGTH_SHORT);
                    }
                } else {
                    ViewUtils.showSnackbar(getView(), getString(R.string.enter_phone_no), Snackbar.LENGTH_SHORT);
                }
            } else {
                ViewUtils.showSnackbar(getView(), getString(R.string.invalid_email), Snackbar.LENGTH_SHORT);
            }
        } else {
            ViewUtils.showSnackbar(getView(), getString(R.string.enter_email_id), Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references to the destroyed view's widgets so they are not held after the view
        // is gone.
        emailField = null;
        contactNoField = null;
        savedValue = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contactNoField = (EditText) view.findViewById(R.id.et_contact_no);
        emailField = (EditText) view.findViewById(R.id.et_email);
        view.findViewById(R.id.btn_save_settings).setOnClickListener(this);
        AppPreferences prefs = AppPreferences.getInstance();
        // A missing key falls back to "", so a first launch shows empty fields.
        contactNoField.setText(prefs.getString("contact_no", ""));
        emailField.setText(prefs.getString("email", ""));
    }

    @Override
    public String getScreenName() {
        return getString(R.string.settings);
    }
}
