/*
 * Bundles two booleans and an int count into one immutable value whose final fields the
 * constructor sets once.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class FlagSet {

    final public boolean visible;
    final public boolean selectable;
    final public int count;

    public FlagSet(boolean visible, boolean selectable, int count) {
        this.visible = visible;
        this.selectable = selectable;
        this.count = count;
    }

}
