package com.campus.app.json;

import com.c.a.util.ObjectList;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrazo.ical.NullRemovingHashtable;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Gson deserializer that builds the JsonRecord data model, the same shapes JsonParser builds:
 * objects become Hashtables, arrays ObjectLists, and numbers and booleans Strings (as written).
 * Nulls and empty strings are left out, so a repeated key keeps its last non-empty value.
 */
public class ObjectTypeAdapter implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return convert(json);
    }

    private static Object convert(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            NullRemovingHashtable table = new NullRemovingHashtable();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Object value = convert(entry.getValue());
                if (value != null) {
                    table.put(entry.getKey(), value);
                }
            }
            return table;
        }
        if (element.isJsonArray()) {
            ObjectList list = new ObjectList();
            for (JsonElement item : (JsonArray) element) {
                list.add(convert(item));
            }
            return list;
        }
        String text = element.getAsString();
        return text.length() == 0 ? null : text;
    }
}
