package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Represents something which can be completed upon receipt of data.
 * @param <T> The data for the callback.
 */
public interface Callback<T> {

    /**
     * Call when the task is complete.
     *
     * @param o The data.
     */
    void accept(T o);
}
