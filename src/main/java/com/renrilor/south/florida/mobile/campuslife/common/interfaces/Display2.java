package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Something that can show things.
 * @param <T> The things it can show.
 */
public interface Display2<T> {
    /**
     * Shows the given value.
     */
    void show(T t);
}
