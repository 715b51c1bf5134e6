/*
 * Wraps a list of MenuItem2 entries as one ListItem by passing them to the ListItem constructor.
 * It always reports itself inactive, whatever the items' own states are.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Activatable;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

import java.util.List;

public class ModuleListAdapter extends ListItem implements Activatable {

    public ModuleListAdapter(final List<? extends MenuItem2> items) {
        super(items);
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
