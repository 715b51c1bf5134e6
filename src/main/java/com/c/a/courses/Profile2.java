/*
 * Reads profile entries. ProfileEntry reads a label and turns a nested name table into a
 * PersonName. It also wraps itself as the address, photo, organization, phone number and email
 * views.
 */
package com.c.a.courses;

import java.util.Hashtable;

import com.app.core.HtmlUtils;

public class Profile2 extends JsonRecord {

    protected Profile2() {
        // The cast picks the JsonRecord overload of the parent constructor, since a bare null
        // would match both it and the Hashtable overload.
        super((JsonRecord) null);
    }

    public static class ProfileEntry extends EntryTypes.EntryBase {

        public ProfileEntry(Hashtable t) {
            super(t);
        }

        public String getLabel() {
            return getString(HtmlUtils.LABEL_KEY);
        }

        public PersonName getDetails() {
            Hashtable entry = getTable(PersonName.nameKey);
            // When getTable finds no table, the result is null instead of an empty PersonName.
            return (entry == null) ? null : new PersonName(entry);
        }

        /**
         * Each getter wraps this same entry.
         */
        public Addresses getAddresses() {
            return Addresses.wrap(this);
        }
        public Photos getPhotos() {
            return Photos.wrap(this);
        }
        public Organizations getOrganizations() {
            return Organizations.wrap(this);
        }
        public PhoneNumbers getPhoneNumbers() {
            return PhoneNumbers.wrap(this);
        }

        public EmailList getEmails() {
            return EmailList.wrap(this);
        }
    }
}
