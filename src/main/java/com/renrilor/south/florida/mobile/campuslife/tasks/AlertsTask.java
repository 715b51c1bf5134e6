/*
 * Fetches alert notifications from an alerts URL derived from the theme settings, filters them to
 * the ones the user may and wants to see, and posts the result on the EventBus. requestAlerts
 * builds the request, and on a parsed response clears ActionQueue and refills it with sorted,
 * filtered notifications. Any path that reaches the request returns ActionQueue.snapshot(), so a
 * failed fetch returns whatever the queue already held. loadAlerts runs the fetch on the calling
 * thread, while the task path fetches in doInBackground and posts the same two events from
 * onPostExecute. The static lastSyncTime is shared by all instances and chooses how each request
 * is configured.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.text.TextUtils;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.AppContext;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ItemList;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.StartDateComparator;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertsTask extends ProgressTask {

    /**
     * Startup timestamp seen by the last request; because it is static, only the first request
     * after a new startupTimestamp takes the cache-mode branch, and later ones take the redirect
     * branch.
     */
    private static long lastSyncTime;

    /**
     * Keys of the active subscriptions in DirectoryStore; this list is the allow-list that a
     * fetched notification's action must appear in.
     */
    private List<String> getEnabledModuleNames() {
        List<String> enabledModules = new ArrayList<String>();
        List<PushSubscription> subscriptions = DirectoryStore.getAll();

        for (PushSubscription subscription : subscriptions) {
            if (subscription.isActive()) {
                enabledModules.add(subscription.getKey());
            }
        }

        return enabledModules;
    }

    /**
     * A notification whose unique key is in the deleted-notifications map is dropped; the map is
     * fetched again on every call, so the filter loop does one lookup of it per notification.
     */
    private static boolean isInCache(String uniqueKey) {
        java.util.Map<String, NotificationList.Notification> cache =
                PushNotificationStateStore.getDeletedMapNotifications(AppContext.context);
        NotificationList.Notification cachedItem = cache.get(uniqueKey);
        return cachedItem != null;
    }

    /**
     * Every subscription key, active or not, goes into the request's action parameter; the
     * active-only filter is applied afterwards on the client.
     */
    private List<String> getAllModuleNames() {
        List<String> moduleNames = new ArrayList<String>();
        List<PushSubscription> subscriptions = DirectoryStore.getAll();

        for (PushSubscription subscription : subscriptions) {
            moduleNames.add(subscription.getKey());
        }

        return moduleNames;
    }

    /**
     * If emergency notifications are enforced, add emergencyModule module "em" to list of enabled modules
     *
     * @param enabledModules list of enabled modules
     */
    private void addEmergencyModule(List<String> enabledModules) {
        // The contains check keeps "em" from being added twice; Boolean.parseBoolean treats any
        // flag text other than "true" (in any case) as false, which leaves the list unchanged.
        if (!enabledModules.contains("em") &&
                Boolean.parseBoolean(Main.getAppContext().getString(R.string.ENFORCE_EMERGENCY_NOTIFICATIONS))) {
            enabledModules.add("em");
        }
    }

    /**
     * Comma-joins the names, e.g. ["em", "news"] gives "em,news"; an empty list gives "", which is
     * still percent-encoded into the action parameter.
     */
    private String joinModuleNames(List<String> usableModuleNames) {
        if (usableModuleNames.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(usableModuleNames.get(0));
        for (int i = 1; i < usableModuleNames.size(); i++) {
            sb.append(",");
            sb.append(usableModuleNames.get(i));
        }
        return sb.toString();
    }

    /**
     * Synchronous path: fetches on the calling thread, then posts the count update and the list,
     * the same events postAlerts sends.
     */
    public List<NotificationList.Notification> loadAlerts(boolean forceRefresh) {
        List<NotificationList.Notification> notifications = requestAlerts(new Object[]{Boolean.valueOf(forceRefresh)});
        EventBus.getDefault().post(new CountUpdateEvent(Analytics.ALERTS_MODULE));
        EventBus.getDefault().post(new ItemList(notifications));
        return notifications;
    }

    protected List<NotificationList.Notification> requestAlerts(Object... params) {
        // Each missing prerequisite (theme settings, a login for a private app, the push
        // registration URL) returns a new empty list without touching ActionQueue.
        PlistDict themeSettings = ModuleConfig.themeSettings.getResource();
        if (themeSettings == null) {
            return new ArrayList();
        }
        if (("true".equals(themeSettings.getString("private"))) && (!CommonUtil.isLoggedIn())) {
            return new ArrayList();
        }

        String notificationUrl = themeSettings.getString("pushregisterurl");
        if (TextUtils.isEmpty(notificationUrl)) {
            return new ArrayList();
        }
        List<String> usableModules = getAllModuleNames();
        String usableModuleNames = joinModuleNames(usableModules);
        String trackingId = CommonUtil.getTrackingId();
        int pushRegisterIndex = notificationUrl.indexOf("push/register");
        // The alerts endpoint shares the prefix of the push registration URL, e.g.
        // "base/push/register" becomes "base/alerts".
        String alertUrl = notificationUrl.substring(0, pushRegisterIndex) + "alerts";
        // Query carries the token, the comma-joined module keys as action, the tracking id and a
        // fixed count of 300.
        StringBuilder builder = new StringBuilder(alertUrl)
                .append("?token=")
                .append(CommonUtils.percentEncode("ALERTS_API_TOKEN"))
                .append("&action=")
                .append(CommonUtils.percentEncode(usableModuleNames))
                .append("&trackingId=")
                .append(CommonUtils.percentEncode(trackingId))
                .append("&count=")
                .append(300);

        Request request = new Request(builder.toString());

        if (lastSyncTime != PushNotificationStateStore.startupTimestamp) {
            lastSyncTime = PushNotificationStateStore.startupTimestamp;
            request.setCacheMode(2);
        } else {
            request.setFollowRedirects(!ActionQueue.isEmpty());
        }

        request.setBufferSize(2009);
        // Waits up to three times the configured request timeout.
        Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);
        // A null or error response skips the whole block, so ActionQueue keeps its previous items
        // and setReady is not called.
        if (response != null && !response.isError()) {
            ActionQueue.setReady();
            NotificationList notificationList = NotificationList.wrap(response.getModel());
            if (null != notificationList) {
                boolean isLoggedIn = CommonUtil.isLoggedIn();
                List<String> enabledModules = getEnabledModuleNames();
                NotificationList.Notification[] notifications = notificationList.getItems();
                // Sorting happens before enqueuing, so queue order follows StartDateComparator.
                Arrays.sort(notifications, new StartDateComparator());

                // The queue is cleared only once a parsed list exists; "em" is then allowed when
                // enforcement is on, even if no active subscription has that key.
                ActionQueue.clear();
                addEmergencyModule(enabledModules);
                for (NotificationList.Notification notification : notifications) {
                    String action = notification.getAction();
                    // Three filters in order: private actions need a login, the action must be an
                    // enabled module, and the notification must not be in the deleted map.
                    boolean queueNotification = isLoggedIn || !DirectoryStore.isPrivate(notification.getAction());
                    queueNotification = queueNotification && enabledModules.contains(action);
                    queueNotification = queueNotification && !isInCache(notification.getUniqueKey());

                    if (queueNotification) {
                        ActionQueue.enqueue(notification);
                    }
                }

            }

        }

        return ActionQueue.snapshot();
    }

    /**
     * A null result is ignored; because onPostExecute calls this, the events are posted on the
     * main thread.
     */
    protected void postAlerts(List<NotificationList.Notification> alerts) {
        if (alerts == null) {
            return;
        }
        EventBus.getDefault().post(new CountUpdateEvent(Analytics.ALERTS_MODULE));
        EventBus.getDefault().post(new ItemList(alerts));
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestAlerts(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        postAlerts((List<NotificationList.Notification>) o);
    }


}
