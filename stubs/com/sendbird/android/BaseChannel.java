// Stand-in for the SendBird chat SDK's BaseChannel (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a channel with its url, name and messages, all kept in memory by the SendBird stand-in.
// Sending a message stores it in the channel, where the channel's message query finds it.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseChannel {

    public interface SendUserMessageHandler {
        void onSent(UserMessage userMessage, SendBirdException e);
    }

    private final String url;
    private final String name;
    private final long createdAt;
    final List<BaseMessage> messages = Collections.synchronizedList(new ArrayList<BaseMessage>());

    BaseChannel(String url, String name, long createdAt) {
        this.url = url;
        this.name = name;
        this.createdAt = createdAt;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public UserMessage sendUserMessage(String message, final SendUserMessageHandler handler) {
        User sender = SendBird.getCurrentUser();
        if (sender == null) {
            SendBird.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onSent(null, SendBird.notConnected());
                    }
                }
            });
            return null;
        }
        final UserMessage sent = new UserMessage(SendBird.nextMessageId(), System.currentTimeMillis(), url, message, sender);
        messages.add(sent);
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onSent(sent, null);
                }
                SendBird.channelChanged(BaseChannel.this);
            }
        });
        return sent;
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }
}
