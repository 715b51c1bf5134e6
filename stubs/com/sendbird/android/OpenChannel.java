// Stand-in for the SendBird chat SDK's OpenChannel (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a channel anyone can enter, created in the SendBird stand-in's memory.
package com.sendbird.android;

import java.util.List;

public class OpenChannel extends BaseChannel {

    public interface OpenChannelCreateHandler {
        void onResult(OpenChannel openChannel, SendBirdException e);
    }

    public interface OpenChannelGetHandler {
        void onResult(OpenChannel openChannel, SendBirdException e);
    }

    /** The open channel with the url. */
    public static void getChannel(String channelUrl, final OpenChannelGetHandler handler) {
        BaseChannel found = SendBird.findChannel(channelUrl);
        final OpenChannel channel = found instanceof OpenChannel ? (OpenChannel) found : null;
        final SendBirdException error = SendBird.getCurrentUser() == null ? SendBird.notConnected()
                : channel == null ? SendBird.noChannel() : null;
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(error == null ? channel : null, error);
            }
        });
    }

    OpenChannel(String url, String name, long createdAt) {
        super(url, name, createdAt);
    }

    public static void createChannel(String name, String coverUrl, String data, List<User> operators,
                                     final OpenChannelCreateHandler handler) {
        if (SendBird.getCurrentUser() == null) {
            SendBird.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(null, SendBird.notConnected());
                }
            });
            return;
        }
        // The cover url, data and operators are dropped here, while the SendBird SDK keeps them on
        // the created channel for its getCoverUrl, getData and getOperators.
        final OpenChannel channel = new OpenChannel(SendBird.newChannelUrl("sendbird_open_channel_"), name,
                System.currentTimeMillis());
        SendBird.addChannel(channel);
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(channel, null);
            }
        });
    }
}
