/*
 * Gives the app's screens a shared base. On attach it keeps the host activity as a MainNavigator
 * through a weak reference and hands it to subclasses through getListener, then drops it in
 * onDestroy. It also adds view-lookup shortcuts that read the fragment's root view, and lifecycle
 * checks that subclasses run before touching the activity or the UI.
 */
package com.zentebex.dignosis.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentebex.dignosis.core.MainNavigator;
import com.zentebex.dignosis.util.Logger;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {

    /**
     * Held weakly so the fragment does not keep the host activity reachable; it is null until
     * onAttach and again after onDestroy.
     */
    private WeakReference<MainNavigator> listener = null;

    public BaseFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails at once when the host does not implement MainNavigator, and the rethrown
        // exception names that host.
        try {
            listener = new WeakReference<>((MainNavigator) context);
        } catch (ClassCastException cce) {
            Logger.logException(cce);
            throw new ClassCastException(context.toString() + " must implement MainNavigator");
        }
    }

    protected final boolean hasActivity() {
        return getActivity() != null;
    }

    public LinearLayout findLinearLayout(int viewId) {
        return (LinearLayout) findView(viewId);
    }

    public TextView findTextView(int viewId) {
        return (TextView) findView(viewId);
    }

    /**
     * Works only between view creation and view destruction, because getView() returns null
     * outside that window.
     */
    public View findView(int viewId) {
        return getView().findViewById(viewId);
    }

    /**
     * Returns null before attach, after destroy, or once the weakly held activity has been
     * collected, so callers must check the result.
     */
    protected final MainNavigator getListener() {
        return listener != null ? listener.get() : null;
    }

    protected final boolean isViewMissing() {
        return getView() == null;
    }

    public void setTextById(int viewId, String str) {
        findTextView(viewId).setText(str);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener.clear();
        listener = null;
        Logger.logInfo("onDestroy", this.getClass().getSimpleName());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logWarning("onLowMemory", String.format("%s is running on low memory", this.getClass().getSimpleName()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * True only when the fragment has a host activity and is currently added; subclasses check
     * this before showing UI or reading resources.
     */
    protected final boolean isReady() {
        return hasActivity() && isAdded();
    }

    public abstract String getScreenName();

}
