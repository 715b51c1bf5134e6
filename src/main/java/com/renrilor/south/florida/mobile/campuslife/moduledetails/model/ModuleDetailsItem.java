/*
 * A row model for module settings: rows built from a title resource use titleResId, while tab rows
 * carry key, value and checked state. The presenter reads and changes the public flags directly.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails.model;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public class ModuleDetailsItem extends MenuItem2 implements Display2<Boolean> {
    public String key;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean selected;
    /**
     * -1 stays for rows built with the key/value constructor, which sets no title resource.
     */
    public int titleResId = -1;
    public String value = "";
    public String ownerId = "";

    public ModuleDetailsItem(int titleResId) {
        this.titleResId = titleResId;
    }

    public ModuleDetailsItem(String key, String value, boolean selected) {
        this.key = key;
        this.value = value;
        this.selected = selected;
    }

    @Override
    public void show(Boolean result) {
    }

    @Override
    public int getKind() {
        // Every instance reports the same constant kind, and show ignores its argument.
        return 6;
    }
}
