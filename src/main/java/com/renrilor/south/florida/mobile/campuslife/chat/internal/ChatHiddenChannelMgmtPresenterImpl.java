/*
 * Shows the channels held in HiddenChannelCache as one group on a ModuleDetailsView, building the
 * list on ON_START and staying registered on the event bus until ON_STOP. Every cached
 * PushSubscription is wrapped in a NotificationItem, and the wrapped items are grouped under a
 * single ListItem labelled from a string resource. Navigation clicks in the header call isValid,
 * which asks the ChatNotifier to sync the chat cache before returning false. When the arguments
 * carry a true tablet flag, no click listener is set, so that path is not reached from this
 * presenter.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.internal;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import com.campus.app.core.AppContext;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.chat.support.HiddenChannelCache;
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

public class ChatHiddenChannelMgmtPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {

    private ModuleDetailsView view;
    private ModuleSectionBuilder dataProvider;
    private ChatNotifier actions;
    private LayoutSelector moduleHelper;
    /**
     * Can be null; a null bundle is handled like one without the tablet flag.
     */
    private Bundle arguments;

    public ChatHiddenChannelMgmtPresenterImpl(ModuleDetailsView view,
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
        // Guards against a null notifier passed to the constructor; without it a header click
        // would throw.
        if(actions != null)
            actions.syncChatCache();

        return false;

    }

    @Override
    public void onClick(View v) {

        // Two header ids share one branch; other ids fall out of the switch untouched.
        switch (v.getId()) {
            case com.renrilor.south.florida.mobile.campuslife.directory.R.id.action_header_navigation_id:
            case com.renrilor.south.florida.mobile.campuslife.directory.R.id.header_button_left_id:
                isValid();
                break;
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

        // Sized for the single group added below.
        List<ListItem> items = new ArrayList<>(1);
        List<NotificationItem> subItems = new ArrayList<>();

        // Each hidden channel is wrapped with true as the second NotificationItem argument, the
        // same value the blocked-members screen uses.
        for (PushSubscription subscription : HiddenChannelCache.getItems())
            subItems.add(new NotificationItem(subscription, true));

        // The instance initializer block sets label and flags right after the ListItem(subItems)
        // constructor, reading the label from the application context.
        items.add(new ListItem(subItems) {
            {
                label = AppContext.context.getString(com.renrilor.south.florida.mobile.campuslife.directory.R.string.settings_hidden_channels_group_label);
                enabled = false;
                hidden = true;
                visible = true;
            }
        });

        // Example: null arguments or a missing flag (default false) attach the listener; a flag
        // set to true leaves clicks unhandled here.
        if (!(this.arguments != null && arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false)))
            this.view.setClickListener(this);

        this.view.showItems(items);
        // Bus registration comes after the list is shown; onStop removes it again.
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
