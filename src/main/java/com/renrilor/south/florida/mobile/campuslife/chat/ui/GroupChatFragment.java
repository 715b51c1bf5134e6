/*
 * Fills in ChannelChatFragment's hooks for group channels: its own handler ids, loading through
 * SendBird's GroupChannel lookup, a usage event for each sent message, and a step after each send.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import com.renrilor.south.florida.mobile.campuslife.chat.ChatConnectionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.UserMessage;

import org.json.JSONObject;

/**
 * Chat in a group channel: a private chat, or a department chat, where the chat server is told
 * who wrote to the department.
 */
public class GroupChatFragment extends ChannelChatFragment {

    public static GroupChatFragment newInstance(String channelUrl) {
        return withChannelUrl(new GroupChatFragment(), channelUrl);
    }

    @Override
    protected String getConnectionHandlerId() {
        return "CONNECTION_HANDLER_GROUP_CHAT";
    }

    @Override
    protected String getChannelHandlerId() {
        return "CHANNEL_HANDLER_GROUP_CHANNEL_CHAT";
    }

    @Override
    protected void loadChannel(String channelUrl, ChannelResult result) {
        // The method reference passes the library's callback straight on to result.onResult.
        GroupChannel.getChannel(channelUrl, result::onResult);
    }

    @Override
    protected ChatUsageCounters.UsageEvent getMessageSentEvent(BaseChannel channel) {
        // A ChatItem wrapper decides the kind, so department messages are counted apart from
        // private ones.
        return new ChatItem(channel).isDeptChat()
                ? ChatUsageCounters.UsageEvent.ChatDepartmentMessageSent
                : ChatUsageCounters.UsageEvent.ChatPrivateMessageSent;
    }

    @Override
    protected void onMessageSent(BaseChannel channel, UserMessage message) {
        JSONObject department = new ChatItem(channel).getDepartment();
        // Only department chats give a department object; for other channels nothing more is sent
        // after a message.
        if (department != null) {
            // The id is null when the department has no "id" entry, and it is passed on as it is.
            ChatConnectionManager.requestDepartmentSender(department.optString("id", null),
                    ChatSession.getUserId(), channel.getUrl());
        }
    }
}
