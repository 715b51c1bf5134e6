/*
 * Builds a one-group list of blocked entries from ChannelListCache and passes it to a
 * ModuleDetailsView when the lifecycle reaches ON_START, then keeps the presenter on the event bus
 * until ON_STOP. Each cached PushSubscription becomes a NotificationItem, and all of them sit
 * under a single ListItem whose label comes from a string resource. Header back or navigation
 * clicks go through isValid, which asks the ChatNotifier to sync the chat cache. The click
 * listener is attached only when the arguments do not carry a true tablet flag, so in that layout
 * header clicks never reach this presenter.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import com.campus.app.core.AppContext;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChannelListCache;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatRowHolder;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsPresenter;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsView;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ChatBlockedMembersMgmtPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {

    private ModuleDetailsView view;
    private ModuleSectionBuilder dataProvider;
    private ChatNotifier actions;
    private LayoutSelector moduleHelper;
    /**
     * May be null; onStart treats a null bundle the same as one without the tablet flag.
     */
    private Bundle arguments;

    public ChatBlockedMembersMgmtPresenterImpl(ModuleDetailsView view,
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
        // The constructor stores whatever notifier it is given, so the null check skips the sync
        // instead of throwing; the method reports false either way.
        if(actions != null)
            actions.syncChatCache();

        return false;

    }

    @Override
    public void onClick(View v) {

        // Both header ids fall through to one case; clicks on any other view id do nothing here.
        switch (v.getId()) {
            case com.renrilor.south.florida.mobile.campuslife.directory.R.id.action_header_navigation_id:
            case com.renrilor.south.florida.mobile.campuslife.directory.R.id.header_button_left_id:
                isValid();
                break;
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        // Capacity 1 because exactly one group is added below.
        List<ListItem> items = new ArrayList<>(1);
        List<NotificationItem> subItems = new ArrayList<>();

        for (PushSubscription subscription : ChannelListCache.getItems())
            subItems.add(new NotificationItem(subscription, true));

        // The anonymous subclass's instance initializer runs right after the ListItem(subItems)
        // constructor, so the label is looked up in the application context at that moment and the
        // flags are set before the item is shown.
        items.add(new ListItem(subItems) {
            {
                label = AppContext.context.getString(com.renrilor.south.florida.mobile.campuslife.directory.R.string.settings_blocked_members_group_label);
                enabled = false;
                hidden = true;
                visible = true;
            }
        });

        // Example: arguments null gives true and the listener is set; flag present and true skips
        // it; flag absent defaults to false and the listener is set.
        if (!(this.arguments != null && arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false)))
            this.view.setClickListener(this);

        this.view.showItems(items);
        // Registration follows showItems, and onStop undoes it, so each start has to be paired
        // with a stop.
        registerBus();

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {

        unregisterBus();

    }

    @Subscribe
    public void onStateChanged(ChatRowHolder.StateChangedEvent event) {

    }
}
