/*
 * Fills a NotificationsPanel on ON_START with one enabled group built from HiddenChannelCache,
 * labelled with a string resource read through the host activity. Each of the two panel actions
 * calls one ChatNotifier method and then finishes the activity: loadNotifications syncs the chat
 * cache and clearSelection updates chat state. registerBus is overridden with an empty body, so
 * calls to it add nothing to the event bus.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.chat.support.HiddenChannelCache;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsPanel view;
    protected final Activity activity;
    protected final ChatNotifier actions;

    public ChatSettingsPresenter(final NotificationsPanel view,
            final Activity activity, final ChatNotifier actions) {

        super();

        this.view = view;
        this.activity = activity;
        this.actions = actions;

    }

    @Override
    protected void registerBus() {

        // we do not need to do anything if bus registering is needed

    }

    /**
     * Sets the panel state in order: empty view, refresh, hide loading, then the items last.
     */
    protected void showItems(List<ListItem> items) {
        this.view.showEmpty();
        this.view.refresh();
        this.view.hideLoading();
        this.view.setItems(items);
    }

    @Override
    public void loadNotifications() {
        // Activity finishes right after the cache sync returns.
        this.actions.syncChatCache();
        this.activity.finish();
    }

    @Override
    public void clearSelection() {
        this.actions.updateChatState();
        this.activity.finish();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        List<ListItem> items = new ArrayList<>(1);
        List<NotificationItem> subItems = new ArrayList<>();

        // Same source cache and the same true argument as the hidden-channels presenter.
        for (PushSubscription subscription : HiddenChannelCache.getItems())
            subItems.add(new NotificationItem(subscription, true));

        items.add(new ListItem(subItems) {
            {
                // ChatSettingsPresenter.this reaches the outer activity field from inside the
                // anonymous ListItem's initializer.
                label = ChatSettingsPresenter.this.activity.getString(com.renrilor.south.florida.mobile.campuslife.directory.R.string.settings_chat_label);
                enabled = true;
                hidden = true;
                visible = true;
            }
        });

        showItems(items);

    }

}
