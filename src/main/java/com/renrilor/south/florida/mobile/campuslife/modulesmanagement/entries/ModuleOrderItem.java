/*
 * An entry in the module order list that holds a directory module, whether it may move, and
 * changeable checked, expanded and pinned flags. swapWith swaps the pinned flags of two items,
 * then swaps the stored positions of their modules. After that it passes both modules to
 * HomeModuleManager.updateModules. The checked flag is set through show and is what isActive
 * returns.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Activatable;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

public class ModuleOrderItem extends MenuItem2 implements Activatable, Display2<Boolean> {
    public final DirectoryItem  module;
    public final boolean        movable;
    public boolean      checked;
    public boolean      expanded;
    public boolean      pinned;

    public ModuleOrderItem(final DirectoryItem module, final boolean movable) {
        this(module, movable, false);
    }

    public ModuleOrderItem(final DirectoryItem module, final boolean movable, final boolean pinned) {
        this.module     = module;
        this.movable    = movable;
        this.pinned     = pinned;
    }

    /**
     * With the pinned-first argument order, the item is always created as not movable.
     */
    public ModuleOrderItem(final boolean pinned, DirectoryItem item) {
        this(item, false, pinned);
    }

    private void swapPositions(final DirectoryItem module1, final DirectoryItem module2) {
        // Positions are swapped through a temporary, so modules at 2 and 5 end up at 5 and 2.
        final int position = module1.getPosition();
        module1.setPosition(module2.getPosition());
        module2.setPosition(position);

        // This is called only after both positions are set, so the update sees the swapped values.
        HomeModuleManager.updateModules(module1, module2);
    }

    private void swapPinned(final ModuleOrderItem item) {
        final boolean pinned = this.pinned;
        this.pinned = item.pinned;
        item.pinned = pinned;
    }

    /**
     * Each item keeps its own module object; only the pinned flags and the modules' positions are
     * exchanged.
     */
    public void swapWith(final ModuleOrderItem item){
        swapPinned(item);
        swapPositions(module, item.module);
    }

    @Override
    public void show(final Boolean model) {
        this.checked = model;
    }

    @Override
    public boolean isActive() {
        return checked;
    }

    @Override
    public int getKind() {
        return 2;
    }
}
