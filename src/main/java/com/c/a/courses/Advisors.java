/*
 * Wraps a record whose "Advisors" array lists advisors, turning each element into an Advisor that
 * reads capitalized keys such as "FirstName" and "Email". wrap accepts only JsonRecord payloads
 * and returns null for anything else.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Advisors extends JsonRecord {
    public Advisors(JsonRecord aData) {
        super(aData);
    }

    public static Advisors wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new Advisors((JsonRecord)aData) : 
                    null;
    }

    /**
     * Never returns null: an empty array comes back when there is no data or no "Advisors" array;
     * each element must be a Hashtable for the cast to succeed.
     */
    public Advisor[] getAdvisors() {
        Advisor[] items = new Advisor[0];
        if (getData() != null) {
            Object[] data = getArray("Advisors");
            if (data != null) {
                items = new Advisor[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Advisor((Hashtable)data[index]);
                }
            }
        }
        return items;
    }
    
    public static class Advisor extends JsonRecord {
        public Advisor(Hashtable aData) {
            super(aData);
        }

        public String getDescription() {
            return getString("Description");
        }
        
        public String getFirstName() {
            return getString("FirstName");
        }

        public String getLastName() {
            return getString("LastName");
        }
        
        public String getMiddleName() {
            return getString("MiddleName");
        }
        
        public String getId() {
            return getString("Id");
        }
        
        public String getUserName() {
            return getString("UserName");
        }

        /**
         * Returns the raw "IsPrimary" string rather than a boolean, so callers compare the text
         * themselves.
         */
        public String isPrimary() {
            return getString("IsPrimary");
        }

        public String getEmail() {
            return getString("Email");
        }

        public String getPhone() {
            return getString("Phone");
        }
    }
}
