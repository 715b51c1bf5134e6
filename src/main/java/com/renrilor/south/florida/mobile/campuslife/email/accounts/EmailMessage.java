package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An email message of the inbox.
 */
public class EmailMessage
    implements Serializable {

    private transient JSONObject json;
    private String rawJson;

    /**
     * Construct this class from the given JSON.
     *
     * @param json JSON body response with the inbox message.
     */
    public EmailMessage(JSONObject json) {
        this.json = json;
        // Requires non-null json.
        this.rawJson = this.json.toString();
    }


    /**
     * The current json object has newer information, reload
     * the string version into the rawJson member.
     */
    private void refreshRaw() {
        rawJson = getJson().toString();
    }


    /**
     * Set the selected flag to indicate whether the item has
     * been selected with the action bar.
     *
     * @param selected used to determine the action to elicit.
     */
    public void setSelected(boolean selected) {
        // No refreshRaw here, so the selected flag lives only in the in-memory JSON and is lost
        // once the message is serialized and restored.
        try {
            getJson().put("selected", selected);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Determine whether the item has been selected with the
     * action bar.
     *
     * @return true if the item has been selected.
     */
    public boolean isSelected() {
        return getJson().optBoolean("selected");
    }


    /**
     * Mark the item deleted. This sets a "deleted" attribute on the model
     * and then reloads the raw string.
     *
     * @param deleted boolean value to "tag" the value.
     * @return this instance for the use in chaining.
     */
    public EmailMessage setDeleted(boolean deleted) {
        try {
            getJson().put("deleted", deleted);
            refreshRaw();
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return this;
    }


    /**
     * The person that generated the email message.
     *
     * @return json object with name and email attribute.
     */
    public EmailAddress getFrom() {
        // A missing "from" gives an empty address whose getters return empty strings.
        return new EmailAddress(getJson().optJSONObject("from"));
    }


    /**
     * Update the read tag on the email.
     *
     * @param read boolean
     * @return this instance for use in chaining.
     */
    public EmailMessage setRead(boolean read) {
        try {
            getJson().put("read", read);
            refreshRaw();
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return this;
    }


    /**
     * All of the persons that the email was sent to.
     *
     * @return the recipients, or null if there are none.
     */
    public List<EmailAddress> getTo() {
        List<EmailAddress> retVal = null;
        JSONArray array = getJson().optJSONArray("to");
        if (array!=null) {
            int length = array.length();
            if (array.length() > 0) {
                retVal = new ArrayList<>(length);
                EmailAddress address;
                JSONObject json;
                for (int i=0; i<length; i++) {
                    json = array.optJSONObject(i);
                    if (json != null) {
                        address = new EmailAddress(json);
                        retVal.add(address);
                    }
                }
            }
        }
        return retVal;
    }


    /**
     * The identifier the service has assigned to the message.
     *
     * @return string identifier.
     */
    public String getMessageId() {
        return getJson().optString("messageId");
    }


    /**
     * The conversation identifier the service has assigned to a message.
     *
     * @return string identifier.
     */
    public String getConversationId() {
        return getJson().optString("conversationId");
    }


    /**
     * Equality uses messageId only, and two messages with empty ids compare equal; hashCode is not
     * overridden, so hash-based collections won't match them.
     */
    @Override
    public boolean equals(Object object) {
        if (object==null) {
            return false;
        }
        if (!EmailMessage.class.isInstance(object)) {
            return false;
        }
        String messageId = getMessageId();
        if (messageId!=null) {
            if (messageId.equals(((EmailMessage) object).getMessageId())) {
                return true;
            }
        }
        return false;
    }

    // ================================================================================
    // SIMPLE GETTER
    // ================================================================================


    /**
     * Get the subject for the email message.
     *
     * @return string subject tag.
     */
    public String getSubject() {
        return getJson().optString("subject");
    }


    public String getBodyPreview() {
        return getJson().optString("bodyPreview");
    }


    /**
     * Determine whether the email has been deleted.
     *
     * @return true if the model has been deleted.
     */
    public boolean isDeleted() {
        return getJson().optBoolean("deleted", false);
    }


    /**
     * Determine whether the model has any attachments.
     *
     * @return true if the model has attachments.
     */
    public boolean hasAttachments() {
        return getJson().optBoolean("hasAttachments", false);
    }


    /**
     * Determine whether the message has been read.
     *
     * @return true if the message is marked read.
     */
    public boolean isRead() {
        return getJson().optBoolean("read", false);
    }


    /**
     * The message time reflects when the message was sent.
     *
     * @return date / time value.
     */
    public long getDatetime() {
        // Returns 0 when "datetime" is missing.
        return getJson().optLong("datetime", 0);
    }


    /**
     * The message time when the message was last updated.
     *
     * @return date / time value.
     */
    public long getUpdated() {
        return getJson().optLong("updated", 0);
    }


    /**
     * Get the JSON of the message, parsing the raw string if needed.
     *
     * @return the message JSON.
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
