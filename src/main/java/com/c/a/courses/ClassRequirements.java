/*
 * Wraps a JSON record and exposes its "classRequirement" array as ClassRequirement records. wrap
 * returns null for any payload that is not a JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class ClassRequirements extends JsonRecord {
    public ClassRequirements(JsonRecord json) {
        super(json);
    }

    public static ClassRequirements wrap(Payload p) {
        if (p instanceof JsonRecord) {
            return new ClassRequirements((JsonRecord) p);
        }
        return null;
    }

    public ClassRequirement[] getRequirements() {
        // The result starts as an empty array, so callers get zero items rather than null when
        // there is no data or no such array.
        ClassRequirement[] result = new ClassRequirement[0];

        if (getData() != null)
        {
            Object[] found = getArray("classRequirement");
            if (found != null) {
                result = new ClassRequirement[found.length];
                for (int i = 0; i < found.length; i++) {
                    // Each array element must be a Hashtable, or this cast throws
                    // ClassCastException.
                    result[i] = new ClassRequirement((Hashtable)found[i]);
                }
            }
        }
        return result;
    }

    public static class ClassRequirement extends JsonRecord {

        public ClassRequirement(Hashtable entry) {
            super(entry);
        }
    }
}
