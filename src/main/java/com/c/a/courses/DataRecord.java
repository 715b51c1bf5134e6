package com.c.a.courses;

/**
 * A payload whose values are looked up by key (JsonRecord and its typed models).
 */
public interface DataRecord extends Payload {

    /**
     * The value stored under the key: a String, a Hashtable for an object, an ObjectList for an
     * array, or null.
     */
    Object parseData(String key);
}
