package com.renrilor.south.florida.mobile.campuslife.email;

import android.util.Log;

import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.campus.app.AppConfig;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAccount;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAttachment;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailBody;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailConfig;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailProperties;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailSourceConfig;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailAccountUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailEnabledUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MessagesUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MuteManager;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;
import com.renrilor.south.florida.mobile.campuslife.email.store.ResponseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the email service of the campus platform. The service URL is the "url" of the
 * EmailModule configuration, or service.url of raw/email when the configuration has none. Every
 * call runs on TaskExecutor's pool and hands back its pending Response; the API key goes in the
 * "x-api-key" header.
 */
public class EmailServices {

    private static final String TAG = "CampusApp";

    /**
     * Forgets everything stored for email: API key, account, enabled flag, messages, push setting
     * and muted senders.
     */
    public static void reset() {
        ApiKeyUtils.clearApiKey();
        EmailAccountUtils.clearAccount();
        EmailEnabledUtils.clearEnabled();
        MessagesUtils.resetSinceTime();
        PushStore.clearPushSetting();
        MuteManager.clearMuteList();
    }

    /**
     * Asks the service for an API key for the signed-in user; the response carries it as "ApiKey".
     */
    public static Future<Response> register() {
        Request request = new Request(serviceUrl("/register"));
        // No API key exists yet, so this call authenticates through AuthCredentials instead of the
        // x-api-key header.
        request.setCallback(AuthCredentials.getInstance());
        setJsonPayload(request, new JSONObject());
        return submit(request);
    }

    /**
     * Creates the account from the OAuth authorization code and waits for it.
     *
     * @return the new account, or null when the service refused it.
     */
    public static EmailAccount createAccount(String apiKey, String code, EmailSourceConfig.SourceType type) {
        JSONObject body = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null type or code is left out
            // of the body.
            body.put("type", type == null ? null : type.label);
            body.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request(serviceUrl("/sources"));
        addApiKey(request, apiKey);
        setJsonPayload(request, body);
        // future.get() blocks until the response arrives, so this must not run on the main thread.
        return awaitAccount(submit(request));
    }

    /**
     * Reads the account of the given source again and waits for it.
     *
     * @return the account, or null when it could not be read.
     */
    public static EmailAccount getAccount(String apiKey, String sourceId) {
        Request request = new Request(serviceUrl("/sources/" + CommonUtils.percentEncode(sourceId)));
        addApiKey(request, apiKey);
        return awaitAccount(submit(request));
    }

    /**
     * Requests the messages of the account since MessagesUtils' since time; the response holds
     * them under "items".
     */
    public static Future<Response> buildCreateAccountBody(String apiKey, EmailAccount account) {
        // The since time comes from MessagesUtils; reset() clears it. sourceId is added only when
        // the account has one.
        String url = serviceUrl("/messages") + "?since=" + MessagesUtils.getSinceTime();
        if (account != null && !CommonUtils.isBlank(account.getSourceId())) {
            url += "&sourceId=" + CommonUtils.percentEncode(account.getSourceId());
        }
        Request request = new Request(url);
        addApiKey(request, apiKey);
        return submit(request);
    }

    /**
     * Requests the body and attachment list of one message.
     */
    public static Future<Response> getMessageContent(String apiKey, EmailMessage message) {
        // A null message gives a null future, not a request; callers must check for it.
        if (message == null) return null;
        Request request = new Request(serviceUrl("/messages/" + CommonUtils.percentEncode(message.getMessageId())));
        addApiKey(request, apiKey);
        return submit(request);
    }

    /**
     * Requests the attachments of one message; the response holds them under "items".
     */
    public static Future<Response> getAttachments(String apiKey, EmailMessage message) {
        if (message == null) return null;
        Request request = new Request(serviceUrl("/messages/" + CommonUtils.percentEncode(message.getMessageId()) + "/attachments"));
        addApiKey(request, apiKey);
        return submit(request);
    }

    /**
     * Requests one attachment with its base64 "content".
     */
    public static Future<Response> getAttachment(String apiKey, EmailAttachment attachment) {
        if (attachment == null) return null;
        Request request = new Request(serviceUrl("/attachments/" + CommonUtils.percentEncode(attachment.getAttachmentId())));
        addApiKey(request, apiKey);
        return submit(request);
    }

