/*
 * Pairs a ListItem with a selected flag; both are public and mutable, so selection can flip
 * without a new instance.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

public class SelectableItem {
    public ListItem item;
    public boolean selected;

    public SelectableItem(ListItem item, boolean selected) {
        this.item = item;
        this.selected = selected;
    }
}
