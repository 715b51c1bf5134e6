package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Lets a caller ask whether an implementor currently holds anything to show.
 */
public interface ContentCheck {

    /**
     * Indicates whether or not content is present on a given implementor.
     * @return true if present, false otherwise.
     */
    boolean hasContent();
}
