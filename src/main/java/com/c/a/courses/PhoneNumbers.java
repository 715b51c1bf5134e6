/*
 * Wraps a record whose "phoneNumbers" array holds phone entries, each exposed as a PhoneNumber
 * built on the shared type-and-value attribute entry. wrap returns null for payloads that are not
 * JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class PhoneNumbers extends JsonRecord {
    /**
     * ProfileEntry.toJson seeds this key with an empty list when it is absent.
     */
    public static String PHONE_NUMBERS_KEY = "phoneNumbers";

    public PhoneNumbers() {
        super(new Hashtable());
    }

    public PhoneNumbers(final JsonRecord data) {
        super(data);
    }

    public static PhoneNumbers wrap(Payload data) {
        return (data instanceof JsonRecord) ? 
                new PhoneNumbers((JsonRecord)data) : 
                    null;
    }

    /**
     * Returns an empty array when the data or the array is missing; every element is cast to
     * Hashtable.
     */
    public PhoneNumber[] getPhoneNumbers() {
        PhoneNumber[] items = new PhoneNumber[0];
        if (getData() != null) {
            Object[] data = getArray(PHONE_NUMBERS_KEY);
            if (data != null) {
                items = new PhoneNumber[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new PhoneNumber((Hashtable)data[index]);
                }
            }
        }
        return items;
    }
    
    /**
     * Class used to restore phone numbers
     */
    public static class PhoneNumber extends EntryTypes.AttributeEntry {
        public PhoneNumber() {
            super(new Hashtable());
        }
        
        public PhoneNumber(final Hashtable table) {
            super(table);
        }

        @Override
        public boolean equals(Object object) {
            // Equal when both render the same "type value" text ignoring case, so "Mobile 555"
            // matches "mobile 555".
            return (object != null && object instanceof PhoneNumber) ?
                object.toString().equalsIgnoreCase(toString()) :
                false;
        }

        @Override
        public String toString() {
            // Joins type and value with one space, so type "home" and value "555-0100" give "home
            // 555-0100"; a null part prints as "null".
            return getType() + " " + getValue();
        }
    }
}
