/*
 * Turns the JsonRecord data model into JSON text by walking it recursively: write picks a form by
 * runtime type, and writeString quotes and escapes every key and string value.
 */
package com.ralrazo.ical;

import com.c.a.courses.JsonRecord;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the JsonRecord data model as JSON text: maps (Hashtable) become objects, lists
 * (ObjectList) and arrays become arrays, Numbers and Booleans are written bare and everything else
 * as a string. Null map values are left out.
 */
public class JsonSerializer {

    public String serialize(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    public String toJson(Object value) {
        return serialize(value);
    }

    /**
     * Branch order matters: a JsonRecord is unwrapped to its data before the Map test, and only
     * values that match no earlier branch reach toString.
     */
    private void write(StringBuilder out, Object value) {
        // A null list item or top-level value is written as null; null map values never get here
        // because the map branch skips them.
        if (value == null) {
            out.append("null");
        } else if (value instanceof JsonRecord) {
            write(out, ((JsonRecord) value).getData());
        } else if (value instanceof Map) {
            out.append('{');
            // first stays true until a value is written, so skipped nulls never leave a stray
            // comma: {a=null, b=1} gives {"b":1}.
            boolean first = true;
            for (Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
                if (entry.getValue() == null) continue;
                if (!first) out.append(',');
                first = false;
                // Keys go through String.valueOf, so an Integer key 5 is written as "5".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            Iterable<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }
}
