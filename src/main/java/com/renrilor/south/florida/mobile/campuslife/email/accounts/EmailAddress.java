package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address model; null JSON becomes "{}", so getName and getEmail return empty strings.
 */
public class EmailAddress
    implements Serializable {

    private transient JSONObject json;
    private String rawJson;


    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    /**
     * Construct a new {@link EmailAddress} from the given {@link JSONObject}.
     *
     * @param json the JSONObject that contains the Email address fields.
     */
    public EmailAddress(JSONObject json) {
        this.json = json;
        this.rawJson = (this.json == null) ? "{}" : this.json.toString();
    }


    // ================================================================================
    // PUBLIC INTERFACE
    // ================================================================================

    /**
     * Parse the string representation into a JSONObject to
     * make it possible to query its content.
     *
     * @return JSON Object of raw json provided during construction.
     */
    private JSONObject parsedJson() {
        if (json == null) {
            try {
                json = new JSONObject(rawJson);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return json;
    }


    /**
     * The "name" tag in the address.
     *
     * @return the value of the "name" attribute in the address json.
     */
    public String getName() {
        return parsedJson().optString("name");
    }

    /**
     * The "email" tag in the address.
     *
     * @return The value of the "email" attribute in the address json.
     */
    public String getEmail() {
        return parsedJson().optString("email");
    }


    /**
     * EmailAddress objects are equal if their email addresses are
     * equal.
     * @param object {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (object==null) {
            return false;
        }
        if (!EmailAddress.class.isInstance(object)) {
            return false;
        }
        // Compares only the email field, which optString never returns as null, so two addresses
        // without email compare equal; hashCode is not overridden.
        String address = getEmail();
        if (address!=null) {
            if (address.equals(((EmailAddress) object).getEmail())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The string representation of the email address as given at construction.
     *
     * @return {@inheritDoc}
     */
    @Override
    public String toString() {
        return rawJson;
    }
}
