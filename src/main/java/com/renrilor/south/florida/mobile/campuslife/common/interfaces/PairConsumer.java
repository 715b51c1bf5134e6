package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

/**
 * Consumes two {@link MenuItem2}s.
 */
public interface PairConsumer {
    /**
     * Accepts two {@link MenuItem2}s.
     * @param one The first item.
     * @param two The second item.
     */
    void merge(MenuItem2 one, MenuItem2 two);
}
