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
       * Adds provided {@link Fragment} to the Fragment container.
       * @param fragment fragment instance that needs to be added.
       */
      void addFragment(Fragment fragment);

      /**
       * Adds provided {@link Fragment} to the Fragment container.
       * @param fragment fragment instance to be added.
       * @param animate boolean flag to indicate if it requires to start with animation.
       */
      void showFragment(Fragment fragment, int resourceId, boolean animate);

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
       * Ask for any fragment instance at desired position in the back stack.
       * @param index position in back stack.
       * @return hosted {@link Fragment} instance.
       */
      Fragment getFragment(int index);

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
       * Sets tab enabled state
       * @param index position of the tab
       * @param state enabled state of the tab
       */
      void setTabEnabled(int index, boolean state);

      /**
       * Receives a child view for the host to scroll to; which container scrolls is left to the
       * implementation.
       */
      void onScrollToChild(View view);
}
