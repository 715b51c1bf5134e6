package com.campus.app.json;

import com.c.a.util.ObjectList;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.ralrazo.ical.NullRemovingHashtable;

import java.io.IOException;

/**
 * Gson adapter that reads the JsonRecord data model, the same shapes JsonParser builds: objects
 * become Hashtables, arrays ObjectLists, and numbers and booleans Strings (as written). Nulls and
 * empty strings are left out of objects, so a repeated key keeps its last non-empty value.
 */
public class ObjectTypeAdapter extends TypeAdapter<Object> {

    @Override
    public Object read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_OBJECT:
                NullRemovingHashtable table = new NullRemovingHashtable();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    // Nulls come from JSON null and from empty strings. They are skipped because a
                    // Hashtable rejects null values.
                    Object value = read(in);
                    if (value != null) {
                        table.put(key, value);
                    }
                }
                in.endObject();
                return table;
            case BEGIN_ARRAY:
                ObjectList list = new ObjectList();
                in.beginArray();
                while (in.hasNext()) {
                    // Array elements are added even when null, so positions match the JSON array.
                    list.add(read(in));
                }
                in.endArray();
                return list;
            case BOOLEAN:
                return String.valueOf(in.nextBoolean());
            case NULL:
                in.nextNull();
                return null;
            default:
                // STRING and NUMBER both end here. nextString returns a number's text as written,
                // so "1.50" stays "1.50".
                String text = in.nextString();
                return text.length() == 0 ? null : text;
        }
    }

    /** Only reading is used; JsonSerializer writes the model. */
    @Override
    public void write(JsonWriter out, Object value) {
        throw new UnsupportedOperationException("ObjectTypeAdapter only reads");
    }
}
