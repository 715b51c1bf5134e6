/*
 * Wraps a record whose "CampusList" array describes campuses and exposes each as a Campus with
 * name, district code and descriptions. wrap yields null for payloads that are not JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class CampusList extends JsonRecord {
    public CampusList(JsonRecord aData) {
        super(aData);
    }

    public static CampusList wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new CampusList((JsonRecord)aData) : 
                    null;
    }

    /**
     * Returns an empty array rather than null when the data or "CampusList" is missing; every
     * element is cast to Hashtable.
     */
    public Campus[] getCampuses() {
        Campus[] items = new Campus[0];
        if (getData() != null) {
            Object[] data = getArray("CampusList");
            if (data != null) {
                items = new Campus[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Campus((Hashtable)data[index]);
                }
            }
        }
        return items;
    }

    public static class Campus extends JsonRecord {
        public Campus() {
            super(new Hashtable());
        }
        
        public Campus(final Hashtable table) {
            super(table);
        }
        
        /**
         * The campus name is read from the key "Campus".
         */
        public String getCampusName() {
            return getString("Campus");
        }
        
        public String getDistrictCode() {
            return getString("DistrictCode");
        }
        
        public String getCollegeDescr() {
            return getString("CollegeDescr");
        }
        
        public String getCampusDescr() {
            return getString("CampusDescr");
        }
    }
}
