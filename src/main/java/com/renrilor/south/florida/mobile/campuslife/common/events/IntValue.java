/*
 * Single-int holder whose public value can be changed after construction.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class IntValue {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }
}
