package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that represents the body for an email that
 * has been received from an account. This class is the data model
 * for the body content that will be displayed.
 */
public class EmailBody
    implements Serializable {

    /**
     * json is transient; only rawJson survives serialization.
     */
    private transient JSONObject json;
    private String rawJson;


    // ==================================================================
    // CONSTRUCTOR
    // ==================================================================

    public EmailBody(JSONObject json) {
        this.json = json;
        // Throws on null json, which getBody in EmailMessageContent can pass when "body" is
        // missing.
        this.rawJson = this.json.toString();
    }


    // ==================================================================
    // PUBLIC INTERFACE
    // ==================================================================

    /**
     * Get the content from the "body" JSON object within the
     * message content response.
     *
     * @return html body content.
     */
    public String getContent() {
        return getJson().optString("content");
    }

    /**
     * Public, so callers can edit the object, but edits are not copied back into rawJson and are
     * lost after serialization.
     */
    public JSONObject getJson() {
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
     * Return the rawJson.
     *
     * @return JSON form of model object.
     */
    @Override
    public String toString() {
        return rawJson;
    }
}
