package com.renrilor.south.florida.mobile.campuslife.common;

/**
 * A search form whose fields SearchRuleSet rules switch on and off.
 */
public interface SearchHost {

    /**
     * Enables the field with the given key when status is "enable", disables it when "disable".
     */
    void setFieldState(String key, String status);
}
