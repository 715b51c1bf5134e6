package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Something that is and accepts data and signifies completion.
 *
 * @param <T> The data.
 */
public interface Listener<T> {
    /**
     * Signifies the completion of the event, with data.
     *
     * @param data The data.
     */
    void onEvent(T data);
}
