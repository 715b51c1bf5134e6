package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable wrapper that stores JSON as a string; the transient JSONObject is re-parsed after
 * deserialization.
 */
public class EmailAccount
    implements Serializable {

    private transient JSONObject json;
    private String rawJson;

    /**
     * Construct an {@link EmailAccount} using the given {@link JSONObject}.
     *
     * @param json the JSONObject that contains the values of this {@link EmailAccount}.
     */
    public EmailAccount(JSONObject json) {
        if (json != null) {
            // A nested "source" object is unwrapped; if "source" is not an object, json becomes
            // null.
            this.json = json.has("source") ? json.optJSONObject("source") : json;
        }
        // With null JSON, rawJson is "{}", so parsedJson can rebuild an empty object and the
        // getters return defaults.
        this.rawJson = (this.json == null) ? "{}" : this.json.toString();
    }


    /**
     * Parse the string representation when the JSONObject is not available.
     *
     * @return parsed JSON of this account.
     */
    private JSONObject parsedJson() {
        if (json == null) {
            try {
                json = new JSONObject(rawJson);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Can return null if rawJson fails to parse, and the getters would then throw.
        return json;
    }


    public boolean isDisabled() {
        return parsedJson().optBoolean("disabled", false);
    }

    public String getSourceId() {
        return parsedJson().optString("sourceId");
    }


    public String getEmail() {
        return parsedJson().optString("email");
    }


    public String getStatus() {
        return parsedJson().optString("status");
    }


    @Override
    public String toString() {
        return rawJson;
    }
}
