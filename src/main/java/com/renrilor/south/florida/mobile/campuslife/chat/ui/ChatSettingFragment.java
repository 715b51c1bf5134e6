package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.events.ChatBlockedMembersClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatHiddenChannelClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatPushNotificationsClickEvent;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ChatProfileActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The chat settings menu: the chat profile, and the push notification, hidden channel and blocked
 * member lists. A list row posts its event (ChatPushNotificationsClickEvent, ChatHiddenChannelClickEvent, ChatBlockedMembersClickEvent) for the settings
 * screen hosting this menu to show the list.
 */
public class ChatSettingFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would add it twice.
        View rootView = inflater.inflate(R.layout.fragment_chat_settings, container, false);
        bindRow(rootView, R.id.chat_settings_profile, R.string.chat_settings_profile_label);
        bindRow(rootView, R.id.chat_settings_push_notifications, R.string.push_notifications_list_label);
        bindRow(rootView, R.id.chat_settings_hidden_channels, R.string.settings_hidden_channels_label);
        bindRow(rootView, R.id.chat_settings_blocked_members, R.string.blocked_member_list_label);
        return rootView;
    }

    /**
     * Each row id must name a TextView in fragment_chat_settings; a missing id gives null and a
     * NullPointerException, and another view type fails the cast.
     */
    private void bindRow(View rootView, int id, int label) {
        TextView row = (TextView) rootView.findViewById(id);
        row.setText(label);
        row.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id; clicks from any other id do nothing.
        int id = v.getId();
        if (id == R.id.chat_settings_profile) {
            Intent intent = new Intent(getActivity(), ChatProfileActivity.class);
            // The profile screen gets the same label as the row that opened it.
            intent.putExtra("com.dub.app.banner_title", getString(R.string.chat_settings_profile_label));
            startActivity(intent);
        } else if (id == R.id.chat_settings_push_notifications) {
            // Posted on the default bus; if nothing subscribes to this type, the click has no
            // effect.
            EventBus.getDefault().post(new ChatPushNotificationsClickEvent());
        } else if (id == R.id.chat_settings_hidden_channels) {
            EventBus.getDefault().post(new ChatHiddenChannelClickEvent());
        } else if (id == R.id.chat_settings_blocked_members) {
            EventBus.getDefault().post(new ChatBlockedMembersClickEvent());
        }
    }
}
