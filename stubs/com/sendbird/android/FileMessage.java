// Stand-in for the SendBird chat SDK's FileMessage (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a file message, the file's url and who sent it.
package com.sendbird.android;

public class FileMessage extends BaseMessage {

    private final String url;
    private final User sender;

    FileMessage(long messageId, long createdAt, String channelUrl, String url, User sender) {
        super(messageId, createdAt, channelUrl);
        this.url = url;
        this.sender = sender;
    }

    public String getUrl() {
        return url;
    }

    public User getSender() {
        return sender;
    }
}
