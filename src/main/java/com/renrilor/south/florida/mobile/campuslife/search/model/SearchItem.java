/*
 * Holds one selectable role row: the source role dict, its display text, and the mutable selection
 * state and tint color that the presenter and row holder update.
 */
package com.renrilor.south.florida.mobile.campuslife.search.model;

import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public class SearchItem extends MenuItem2 {

    public final PlistDict role;
    public final String description;
    public boolean selected;
    public int color;

    public SearchItem(PlistDict role, String description) {
        this.role = role;
        this.description = description;
    }

    @Override
    public int getKind() {
        return 11;
    }
}
