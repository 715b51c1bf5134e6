/*
 * A single process-wide subscriber on the default EventBus that reacts to login, logout and
 * push-token events. It re-registers with the messaging service and updates chat and email state.
 * Nothing is received until register() has been called on the instance.
 */
package com.renrilor.south.florida.mobile.campuslife.services;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.PushTokenChangedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedInEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.email.EmailServices;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SessionEventHandler {

    private static SessionEventHandler instance = null;
    private SessionEventHandler() {

    }

    /**
     * Creates the instance lazily on the first call and returns that same object on later calls,
     * so register() and the subscriptions refer to one object.
     */
    public static SessionEventHandler getInstance() {
        if (instance == null) {
            instance = new SessionEventHandler();
        }
        return instance;
    }

    public void register() {
        // EventBus throws if the same subscriber registers twice, so this check makes repeated
        // register() calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onLoggedInEvent(final LoggedInEvent event) {
        // Resets the startup timestamp at each login, before messaging registration and the chat
        // token refresh start.
        PushNotificationStateStore.startupTimestamp = System.currentTimeMillis();
        MessagingService.registerWithDefaults();
        ChatHelper.scheduleTokenRefresh();
    }

    /**
     * Reached through LoggedOutEvent. It re-registers the token, refreshes chat and resets email state.
     */
    @Subscribe
    public void onLoggedOutEvent(final LoggedOutEvent event) {
        MessagingService.registerToken(true);
        ChatHelper.refreshChatSession();
        EmailServices.reset();
    }

    @Subscribe
    public void onPushTokenChangedEvent(final PushTokenChangedEvent event) {
        // A new push token triggers messaging registration with defaults, and then the token is
        // handed to chat.
        MessagingService.registerWithDefaults();
        ChatHelper.sendPushToken();
    }
}
