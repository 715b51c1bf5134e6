/*
 * Receives push data messages, decides from their action entry whether the user should see them,
 * and turns each accepted one into a system notification that opens the app. onMessageReceived
 * resolves the action and checks it against DirectoryStore activity, login state and chat
 * suppression, then dispatches to a notify method chosen by action. Most of those build a
 * splash-screen intent through buildIntent, tag it with an action id and hand it to
 * postNotification, which picks a per-action channel and posts under an id hashed from the
 * message's unique key. Chat pushes take their own path to an in-app URI with a time-based id.
 * showNotification and cancelNotification are static entry points that use the same key hashing,
 * so a shown notification can later be replaced or removed.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSessionManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SplashScreen;
import com.renrilor.south.florida.mobile.campuslife.email.store.MuteManager;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for OS-level push notifications
 */
public class FirebaseMessageService extends FirebaseMessagingService {
    /**
     * Cached drawable id for the small status bar icon; 0 is the not-yet-resolved marker that
     * getAlertIcon checks.
     */
    private static int notificationIcon = 0;

    /**
     * Maps a unique key to the integer id used with NotificationManager. Equal keys always give
     * equal ids, so a later notification with the same key replaces the earlier one, and
     * cancelNotification can find it again. A null key throws NullPointerException.
     */
    static int getNotificationKey(String uniqueKey) {
        return uniqueKey.hashCode();
    }

    /**
     * Builds the base launch intent for the splash screen. Callers still add the action id and
     * notification key extras before posting, because postNotification and buildSortKey read the
     * action id back from this intent.
     */
    private Intent buildIntent(String courseId, String uniqueKey) {
        Intent intent = new Intent(this, SplashScreen.class);

        // The course ID can be null
        if (!CommonUtils.isBlank(courseId)) {
            intent.putExtra("com.dub.app.vanilla.push_service_course_id", courseId);
        }

        // The unique key can be null
        if (!CommonUtils.isBlank(uniqueKey)) {
            // The push counter only advances for messages that carry a unique key. A failure there
            // is logged and swallowed, so the notification is still shown.
            intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", uniqueKey);

            // Increment the push counter.
            try {
                NotificationCounter.incrementPushCount(this);
            } catch (Exception ex) {
                Log.e("CampusApp", "GcmMessageListener initNotificationIntent exception:" + Util.exceptionMessage(ex));
            }
        }

        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK makes a tap
        // replace any existing app task with a fresh one that starts at the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.dub.app.refresh", false);

        return intent;
    }

    /**
     * Removes a posted notification by recomputing the same hash id used when it was shown. It
     * takes the application context from Main, so callers need no Context of their own.
     */
    public static void cancelNotification(String uniqueKey) {
        int notificationKey = uniqueKey.hashCode();
        Context context = Main.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(notificationKey);
    }

    /**
     * Posts a notification from outside the service with a caller-supplied context. Unlike
     * postNotification, the title joins the passed title with the app name, and the pending
     * intent's request code comes from the clock. The notification id still comes from the unique
     * key, so reposting the same key replaces the old notification.
     */
    public static void showNotification(Context context, String uniqueKey, String title, String text, String actionId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        // Email notifications are dropped when there is no email account or this message key is
        // muted. Other action ids pass this point unfiltered.
        if ("email".equals(actionId) && (!Util.hasEmailAccount() || MuteManager.isMutedById(uniqueKey)))
            return;

        // Each action id gets its own channel id; for example, action "an" yields an id ending in
        // _an. On Android O and later a notification needs an existing channel, so the channel is
        // created before every post.
        String channelId = String.format("dublabs_channeldublabs_channel_%s", actionId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "campus_channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
        }

        int notificationKey = uniqueKey.hashCode();

        Intent intent = new Intent(context, SplashScreen.class);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", actionId);
        intent.putExtra("com.dub.app.vanilla.push_notification_unique_key", uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.dub.app.refresh", false);

        // Casting the current millis to int gives a request code that varies between calls.
        // Earlier pending intents for this activity are therefore not reused with their older
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getAlertIcon())
                .setContentTitle(title + ":" + context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title + ":" + text).setSummaryText(uniqueKey))
                .setContentText(text)
                .setSubText(uniqueKey)
                .setAutoCancel(true)
                .setSound(alarmNotificationSound)
                .setSortKey(buildSortKey(intent, text))
                .setContentIntent(contentIntent);

