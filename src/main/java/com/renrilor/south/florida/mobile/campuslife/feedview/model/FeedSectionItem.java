/*
 * List row that groups menu items under a mutable title and reports kind 12, distinct from the 10,
 * 13, 15 and 16 of the other feed rows.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

import java.util.List;

public class FeedSectionItem extends ListItem {

    public String title;

    public FeedSectionItem(List<? extends MenuItem2> items) {
        super(items);
    }

    @Override
    public int getKind() {
        return 12;
    }
}
