/*
 * Wraps one boolean in a final public field fixed at construction.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class BoolFlag {
    public final boolean flag;

    public BoolFlag(boolean flag) {
        this.flag = flag;
    }
}
