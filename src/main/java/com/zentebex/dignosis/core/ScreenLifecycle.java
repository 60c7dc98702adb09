package com.zentebex.dignosis.core;

/**
 * This interface will be responsible for any update or changes when UI state
 * changes to any screen.
 */
public interface ScreenLifecycle {

    /**
     * Called when the e-mail was sent; onShareError when it failed, onShareCancel when it was
     * cancelled.
     */
    void onShareSuccess();

    void onShareCancel();

    void onShareError();
}
