// Stand-in for the SendBird chat SDK's GroupChannel (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a channel of invited members, kept in the SendBird stand-in's memory. A distinct channel is
// reused for the same set of members.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupChannel extends BaseChannel {

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelLeaveHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    final List<User> members = Collections.synchronizedList(new ArrayList<User>());
    private final boolean distinct;

    GroupChannel(String url, String name, long createdAt, boolean distinct) {
        super(url, name, createdAt);
        this.distinct = distinct;
    }

    public static void createChannelWithUserIds(List<String> userIds, boolean isDistinct,
                                                final GroupChannelCreateHandler handler) {
        final User me = SendBird.getCurrentUser();
        if (me == null) {
            SendBird.post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(null, SendBird.notConnected());
                }
            });
            return;
        }
        Set<String> ids = new HashSet<>(userIds);
        ids.add(me.getUserId());
        GroupChannel channel = isDistinct ? SendBird.findDistinctChannel(ids) : null;
        if (channel == null) {
            List<User> users = new ArrayList<>();
            StringBuilder name = new StringBuilder();
            for (String id : ids) {
                User user = SendBird.userFor(id);
                users.add(user);
                if (!id.equals(me.getUserId())) {
                    name.append(name.length() > 0 ? ", " : "").append(user.getNickname().isEmpty() ? id : user.getNickname());
                }
            }
            channel = new GroupChannel(SendBird.newChannelUrl("sendbird_group_channel_"), name.toString(),
                    System.currentTimeMillis(), isDistinct);
            channel.members.addAll(users);
            SendBird.addChannel(channel);
        }
        final GroupChannel result = channel;
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(result, null);
            }
        });
    }

    /** The group channel with the url, if the current user is one of its members. */
    public static void getChannel(String channelUrl, final GroupChannelGetHandler handler) {
        User me = SendBird.getCurrentUser();
        BaseChannel found = SendBird.findChannel(channelUrl);
        final GroupChannel channel = found instanceof GroupChannel && me != null
                && ((GroupChannel) found).hasMember(me.getUserId()) ? (GroupChannel) found : null;
        final SendBirdException error = me == null ? SendBird.notConnected() : channel == null ? SendBird.noChannel() : null;
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(channel, error);
            }
        });
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public List<User> getMembers() {
        synchronized (members) {
            return new ArrayList<>(members);
        }
    }

    boolean isDistinct() {
        return distinct;
    }

    public BaseMessage getLastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    boolean hasMember(String userId) {
        synchronized (members) {
            for (User member : members) {
                if (member.getUserId().equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void leave(final GroupChannelLeaveHandler handler) {
        final User me = SendBird.getCurrentUser();
        if (me != null) {
            synchronized (members) {
                members.remove(me);
            }
        }
        SendBird.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onResult(me == null ? SendBird.notConnected() : null);
                }
                if (me != null) {
                    // Only onChannelChanged is fired here, and only to handlers in this process;
                    // the SendBird SDK also reports a departure to channel handlers through
                    // onUserLeft, which this ChannelHandler does not have.
                    SendBird.channelChanged(GroupChannel.this);
                }
            }
        });
    }
}
