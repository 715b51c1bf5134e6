/*
 * A list entry of kind 3 that always reports itself active. Its public visible flag starts as true
 * and callers can change it.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Activatable;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public class ModuleToggleItem extends MenuItem2 implements Activatable {

    public boolean visible = true;


    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getKind() {
        return 3;
    }
}
