package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;

import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps ChatSession in step with the chat service connection.
 */
public class ChatSessionManager {

    /** Stores the session as it is now. */
    public static void persist() {
        ChatSession.store();
    }

    /**
     * After a successful connect: takes the connected user's id, nickname and profile image into
     * the session, stores it and registers this device's push token for the user. Blank values
     * from the service do not replace what the session holds.
     */
    public static void refreshSession() {
        User user = SendBird.getCurrentUser();
        if (user != null) {
            ChatSession.setUserId(user.getUserId());
            if (!CommonUtils.isBlank(user.getNickname())) {
                ChatSession.setNickname(user.getNickname());
            }
            if (!CommonUtils.isBlank(user.getProfileUrl())) {
                ChatSession.setProfileImageUrl(user.getProfileUrl());
            }
            ChatSession.setConnected(true);
        }
        persist();
        ChatHelper.sendPushToken();
    }

    /**
     * True when a chat push is for a channel whose push notifications the user turned off. The
     * channel url is read from the "sendbird" entry of the push data; data without it is not
     * suppressed.
     */
    public static boolean shouldSuppressNotification(Map<String, String> data) {
        String channelUrl = null;
        try {
            JSONObject sendbird = new JSONObject(data.get("sendbird"));
            channelUrl = sendbird.getJSONObject("channel").getString("channel_url");
        } catch (Exception e) {
            return false;
        }
        for (PushSubscription subscription : PushChannelCache.getItems()) {
            if (channelUrl.equals(subscription.getKey())) {
                return !subscription.isPushActive();
            }
        }
        return false;
    }
}