        manager.notify(notificationKey, builder.build());
    }

    /**
     * Posts a notification for an intent prepared by one of the notify methods. The channel id and
     * sort key both come from the intent's action id extra, so that extra must be set first. The
     * notification key serves as both the notify id and the pending intent's request code.
     */
    private void postNotification(Intent intent, int notificationKey, String contentTitle, String summaryTitle, String text) {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        String channelId = String.format("dublabs_channeldublabs_channel_%s", intent.getStringExtra("com.dub.app.vanilla.push_service_action_id"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "campus_channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
        }

        // Android matches pending intents by request code and intent, not by extras. Using the
        // notification key therefore keeps taps on notifications with different keys delivering
        // their own extras, and FLAG_ONE_SHOT allows each to be sent once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationKey, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title is only the app name. The action label and message are joined into the content
        // text: label L and text T give "L : T", with the summary title as subtext.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getAlertIcon())
                .setContentTitle(this.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle + " : " + text).setSummaryText(summaryTitle))
                .setContentText(contentTitle + " : " + text)
                .setSubText(summaryTitle)
                .setAutoCancel(true)
                .setSound(alarmNotificationSound)
                .setSortKey(buildSortKey(intent, text))
                .setContentIntent(contentIntent);

        manager.notify(notificationKey, builder.build());
    }

    /**
     * Builds a sort key by concatenating the action id, the course id and part of the lowercased
     * text. For action "an", course "C1" and text "Quiz Posted", the key is "anC1quiz posted". A
     * missing extra is appended as the text null by Java string concatenation, and a null text
     * adds nothing.
     */
    private static String buildSortKey(Intent intent, String text) {
        String result;

        result = "";
        result += intent.getStringExtra("com.dub.app.vanilla.push_service_action_id");
        result += intent.getStringExtra("com.dub.app.vanilla.push_service_course_id");

        if (text != null) {
            if (text.length() <= 16) {
                result += text.toLowerCase();
            } else {
                // Text longer than 16 characters contributes only its first 15; for example, a
                // 20-character text contributes characters 0 to 14.
                result += text.substring(0, 15).toLowerCase();
            }
        }

        return result;
    }

    /**
     * Announcement push, action id "an". As in the other single-action notify methods, the action
     * extra is set after buildIntent and before postNotification. The notify id is also stored in
     * the intent as an extra.
     */
    private void notifyAnnouncement(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "an");
        String contentTitle = getString(R.string.noti_an_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Assignment push, action id "as"; same flow as notifyAnnouncement.
     */
    private void notifyAssignment(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "as");
        String contentTitle = getString(R.string.noti_as_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Handles both directory actions. "dr" takes the dr label, and any other value, including
     * "di", takes the di label. The passed action id is stored unchanged, so each directory action
     * gets its own channel.
     */
    private void notifyDirectoryAction(String message, String courseId, String uniqueKey, String actionId) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", actionId);
        String contentTitle = getString("dr".equals(actionId) ? R.string.noti_dr_action_label : R.string.noti_di_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Bulletin push, action id "bu"; same flow as notifyAnnouncement.
     */
    private void notifyBulletin(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "bu");
        String contentTitle = getString(R.string.noti_bu_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Email push: shown only when an email account exists, push is enabled in PushStore, and this
     * message key is not muted. The checks live here because onMessageReceived skips its directory
     * and login checks for the email action.
     */
    private void notifyEmail(String message, String courseId, String uniqueKey) {
        if (!Util.hasEmailAccount() || !PushStore.isPushEnabled())
            return;

        // Check for individual mute state
        if (MuteManager.isMutedById(uniqueKey))
            return;

        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "email");
        String contentTitle = getString(R.string.email);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Email-message push, action id "em". Unlike notifyEmail, it has no account, push-enabled or
     * mute checks.
     */
    private void notifyEmailMessage(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "em");
        String contentTitle = getString(R.string.noti_em_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Enrollment push, action id "en"; same flow as notifyAnnouncement.
     */
    private void notifyEnrollment(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "en");
        String contentTitle = getString(R.string.noti_en_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * File push, action id "fi"; same flow as notifyAnnouncement.
     */
    private void notifyFile(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "fi");
        String contentTitle = getString(R.string.noti_fi_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Grade push, action id "g"; same flow as notifyAnnouncement.
     */
    private void notifyGrade(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "g");
        String contentTitle = getString(R.string.noti_g_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Homework push, action id "h"; same flow as notifyAnnouncement.
     */
    private void notifyHomework(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "h");
        String contentTitle = getString(R.string.noti_h_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Fallback for any action that passed the filters in onMessageReceived but matched no branch.
     * It always tags the intent "n", so all such pushes share one channel.
     */
    private void notifyNotice(String message, String courseId, String uniqueKey) {
        Intent intent = buildIntent(courseId, uniqueKey);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "n");
        String contentTitle = getString(R.string.noti_n_action_label);
        String summaryTitle = getString(R.string.notifications);

        int notificationKey = uniqueKey.hashCode();
        intent.putExtra("com.dub.app.vanilla.push_notification_key", notificationKey);
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Builds a chat notification from the JSON in the sendbird entry. Only channels whose
     * custom_type is dub_dept produce a notification; any other type, or a payload that fails to
     * parse, returns quietly.
     */
    private void notifyChat(Map<String, String> data) {
        String uri = "inapp://dublabsapi/open?module=ChatModule";
        Intent intent;
        String message, contentTitle, summaryTitle;
        int notificationKey;
        String channelUrl = null, type = null;

        try {
            // Any JSONException, including one from a missing channel, channel_url or custom_type
            // key, leaves type null, and the check below then returns early.
            JSONObject sendbird = new JSONObject(data.get("sendbird"));
            JSONObject channel =  (JSONObject) sendbird.get("channel");
            channelUrl = (String) channel.get("channel_url");
            type = (String) channel.get("custom_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (CommonUtils.isBlank(type) || !"dub_dept".equals(type))
            return;

        // With a channel URL the link gains a channel query parameter, giving
        // ...module=ChatModule&channel=X. Without one, the link opens the chat module with no
        // channel.
        if (!CommonUtils.isBlank(channelUrl))
            uri += "&channel=" + channelUrl;

        // Unlike the other notify methods, this intent is an ACTION_VIEW on the in-app URI rather
        // than the splash screen. It carries no course id, so the course part of its sort key is
        // the text null.
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.dub.app.vanilla.push_service_action_id", "chat");

        // Falls back to a stock chat message when the push's message entry is blank or absent.
        message = data.get("message");
        if (CommonUtils.isBlank(message))
            message = getString(R.string.noti_chat_action_msg);
        contentTitle = getString(R.string.noti_chat_action_label);
        summaryTitle = getString(R.string.chat_notifications);
        // A time-based id gives every chat push its own notification instead of replacing the
        // previous one.
        notificationKey = (int) System.currentTimeMillis();

        // Raises the unread chat count once for each chat notification built.
        ChatHelper.incrementUnreadCount();
        postNotification(intent, notificationKey, contentTitle, summaryTitle, message);
    }

    /**
     * Get the status bar notification alert icon reflect in the customizations
     */
    private static int getAlertIcon() {
        // After the first call this returns the cached id.
        if (notificationIcon != 0)
            return notificationIcon;

        // Default icon, kept when the ic_stat_icon lookup below fails.
        notificationIcon = R.drawable.icon;

        try {
            // Reads ic_stat_icon from the generated R.drawable class by reflection, so a build
            // without that resource falls back to the default icon. getInt(null) reads a static
            // field.
            notificationIcon = R.drawable.class.getField("ic_stat_icon").getInt(null);
        } catch (Exception ignored) {
            Log.e("CampusApp", "GcmMessageListener.getAlertIcon, ic_stat_icon not found:" + ignored.getMessage());
        }

        return notificationIcon;
    }

    /**
     * Returns "chat" when the data has a sendbird entry that parses as a JSON object, and null
     * otherwise. The parsed object is discarded; only whether parsing succeeds matters.
     */
    private String detectChatAction(Map<String, String> data) {
        try {
            if (data.get("sendbird") == null)
                return null;
            new JSONObject(data.get("sendbird"));
            return "chat";
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only data messages are handled, and an empty data map does nothing. The action comes from
     * the action entry, or from detectChatAction when that entry is absent; a message with no
     * resolvable action is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d("CampusApp", "From: " + message.getFrom());
        String action;

        if (message.getData().size() > 0) {
            Log.d("CampusApp", "Message data payload: " + message.getData());

            Map<String, String> data = message.getData();
            action = data.get("action");
            if (action == null)
                action = detectChatAction(data);
            if (action == null) {
                return;
            }

            // The email action skips these filters and is checked inside notifyEmail instead.
            // Other actions must be active in DirectoryStore unless they are chat. Private actions
            // and chat require login, and chat is also dropped when ChatSessionManager asks to
            // suppress it.
            if (!"email".equals(action)) {
                if (!"chat".equals(action) && !DirectoryStore.isActive(action))
                    return;
                if ((DirectoryStore.isPrivate(action) && !CommonUtil.isLoggedIn()) ||
                        ("chat".equals(action) && (!CommonUtil.isLoggedIn() || ChatSessionManager.shouldSuppressNotification(data)))) {
                    return;
                }
            }

            String message_s = data.get("alert");
            String courseId = data.get("courseId");
            String uniqueKey = data.get("uniqueId");
            // A missing uniqueId becomes the empty string, so the hashCode calls downstream do not
            // throw. All such messages then share one notification id and replace one another.
            if (uniqueKey == null)
                uniqueKey = "";

            if ("chat".equals(action)) {
                notifyChat(data);
            } else if ("an".equals(action)) {
                notifyAnnouncement(message_s, courseId, uniqueKey);
            } else if ("as".equals(action)) {
                notifyAssignment(message_s, courseId, uniqueKey);
            } else if ("g".equals(action)) {
                notifyGrade(message_s, courseId, uniqueKey);
            } else if ("di".equals(action) || "dr".equals(action)) {
                notifyDirectoryAction(message_s, courseId, uniqueKey, action);
            } else if ("bu".equals(action)) {
                notifyBulletin(message_s, courseId, uniqueKey);
            } else if ("h".equals(action)) {
                notifyHomework(message_s, courseId, uniqueKey);
            } else if ("fi".equals(action)) {
                notifyFile(message_s, courseId, uniqueKey);
            } else if ("en".equals(action)) {
                notifyEnrollment(message_s, courseId, uniqueKey);
            } else if ("em".equals(action)) {
                notifyEmailMessage(message_s, courseId, uniqueKey);
            } else if ("email".equals(action)) {
                notifyEmail(message_s, courseId, uniqueKey);
            } else {
                notifyNotice(message_s, courseId, uniqueKey);
            }
        }
    }
}
