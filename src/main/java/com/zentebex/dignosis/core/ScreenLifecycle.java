package com.zentebex.dignosis.core;

/**
 * This interface will be responsible for any update or changes when UI state
 * changes to any screen.
 */
public interface ScreenLifecycle {

    /**
     * Called when the screen stops being shown; paired with onShow.
     */
    void onHide();

    void onShow();

    void reset();
}
