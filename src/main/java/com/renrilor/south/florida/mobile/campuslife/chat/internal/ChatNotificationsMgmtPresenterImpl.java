/*
 * Shows the push channels from PushChannelCache as one group on a ModuleDetailsView, building the
 * list on ON_START and registering on the event bus until ON_STOP. Each cached PushSubscription
 * becomes a NotificationItem created with false as its second argument, unlike the blocked and
 * hidden screens, which pass true. Header navigation clicks call isValid, which asks the
 * ChatNotifier to reset notifications. The listener for those clicks is set only when the
 * arguments lack a true tablet flag.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import com.campus.app.core.AppContext;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.chat.support.PushChannelCache;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsPresenter;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsView;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ui.ModuleDetailsRowHolder;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChatNotificationsMgmtPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {

    private ModuleDetailsView view;
    private ModuleSectionBuilder dataProvider;
    private ChatNotifier actions;
    private LayoutSelector moduleHelper;
    /**
     * Null is allowed; onStart then treats the screen as non-tablet.
     */
    private Bundle arguments;

    public ChatNotificationsMgmtPresenterImpl(ModuleDetailsView view,
            Bundle arguments,
            ModuleSectionBuilder dataProvider,
            ChatNotifier actions,
            LayoutSelector moduleHelper) {

        super();

        this.view = view;
        this.arguments = arguments;
        this.dataProvider = dataProvider;
        this.actions = actions;
        this.moduleHelper = moduleHelper;

    }

    @Override
    public boolean isValid() {
        // Null check keeps a header click from throwing when no notifier was supplied; false is
        // returned in both cases.
        if(actions != null)
            actions.resetNotifications();

        return false;

    }

    @Override
    public void onClick(View v) {

        // Both header buttons share one branch; every other id is ignored.
        switch (v.getId()) {
            case com.renrilor.south.florida.mobile.campuslife.directory.R.id.action_header_navigation_id:
            case com.renrilor.south.florida.mobile.campuslife.directory.R.id.header_button_left_id:
                isValid();
                break;
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        List<ListItem> items = new ArrayList<>(1);
        List<NotificationItem> subItems = new ArrayList<>();

        // Second argument is false here, whereas the other chat list screens pass true.
        for (PushSubscription subscription : PushChannelCache.getItems())
            subItems.add(new NotificationItem(subscription, false));

        // Instance initializer sets the resource label and the flags immediately after the
        // ListItem(subItems) constructor.
        items.add(new ListItem(subItems) {
            {
                label = AppContext.context.getString(com.renrilor.south.florida.mobile.campuslife.directory.R.string.settings_push_channels_group_label);
                enabled = false;
                hidden = true;
                visible = true;
            }
        });

        // Example: arguments null gives true and the listener is set; tablet flag true skips it;
        // missing flag reads as false and the listener is set.
        if (!(this.arguments != null && arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false)))
            this.view.setClickListener(this);

        this.view.showItems(items);
        // Registered after the list is shown; the ON_STOP handler unregisters it.
        registerBus();

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {

        unregisterBus();

    }

    @Subscribe
    public void onStateChanged(ModuleDetailsRowHolder.RowCheckedEvent event) {
    }

}
