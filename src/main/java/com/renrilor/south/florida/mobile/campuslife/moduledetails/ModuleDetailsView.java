/*
 * The calls the presenter makes on its display: hand over the rows as a list, redraw them, and
 * install the click listener.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

import java.util.List;

public interface ModuleDetailsView {
    void showItems(List<? extends ListItem> items);

    void refresh();

    void setClickListener(View.OnClickListener listener);
}
