package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Attachable;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

/**
 * Inserts or removes the children of a section in the adapter rows when the section is shown or hidden
 */
public class AdapterChangeNotifier implements Attachable {

    private ModuleAdapter adapter;

    AdapterChangeNotifier(ModuleAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Finds the position right after the given {@link ListItem} in the underlying data model
     * inside the {@link ModuleAdapter}
     *
     * @param item the target item to lookup in the current adapters data model
     * @return the index following the given item in the {@link ModuleAdapter}, or 0 if it is not found
     */
    private int indexOfItem(ListItem item) {
        // Rows are matched by identity, not equals. A missing item yields 0, so its children would
        // be inserted at the top of the list.
        for (int index = 0; index < adapter.rows.size(); index++) {
            if (adapter.rows.get(index) == item) {
                return index + 1;
            }
        }
        return 0;
    }

    @Override
    public void bindItem(final ListItem item) {

        if (adapter == null) {
            return;
        }

        // The adapter is notified only after rows changes, so the notified range always matches
        // the data. Removal uses the index after the parent, which is where the children sit while
        // shown.
        if (item.visible) {
            final int itemIndex = indexOfItem(item);
            int childCount = item.children.size();
            adapter.rows.addAll(itemIndex, item.children);
            adapter.notifyItemRangeInserted(itemIndex, childCount);

        } else {
            int itemIndex = indexOfItem(item);
            int childCount = item.children.size();
            adapter.rows.removeAll(item.children);
            adapter.notifyItemRangeRemoved(itemIndex, childCount);
        }
    }
}
