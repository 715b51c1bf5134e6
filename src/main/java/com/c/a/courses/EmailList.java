/*
 * Wraps a record holding an "emails" array and exposes each element as an EmailEntry, whose
 * equality compares its "type value" text without regard to case.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class EmailList extends JsonRecord	{
	/**
	 * Public and non-final, so reassigning it changes the key that getEmailEntries reads for every
	 * EmailList.
	 */
	public static String emailsKey = "emails";

    public EmailList(){
        super(new Hashtable());
    }

	public EmailList(JsonRecord record) {
		super(record);
	}

	public static EmailList wrap(Payload data)	{
		if(data instanceof JsonRecord)	{
			return new EmailList((JsonRecord)data);
		}else	{
			return null;
		}
	}

	public static class EmailEntry extends EntryTypes.AttributeEntry{
        public EmailEntry() {
            super(new Hashtable());
        }

        public EmailEntry(Hashtable entryData) {
            super(entryData);
        }

        @Override
        public boolean equals(Object other){
            if(other != null && other instanceof EmailEntry){
                EmailEntry otherEntry = (EmailEntry)other;
                return (otherEntry.toString().equalsIgnoreCase(this.toString()));
            }else{
                return false;
            }
        }

        @Override
        public String toString(){
            // Joins type and value with a space, so type "WORK" and value "x" give "WORK x".
            return this.getType()+" "+this.getValue();
        }
	}

	public EmailEntry[] getEmailEntries()	{
		// Starts empty so callers get a zero-length array, never null, when the data or the array
		// is missing.
		EmailEntry[] result = new EmailEntry[0];
		if(getData() != null)	{
			Object[] prodArr = getArray(emailsKey);
			if(prodArr != null)	{
				result = new EmailEntry[prodArr.length];
				for(int i = 0; i< prodArr.length; i++)	{
					result[i] = new EmailEntry((Hashtable)prodArr[i]);
				}
			}
		}
		return result;
	}
}
