/*
 * A toggle item whose kind is 14 instead of 3, while it keeps the visible flag and always-active
 * state of ModuleToggleItem.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries;

public class ModuleHeaderItem extends ModuleToggleItem {

    @Override
    public int getKind() {
        return 14;
    }
}
