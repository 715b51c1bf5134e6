package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Represents something which can be active or inactive, such as a page fragment
 * which might represent the current position but not necessarily the active view.
 */
public interface Activatable {

    /**
     * @return Whether or not this item is considered active.
     */
    boolean isActive();
}
