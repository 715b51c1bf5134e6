package com.text.json.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A JSON object over org.json's JSONObject.
 */
public class JsonObject {
    /**
     * Package-private, so JsonArray and unwrap can reach the wrapped object.
     */
    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    /**
     * Throws when the text is malformed or is not an object, such as an array.
     */
    public JsonObject(String text) throws JsonException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /** Copies the map's entries (nested maps and lists become JSON objects and arrays). */
    public JsonObject(Map map) {
        json = new JSONObject(map);
    }

    /**
     * This wraps the given object without copying it; changes through either side show in both.
     */
    JsonObject(JSONObject json) {
        this.json = json;
    }

    /** Stores a value (String, Number, Boolean, JsonObject, JsonArray); null removes the key. */
    public JsonObject put(String key, Object value) throws JsonException {
        try {
            // Wrappers are stored as their org.json values. A null key or a non-finite number
            // makes org.json throw, which surfaces as JsonException.
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    public JsonObject putBoolean(String key, boolean value) throws JsonException {
        return put(key, Boolean.valueOf(value));
    }

    /** Adds a value to the array under the key, creating the array when the key is absent. */
    public JsonObject append(String key, Object value) throws JsonException {
        try {
            // This throws when the key already holds a value that is not an array.
            json.append(key, unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    public String getString(String key) throws JsonException {
        try {
            // Throws when the key is absent.
            return json.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /** The value as text, "" when the key is absent. */
    public String optString(String key) {
        return json.optString(key);
    }

    public boolean getBoolean(String key) throws JsonException {
        try {
            // Throws when the key is absent or its value cannot be read as a boolean.
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getList(String key) throws JsonException {
        try {
            // The returned JsonArray shares this object's array, so adding through it changes this
            // object.
            return new JsonArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public Enumeration<String> keys() {
        // The names are copied into a list first, so later puts do not affect an enumeration
        // already handed out.
        List<String> names = new ArrayList<String>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) names.add(it.next());
        return Collections.enumeration(names);
    }

    /**
     * Wrappers become the org.json values they hold. Any CharSequence, such as a StringBuilder, is
     * stored as its current text. Other values, null included, pass through unchanged.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) return ((JsonObject) value).json;
        if (value instanceof JsonArray) return ((JsonArray) value).json;
        if (value instanceof CharSequence) return value.toString();
        return value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
