/*
 * Menu item of kind 7 wrapping one final int value.
 */
package com.renrilor.south.florida.mobile.campuslife.common.model;

public class ValueItem extends MenuItem2 {

    public final int value;

    public ValueItem(final int value) {
        this.value = value;
    }

    @Override
    public int getKind() {
        return 7;
    }
}
