package com.zentebex.dignosis.core;

import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Main activity provide following permissions to its fragments and other components.
 * {@link MainNavigator} hides the implementation methods of the main activity, which are being used
 * by the client classes.
 */
public interface MainNavigator {

      /**
       * Attached provided {@link Fragment} to the Fragment container mentioned by resource id
       * @param resourceId resource id of fragment holder container.
       * @param fragment fragment instance that needs to be attached.
       */
      void attachFragment(int resourceId, Fragment fragment);

      /**
       * Removes provided {@link Fragment} from the Fragment container.
       * @param fragment fragment instance that needs to be removed.
       */
      void removeFragment(Fragment fragment);

      /**
       * Adds provided {@link Fragment} to the Fragment container.
       * @param fragment fragment instance to be added.
       * @param addToBackStack boolean flag to indicate if the transaction goes on the back stack.
       */
      void showFragment(Fragment fragment, int resourceId, boolean addToBackStack);

      /**
       * Replace the highlighted fragment with a new fragment provided as parameter.
       * @param fragment hosted fragment instance.
       */
      void replaceFragment(Fragment fragment, int resourceId);

      /**
       * Performs POP back.
       */
      void popBackStack();

      /**
       * Sets screen in busy state to ignore all user actions on the screen.
       * @param busy boolean flag indicates current screen busy flag.
       */
      void setBusy(boolean busy);

      /**
       * Ask current screen busy state to avoid any actions.
       * @return true if screen is busy otherwise false.
       */
      boolean isBusy();

      /**
       * Provide the access of {@link Toolbar} to Fragment instances.
       * @return {@link Toolbar} instance.
       */
      Toolbar getToolbar();

      /**
       * Ask for the fragment instance hosted in the given container.
       * @param viewId id of the container view.
       * @return hosted {@link Fragment} instance.
       */
      Fragment getFragment(int viewId);

      /**
       * Gives access of WifiManager to get the updated network status of connection.
       * @return lastly updated instance of {@link WifiManager}
       */
      WifiManager getWifiManager();

      /**
       * Sets title in toolbar.
       * @param text new title that needs to show in toolbar.
       */
      void setToolbarTitle(CharSequence text);

      /**
       * Asks for root view instance of current screen.
       * @return root {@link View} view of current screen.
       */
      View getRootView();

      /**
       * Shows or hides the progress bar of a diagnosis section.
       * @param frameId id of the section's frame
       * @param visible true to show the progress bar
       */
      void setProgressVisible(int frameId, boolean visible);

      /**
       * Receives a child view for the host to scroll to; which container scrolls is left to the
       * implementation.
       */
      void onScrollToChild(View view);
}
