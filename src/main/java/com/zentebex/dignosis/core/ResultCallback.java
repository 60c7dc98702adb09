package com.zentebex.dignosis.core;

import com.zentebex.dignosis.network.HttpResponseItem;

/**
 * Receives the result of an executed request.
 */
public interface ResultCallback {

    /**
     * Invoked with the outcome of the request.
     * @param result instance of {@link HttpResponseItem} class.
     */
    void onResult(HttpResponseItem result);
}
