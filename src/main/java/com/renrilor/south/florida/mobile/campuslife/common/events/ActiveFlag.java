/*
 * Immutable holder of one boolean, set once by its constructor.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class ActiveFlag {
    public final boolean active;

    public ActiveFlag(boolean active) {
        this.active = active;
    }
}
