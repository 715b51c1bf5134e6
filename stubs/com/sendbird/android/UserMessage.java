// Stand-in for the SendBird chat SDK's UserMessage (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a text message and who sent it.
package com.sendbird.android;

public class UserMessage extends BaseMessage {

    private final String message;
    private final User sender;

    UserMessage(long messageId, long createdAt, String channelUrl, String message, User sender) {
        super(messageId, createdAt, channelUrl);
        this.message = message;
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    public User getSender() {
        return sender;
    }
}
