package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable source entry; null JSON becomes "{}", so every getter returns its default.
 */
public class EmailSourceConfig implements Serializable {
    private transient JSONObject json;
    private String rawJson;

    public EmailSourceConfig(JSONObject json) {
        this.json = json;
        this.rawJson = (this.json == null) ? "{}" : this.json.toString();
    }


    /**
     * Parse the string representation when the JSONObject is not available.
     *
     * @return parsed JSON of this config.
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
     * Determine whether this source config is enabled.
     *
     * @return true if the config is enabled.
     */
    public boolean isEnabled() {
        return parsedJson().optBoolean("enabled", false);
    }


    /**
     * Get the friendly name associated with this config.
     *
     * @return the name.
     */
    public String getName() {
        return parsedJson().optString("name");
    }


    /**
     * Get the type associated with this config.
     *
     * @return the source type, or null if unknown.
     */
    public SourceType getType() {
        // Matching is exact and case-sensitive against the labels, so an unknown or missing type
        // gives null.
        return SourceType.fromLabel(parsedJson().optString("type"));
    }



    // ================================================================================
    // INNER CLASS
    // ================================================================================


    /**
     * The enum that specifies the email account types available on the service.
     */
    public enum SourceType {
        EXCHANGE("Exchange"),
        GOOGLE("Google"),
        MICROSOFT("Microsoft");

        public String label;

        SourceType(String label) {
            this.label = label;
        }

        public static SourceType fromLabel(String label) {
            for (SourceType type : SourceType.values()) {
                // For example, "Google" matches GOOGLE, but "google" matches nothing.
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns the label, so the lowercased label is the property prefix used in
         * EmailProperties.
         */
        @Override
        public String toString() {
            return label;
        }
    }

}
