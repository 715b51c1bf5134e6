/*
 * Serializable row grouping menu items; its kind 15 is what PhoneBaseFeedPresenter checks before
 * casting a selected row to this type and adding or removing it from pending course deletions.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

import java.io.Serializable;
import java.util.List;

public class CourseSelectionItem extends ListItem implements Serializable {

    public CourseSelectionItem(List<? extends MenuItem2> items) {
        super(items);
    }

    @Override
    public int getKind() {
        return 15;
    }
}
