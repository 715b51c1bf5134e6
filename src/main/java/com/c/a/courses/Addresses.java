/*
 * Wraps a record whose "addresses" array holds one table per address and exposes each as an
 * Address2 view. wrap turns a generic payload into an Addresses only when it is a JsonRecord, and
 * returns null otherwise. getAddresses builds a fresh Address2 for each element on every call.
 * Address2 reads fields under alternate keys and, when no preformatted text exists, assembles a
 * multi-line display string that also serves as its toString and its basis for equality.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;
import com.c.a.util.CommonUtils;

import java.util.Hashtable;

public class Addresses extends JsonRecord {
    /**
     * Key of the address array read by getAddresses; ProfileEntry.toJson also seeds this key with
     * an empty list when it is absent.
     */
    public static String ADDRESSES_KEY = "addresses";

    public Addresses() {
        super(new Hashtable());
    }

    public Addresses(final JsonRecord data) {
        super(data);
    }

    public static Addresses wrap(Payload data) {
        return (data instanceof JsonRecord) ? 
        		new Addresses((JsonRecord)data) : 
                    null;
    }

    /**
     * Never returns null: an empty array comes back when the record has no data or no "addresses"
     * array, otherwise one Address2 per element in array order.
     */
    public Address2[] getAddresses() {
        Address2[] items = new Address2[0];
        if (getData() != null) {
            Object[] data = getArray(ADDRESSES_KEY);
            if (data != null) {
                items = new Address2[data.length];
                for (int index = 0; index < data.length; index++) {
                    // Each element must be a Hashtable, or the cast throws ClassCastException.
                    items[index] = new Address2((Hashtable)data[index]);
                }
            }
        }
        return items;
    }

    public static class Address2 extends JsonRecord {
        public Address2() {
            super(new Hashtable());
        }

        public Address2(Hashtable aData) {
            super(aData);
        }

        public String getAddress1() {
            return getString("address1");
        }
        
        public String getAddress2() {
            return getString("address2");
        }

        public String getAddress3() {
            return getString("address3");
        }
                        
        /**
         * The record's "formatted" text wins; only a null value triggers local assembly, so an
         * empty string is returned as is.
         */
        public String getFormattedAddress() {
            String text = getString("formatted");
            return (text == null) ? 
                buildAddressText() : 
                text;
        }

        public String getStreetAddress() {
            return getString("streetAddress");
        }
            
        /**
         * Starts from the street address and falls back to the numbered lines only when it is
         * blank; the locality line is then appended after a newline. Example: no street, address1
         * "1 Elm", address3 "Suite 4", city "Dover", postal code "19901", country "US" gives "1
         * Elm\nSuite 4\nDover 19901\nUS".
         */
        private String buildAddressText() {
            String text = getStreetAddress();
            if (CommonUtils.isBlank(text)) {
                // Build the text from what is present
                String part1 = getAddress1();
                String part2 = getAddress2();
                String part3 = getAddress3();
                text = (CommonUtils.isBlank(part1) ? "" : part1 + "\n") + 
                       (CommonUtils.isBlank(part2) ? "" : part2 + "\n") + 
                       (CommonUtils.isBlank(part3) ? "" : part3);
            }
            // Append city, state, postal code and country
            String city = getCity();
            String state = getStateOrProvince();
            String postalCode = getPostalCode();
            String country = getCountry();
            return text + "\n" + 
                (CommonUtils.isBlank(city) ? "" : city + " ") + 
                (CommonUtils.isBlank(state) ? "" : state + " ") +
                (CommonUtils.isBlank(postalCode) ? "" : postalCode) + 
                (CommonUtils.isBlank(country) ? "" : "\n" + country);
        }

        @Override
        public boolean equals(Object object) {
            // Two addresses are equal when their formatted text matches ignoring case, so tables
            // with different keys but the same rendered text compare equal.
            return (object != null && object instanceof Address2) ?
                object.toString().equalsIgnoreCase(toString()) :
                false;
        }
        
        public String getCity() {
            String text = getString("city");
            // Reads "city" first and falls back to "locality" only when that value is null; the
            // next three getters follow the same primary-then-alternate pattern with their own
            // keys.
            return (text == null) ? getString("locality") : text;
        }
        
        public String getCountry() {
            String text = getString("countryname");
            return (text == null) ? getString("country") : text;
        }
        
        public String getPostalCode() {
            String text = getString("postalcode");
            return (text == null) ? getString("postalCode") : text;
        }

        public String getStateOrProvince() {
            String text = getString("stateorprovince");
            return (text == null) ? getString("region") : text;
        }

        public String getGeoLocation() {
            return getString(AppConfig.GEO_LOCATION_KEY);
        }
        
        @Override
        public String toString() {
            // Delegates to getFormattedAddress, which equals relies on for its comparison.
            return getFormattedAddress();
        }
    }
}
