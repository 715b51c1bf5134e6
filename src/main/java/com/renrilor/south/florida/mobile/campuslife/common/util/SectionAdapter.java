package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

import java.util.List;

/**
 * Replaces or removes single rows of a ModuleAdapter, keeping the section children in step so a
 * collapsed section does not bring a removed row back.
 */
public class SectionAdapter {

    private final ModuleAdapter adapter;

    SectionAdapter(ModuleAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Replaces the row with the same label as the given item.
     */
    public void updateItem(MenuItem2 newItem) {
        for (int index = 0; index < adapter.rows.size(); index++) {
            MenuItem2 row = adapter.rows.get(index);
            // Rows match by label only; rows with a null label never match, and only the first
            // match is replaced.
            if (row.label != null && row.label.equals(newItem.label)) {
                if (adapter.sections != null) {
                    for (ListItem section : adapter.sections) {
                        if (section.children != null) {
                            // Section children are searched for the old row by equals; the cast
                            // assumes the children list holds MenuItem2 and supports set.
                            int child = section.children.indexOf(row);
                            if (child >= 0) {
                                ((List<MenuItem2>) section.children).set(child, newItem);
                            }
                        }
                    }
                }
                adapter.rows.set(index, newItem);
                adapter.notifyItemChanged(index);
                return;
            }
        }
    }

    /**
     * Removes the item from every section and from the rows; an item not in rows changes no
     * visible row.
     */
    public void removeItem(MenuItem2 item) {
        if (adapter.sections != null) {
            for (ListItem section : adapter.sections) {
                if (section.children != null) {
                    // Removes only the first equal child in each section.
                    section.children.remove(item);
                }
            }
        }
        // The position is found before removal so the adapter is told which row went away.
        int index = adapter.rows.indexOf(item);
        if (index >= 0) {
            adapter.rows.remove(index);
            adapter.notifyItemRemoved(index);
        }
    }
}
