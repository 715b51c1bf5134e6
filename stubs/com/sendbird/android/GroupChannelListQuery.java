// Stand-in for the SendBird chat SDK's GroupChannelListQuery (com.sendbird.sdk:sendbird-android-sdk,
// not on Maven Central): the current user's group channels, latest activity first, in one page.
package com.sendbird.android;

import java.util.List;

public class GroupChannelListQuery {

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    private boolean loaded;

    GroupChannelListQuery() {
    }

    public boolean hasNext() {
        return !loaded;
    }

    public void next(final GroupChannelListQueryResultHandler handler) {
        final User me = SendBird.getCurrentUser();
        final List<GroupChannel> channels = me == null ? null : SendBird.myGroupChannels(me.getUserId(), loaded);
        loaded = true;
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(channels, me == null ? SendBird.notConnected() : null);
            }
        });
    }
}
