package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Provide data on request.
 *
 * @param <T> The data.
 */
public interface Provider<T> {

    /**
     * Returns the current data each time it is called; implementors decide whether to build or
     * reuse it.
     */
    T provide();
}
