/*
 * Wraps a record whose "TermList" array lists academic terms, each exposed as a Term with number,
 * description, career and begin and end dates. wrap returns null for payloads that are not
 * JsonRecord.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class Terms extends JsonRecord {
    public Terms() {
        super(new Hashtable());
    }

    public Terms(JsonRecord aData) {
        super(aData);
    }

    public static Terms wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new Terms((JsonRecord)aData) : 
                    null;
    }
    
    /**
     * Empty array when the data or "TermList" is missing; elements are cast to Hashtable.
     */
    public Terms.Term[] getTerms() {
        Term[] terms = new Term[0];
        if (getData() != null) {
            Object[] data = getArray("TermList");
            if (data != null) {
                terms = new Term[data.length];
                for (int index = 0; index < data.length; index++) {
                    terms[index] = new Term((Hashtable)data[index]);
                }
            }
        }
        return terms;
    }

    public static class Term extends EntryTypes.EntryBase {
        public Term(final Hashtable data) {
            super(data);
        }
        
        public String getTermNo() {
            return getString("TermNo");
        }
        
        public String getTermDescr() {
            return getString("TermDescr");
        }
        
        public String getAcadCareer() {
            return getString("AcadCareer");
        }
        
        /**
         * Unlike the string getters, both dates come back as milliseconds through the inherited
         * getDateMillis.
         */
        public long getTermBeginDate() {
            return getDateMillis("TermBeginDate");
        }
        
        public long getTermEndDate() {
            return getDateMillis("TermEndDate");
        }
    }
}
