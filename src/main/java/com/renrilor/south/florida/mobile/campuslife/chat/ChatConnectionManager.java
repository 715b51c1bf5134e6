/*
 * Sends chat requests to a backend whose base URL is the "url" entry of the
 * ModuleConfig.defaultSettings resource: it lists departments, reports an abusive message,
 * registers the current user and assigns a department sender. Each static entry point reads that
 * base URL. If the settings, the resource or the URL is missing, it returns without starting a
 * task or calling back; otherwise it starts an AsyncTask on TaskExecutor's executor. Each task
 * appends a path to the base URL, builds a Request with the shared AuthCredentials and blocks in
 * ResponseStatus.fetchResponse. Results reach callers through ChatCallback, ChannelListCallback or
 * StringCallback, and ChatSession holds the registered user state.
 */
package com.renrilor.south.florida.mobile.campuslife.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Status;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatChannels;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.sendbird.android.UserMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatConnectionManager {
    /**
     * The callback fires only after the task finishes; when no base URL is configured it is never
     * invoked, so a caller waiting on it gets no result.
     */
    public static void fetchDepartments(ChannelListCallback callback) {
        PlistDict plistDict = (ModuleConfig.defaultSettings == null ?
                null : ModuleConfig.defaultSettings.getResource());
        if (plistDict != null) {
            String url = plistDict.getString("url");
            if (!CommonUtils.isBlank(url)) {
                new DepartmentsTask(
                        url,
                        callback
                ).executeOnExecutor(TaskExecutor.getExecutor());

            }
        }
    }

    /**
     * Both a base URL and a non-blank reportAbuseRecipients entry are required; if either is
     * missing nothing is sent and the listener is never called.
     */
    public static void reportAbuse(com.sendbird.android.BaseMessage message, ChatCallback listener) {
        PlistDict plistDict = (ModuleConfig.defaultSettings == null ?
                null : ModuleConfig.defaultSettings.getResource());
        if (plistDict != null) {
            String url = plistDict.getString("url");
            String recipients = plistDict.getString("reportAbuseRecipients");
            if (!CommonUtils.isBlank(url) &&
                    !CommonUtils.isBlank(recipients)) {
                new ReportAbuseTask(
                        url,
                        message,
                        recipients,
                        listener
                ).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }
    }

    /**
     * Package-visible wrapper through which tasks hand their callbacks to the main thread.
     */
    static void runOnUiThread(Runnable runnable) {

        postToMainThread(runnable);

    }
    /**
     * displayName is sent as the user's name; as with the other entry points, a missing base URL
     * means the listener never runs.
     */
    public static void createUser(String displayName, StringCallback listener) {
        PlistDict plistDict = (ModuleConfig.defaultSettings == null ?
                null : ModuleConfig.defaultSettings.getResource());
        if (plistDict != null) {
            String url = plistDict.getString("url");
            if (!CommonUtils.isBlank(url)) {
                new CreateUserTask(
                        url,
                        displayName,
                        listener
                ).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }
    }

    /**
     * Posts one abuse report for a message and tells the listener, on the main thread, whether the
     * server accepted it.
     */
    public static class ReportAbuseTask extends AsyncTask {
        private String url;
        private com.sendbird.android.BaseMessage message;
        private String recipients;
        private ChatCallback listener;

        ReportAbuseTask(String url, com.sendbird.android.BaseMessage message, String recipients, ChatCallback listener) {
            this.url = url;
            this.message = message;
            this.recipients = recipients;
            this.listener = listener;
        }

        /**
         * Returns null when the URL is absent or when any step throws, and processReport counts
         * either case as a failure.
         */
        private Response sendReport() {
            if (url == null) {
                return null;
            }

            try {
                String reportUrl = url + "/abuse";

                boolean isFileMessage = false;
                String fileUrl = null;
                String text = null;

                String suspect = null;
                // Only file messages and user messages yield a sender id and content. For any
                // other message type suspect stays null, and org.json drops a key whose value is
                // null, so that report has no suspect field.
                if (message instanceof com.sendbird.android.FileMessage) {
                    isFileMessage = true;
                    fileUrl = ((com.sendbird.android.FileMessage) message).getUrl();
                    suspect = ((com.sendbird.android.FileMessage) message).getSender().getUserId();
                } else if (message instanceof UserMessage) {
                    text = ((UserMessage) message).getMessage();
                    suspect = ((UserMessage) message).getSender().getUserId();
                }

                JSONObject comment = new JSONObject();
                comment.put("isFileMessage", isFileMessage);
                comment.put("messageId", message.getMessageId());
                comment.put("timestamp", message.getCreatedAt());
                comment.put("channel", message.getChannelUrl());

                // Text and file URL are added only when non-blank, so a file report carries url
                // and a user-message report carries text.
                if (!CommonUtils.isBlank(text)) {
                    comment.put("text", text);
                }

                if (!CommonUtils.isBlank(fileUrl)) {
                    comment.put("url", fileUrl);
                }

                // The payload holds suspect (the sender's user id), comment (the message details)
                // and emailsToNotify (the configured recipients string, sent as is).
                JSONObject error = new JSONObject();
                error.put("suspect", suspect);
                error.put("comment", comment);
                error.put("emailsToNotify", recipients);

                JsonRecord jsonRecord = new JsonRecord(error.toString());

                AuthCredentials authCredentials = AuthCredentials.getInstance();
                authCredentials.setName(authCredentials.getName());
                authCredentials.setPassword(authCredentials.getPassword());
                Request request = new Request(reportUrl.trim(), AuthCredentials.getInstance());
                request.setCacheMode(1);
                request.setBufferSize(2009);
                request.setPayload(jsonRecord);
                request.setAttempts(2);
                // The cast binds before the multiplication, so the timeout is computed in long
                // arithmetic at three times the configured value; for example, a requestTimeout of
                // 20 gives 60.
                return ResponseStatus.fetchResponse(request, (long) AppConfig.requestTimeout * 3);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return processReport(params);
        }

        /**
         * Runs on the executor thread. Success needs a non-error response whose model wraps to a
         * Status holding a status table whose responseCode is the string "200".
         */
        protected Response processReport(Object... params) {
            Response response = sendReport();

            boolean success = false;
            if (response != null && !response.isError()) {
                com.c.a.courses.Status status = com.c.a.courses.Status.wrap(response.getModel());

                Hashtable<String, Object> statusTable = (Hashtable<String, Object>)status.get("status");
                if (statusTable != null) {
                    String responseCode = (String) statusTable.get("responseCode");
                    if (!CommonUtils.isBlank(responseCode) &&
                            responseCode.equals("200")) {
                        success = true;
                    }
                }
            }
            // With a null listener the report is still sent, only nobody is told the outcome.
            if (listener != null) {
                final boolean finalSuccess = success;
                // The listener is posted to the main thread and always gets a null exception, so a
                // failure shows only as false.
                runOnUiThread(() -> listener.onResult(finalSuccess,null));
            }
            return null;
        }
    }

    public static List<String> pendingSenders = new ArrayList<>();
    /**
     * Creates a Handler on the main Looper for each call; post queues the runnable, so it runs
     * later even when called from the main thread.
     */
    private static void postToMainThread(Runnable runnable) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(runnable);
    }

    public static List<String> pendingRecipients = new ArrayList<>();
    /**
     * Works only in one direction: there is no callback, and the server's answer is logged only
     * when it is an error.
     */
    public static void requestDepartmentSender(String deptId, String chatId, String chatUrl) {
        PlistDict plistDict = (ModuleConfig.defaultSettings == null ?
                null : ModuleConfig.defaultSettings.getResource());
        if (plistDict != null) {
            String url = plistDict.getString("url");
            if (!CommonUtils.isBlank(url)) {
                new DepartmentSenderTask(
                        url,
                        deptId,
                        chatId,
                        chatUrl
                ).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }
    }
    /**
     * Posts deptId, chatId and chatUrl to the department sender endpoint and keeps no result.
     */
    public static class DepartmentSenderTask extends AsyncTask {
        private String url;
        private String deptId;
        private String chatId;
        private String chatUrl;

        DepartmentSenderTask(String url, String deptId, String chatId, String chatUrl) {
            this.url = url;
            this.chatUrl = chatUrl;
            this.deptId = deptId;
            this.chatId = chatId;
        }

        private Response sendRequest() {
            if (url == null) {
                return null;
            }

            String senderUrl = url + "/department/sender";
            // Hashtable rejects null values, so all three ids must be non-null; otherwise put
            // throws NullPointerException on the executor thread.
            Hashtable<String, Object> table = new Hashtable<>();
            table.put("deptId", deptId);
            table.put("chatId", chatId);
            table.put("chatUrl", chatUrl);

            JsonRecord jsonRecord = new JsonRecord(table);

            AuthCredentials authCredentials = AuthCredentials.getInstance();
            authCredentials.setName(authCredentials.getName());
            authCredentials.setPassword(authCredentials.getPassword());
            Request request = new Request(senderUrl.trim(), AuthCredentials.getInstance());
            request.setCacheMode(1);
            request.setBufferSize(2009);
            request.setPayload(jsonRecord);
            request.setAttempts(2);
            return ResponseStatus.fetchResponse(request, (long) AppConfig.requestTimeout * 3);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return handleResponse(params);
        }

        /**
         * A null response (no URL) and a successful one are both ignored; only an error response
         * is logged, with its raw body.
         */
        protected Response handleResponse(Object... params) {
            Response response = sendRequest();
            if (response != null && response.isError()) {
                Log.e("ChatConnectionManager", " getDepartmentSenderResponse failed : " + response.getRawBody());
            }
            return null;
        }
    }

    /**
     * Loads the department list and hands it to the callback as JSON objects.
     */
    public static class DepartmentsTask extends AsyncTask {
        private String url;
        private ChannelListCallback callback;

        DepartmentsTask(String url, ChannelListCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        private Response sendRequest() {
            if (url == null) {
                return null;
            }

            String departmentsUrl = url + "/departments";
            // No payload or cache mode is set here, unlike the other tasks, and the buffer size
            // differs.
            Request request = new Request(departmentsUrl.trim(), AuthCredentials.getInstance());
            request.setBufferSize(2006);
            request.setAttempts(2);
            return ResponseStatus.fetchResponse(request, (long) AppConfig.requestTimeout * 3);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return handleResponse(params);
        }

        /**
         * Any failure (null response, error response, a model that is not an array, or a parse
         * exception) leaves the list empty or partly filled, and the callback still runs with a
         * null exception. It runs on the executor thread, not the main thread.
         */
        protected Response handleResponse(Object... params) {
            List<JSONObject> departments = new ArrayList<>();

            Response response = sendRequest();
            if (response != null) {
                try {
                    if (!response.isError()) {
                        // The model is turned back into text and parsed again, so it must
                        // serialise to a JSON array; for example, a model that prints
                        // [{"id":1},{"id":2}] yields two entries.
                        JSONArray jsonArray = new JSONArray(response.getModel().toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            if (item != null) {
                                departments.add(item);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // callback must be non-null, because it is called here without a check.
            callback.onResult(departments, null);
            return null;
        }
    }

    /**
     * Registers the app user with the chat backend under a display name, stores the returned chat
     * id and nickname in ChatSession, then reports the stored id.
     */
    public static class CreateUserTask extends AsyncTask {
        private String url;
        private String userName;
        private StringCallback listener;

        CreateUserTask(String url, String userName, StringCallback listener) {
            this.url = url;
            this.userName = userName;
            this.listener = listener;
        }

        private Response requestCreateUser(String userName) { // Display name
            if (url == null) {
                return null;
            }

            PropertyStore propertyStore = PropertyStore.getInstance();
            String appId = propertyStore.getProperty("com.dub.app.vanilla.sendbird_api_key");
            String userId = ChatSession.getAppUserId();
            String chatId = null;
            if (!CommonUtils.isBlank(appId) && !CommonUtils.isBlank(userId)) {
                // The chat id is derived only when both the configured key and the app user id are
                // present. The second argument joins them with the user id in lower case; for
                // example, appId "abc" and userId "U42" give "abc-u42".
                chatId = ChatChannels.generateChatId(appId, (appId + "-" + userId.toLowerCase()));
            }

            Hashtable<String, Object> table = new Hashtable<>();
            table.put("name", userName);
            // The blank check also keeps a null chatId out of the Hashtable, which rejects null
            // values; userName itself must be non-null for the same reason.
            if (!CommonUtils.isBlank(chatId)) {
                table.put("chatId", chatId);
            }

            JsonRecord jsonRecord = new JsonRecord(table);

            AuthCredentials authCredentials = AuthCredentials.getInstance();
            authCredentials.setName(authCredentials.getName());
            authCredentials.setPassword(authCredentials.getPassword());
            Request request = new Request((this.url + "/user").trim(), AuthCredentials.getInstance());
            request.setCacheMode(1);
            request.setBufferSize(2009);
            request.setPayload(jsonRecord);
            request.setAttempts(2);
            return ResponseStatus.fetchResponse(request, (long) AppConfig.requestTimeout * 3);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Response)o);
        }

        protected Response runInBackground(Object... params) {
            return requestCreateUser(this.userName);
        }

        /**
         * Expects a model of the form status.user, with optional chatId and name entries; a parse
         * failure is only printed.
         */
        protected void handleResult(Response response) {
            if (response != null && !response.isError()) {
                try {
                    com.c.a.courses.Status status = com.c.a.courses.Status.wrap(response.getModel());

                    Hashtable<String, Object> statusTable = (Hashtable<String, Object>)status.get("status");
                    if (statusTable != null) {

                        Hashtable<String, Object> userTable = (Hashtable<String, Object>)statusTable.get("user");
                        if (userTable != null) {
                            // The current app user is marked as registered as soon as a user table
                            // comes back, even if that table lacks chatId or name.
                            ChatSession.setRegisteredUserId(ChatSession.getAppUserId());

                            String chatId = (String)userTable.get("chatId");;
                            if (!CommonUtils.isBlank(chatId)) {
                                ChatSession.setUserId(chatId);
                            }

                            String name = (String)userTable.get("name");
                            if (!CommonUtils.isBlank(name)) {
                                ChatSession.setNickname(name);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The listener always receives ChatSession.getUserId() with a null exception, so after
            // a failure it gets whatever id was stored before.
            if (listener != null) {
                listener.onResult(ChatSession.getUserId(), null);
            }
        }
    }
}
