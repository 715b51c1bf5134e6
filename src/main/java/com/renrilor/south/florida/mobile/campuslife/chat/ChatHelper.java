package com.renrilor.south.florida.mobile.campuslife.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatConnector;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSessionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.support.HiddenChannelCache;
import com.renrilor.south.florida.mobile.campuslife.chat.support.PushChannelCache;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadFailEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.services.MessagingService;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's chat service: sets up the chat SDK from the chat module settings, keeps the chat user
 * connected, loads the user's chat account from the chat server and counts unread chat pushes.
 */
public class ChatHelper {
    /** Where the chat application key is kept once the chat settings delivered it. */
    private static final String API_KEY_PROPERTY = "com.dub.app.vanilla.sendbird_api_key";
    /** Set once the chat server's account record was loaded for the signed-in user. */
    private static final String WHOAMI_PROPERTY = "com.dub.app.vanilla.whoami_app";
    private static final String UNREAD_COUNT_PROPERTY = "com.dub.app.vanilla.chat_unread_count";

    /** The chat properties (colours and texts) from the raw "chat" resource, by name. */
    public static final Map<String, String> userNames = new Hashtable<>();
    /** The channels the user hid, name by chat id. */
    public static final Map<String, String> displayNames = Collections.synchronizedMap(new HashMap<String, String>());
    /** The channels of the last channel list load. */
    public static final List<ChatItem> channels = new CopyOnWriteArrayList<>();

    private static ChatHelper instance;
    private static volatile List<JSONObject> departments = new ArrayList<>();

    private Context context;

    public static synchronized ChatHelper getInstance() {
        if (instance == null) {
            instance = new ChatHelper();
        }
        return instance;
    }

