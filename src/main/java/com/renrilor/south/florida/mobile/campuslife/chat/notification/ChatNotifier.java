package com.renrilor.south.florida.mobile.campuslife.chat.notification;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.support.HiddenChannelCache;
import com.renrilor.south.florida.mobile.campuslife.chat.support.PushChannelCache;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;

/**
 * Applies or drops what the user changed on the chat settings rows. The rows switch the
 * subscriptions of PushChannelCache (push flag) and HiddenChannelCache (active flag) in place and
 * mark them changed.
 */
public class ChatNotifier {
    /** The caches are app-wide, so the screen's context is not needed. */
    public ChatNotifier(Context context) {
    }

    /** Stores the push channel choices. */
    public void resetNotifications() {
        for (PushSubscription subscription : PushChannelCache.getItems()) {
            subscription.setHasPushChanged(false);
        }
        PushChannelCache.syncChannels();
    }

    /** Drops the push channel changes not stored yet, turning each changed switch back. */
    public void refreshUnread() {
        for (PushSubscription subscription : PushChannelCache.getItems()) {
            if (subscription.isHasPushChanged()) {
                subscription.setPushActive(!subscription.isPushActive());
                subscription.setHasPushChanged(false);
            }
        }
    }

    /** Stores the hidden channel choices: a channel switched off is shown in the list again. */
    public void syncChatCache() {
        for (PushSubscription subscription : HiddenChannelCache.getItems()) {
            if (!subscription.isActive()) {
                HiddenChannelCache.removeChannel(subscription);
                ChatHelper.displayNames.remove(subscription.getKey());
            } else {
                subscription.setHasChanged(false);
            }
        }
        HiddenChannelCache.syncToStore();
    }

    /** Drops the hidden channel changes not stored yet, turning each changed switch back. */
    public void updateChatState() {
        for (PushSubscription subscription : HiddenChannelCache.getItems()) {
            if (subscription.isHasChanged()) {
                subscription.setActive(!subscription.isActive());
                subscription.setHasChanged(false);
            }
        }
    }
}
