/*
 * Holds the "urls" key that ProfileEntry.toJson seeds with an empty list.
 */
package com.c.a.courses;

public class Urls extends JsonRecord {
    public static String URLS_KEY = "urls";

    protected Urls() {
        super((JsonRecord)null);
    }
}
