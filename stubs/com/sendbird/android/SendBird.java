// Stand-in for the SendBird chat SDK's SendBird class (com.sendbird.sdk:sendbird-android-sdk, not on
// Maven Central; it talks to SendBird's servers). This one is the chat service itself, in memory: it
// keeps the users, channels and messages of this run, connects a user id at once, and calls handlers
// back on the main thread as the SDK does. There is no server, so no reconnects happen and no messages
// arrive from other devices.
package com.sendbird.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class SendBird {

    public enum ConnectionState {
        CONNECTING, OPEN, CLOSED
    }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public interface RegisterPushTokenHandler {
        void onRegistered(SendBirdException e);
    }

    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onChannelChanged(BaseChannel channel) {
        }

        public void onChannelHidden(GroupChannel channel) {
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<String, BaseChannel> CHANNELS = new LinkedHashMap<>();
    private static final Map<String, ConnectionHandler> CONNECTION_HANDLERS = new LinkedHashMap<>();
    private static final Map<String, ChannelHandler> CHANNEL_HANDLERS = new LinkedHashMap<>();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private static String applicationId;
    private static User currentUser;
    private static ConnectionState connectionState = ConnectionState.CLOSED;
    private static boolean autoBackgroundDetection = true;

    private SendBird() {
    }

    public static synchronized boolean init(String appId, Context context) {
        applicationId = appId;
        return true;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }

    public static void connect(String userId, final ConnectHandler handler) {
        final User user;
        final SendBirdException error;
        synchronized (SendBird.class) {
            if (applicationId == null) {
                user = null;
                error = new SendBirdException("Application ID is not set. Initialize SendBird class.",
                        SendBirdException.ERR_INITIALIZATION);
            } else if (userId == null || userId.isEmpty()) {
                user = null;
                error = new SendBirdException("Invalid user id.", SendBirdException.ERR_INVALID_PARAMETER);
            } else {
                user = userFor(userId);
                currentUser = user;
                connectionState = ConnectionState.OPEN;
                error = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onConnected(user, error);
                }
            }
        });
    }

    public static void disconnect(final DisconnectHandler handler) {
        synchronized (SendBird.class) {
            currentUser = null;
            connectionState = ConnectionState.CLOSED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onDisconnected();
                }
            }
        });
    }

    public static synchronized ConnectionState getConnectionState() {
        return connectionState;
    }

    public static synchronized User getCurrentUser() {
        return currentUser;
    }

    /**
     * The flag is only stored and nothing here reads it, unlike the SendBird SDK, where true makes
     * it disconnect when the app goes to the background and reconnect when it comes back.
     */
    public static synchronized void setAutoBackgroundDetection(boolean autoDetect) {
        autoBackgroundDetection = autoDetect;
    }

    /**
     * Handlers are kept by identifier but none of their methods is ever called here, whereas the
     * SDK calls them as it loses and regains its connection.
     */
    public static synchronized void addConnectionHandler(String identifier, ConnectionHandler handler) {
        CONNECTION_HANDLERS.put(identifier, handler);
    }

    public static synchronized void removeConnectionHandler(String identifier) {
        CONNECTION_HANDLERS.remove(identifier);
    }

    public static synchronized void addChannelHandler(String identifier, ChannelHandler handler) {
        CHANNEL_HANDLERS.put(identifier, handler);
    }

    public static synchronized void removeChannelHandler(String identifier) {
        CHANNEL_HANDLERS.remove(identifier);
    }

    public static void updateCurrentUserInfo(String nickname, String profileUrl, final UserInfoUpdateHandler handler) {
        final SendBirdException error;
        synchronized (SendBird.class) {
            if (currentUser == null) {
                error = notConnected();
            } else {
                if (nickname != null) {
                    currentUser.nickname = nickname;
                }
                if (profileUrl != null) {
                    currentUser.profileUrl = profileUrl;
                }
                error = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onUpdated(error);
                }
            }
        });
    }

    /** Keeps the device's push token on the current user; there is no server to push from. */
    public static void registerPushTokenForCurrentUser(String token, final RegisterPushTokenHandler handler) {
        final SendBirdException error;
        synchronized (SendBird.class) {
            if (currentUser == null) {
                error = notConnected();
            } else {
                currentUser.pushToken = token;
                error = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onRegistered(error);
                }
            }
        });
    }

    /** The image stays where it is; the profile url points at the file. */
    public static void updateCurrentUserInfoWithProfileImage(String nickname, File profileImage,
                                                             UserInfoUpdateHandler handler) {
        updateCurrentUserInfo(nickname, profileImage != null ? Uri.fromFile(profileImage).toString() : null, handler);
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    static SendBirdException notConnected() {
        return new SendBirdException("Connection must be made before you send message.",
                SendBirdException.ERR_CONNECTION_REQUIRED);
    }

    static synchronized User userFor(String userId) {
        User user = USERS.get(userId);
        if (user == null) {
            user = new User(userId);
            USERS.put(userId, user);
        }
        return user;
    }

    static long nextMessageId() {
        return MESSAGE_IDS.incrementAndGet();
    }

    static String newChannelUrl(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static synchronized void addChannel(BaseChannel channel) {
        CHANNELS.put(channel.getUrl(), channel);
    }

    static synchronized BaseChannel findChannel(String url) {
        return url == null ? null : CHANNELS.get(url);
    }

    static SendBirdException noChannel() {
        return new SendBirdException("Channel not found.", SendBirdException.ERR_CHANNEL_NOT_FOUND);
    }

    static synchronized GroupChannel findDistinctChannel(Set<String> memberIds) {
        for (BaseChannel channel : CHANNELS.values()) {
            if (channel instanceof GroupChannel && ((GroupChannel) channel).isDistinct()) {
                GroupChannel group = (GroupChannel) channel;
                List<User> members = group.getMembers();
                if (members.size() == memberIds.size()) {
                    boolean same = true;
                    for (User member : members) {
                        same &= memberIds.contains(member.getUserId());
                    }
                    if (same) {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /** The user's group channels, latest message (or creation) first; empty after the first page. */
    static synchronized List<GroupChannel> myGroupChannels(String userId, boolean afterFirstPage) {
        List<GroupChannel> mine = new ArrayList<>();
        if (afterFirstPage) {
            return mine;
        }
        for (BaseChannel channel : CHANNELS.values()) {
            if (channel instanceof GroupChannel && ((GroupChannel) channel).hasMember(userId)) {
                mine.add((GroupChannel) channel);
            }
        }
        Collections.sort(mine, new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel a, GroupChannel b) {
                return Long.compare(lastActivity(b), lastActivity(a));
            }
        });
        return mine;
    }

    private static long lastActivity(GroupChannel channel) {
        BaseMessage last = channel.getLastMessage();
        return last != null ? last.getCreatedAt() : channel.getCreatedAt();
    }

    /** Tells every channel handler that the channel changed (a message was sent, a member left). */
    static void channelChanged(BaseChannel channel) {
        List<ChannelHandler> handlers;
        synchronized (SendBird.class) {
            handlers = new ArrayList<>(CHANNEL_HANDLERS.values());
        }
        for (ChannelHandler handler : handlers) {
            handler.onChannelChanged(channel);
        }
    }
}
