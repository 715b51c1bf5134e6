package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Something whose contents can be cleared with reset or replaced with setData.
 */
public interface Updatable<T> {
    /**
     * Resets the items represented by this updatable.
     */
    void reset();

    /**
     * Sets the data on this updatable.
     *
     * @param data The data to set.
     */
    void setData(T data);
}
