package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Something which can be validated.
 */
public interface Validator {
    /**
     * @return true if the object is valid, false otherwise
     */
    boolean isValid();
}
