package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.os.Bundle;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;

/**
 * Screen for the chat push channels: ChatNotificationsManagementFragment with its apply and
 * cancel buttons, each of which closes the screen.
 */
public class ChatNotificationManagementScreen extends AbstractScreen implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_chat_notification_mgmt);
        setupActionHeader(getString(R.string.push_notifications_list_label), "", this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.chat_notification_mgmt_container, new ChatNotificationsManagementFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            onBackPressed();
        }
    }
}