    /** Called once when the app starts. */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        applySettings(this.context);
    }

    /**
     * Takes the chat application key from the chat module settings ("sendbirdApiKey"), or the one
     * stored before, and sets the chat SDK up with it. Without a key the chat stays uninitialized.
     */
    public void applySettings(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        PropertyStore store = PropertyStore.getInstance();
        PlistDict settings = ModuleConfig.defaultSettings == null ? null : ModuleConfig.defaultSettings.getResource();
        String apiKey = settings == null ? null : settings.getString("sendbirdApiKey");
        if (!CommonUtils.isBlank(apiKey)) {
            store.setProperty(API_KEY_PROPERTY, apiKey);
        } else {
            apiKey = store.getProperty(API_KEY_PROPERTY);
        }
        if (!CommonUtils.isBlank(apiKey) && !apiKey.equals(SendBird.getApplicationId())) {
            SendBird.init(apiKey, this.context);
        }
    }

    public static boolean isSendBirdInitialized() {
        return !CommonUtils.isBlank(SendBird.getApplicationId());
    }

    /** Chat shows in the settings when the chat module is configured and set up. */
    public static boolean isChatAvailable() {
        return CommonUtil.isChatEnabled();
    }

    /** True when the entry opens the chat module. */
    public static boolean canChat(LaunchConfig item) {
        return item != null && item.target == DubChannelActivity.class;
    }

    public static boolean hasChatId() {
        return !CommonUtils.isBlank(ChatSession.getUserId());
    }

    /**
     * Connects the stored chat user when no connection is open, so the user stays reachable while
     * no chat screen is showing.
     */
    public void connectInBackground() {
        final String userId = ChatSession.getUserId();
        if (!isSendBirdInitialized() || CommonUtils.isBlank(userId)
                || SendBird.getConnectionState() != SendBird.ConnectionState.CLOSED) {
            return;
        }
        ChatConnector.enterChannel(userId, new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User user, SendBirdException e) {
                if (e != null) {
                    ChatSession.setConnected(false);
                    return;
                }
                ChatSessionManager.refreshSession();
            }
        });
    }

    /** Loads the user's chat account unless it was loaded already. */
    public static void scheduleTokenRefresh() {
        getInstance().fetchCurrentUser();
    }

    /**
     * Asks the chat server for the signed-in user's chat account ("url" + "/user"). The account's
     * chat id and name go into the session, then a WhoamiLoadEvent is posted; a failed request posts an
     * WhoamiLoadFailEvent. Nothing happens when the chat module has no server url.
     */
    public void fetchCurrentUser() {
        PlistDict settings = ModuleConfig.defaultSettings == null ? null : ModuleConfig.defaultSettings.getResource();
        String url = settings == null ? null : settings.getString("url");
        if (CommonUtils.isBlank(url) || !CommonUtil.isLoggedIn()) {
            return;
        }
        new CurrentUserTask(url).executeOnExecutor(TaskExecutor.getExecutor());
    }

    /** After a sign-out: a chat user registered for another account, or for none, is dropped. */
    public static void refreshChatSession() {
        String registered = ChatSession.getRegisteredUserId();
        if (!CommonUtil.isLoggedIn()
                || (!CommonUtils.isBlank(registered) && !registered.equalsIgnoreCase(ChatSession.getAppUserId()))) {
            clearSession(false);
        }
    }

    /** Registers this device's push token for the connected chat user. */
    public static void sendPushToken() {
        String token = MessagingService.getRegistrationToken();
        if (CommonUtils.isBlank(token) || SendBird.getCurrentUser() == null) {
            return;
        }
        SendBird.registerPushTokenForCurrentUser(token, new SendBird.RegisterPushTokenHandler() {
            @Override
            public void onRegistered(SendBirdException e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Disconnects and forgets the chat user (sign-out). With clearAll the hidden and push channel
     * choices are dropped too.
     */
    public static void clearSession(boolean clearAll) {
        ChatConnector.disconnect(null);
        ChatSession.clear();
        PropertyStore.getInstance().setProperty(WHOAMI_PROPERTY, null);
        PropertyStore.getInstance().setProperty(UNREAD_COUNT_PROPERTY, null);
        channels.clear();
        if (clearAll) {
            displayNames.clear();
            for (PushSubscription subscription : HiddenChannelCache.getItems()) {
                HiddenChannelCache.removeChannel(subscription);
            }
            HiddenChannelCache.syncToStore();
            PushChannelCache.replaceChannels(new ArrayList<ChatItem>());
        }
    }

    /** Loads the departments a user can start a chat with. */
    public static void loadUsers() {
        ChatConnectionManager.fetchDepartments(new ChannelListCallback() {
            @Override
            public void onResult(List<JSONObject> items, Exception exception) {
                departments = new ArrayList<>(items);
            }
        });
    }

    /** The departments of the last loadUsers, each with its "id", "name" and "chatId". */
    public static List<JSONObject> getDepartments() {
        return departments;
    }

    /** The number of chat messages pushed since the user last looked at the channel list. */
    public static int getUnreadMessageCount() {
        String count = PropertyStore.getInstance().getProperty(UNREAD_COUNT_PROPERTY);
        try {
            return CommonUtils.isBlank(count) ? 0 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static synchronized void incrementUnreadCount() {
        PropertyStore.getInstance().setProperty(UNREAD_COUNT_PROPERTY, Integer.toString(getUnreadMessageCount() + 1));
    }

    public static void resetUnreadCount() {
        PropertyStore.getInstance().setProperty(UNREAD_COUNT_PROPERTY, null);
    }

    private static class CurrentUserTask extends AsyncTask<Object, Void, Response> {
        private final String url;

        CurrentUserTask(String url) {
            this.url = url;
        }

        @Override
        protected Response doInBackground(Object... params) {
            Request request = new Request((url + "/user").trim(), AuthCredentials.getInstance());
            request.setBufferSize(2009);
            request.setAttempts(2);
            return ResponseStatus.fetchResponse(request, (long) AppConfig.requestTimeout * 3);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Response response) {
            boolean loaded = false;
            if (response != null && !response.isError()) {
                try {
                    com.c.a.courses.Status status = com.c.a.courses.Status.wrap(response.getModel());
                    Hashtable<String, Object> statusTable = (Hashtable<String, Object>) status.get("status");
                    Hashtable<String, Object> userTable = statusTable == null ? null : (Hashtable<String, Object>) statusTable.get("user");
                    if (userTable != null) {
                        String chatId = (String) userTable.get("chatId");
                        if (!CommonUtils.isBlank(chatId)) {
                            ChatSession.setUserId(chatId);
                            ChatSession.setRegisteredUserId(ChatSession.getAppUserId());
                        }
                        String name = (String) userTable.get("name");
                        if (!CommonUtils.isBlank(name)) {
                            ChatSession.setPendingUsername(name);
                        }
                        ChatSession.setChatBlocked("true".equals(String.valueOf(userTable.get("blocked"))));
                    }
                    PropertyStore.getInstance().setProperty(WHOAMI_PROPERTY, ChatSession.getAppUserId());
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            EventBus.getDefault().post(loaded ? new WhoamiLoadEvent() : new WhoamiLoadFailEvent());
        }
    }
}
