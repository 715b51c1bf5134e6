/*
 * Wraps a record holding a list of organizations, read from "organizations" or, failing that,
 * "organization". Each Organization exposes contacts and links as arrays of SimpleRecord built
 * from list values under AppConfig keys. The primary-contact and primary-link getters take the
 * first such entry or fall back to the plain string under the same key. wrap returns null for
 * payloads that are not JsonRecord.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;
import com.c.a.util.ObjectList;

import java.util.Hashtable;

public class Organizations extends JsonRecord {
    /**
     * Primary array key; getOrganizations tries the singular "organization" only when this one
     * yields null.
     */
    public static String ORGANIZATIONS_KEY = "organizations";

    public Organizations() {
        super(new Hashtable());
    }

    public Organizations(final JsonRecord data) {
        super(data);
    }

    public static Organizations wrap(Payload data) {
        return (data instanceof JsonRecord) ? 
                new Organizations((JsonRecord)data) : 
                    null;
    }

    /**
     * Returns an empty array when there is no data or neither key holds an array; elements are
     * cast to Hashtable.
     */
    public Organization[] getOrganizations() {
        Organization[] items = new Organization[0];
        if (getData() != null) {
            Object[] data = getArray(ORGANIZATIONS_KEY);
            if (data == null) {
                data = getArray("organization");
            }
            if (data != null) {
                items = new Organization[data.length];
                for (int index = 0; index < data.length; index++) {
                    items[index] = new Organization((Hashtable)data[index]);
                }
            }
        }
        return items;
    }

    public static class Organization extends JsonRecord {
        public Organization() {
            super(new Hashtable());
        }

        public Organization(final Hashtable table) {
            super(table);
        }
        
        /**
         * Builds entries only when the contacts value parses as an ObjectList; any other value,
         * such as a plain string, leaves the result empty. Null or non-Hashtable elements are
         * skipped: a list of a table, a string and a table gives items of length 3, count 2, and a
         * returned array of length 2.
         */
        public SimpleRecord[] getContacts() {
            SimpleRecord[] contacts = new SimpleRecord[0];
            Object contactData = parseData(AppConfig.CONTACTS_KEY);
            if (contactData != null && contactData instanceof ObjectList) {
                Object[] data = getArray(AppConfig.CONTACTS_KEY);
                if (data.length > 0) {
                    SimpleRecord[] items = new SimpleRecord[data.length];
                    int count = 0;
                    for (int index = 0; index < data.length; index++) {
                        if (data[index] != null && data[index] instanceof Hashtable) {
                            items[count++] = new SimpleRecord((Hashtable)data[index]);
                        }
                    }
                    // Copies only the filled prefix, so no null slots from skipped elements reach
                    // callers.
                    contacts = new SimpleRecord[count];
                    System.arraycopy(items, 0, contacts, 0, count);
                }
            }
            return contacts;
        }

        /**
         * Same filtering and trimming as getContacts, but the list is read under the title key
         * from AppConfig.
         */
        public SimpleRecord[] getLinks() {
            SimpleRecord[] links = new SimpleRecord[0];
            Object linkData = parseData(AppConfig.TITLE_KEY);
            if (linkData != null && linkData instanceof ObjectList) {
                Object[] data = getArray(AppConfig.TITLE_KEY);
                if (data.length > 0) {
                    SimpleRecord[] items = new SimpleRecord[data.length];
                    int count = 0;
                    for (int index = 0; index < data.length; index++) {
                        if (data[index] != null && data[index] instanceof Hashtable) {
                            items[count++] = new SimpleRecord((Hashtable)data[index]);
                        }
                    }
                    links = new SimpleRecord[count];
                    System.arraycopy(items, 0, links, 0, count);
                }
            }
            return links;
        }
        
        /**
         * Returns the key of the first contact entry, or the plain value when there is no entry list.
         */
        public String getPrimaryContact() {
            SimpleRecord[] contacts = getContacts();
            return (contacts.length > 0) ? contacts[0].getKey() : getString(AppConfig.CONTACTS_KEY);
        }
        
        /**
         * Returns the key of the first link entry, or the plain value when there is no entry list.
         */
        public String getPrimaryLink() {
            SimpleRecord[] contacts = getLinks();
            return (contacts.length > 0) ? contacts[0].getKey() : getString(AppConfig.TITLE_KEY);
        }
    }
}
