// Stand-in for the SendBird chat SDK's UserMessage (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a text message and who sent it.
package com.sendbird.android;

public class UserMessage extends SentMessage {

    private final String message;

    UserMessage(long messageId, long createdAt, String channelUrl, String message, User sender) {
        super(messageId, createdAt, channelUrl, sender);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
