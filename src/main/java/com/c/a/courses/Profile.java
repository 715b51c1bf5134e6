/*
 * Wraps a record whose "entry" table holds one user profile and exposes it as a ProfileEntry.
 * Before serializing, the entry adds the address, email, phone and URL list keys when missing, so
 * the JSON carries them even when empty.
 */
package com.c.a.courses;

import com.c.a.util.ObjectList;

import java.util.Hashtable;

public class Profile extends JsonRecord  {
    public Profile() {
        super(new Hashtable());
    }

    public Profile(JsonRecord aData) {
        super(aData);
    }

    public static Profile wrap(Payload aData) {
        return (aData instanceof JsonRecord) ? 
                new Profile((JsonRecord)aData) : 
                    null;
    }
 
    /**
     * Never returns null: without data or an "entry" value it returns an entry built on a null
     * table; otherwise "entry" is cast to Hashtable.
     */
    public ProfileEntry getProfile() {
        ProfileEntry item = new ProfileEntry(null);
        if (getData() != null) {
            Object data = parseData("entry");
            if (data != null) {
                item = new ProfileEntry((Hashtable)data);
            }
        }
        return item;
    }
    
    public static class ProfileEntry extends Profile2.ProfileEntry {
        public ProfileEntry() {
            super(new Hashtable());
        }
        
        public ProfileEntry(final Hashtable table) {
            super(table);
        }
        
        /**
         * Each list key gets a new empty ObjectList only when parseData finds nothing under it, so
         * existing lists are left as they are before the parent serializes.
         */
        @Override
        public String toJson() {
            // Make sure the list keys exist before serializing
            if (parseData(Addresses.ADDRESSES_KEY) == null) {
                setValue(Addresses.ADDRESSES_KEY, new ObjectList());
            }
            if (parseData(EmailList.emailsKey) == null) {
                setValue(EmailList.emailsKey, new ObjectList());
            }
            if (parseData(PhoneNumbers.PHONE_NUMBERS_KEY) == null) {
                setValue(PhoneNumbers.PHONE_NUMBERS_KEY, new ObjectList());
            }
            if (parseData(Urls.URLS_KEY) == null) {
                setValue(Urls.URLS_KEY, new ObjectList());
            }
            return super.toJson();
        }
    }
}
