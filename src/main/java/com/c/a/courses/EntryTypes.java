/*
 * Holds two small record types over a Hashtable. EntryBase adds nothing to JsonRecord, and
 * AttributeEntry reads a value and its type from the two keys defined in HtmlUtils.
 */
package com.c.a.courses;

import java.util.Hashtable;

import com.app.core.HtmlUtils;

public class EntryTypes {

    public static class EntryBase extends JsonRecord {

        public EntryBase(Hashtable t) {
            super(t);
        }

    }

    public static class AttributeEntry extends JsonRecord {

        public AttributeEntry(Hashtable t) {
            super(t);
        }

        public String getValue() {
            return getString(HtmlUtils.FIRST_VALUE_KEY);
        }

        public String getType() {
            return getString(HtmlUtils.SECOND_VALUE_KEY);
        }
    }
}
