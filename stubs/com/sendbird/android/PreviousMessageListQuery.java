// Stand-in for the SendBird chat SDK's PreviousMessageListQuery (com.sendbird.sdk:sendbird-android-sdk,
// not on Maven Central): pages back through a channel's messages, newest page first.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviousMessageListQuery {

    public interface MessageListQueryResult {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    private final BaseChannel channel;
    /** How many of the channel's newest messages earlier pages have returned. */
    private int loaded;

    PreviousMessageListQuery(BaseChannel channel) {
        this.channel = channel;
    }

    /** Loads up to limit messages older than the ones already loaded; reverse puts the newest first. */
    public void load(int limit, boolean reverse, final MessageListQueryResult handler) {
        final List<BaseMessage> page;
        synchronized (channel.messages) {
            int end = Math.max(0, channel.messages.size() - loaded);
            int start = Math.max(0, end - limit);
            page = new ArrayList<>(channel.messages.subList(start, end));
            loaded += page.size();
        }
        if (reverse) {
            Collections.reverse(page);
        }
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(page, null);
            }
        });
    }
}
