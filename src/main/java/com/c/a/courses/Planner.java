/*
 * Reads planned courses from a JSON record. getItems maps each "PlannerList" element to a
 * PlannerItem, whose getters return the catalog number, subject, course id and title as strings.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Planner extends JsonRecord {
    public Planner(JsonRecord json) {
        super(json);
    }

    public static Planner wrap(Payload p) {
        if (p instanceof JsonRecord) {
            return new Planner((JsonRecord) p);
        }
        return null;
    }

    public PlannerItem[] getItems() {
        // The empty default means that missing data or a missing "PlannerList" gives zero items
        // rather than null.
        PlannerItem[] result = new PlannerItem[0];

        if (getData() != null)
        {
            Object[] found = getArray("PlannerList");
            if (found != null) {
                result = new PlannerItem[found.length];
                for (int i = 0; i < found.length; i++) {
                    result[i] = new PlannerItem((Hashtable)found[i]);
                }
            }
        }
        return result;
    }

    public static class PlannerItem extends JsonRecord {

        /**
         * Backs the item with an empty Hashtable, so every getter reads a missing key until
         * entries are put into it.
         */
        public PlannerItem() {
            super(new Hashtable());
        }
        public PlannerItem (Hashtable entry) {
            super(entry);
        }

        public String getCatalogNo() {
            return getString("catalogNo");
        }

        public String getSubject() {
            return getString("subject");
        }

        public String getCourseId() {
            return getString("courseId");
        }
        public String getCourseTitle() {
            return getString("courseTitle");
        }
    }
}
