package com.text.json.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array over org.json's JSONArray.
 */
public class JsonArray {
    /**
     * Package-private, so JsonObject.unwrap can reach the wrapped array.
     */
    final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    /**
     * Throws when the text is malformed or is not an array, such as an object.
     */
    public JsonArray(String text) throws JsonException {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * This wraps the given array without copying it, so changes through either side show in both.
     */
    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /**
     * Same as length().
     */
    public int size() {
        return json.length();
    }

    /** Appends a value (String, Number, Boolean, JsonObject, JsonArray). */
    public JsonArray add(Object value) {
        // Wrappers are stored as their org.json values, so nested objects and arrays come out as
        // nested JSON.
        json.put(JsonObject.unwrap(value));
        return this;
    }

    /** The object at the index; throws when it is missing or not an object. */
    public JsonObject getObject(int index) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Same as getObject().
     */
    public JsonObject objectAt(int index) throws JsonException {
        return getObject(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