    /**
     * Sends the current flags (read, deleted) of the messages to the service.
     *
     * @return the pending request, or null when there is nothing to send.
     */
    public static Future<Response> updateMessages(String apiKey, List<EmailMessage> messages) {
        if (messages == null || messages.isEmpty()) return null;
        JSONObject body = new JSONObject();
        try {
            body.put("items", MessagesUtils.toJsonArray(messages));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request(serviceUrl("/messages/update"));
        addApiKey(request, apiKey);
        setJsonPayload(request, body);
        return submit(request);
    }

    /**
     * Deletes the messages, one request per message, in the order given.
     *
     * @return the pending requests, or null when there is nothing to delete.
     */
    public static List<Future<Response>> deleteMessages(String apiKey, List<EmailMessage> messages) {
        if (messages == null) return null;
        // An empty list gives an empty list of futures, not null.
        List<Future<Response>> futures = new ArrayList<>(messages.size());
        for (EmailMessage message : messages) {
            Request request = new Request(serviceUrl("/messages/" + CommonUtils.percentEncode(message.getMessageId()) + "/delete"));
            addApiKey(request, apiKey);
            setJsonPayload(request, new JSONObject());
            futures.add(submit(request));
        }
        return futures;
    }

    /**
     * Sends a reply to the message; the service answers 202 when it has accepted it.
     */
    public static Future<Response> reply(String apiKey, EmailMessage message, CharSequence subject, EmailBody body) {
        if (message == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("subject", subject == null ? "" : subject.toString());
            json.put("body", body == null ? null : body.getJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request(serviceUrl("/messages/" + CommonUtils.percentEncode(message.getMessageId()) + "/reply"));
        addApiKey(request, apiKey);
        setJsonPayload(request, json);
        return submit(request);
    }

    /**
     * The OAuth client id of the provider: the indexed one ("N.type.client.id") whose indexed
     * service URL ("N.service.url") is the configured service URL, else the plain one.
     */
    public static String getOauthClientId(EmailProperties props) {
        String url = baseUrl();
        String indexedUrl;
        // Indexed URLs are read from 1 up to the first missing one, so with 1 and 2 defined and 3
        // missing only 1 and 2 are checked. A null base URL skips straight to the plain id.
        for (int index = 1; url != null && (indexedUrl = EmailProperties.getIndexedServiceUrl(index)) != null; index++) {
            // A matching URL with a blank client id keeps the search going.
            if (url.equals(indexedUrl) && !CommonUtils.isBlank(props.getIndexedClientId(index))) {
                return props.getIndexedClientId(index);
            }
        }
        return props.getClientId();
    }

    private static String baseUrl() {
        String url = new EmailConfig().getUrl();
        // The EmailModule URL wins; only a blank one falls back to raw/email.
        if (CommonUtils.isBlank(url)) {
            url = EmailProperties.getServiceUrl();
        }
        return url;
    }

    private static String serviceUrl(String path) {
        String url = baseUrl();
        // With no URL at all the result is the path alone, such as "/register".
        if (url == null) url = "";
        url = url.trim();
        // Strips every trailing slash, so ".../api//" plus "/messages" gives ".../api/messages"
        // and never a double slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + path;
    }

    private static void addApiKey(Request request, String apiKey) {
        // A null key sends the request without the header.
        if (apiKey != null) {
            request.addHeader("x-api-key", apiKey);
        }
    }

    private static void setJsonPayload(Request request, JSONObject body) {
        // The header is added even if encoding the payload fails.
        request.addHeader("Content-Type", AppConfig.CONTENT_TYPE);
        try {
            request.setPayload(body.toString().getBytes(AppConfig.CHARSET));
        } catch (Exception e) {
            Log.e(TAG, "EmailServices payload exception:" + e);
        }
    }

    private static Future<Response> submit(final Request request) {
        TaskExecutor<Response> executor = new TaskExecutor<>();
        // Each call gets a new TaskExecutor and waits up to AppConfig.BASE_TIMEOUT.
        return executor.submit((Callable<Response>) () -> ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT));
    }

    /**
     * Waits for an account request: 200 or 201 gives the account, anything else a toast and null.
     */
    private static EmailAccount awaitAccount(Future<Response> future) {
        try {
            Response response = future.get();
            if (response == null) return null;
            int statusCode = response.getStatusCode();
            // Only 200 or 201 with a model yields an account. Any other result shows the service's
            // error as a toast and returns null, as do exceptions from get() or from parsing.
            if ((statusCode == 200 || statusCode == 201) && response.getModel() != null) {
                return new EmailAccount(new JSONObject(response.getModel().toString()));
            }
            String error = ResponseUtils.errorMessageOf(response);
            ResponseUtils.showToast(error);
            Log.w(TAG, "EmailServices account, web service error, code:" + statusCode + ", msg:" + error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
