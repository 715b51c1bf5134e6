package com.app.core;

/**
 * Key names shared by the plist reader and the attribute records.
 */
public class HtmlUtils {
    /** Element name of a plist dictionary key. */
    public static final String KEY_TAG = "key";
    /** Attribute entries: the value ("555-0100") ... */
    public static final String FIRST_VALUE_KEY = "value";
    /** ... and its type ("WORK"), as VCard writes them under AppConfig.VALUE_KEY / TYPE_KEY. */
    public static final String SECOND_VALUE_KEY = "type";
    /**
     * Label entries of the attribute records; same text as AppConfig.LABEL_KEY.
     */
    public static final String LABEL_KEY = "label";
}
