/*
 * Fills in ChannelChatFragment's hooks for open channels: its own handler ids, loading through
 * SendBird's OpenChannel lookup, and one usage event for every sent message.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.OpenChannel;

/**
 * Chat in an open (public) channel.
 */
public class OpenChatFragment extends ChannelChatFragment {

    public static OpenChatFragment newInstance(String channelUrl) {
        return withChannelUrl(new OpenChatFragment(), channelUrl);
    }

    @Override
    protected String getConnectionHandlerId() {
        return "CONNECTION_HANDLER_OPEN_CHAT";
    }

    @Override
    protected String getChannelHandlerId() {
        return "CHANNEL_HANDLER_OPEN_CHANNEL_CHAT";
    }

    @Override
    protected void loadChannel(String channelUrl, ChannelResult result) {
        // Passes the library's callback result straight on to result.onResult.
        OpenChannel.getChannel(channelUrl, result::onResult);
    }

    @Override
    protected ChatUsageCounters.UsageEvent getMessageSentEvent(BaseChannel channel) {
        // Every message sent here counts as public, whatever the channel holds.
        return ChatUsageCounters.UsageEvent.ChatPublicMessageSent;
    }
}
