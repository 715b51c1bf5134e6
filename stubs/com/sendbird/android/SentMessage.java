// Part of the stand-in for the SendBird chat SDK (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central); no SDK class: what the stand-ins UserMessage and FileMessage share, a message with the
// user who sent it.
package com.sendbird.android;

abstract class SentMessage extends BaseMessage {

    private final User sender;

    SentMessage(long messageId, long createdAt, String channelUrl, User sender) {
        super(messageId, createdAt, channelUrl);
        this.sender = sender;
    }

    public User getSender() {
        return sender;
    }
}
