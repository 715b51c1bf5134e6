/*
 * Removes a menu item from the adapter's row list and from the first section whose children
 * contain it, then tells the adapter which position was removed.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

public class ItemRemover {
    private ModuleAdapter data;

    public ItemRemover(ModuleAdapter data) {
        this.data = data;
    }

    private void removeFromChildren(MenuItem2 item) {
        for (ListItem section : data.sections) {
            if (section.children.remove(item)) {
                break;
            }
        }
    }

    public void removeItem(MenuItem2 item) {
        int position = data.rows.indexOf(item);

        // An item missing from rows gives -1, and index 0 is also excluded, so neither is removed.
        if (position > 0) {
            data.rows.remove(position);
            removeFromChildren(item);
            data.notifyItemRemoved(position);
        }
    }
}
