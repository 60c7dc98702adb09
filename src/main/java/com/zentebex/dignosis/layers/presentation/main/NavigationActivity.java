/*
 * Hosts a single screen chosen from the "item_id" extra that DiagnoseActivity's menu sends: FAQ,
 * help, about, or settings for any other id. The back-stack listener is registered before the
 * first fragment is shown so the title follows every stack change, using the fragment's screen
 * name when it is a BaseFragment. Without the extra the activity finishes at once.
 */
package com.zentebex.dignosis.layers.presentation.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zentebex.dignosis.R;
import com.zentebex.dignosis.ui.fragments.AboutFragment;
import com.zentebex.dignosis.ui.fragments.HelpFragment;
import com.zentebex.dignosis.ui.fragments.SettingsFragment;
import com.zentebex.dignosis.fragment.BaseFragment;
import com.zentebex.dignosis.fragment.DiagnoseAllActivity;
import com.zentebex.dignosis.fragment.FaqFragment;

public class NavigationActivity extends DiagnoseAllActivity {

    private void updateTitle() {
        Fragment fragment = getFragment(R.id.navigation_content_frame);
        // A null fragment or one not derived from BaseFragment falls back to the app name.
        if (fragment instanceof BaseFragment) {
            setTitle(((BaseFragment) fragment).getScreenName());
        } else {
            setTitle(getString(R.string.app_name));
        }
    }

    private void openSelectedScreen() {
        Fragment fragment;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("item_id")) {
            // Any id not matched below, including this default, opens SettingsFragment.
            int itemId = intent.getIntExtra("item_id", R.id.action_settings);
            switch (itemId) {
                case R.id.action_faq:
                    fragment = new FaqFragment();
                    Bundle bundle = new Bundle();
                    // The FAQ fragment receives its page address and title through arguments
                    // rather than a constructor.
                    bundle.putString("url", "https://diagnostics.example/faq/");
                    bundle.putString("title", getString(R.string.faq));
                    fragment.setArguments(bundle);
                    break;
                case R.id.action_help:
                    fragment = new HelpFragment();
                    break;
                case R.id.action_about:
                    fragment = new AboutFragment();
                    break;
                default:
                    fragment = new SettingsFragment();
                    break;

            }

            showFragment(fragment, R.id.navigation_content_frame, true);
        } else {
            finish();
        }
    }

    public void registerBackStackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });
    }

    /**
     * This activity is the settings screen the check opens, so it must not open itself again.
     */
    @Override
    protected void checkUserAndNavigate() {
    }

    @Override
    public void onBackPressed() {
        // Back pops while more than one entry remains; with one or none it closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        getWindow().setBackgroundDrawable(null);
        setupToolbar();

        // Must precede openSelectedScreen so the stack change it makes already updates the title.
        registerBackStackListener();
        openSelectedScreen();
    }
}
