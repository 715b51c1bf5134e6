/*
 * An immutable pair of row and column values, both fixed when the object is created.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries;

public class ModulePosition {

    public final int row;
    public final int column;

    public ModulePosition(final int row, final int column) {
        this.row    = row;
        this.column = column;
    }
}
