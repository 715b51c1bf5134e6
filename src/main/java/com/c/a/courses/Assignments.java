/*
 * Wraps a record with an "Assignments" array and exposes each element as an Assignment that reads
 * description, title and URL. Only JsonRecord payloads are wrapped; anything else makes wrap
 * return null.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;

import java.util.Hashtable;

public class Assignments extends JsonRecord {
    public Assignments(JsonRecord aData) {
        super(aData);
    }

    public static Assignments wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new Assignments((JsonRecord)aData) : 
                    null;
    }

    /**
     * Builds a new Assignment per array element on every call and yields an empty array, not null,
     * when the data or the "Assignments" array is absent.
     */
    public Assignment[] getAssignments() {
        Assignment[] items = new Assignment[0];
        if (getData() != null) {
            Object[] data = getArray("Assignments");
            if (data != null) {
                items = new Assignment[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Assignment((Hashtable)data[index]);
                }
            }
        }
        return items;
    }

    /**
     * Reads fields from its own table; the title key comes from AppConfig rather than being
     * spelled here.
     */
    public static class Assignment extends JsonRecord {
        public Assignment(Hashtable aData) {
            super(aData);
        }

        public String getDescription() {
            return getString("Description");
        }
        
        /**
         * The assignment's name under the shared title key: every caller shows or sorts it as the
         * name and reads the due date itself from "DueDate".
         */
        public String getTitle() {
            return getString(AppConfig.TITLE_KEY);
        }
        
        public String getUrl() {
            return getString("Url");
        }
    }
}
