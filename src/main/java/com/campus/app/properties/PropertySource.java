package com.campus.app.properties;

import com.c.a.courses.JsonRecord;
import com.ralrazo.ical.JsonSerializer;

import java.util.Hashtable;

/**
 * A store of string properties by key. Tables are kept as their JSON text and read back as
 * Hashtables (nested objects as Hashtables, arrays as ObjectLists, values as Strings).
 */
public abstract class PropertySource {

    /** The stored text, or null when the key is absent. */
    public abstract String getProperty(String key);

    /** Stores the text; a null value removes the key. */
    public abstract void setProperty(String key, String value);

    public String get(String key) {
        return getProperty(key);
    }

    public String getValue(String key) {
        return getProperty(key);
    }

    public void setValue(String key, String value) {
        setProperty(key, value);
    }

    public void remove(String key) {
        // This relies on setProperty's rule that a null value removes the key.
        setProperty(key, null);
    }

    /** Stores the table as JSON; a null table removes the key. */
    public void setTable(String key, Hashtable table) {
        // JsonSerializer drops null map values, so those keys are absent from what getTable
        // returns.
        setProperty(key, table == null ? null : new JsonSerializer().serialize(table));
    }

    public void putTable(String key, Hashtable table) {
        setTable(key, table);
    }

    /** The table stored under the key, or null when the key is absent. */
    public Hashtable getTable(String key) {
        String json = getProperty(key);
        // The stored JSON is parsed again on every call. Numbers and booleans written into a table
        // come back as Strings, so 5 is read back as "5".
        return json == null ? null : new JsonRecord(json).getData();
    }

    public Hashtable getHashtable(String key) {
        return getTable(key);
    }

    public Hashtable getPropertyTable(String key) {
        return getTable(key);
    }

    public Hashtable getPropertyValue(String key) {
        return getTable(key);
    }

    public Hashtable getRawProperty(String key) {
        return getTable(key);
    }

    public Hashtable getStoredValue(String key) {
        return getTable(key);
    }
}
