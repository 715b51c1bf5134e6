/*
 * Pairs a mutable int index with the int array passed in, stored as the same reference.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class IndexedIds {
    public int index;
    public int[] ids;

    public IndexedIds(int index, int[] ids) {
        this.index = index;
        this.ids = ids;
    }
}
