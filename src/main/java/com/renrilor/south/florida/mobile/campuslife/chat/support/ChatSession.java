package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;

/**
 * The chat user of this device: the chat user id the chat server issued, its nickname and profile
 * image, what the chat server said about the account, and whether the chat service is connected.
 * The values are read from PropertyStore on first use and each setter writes its value back; store()
 * (ChatSessionManager.persist) writes them all. The connected state is never stored, since a
 * connection does not outlive the process.
 */
public class ChatSession {
    private static final String USER_ID = "com.dub.app.vanilla.chat_user_id";
    private static final String NICKNAME = "com.dub.app.vanilla.chat_nickname";
    private static final String PROFILE_URL = "com.dub.app.vanilla.chat_profile_url";
    private static final String PENDING_USERNAME = "com.dub.app.vanilla.chat_pending_username";
    private static final String REGISTERED_USER_ID = "com.dub.app.vanilla.chat_registered_user_id";
    private static final String BLOCKED = "com.dub.app.vanilla.chat_blocked";
    private static final String DISTINCT = "com.dub.app.vanilla.chat_distinct";

    private static final Object lock = new Object();
    private static boolean loaded;
    private static String userId;
    private static String nickname;
    private static String profileImageUrl;
    private static String pendingUsername;
    private static String registeredUserId;
    private static boolean chatBlocked;
    private static boolean distinct = true;
    private static boolean connected;

    private static void load() {
        synchronized (lock) {
            if (loaded) {
                return;
            }
            PropertyStore store = PropertyStore.getInstance();
            userId = store.getProperty(USER_ID);
            nickname = store.getProperty(NICKNAME);
            profileImageUrl = store.getProperty(PROFILE_URL);
            pendingUsername = store.getProperty(PENDING_USERNAME);
            registeredUserId = store.getProperty(REGISTERED_USER_ID);
            chatBlocked = "true".equals(store.getProperty(BLOCKED));
            // A group channel is distinct unless the user turned it off.
            distinct = !"false".equals(store.getProperty(DISTINCT));
            loaded = true;
        }
    }

    /** Writes the values to PropertyStore; a null value removes its property. */
    static void store() {
        load();
        synchronized (lock) {
            PropertyStore store = PropertyStore.getInstance();
            store.setProperty(USER_ID, userId);
            store.setProperty(NICKNAME, nickname);
            store.setProperty(PROFILE_URL, profileImageUrl);
            store.setProperty(PENDING_USERNAME, pendingUsername);
            store.setProperty(REGISTERED_USER_ID, registeredUserId);
            store.setProperty(BLOCKED, String.valueOf(chatBlocked));
            store.setProperty(DISTINCT, String.valueOf(distinct));
        }
    }

    /** Forgets the chat user, in memory and in PropertyStore. */
    public static void clear() {
        synchronized (lock) {
            userId = null;
            nickname = null;
            profileImageUrl = null;
            pendingUsername = null;
            registeredUserId = null;
            chatBlocked = false;
            distinct = true;
            connected = false;
            loaded = true;
        }
        store();
    }

    /** The chat user id, the one the chat service is connected with; null before registration. */
    public static String getUserId() {
        load();
        return userId;
    }

    public static void setUserId(String value) {
        load();
        userId = value;
        PropertyStore.getInstance().setProperty(USER_ID, value);
    }

    /** The user name of the signed-in app account, from which the chat server derives the chat id. */
    public static String getAppUserId() {
        return AuthCredentials.getInstance().getName();
    }

    /** The app account the chat user was registered for. */
    public static String getRegisteredUserId() {
        load();
        return registeredUserId;
    }

    public static void setRegisteredUserId(String value) {
        load();
        registeredUserId = value;
        PropertyStore.getInstance().setProperty(REGISTERED_USER_ID, value);
    }

    public static String getNickname() {
        load();
        return nickname;
    }

    public static void setNickname(String value) {
        load();
        nickname = value;
        PropertyStore.getInstance().setProperty(NICKNAME, value);
    }

    /** The name the chat server suggests for a user who has no chat profile yet. */
    public static String getPendingUsername() {
        load();
        return pendingUsername;
    }

    public static void setPendingUsername(String value) {
        load();
        pendingUsername = value;
        PropertyStore.getInstance().setProperty(PENDING_USERNAME, value);
    }

    public static String getProfileImageUrl() {
        load();
        return profileImageUrl;
    }

    public static void setProfileImageUrl(String value) {
        load();
        profileImageUrl = value;
        PropertyStore.getInstance().setProperty(PROFILE_URL, value);
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean value) {
        connected = value;
    }

    /** True when the chat server has blocked this user from chatting. */
    public static boolean isChatBlocked() {
        load();
        return chatBlocked;
    }

    public static void setChatBlocked(boolean value) {
        load();
        chatBlocked = value;
        PropertyStore.getInstance().setProperty(BLOCKED, String.valueOf(value));
    }

    /** Chat needs a signed-in app account, since the chat user is registered for it. */
    public static boolean isChatAllowed() {
        return CommonUtil.isLoggedIn();
    }

    /** Whether a new group channel with the same members reuses the existing one. */
    public static boolean isDistinct() {
        load();
        return distinct;
    }

    public static void setDistinct(boolean value) {
        load();
        distinct = value;
        PropertyStore.getInstance().setProperty(DISTINCT, String.valueOf(value));
    }
}
