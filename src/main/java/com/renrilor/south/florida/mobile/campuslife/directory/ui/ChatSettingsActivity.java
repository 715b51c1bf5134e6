/*
 * Hosts the chat settings fragments in one container and keeps the action header title in step
 * with them. The menu is placed once. The activity listens on the event bus between onStart and
 * onStop, and each click event from the menu swaps in a list fragment on the back stack with its
 * own title. Popping back to an empty stack restores the menu title.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatBlockedMembersMgmtFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatHiddenChannelMgmtFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatNotificationsMgmtFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.ChatSettingFragment;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatBlockedMembersClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatHiddenChannelClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatPushNotificationsClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The chat settings on phones: the ChatSettingFragment menu, from which the push notification,
 * hidden channel and blocked member lists open on top (back returns to the menu).
 */
public class ChatSettingsActivity extends AbstractScreen implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_chat_settings);
        setupActionHeader(getString(R.string.settings_chat_label), "", this);
        // After recreation the fragment manager restores the shown fragment, so adding the menu
        // again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.chat_settings_container, new ChatSettingFragment())
                    .commit();
        }
        // Back on the menu puts its title back.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // An empty back stack means the menu is showing again.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setupActionHeader(getString(R.string.settings_chat_label), "", this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are handled only while the activity is started.
        EventBusHelper.registerEventBus(this);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, so no event arrives during or after stopping.
        EventBusHelper.unregisterEventBus(this);
        super.onStop();
    }

    private void showList(Fragment fragment, int title) {
        // The header changes before the commit; the back stack listener restores the menu title
        // when this entry is popped.
        setupActionHeader(getString(title), "", this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_settings_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Delivered on the main thread, where the header and the fragment transactions are changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatPushNotificationsClickEvent(ChatPushNotificationsClickEvent event) {
        showList(new ChatNotificationsMgmtFragment(), R.string.push_notifications_list_label);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatHiddenChannelClickEvent(ChatHiddenChannelClickEvent event) {
        showList(new ChatHiddenChannelMgmtFragment(), R.string.settings_hidden_channels_label);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatBlockedMembersClickEvent(ChatBlockedMembersClickEvent event) {
        showList(new ChatBlockedMembersMgmtFragment(), R.string.blocked_member_list_label);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            // Pops the shown list back to the menu, or closes the activity when the menu is
            // showing.
            onBackPressed();
        }
    }
}
