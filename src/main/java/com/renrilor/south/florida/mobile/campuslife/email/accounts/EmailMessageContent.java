package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The email content for an individual message. This class
 * encapsulates the datamodel to create the interface for the
 * data.
 */
public class EmailMessageContent
    implements Serializable {

    private transient JSONObject json;
    private String rawJson;

    /**
     * Construct the model with the given JSON. This is
     * the body of the message along with any attachments.
     *
     * @param json json body of content.
     */
    public EmailMessageContent(JSONObject json) {
        this.json = json;
        // Requires non-null json.
        this.rawJson = this.json.toString();
    }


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
     * This method extracts the "body" object of the message.
     *
     * @return body of the email message.
     */
    public EmailBody getBody() {
        // A missing "body" gives a null JSONObject, and the EmailBody constructor throws on it.
        return new EmailBody(parsedJson().optJSONObject("body"));
    }


    /**
     * This method extracts the "attachments" associated with
     * the email message.
     *
     * @return collection for the attachments. Empty list if there are no attachments.
     */
    public List<EmailAttachment> getAttachments() {
        // Never null; entries that are not objects are skipped.
        List<EmailAttachment> retVal = new ArrayList<>(2);
        JSONArray json = parsedJson().optJSONArray("attachments");
        if (json!=null) {
            JSONObject obj;
            for (int i=0; i<json.length(); i++) {
                obj = json.optJSONObject(i);
                if (obj!=null) {
                    retVal.add(new EmailAttachment(obj));
                }
            }
        }
        return retVal;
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
