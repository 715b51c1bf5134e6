/*
 * Wraps a record whose "classMeeting" array lists class meetings; wrap returns null for payloads
 * that are not JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class ClassMeetings extends JsonRecord {
    public ClassMeetings(final JsonRecord data) {
        super(data);
    }

    public static ClassMeetings wrap(Payload data) {
        return (data instanceof JsonRecord) ? 
                new ClassMeetings((JsonRecord)data) : 
                    null;
    }

    /**
     * Empty array, not null, when the data or the array is missing; each element must be a
     * Hashtable for the cast.
     */
    public ClassMeeting[] getClassMeetings() {
        ClassMeeting[] items = new ClassMeeting[0];
        if (getData() != null) {
            Object[] data = getArray("classMeeting");
            if (data != null) {
                items = new ClassMeeting[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new ClassMeeting((Hashtable)data[index]);
                }
            }
        }
        return items;
    }

    /**
     * Declares no accessors of its own, so fields are read through the inherited JsonRecord
     * methods.
     */
    public static class ClassMeeting extends JsonRecord {
        public ClassMeeting(Hashtable aData) {
            super(aData);
        }
    }
}
