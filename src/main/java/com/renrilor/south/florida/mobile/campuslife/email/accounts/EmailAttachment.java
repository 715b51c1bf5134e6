package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable attachment model; after deserialization the JSON is rebuilt lazily from rawJson.
 */
public class EmailAttachment implements Serializable {
    private transient JSONObject json;
    private String rawJson;

    /**
     * Constructor for creating an email attachment
     * directly from JSON response.
     *
     * @param json JSON representation of data values.
     */
    public EmailAttachment(JSONObject json) {
        this.json = json;
        // json must not be null, or this line throws.
        this.rawJson = this.json.toString();
    }


    /**
     * Parse the string representation into the JSONObject
     * with the values.
     *
     * @return parsed JSON of this attachment.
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
     * The "attachmentId" value of the attachment.
     */
    public String getAttachmentId() {
        return parsedJson().optString("attachmentId");
    }


    /**
     * The "content" value of the attachment.
     */
    public String getContent() {
        return parsedJson().optString("content");
    }


    /**
     * The "name" value of the attachment.
     */
    public String getName() {
        return parsedJson().optString("name");
    }


    /**
     * Get the type of the attachment.
     *
     * @return Type of media.
     */
    public String getType() {
        return parsedJson().optString("type");
    }


    /**
     * Determine whether the attachment appears inline.
     * (inline)
     */
    public boolean isInline() {
        // Returns false when "inline" is missing.
        return parsedJson().optBoolean("inline", false);
    }


    @Override
    public String toString() {
        return rawJson;
    }
}
