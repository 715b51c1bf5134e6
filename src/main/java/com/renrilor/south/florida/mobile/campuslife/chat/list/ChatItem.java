package com.renrilor.south.florida.mobile.campuslife.chat.list;

import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChannelComparators;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChannelListCache;
import com.renrilor.south.florida.mobile.campuslife.chat.support.PushChannelCache;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One entry of the channel list: a group channel (the user's private and department chats) or an
 * open channel. A group channel with a department's chat user among its members is a department
 * chat.
 */
public class ChatItem {
    private final BaseChannel channel;

    public ChatItem(BaseChannel channel) {
        this.channel = channel;
    }

    public BaseChannel getChannel() {
        return channel;
    }

    /** True for a group channel, which has members to chat with; false for an open channel. */
    public boolean hasChatEntity() {
        return channel instanceof GroupChannel;
    }

    /** The channel url, the key under which the channel is hidden or has push turned off. */
    public String getChatId() {
        return channel.getUrl();
    }

    /** The channel url the chat screens open. */
    public String getIdentifier() {
        return channel.getUrl();
    }

    public String getName() {
        return channel.getName();
    }

    /** The department's name for a department chat, otherwise null. */
    public String getLabel() {
        JSONObject department = getDepartment();
        return department == null ? null : department.optString("name", null);
    }

    /** "department", "private" or "public"; the list is sorted by it first. */
    public String getType() {
        if (!hasChatEntity()) {
            return "public";
        }
        return isDeptChat() ? "department" : "private";
    }

    public boolean isDeptChat() {
        return getDepartment() != null;
    }

    /** The department whose chat user is a member of this group channel, or null. */
    public JSONObject getDepartment() {
        if (!hasChatEntity()) {
            return null;
        }
        List<User> members = ((GroupChannel) channel).getMembers();
        for (JSONObject department : ChatHelper.getDepartments()) {
            String chatId = department.optString("chatId", null);
            for (User member : members) {
                if (chatId != null && chatId.equals(member.getUserId())) {
                    return department;
                }
            }
        }
        return null;
    }

    /** When the channel last had a message, or was created. */
    public long getTimestamp() {
        if (channel instanceof GroupChannel) {
            BaseMessage last = ((GroupChannel) channel).getLastMessage();
            if (last != null) {
                return last.getCreatedAt();
            }
        }
        return channel.getCreatedAt();
    }

    /** Leaves a group channel; an open channel is not left, and the handler hears nothing. */
    public void leave(GroupChannel.GroupChannelLeaveHandler handler) {
        if (channel instanceof GroupChannel) {
            ((GroupChannel) channel).leave(handler);
        }
    }

    public static ListLoader newListLoader() {
        return new ListLoader();
    }

    public interface ListCallback {
        /** list is null when e is set. */
        void onResult(List<ChatItem> list, SendBirdException e);
    }

    /**
     * Loads the user's group channels. All of them become ChatHelper.channels and the push channel
     * list; the callback gets the ones not hidden, sorted for display.
     */
    public static class ListLoader {
        private final GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();

        public void start(final ListCallback callback) {
            final List<GroupChannel> loaded = new ArrayList<>();
            query.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
                @Override
                @SuppressWarnings("unchecked")
                public void onResult(List<GroupChannel> groupChannels, SendBirdException e) {
                    if (e != null) {
                        callback.onResult(null, e);
                        return;
                    }
                    loaded.addAll(groupChannels);
                    if (query.hasNext()) {
                        query.next(this);
                        return;
                    }
                    ChannelListCache.setSessions(loaded);
                    List<ChatItem> all = new ArrayList<>();
                    for (GroupChannel groupChannel : loaded) {
                        all.add(new ChatItem(groupChannel));
                    }
                    ChatHelper.channels.clear();
                    ChatHelper.channels.addAll(all);
                    PushChannelCache.replaceChannels(all);

                    List<ChatItem> shown = new ArrayList<>();
                    for (ChatItem item : all) {
                        if (!ChatHelper.displayNames.containsKey(item.getChatId())) {
                            shown.add(item);
                        }
                    }
                    Collections.sort(shown, new ChannelComparators.ChannelComparator());
                    // The user is looking at the channels now.
                    ChatHelper.resetUnreadCount();
                    callback.onResult(shown, null);
                }
            });
        }
    }
}
