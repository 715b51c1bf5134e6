// Stand-in for the SendBird chat SDK's BaseMessage (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a message sent in a channel.
package com.sendbird.android;

public abstract class BaseMessage {

    private final long messageId;
    private final long createdAt;
    private final String channelUrl;

    BaseMessage(long messageId, long createdAt, String channelUrl) {
        this.messageId = messageId;
        this.createdAt = createdAt;
        this.channelUrl = channelUrl;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getChannelUrl() {
        return channelUrl;
    }
}
