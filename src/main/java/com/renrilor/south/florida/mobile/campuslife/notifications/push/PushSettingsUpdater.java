/*
 * Manages pending subscription toggles stored in DirectoryStore. syncSettings undoes pending
 * toggles locally. pushSettingsChanges clears the pending flags, saves the store and posts a
 * FeedReloadEvent when an in-app setting changed. If a registration URL was found at construction,
 * it then sends the push changes through PushSettingsTask in the background. When the backend
 * reports an error, for the whole request or for one item, the task reverts the affected
 * subscriptions in DirectoryStore.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.push;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.modules.NotificationsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedReloadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushSettingsUpdater {
    /**
     * The log tag is the canonical name of the platform NotificationManager class, not of this
     * class.
     */
    private static final String logTag = NotificationManager.class.getCanonicalName();
    private final Context context;
    /**
     * Stays null when NotificationsModule returns no resource; pushSettingsChanges then makes no
     * request.
     */
    private String registrationUrl;

    public PushSettingsUpdater(Context context) {
        this.context = context;
        this.loadRegistrationUrl();
    }

    private void loadRegistrationUrl() {
        String url = NotificationsModule.findVersionedResource();
        if (url != null) {
            // Only the first occurrence is replaced, and a URL without "push/register" is kept
            // unchanged. For example, ".../push/register?a=1" becomes
            // ".../registrations/manage?a=1".
            registrationUrl = url.replaceFirst("push/register", "registrations/manage");
        }
    }

    /**
     * Discards pending toggles by flipping each flagged value back and clearing its flag. Because
     * of the else-if, a subscription with both flags set has only its in-app toggle undone in one
     * call, and its push flag stays set for a later call. Unlike pushSettingsChanges, this method
     * never calls DirectoryStore.save.
     */
    public void syncSettings() {
        List<PushSubscription> nots = DirectoryStore.getAll();
        // flip back each subscription that has a pending change
        boolean widgetChange = false;
        for (PushSubscription notification : nots) {
            // enable/disable in app
            if (notification.isHasChanged()) {
                notification.setHasChanged(false);
                notification.setActive(!notification.isActive());
                DirectoryStore.put(notification);
                widgetChange = true;
            }
            // enable/disable in push
            else if (notification.isHasPushChanged()) {
                notification.setHasPushChanged(false);
                notification.setPushActive(!notification.isPushActive());
                DirectoryStore.put(notification);
            }
        }
        // A reload is posted only when an in-app active state was reverted; push-only reverts post
        // nothing.
        if (widgetChange) {
            EventBus.getDefault().post(new FeedReloadEvent());
        }
    }

    // save local changes and push them to the backend
    public void pushSettingsChanges() {
        // Builds four comma-terminated key lists from the flagged subscriptions. For example, key
        // "a" changed to inactive and key "b" changed to active give changedDeletes "a," and
        // changedUpdates "b,".
        try {
            // collect the keys of all modified subscriptions
            List<PushSubscription> nots = DirectoryStore.getAll();
            String changedUpdates = "";
            String changedDeletes = "";
            String pushEnables = "";
            String pushDeletes = "";
            boolean widgetChange = false;
            // save the status of each subscription
            for (PushSubscription notification : nots) {
                // enable/disable in app
                boolean changed = notification.isHasChanged();
                // Unlike syncSettings, both flags are handled independently here, so one
                // subscription can land in an in-app list and a push list at once.
                boolean pushChanged = notification.isHasPushChanged();
                if (changed) {
                    if (!notification.isActive()) {
                        changedDeletes += notification.getKey() + ",";
                    } else {
                        changedUpdates += notification.getKey() + ",";
                    }
                    notification.setHasChanged(false);
                    widgetChange = true;

                }
                // enable/disable in push
                if (pushChanged) {
                    if (!notification.isPushActive()) {
                        pushDeletes += notification.getKey() + ",";
                    } else {
                        pushEnables += notification.getKey() + ",";
                    }
                    notification.setHasPushChanged(false);
                }
                // Every subscription is written back, including unchanged ones, before the single
                // save that follows the loop.
                DirectoryStore.put(notification);
            }
            // Flags are cleared and persisted before any request is made, so the new values stay
            // in place locally unless PushSettingsTask later reverts them.
            DirectoryStore.save();
            if (widgetChange) {
                EventBus.getDefault().post(new FeedReloadEvent());
            }
            // With a blank URL the method stops here, after the local save; no push change is
            // sent, and the cleared flags are not restored.
            if (!CommonUtils.isBlank(registrationUrl)) {
                String trackingUrl = registrationUrl + "&trackingId=" + CommonUtil.getTrackingId();
                String token = "TOKEN_PLACEHOLDER";
                trackingUrl += "&token=" + token;
                // A request is sent only when at least one push list is non-empty, so in-app-only
                // changes stay local.
                if (!CommonUtils.isBlank(pushEnables) || !CommonUtils.isBlank(pushDeletes)) {
                    Hashtable body = new Hashtable();
                    if (!CommonUtils.isBlank(pushEnables)) {
                        // The substring drops the trailing comma: "a,b," is sent as "a,b".
                        body.put("enablePushActions", pushEnables.substring(0, pushEnables.length() - 1));
                    }
                    if (!CommonUtils.isBlank(pushDeletes)) {
                        body.put("disablePushActions", pushDeletes.substring(0, pushDeletes.length() - 1));
                    }
                    JsonRecord client = new JsonRecord(body);
                    // The task receives the four lists with their trailing commas, in the order
                    // local enable, local pause, push enable, push pause, and uses them only to
                    // revert entries on failure.
                    PushSettingsTask task = new PushSettingsTask(trackingUrl, context.getApplicationContext(), client, changedUpdates, changedDeletes, pushEnables, pushDeletes);
                    task.execute();
                }
            }
        } catch (Exception e) {
            // Any failure is only logged at debug level; flags cleared before the exception are
            // not restored.
            Log.d(logTag, e.getMessage(), e);
        }
    }

    /**
     * Sends the changed push settings to the backend in a background thread and
     * reverts the local state of the subscriptions whose change failed.
     */
    private static class PushSettingsTask extends ProgressTask {

        private static final String logTag = PushSettingsTask.class.getCanonicalName();
        protected String url;
        private Context context;
        private JsonRecord client;
        private String localEnableIds;
        private String localPauseIds;
        private String pushEnableIds;
        private String pushPauseIds;
        /**
         * The index order is fixed, and applyAction undoes the change each name describes:
         * activateLocal sets active to false, pauseLocal sets it to true, activatePush sets
         * push-active to false and pausePush sets it to true.
         */
        private String[] actions = {"activateLocal", "pauseLocal", "activatePush", "pausePush"};

        private PushSettingsTask(String url, Context context, JsonRecord client, String localEnableIds, String localPauseIds, String pushEnableIds, String pushPauseIds) {
            this.url = url;
            this.context = context;
            this.client = client;
            this.localEnableIds = localEnableIds;
            this.localPauseIds = localPauseIds;
            this.pushEnableIds = pushEnableIds;
            this.pushPauseIds = pushPauseIds;
        }

        /**
         * Splits the list on commas; split drops trailing empty strings, so "a,b," yields the keys
         * "a" and "b". Keys with no stored subscription are skipped. Changes are put into
         * DirectoryStore but not saved here.
         */
        private void applyAction(String action, String ids) {
            String[] idList = ids.split(",");
            try {
                for (int x = 0; x < idList.length; x++) {
                    PushSubscription notification = DirectoryStore.get(idList[x]);
                    if (notification != null) {
                        if (action.equalsIgnoreCase(actions[0])) {
                            notification.setActive(false);
                        } else if (action.equalsIgnoreCase(actions[1])) {
                            notification.setActive(true);
                        } else if (action.equalsIgnoreCase(actions[2])) {
                            notification.setPushActive(false);
                        } else if (action.equalsIgnoreCase(actions[3])) {
                            notification.setPushActive(true);
                        }
                        DirectoryStore.put(notification);
                    }
                }
            } catch (Exception e) {
                Log.d(logTag, e.getMessage(), e);
            }
        }

        /**
         * Sends the settings changes to the backend.
         */
        protected String doUpdate(Object... params) {

            // Makes a single attempt, with a timeout of three times AppConfig.timeout as a long.
            Request request = new Request(url);
            request.setAttempts(1);
            request.setBufferSize(2006);
            request.setPayload(client);
            Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3l);
            // A null response leaves every local change in place and reverts nothing.
            if (response != null) {
                try {
                    // if there is an error
                    if (response.isError()) {
                        // restore all the changes
                        applyAction(actions[0], localEnableIds);
                        applyAction(actions[1], localPauseIds);
                        applyAction(actions[2], pushEnableIds);
                        applyAction(actions[3], pushPauseIds);
                        Toast.makeText(context, response.getRawBody(), Toast.LENGTH_LONG).show();
                    } else {
                        // A successful body is read as a JSON array of objects, each carrying a
                        // status with a responseMessage and a responseCode.
                        JSONArray resp = new JSONArray(response.getModel().toString());
                        for (int x = 0; x < resp.length(); x++) {
                            JSONObject item = resp.getJSONObject(x);
                            if (item != null) {
                                JSONObject status = item.getJSONObject("status");
                                if (status != null) {
                                    String responseMessage = (String) status.get("responseMessage");
                                    String respCode = (String) status.get("responseCode");
                                    // wherever there was a problem we want to revert the changes to the last valid value
                                    if (!CommonUtils.isBlank(respCode) && !respCode.equalsIgnoreCase("200")) {
                                        if (!CommonUtils.isBlank(localEnableIds) && responseMessage.contains(localEnableIds)) {
                                            applyAction(actions[0], localEnableIds);
                                        } else if (!CommonUtils.isBlank(localPauseIds) && responseMessage.contains(localPauseIds)) {
                                            applyAction(actions[1], localPauseIds);
                                        } else if (!CommonUtils.isBlank(pushEnableIds) && responseMessage.contains(pushEnableIds)) {
                                            applyAction(actions[2], pushEnableIds);
                                        } else if (!CommonUtils.isBlank(pushPauseIds) && responseMessage.contains(pushPauseIds)) {
                                            applyAction(actions[3], pushPauseIds);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(logTag, e.getMessage(), e);
                }
            }
            // The result is always null; the outcome shows only through DirectoryStore and the
            // toast.
            return null;
        }

        /**
         * The background work is doUpdate, which receives the same arguments.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return doUpdate(objects);
        }
    }
}
