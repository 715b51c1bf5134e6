/*
 * Shows PushChannelCache entries in a NotificationsPanel as one enabled group with a fixed English
 * label, built at ON_START. Each of the two panel actions calls one ChatNotifier method and then
 * finishes the activity: loadNotifications resets notifications and clearSelection refreshes
 * unread state. registerBus is overridden with an empty body, so registration requested through it
 * does nothing.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.chat.support.PushChannelCache;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.ArrayList;
import java.util.List;

public class ChatNotificationsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsPanel view;
    protected final Activity activity;
    protected final ChatNotifier actions;

    public ChatNotificationsPresenter(final NotificationsPanel view,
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
     * Panel calls run in a set order, with setItems last, after the empty state, refresh and
     * hide-loading calls.
     */
    protected void showItems(List<ListItem> items) {
        this.view.showEmpty();
        this.view.refresh();
        this.view.hideLoading();
        this.view.setItems(items);
    }

    @Override
    public void loadNotifications() {
        // Finishing follows directly after the reset call returns.
        this.actions.resetNotifications();
        this.activity.finish();
    }

    @Override
    public void clearSelection() {
        this.actions.refreshUnread();
        this.activity.finish();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        List<ListItem> items = new ArrayList<>(1);
        List<NotificationItem> subItems = new ArrayList<>();

        // Wraps each push channel with true, unlike the module-details push screen, which passes
        // false.
        for (PushSubscription subscription : PushChannelCache.getItems())
            subItems.add(new NotificationItem(subscription, true));

        items.add(new ListItem(subItems) {
            {
                // Fixed literal label, not read from resources.
                label = "Push Channels";
                enabled = true;
                hidden = true;
                visible = true;
            }
        });

        showItems(items);

    }

}
