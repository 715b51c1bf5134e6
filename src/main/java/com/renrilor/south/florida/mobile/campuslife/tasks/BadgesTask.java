/*
 * Loads the list of badges and then the count for each badge. doInBackground requests url +
 * "/status" only while the shared stringCacheByKey map is empty, and stores each badge's
 * description mapped to its code. onPostExecute then derives a badges base URL from the
 * auto-logout settings and starts one BadgeCountTask per non-blank code on the thread pool. Each
 * count task requests base + "/count/" + the lowercased code, parses the JSON answer, and stores
 * the financial-aid or holds count in PropertyStore. It then posts a CountUpdateEvent and
 * dismisses the listener.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Payload;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.BadgeList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Dismissible;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.Set;

/**
 * Loads the badge list and starts a count task for every badge.
 */
public class BadgesTask extends ProgressTask<Object, Object, Object> {
    private Context context;
    private Dismissible listener;
    protected String url;
    protected boolean useCache;
    protected boolean showErrors;

    public BadgesTask(Context ctx, String url, boolean useCache, boolean showErrors, Dismissible listener) {
        this.context = ctx;
        this.url = url;
        this.useCache = useCache;
        this.showErrors = showErrors;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        if (!CommonUtil.isLoggedIn()) {
            return null;
        }

        // Once badges are cached, the status request is skipped, but onPostExecute still runs and
        // starts count tasks from the cached codes.
        if (!PushNotificationStateStore.stringCacheByKey.isEmpty()) {
            return null;
        }

        PushNotificationStateStore.stringCacheByKey.clear();

        if (!CommonUtils.isBlank(url)) {
            String serviceUrl = url.trim();
            serviceUrl += "/status";
            serviceUrl = serviceUrl.trim();
            Request request = new Request(serviceUrl);
            Response response = null;
            AuthCredentials authCredentials = AuthCredentials.getInstance();
            request.setCallback(authCredentials);
            // Redirects are followed here, and the request carries the shared credentials.
            request.setFollowRedirects(true);
            response = ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT * 3L);
            if (response != null) {
                if (response.hasModel()) {
                    BadgeList model = BadgeList.wrap(response.getModel());
                    BadgeList.Badge[] badgeArray = model.getBadges();
                    if (badgeArray != null && badgeArray.length > 0) {
                        for (BadgeList.Badge badge : badgeArray) {
                            // Keyed by description, so two badges with the same description leave
                            // only the later code.
                            PushNotificationStateStore.stringCacheByKey.put(badge.getDescription(), badge.getCode());
                        }
                    }
                } else {
                    response.getStatusCode();

                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {

        // Checked again because the user may have logged out while the status request ran.
        if (!CommonUtil.isLoggedIn()) {
            return;
        }
        String baseUrl = ModuleConfig.autoLogoutSettings.getResource().getString("url");


        if (!CommonUtils.isBlank(baseUrl)) {

            // Every occurrence of "login" is replaced, so a settings URL ending in /login yields
            // one ending in /badges.
            baseUrl = baseUrl.replace("login", "badges");

            Set<String> keys = PushNotificationStateStore.stringCacheByKey.keySet();
            for (String key : keys) {
                String action = PushNotificationStateStore.stringCacheByKey.get(key);
                if (CommonUtils.isBlank(action)) {
                    continue;
                }

                // The same listener goes to every count task, so it is dismissed once per badge
                // code, and never when no codes are cached.
                BadgeCountTask task = new BadgeCountTask(context, baseUrl, true, true, action, listener);

                // The thread-pool executor lets the counts for several badges load at the same
                // time.
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);

            }
        }
    }

    /**
     * Fetches and stores the count for one badge code. The result is written to PropertyStore and
     * announced through the event bus, and the listener is dismissed afterwards.
     */
    public static class BadgeCountTask extends ProgressTask<Object, Object, Object> {
        private Context context;
        protected String action;
        protected String url;
        protected boolean useCache;
        protected boolean showErrors;
        private Dismissible listener;


        public BadgeCountTask(Context ctx, String url, boolean useCache, boolean showErrors, String action, Dismissible listener) {
            this.context = ctx;
            this.url = url;
            this.useCache = useCache;
            this.showErrors = showErrors;
            this.listener = listener;
            this.action = action;
        }

        /**
         * Always returns null; its only outputs are the stored properties and the posted event.
         */
        protected Map<String, String> loadCounts(Object... params) {
            if (!CommonUtil.isLoggedIn()) {
                return null;
            }
            if (!TextUtils.isEmpty(url)) {

                if (TextUtils.isEmpty(action)) {
                    return null;
                }
                String serviceUrl = url.trim();
                // Only the URL uses the trimmed, lowercased code. The code is later compared with
                // the original action string exactly, so " FI " requests /count/fi.
                String actionFixed = action.trim().toLowerCase();
                serviceUrl += "/count/" + actionFixed;
                serviceUrl = serviceUrl.trim();
                Request request = new Request(serviceUrl);
                Response response = null;
                request.setFollowRedirects(true);
                request.setCached(false);
                // Read as plain text, so the payload's toString() is the answer's JSON, an object
                // or an array.
                request.setBufferSize(2006);
                AuthCredentials authCredentials = AuthCredentials.getInstance();
                request.setCallback(authCredentials);

                response = ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT * 3L);


                if (response != null && !response.isError()) {
                    Payload payload = response.getModel();


                    if (payload != null) {
                        String jsonString = payload.toString();
                        JSONObject countObj = null;
                        jsonString = jsonString.trim();
                        try {
                            // An answer starting with "[" is read as an array and only its first
                            // object is used. An empty array leaves countObj null, so nothing is
                            // stored.
                            if (!jsonString.startsWith("[")) {
                                countObj = new JSONObject(jsonString);
                            } else {
                                JSONArray countObjs = new JSONArray(jsonString);
                                if (countObjs.length() > 0) {
                                    countObj = countObjs.getJSONObject(0);
                                }
                            }
                        } catch (JSONException ex) {
                            String log = "BadgesTask error deserializing JSON web service response for action:" + action + ", exception:" + ex.getMessage();
                            Log.i("DubLabs", log);
                        }
                        if (countObj != null) {
                            // optString gives "" for a missing key, so an answer without code or
                            // count is ignored by the blank checks below.
                            String actionKey = countObj.optString("code");
                            String countVal = countObj.optString("count");
                            if (!CommonUtils.isBlank(actionKey) && !CommonUtils.isBlank(countVal)) {
                                if (actionKey.equals(action)) {
                                    // Financial aid badge count
                                    if (actionKey.equals("fi")) {
                                        PropertyStore.getInstance().setProperty("web_module_financial_aid_count", countVal);

                                        // Holds badge count
                                    } else if (actionKey.equalsIgnoreCase("h")) {
                                        PropertyStore.getInstance().setProperty("web_module_holds_count", countVal);
                                    }
                                    // Posted whenever the returned code matches the action,
                                    // including codes that store nothing.
                                    EventBus.getDefault().post(new CountUpdateEvent(Analytics.BADGES));
                                }
                            }
                        }
                    }
                }


            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCounts(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (listener != null) {
                listener.dismiss();
            }
        }

    }
}
