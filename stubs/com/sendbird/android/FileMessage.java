// Stand-in for the SendBird chat SDK's FileMessage (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a file message, the file's url and who sent it.
package com.sendbird.android;

public class FileMessage extends SentMessage {

    private final String url;

    FileMessage(long messageId, long createdAt, String channelUrl, String url, User sender) {
        super(messageId, createdAt, channelUrl, sender);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
