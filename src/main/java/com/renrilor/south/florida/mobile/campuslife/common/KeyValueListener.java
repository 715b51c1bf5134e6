package com.renrilor.south.florida.mobile.campuslife.common;

/**
 * Single-method callback that takes one key and its value per call.
 */
public interface KeyValueListener {
    /**
     * Receives a key and its value
     * @param key The key
     * @param value The value for the key
     */
	public void onEntry(String key, String value);
}
