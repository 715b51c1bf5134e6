/*
 * Wraps a record whose "SectionMeetings" array lists a section's meeting times. Each is exposed as
 * a SectionMeeting with date and time strings and an optional room location. wrap returns null for
 * payloads that are not JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class SectionMeetings extends JsonRecord {
    public SectionMeetings(JsonRecord aData) {
        super(aData);
    }

    public static SectionMeetings wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new SectionMeetings((JsonRecord)aData) : 
                    null;
    }

    /**
     * Returns an empty array when the data or the array is missing; elements are cast to
     * Hashtable.
     */
    public SectionMeeting[] getSectionMeetings() {
        SectionMeeting[] items = new SectionMeeting[0];
        if (getData() != null) {
            Object[] data = getArray("SectionMeetings");
            if (data != null) {
                items = new SectionMeeting[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new SectionMeeting((Hashtable)data[index]);
                }
            }
        }
        return items;
    }
    
    public static class SectionMeeting extends JsonRecord {
        public SectionMeeting() {
            super(new Hashtable());
        }
        
        public SectionMeeting(final Hashtable table) {
            super(table);
        }
        
        /**
         * Dates, days and times are returned as the raw strings from the record, without parsing.
         */
        public String getDateEnd() {
            return getString("DateEnd");
        }

        public String getDateStart() {
            return getString("DateStart");
        }

        public String getDays() {
            return getString("Days");
        }

        public String getTimeEnd() {
            return getString("TimeEnd");
        }

        public String getTimeStart() {
            return getString("TimeStart");
        }

        public RoomLocation getLocation() {
            // Returns null when there is no "Location" table, so callers must check before using
            // the location.
            Hashtable entry = getTable("Location");
            return (entry == null) ? null : new RoomLocation(entry);
        }
    }
}
