/*
 * Lists the channels in HiddenChannelCache inside a NotificationsPanel as one enabled group with a
 * fixed English label, built when the lifecycle reaches ON_START. The two panel actions each call
 * one ChatNotifier method and then finish the activity: loadNotifications syncs the chat cache and
 * clearSelection updates chat state. registerBus is overridden with an empty body, so calls to it
 * made through this class add nothing to the bus.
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

public class ChatHiddenChannelsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsPanel view;
    protected final Activity activity;
    protected final ChatNotifier actions;

    public ChatHiddenChannelsPresenter(final NotificationsPanel view,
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
     * Calls the panel in a fixed order: empty state, refresh, hide loading, then set the items, so
     * the items are handed over last.
     */
    protected void showItems(List<ListItem> items) {
        this.view.showEmpty();
        this.view.refresh();
        this.view.hideLoading();
        this.view.setItems(items);
    }

    @Override
    public void loadNotifications() {
        // The activity is finished as soon as the sync call returns.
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

        // Each subscription is wrapped with true as the second argument.
        for (PushSubscription subscription : HiddenChannelCache.getItems())
            subItems.add(new NotificationItem(subscription, true));

        items.add(new ListItem(subItems) {
            {
                // A literal string rather than a resource, so this label is not localized.
                label = "Hidden Channels";
                enabled = true;
                hidden = true;
                visible = true;
            }
        });

        showItems(items);

    }

}
