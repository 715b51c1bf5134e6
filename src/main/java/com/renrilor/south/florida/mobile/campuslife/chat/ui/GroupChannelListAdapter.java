/*
 * Keeps an ordered list of ChatItem rows. Callers replace it with setChannels, move one channel to
 * the top with addChannel, or copy it to and from a static list shared by every instance. Binding
 * builds each row's title, preview and time, and wires the click callbacks to the row. A channel's
 * preview is worked out once and kept by identifier until clearCaches, so a row shows the preview
 * it first got until the caller clears the map.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatDateFormatter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the channel list: name (with the department for a department chat), last message
 * and its time.
 */
public class GroupChannelListAdapter extends RecyclerView.Adapter<GroupChannelListAdapter.ChannelHolder> {

    public interface ChannelClickListener {
        void onChannelClick(ChatItem channel);
    }

    public interface ChannelLongClickListener {
        void onChannelLongClick(ChatItem channel);
    }

    /** The list last shown, kept while the app runs so a new list screen shows it at once. */
    private static final List<ChatItem> savedChannels = new ArrayList<>();

    private final LayoutInflater inflater;
    /**
     * Rows in display order; the position in onBindViewHolder indexes this list.
     */
    private final List<ChatItem> channels = new ArrayList<>();
    /** The last message text of each channel by url, worked out once per bind. */
    private final Map<String, String> previews = new HashMap<>();
    private ChannelClickListener clickListener;
    private ChannelLongClickListener longClickListener;

    public GroupChannelListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItemClickListener(ChannelClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(ChannelLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Copies the entries, so later changes to the caller's list don't change the rows.
     */
    public void setChannels(List<ChatItem> list) {
        channels.clear();
        channels.addAll(list);
        notifyDataSetChanged();
    }

    /** Puts the changed channel at the top, replacing its old row. */
    public void addChannel(BaseChannel channel) {
        // Only group channels are listed; other channel kinds leave the list untouched.
        if (!(channel instanceof GroupChannel)) {
            return;
        }
        // The old row is found by comparing each item's identifier with the channel url. The loop
        // stops at the first match, so only one row is removed.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getIdentifier().equals(channel.getUrl())) {
                channels.remove(i);
                break;
            }
        }
        // For example, rows [A, B, C] become [B', A, C] when B changes, and an unknown channel D
        // gives [D, A, B, C].
        channels.add(0, new ChatItem(channel));
        // The whole list is notified because both a removal and an insert may have happened.
        notifyDataSetChanged();
    }

    public void clearChannels() {
        channels.clear();
        notifyDataSetChanged();
    }

    /** Drops the worked-out row texts, so the next bind reads the channels again. */
    public void clearCaches() {
        previews.clear();
    }

    public void saveChannelsToCache() {
        // Locks the static list because every instance reads and writes it.
        synchronized (savedChannels) {
            savedChannels.clear();
            savedChannels.addAll(channels);
        }
    }

    public void loadChannelsFromCache() {
        synchronized (savedChannels) {
            channels.clear();
            channels.addAll(savedChannels);
        }
        // Notified outside the lock, since only this instance's own list changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelHolder(inflater.inflate(R.layout.list_item_group_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        final ChatItem channel = channels.get(position);
        String name = channel.getName();
        // A label prefixes the name; for example, label "Housing" and name "Help" show as
        // "Housing: Help".
        if (channel.getLabel() != null) {
            name = channel.getLabel() + ": " + name;
        }
        holder.topic.setText(name);
        holder.message.setText(preview(channel));
        holder.date.setText(ChatDateFormatter.formatTimestamp(channel.getTimestamp()));
        // Listeners are set again on each bind because holders get reused for other positions. The
        // lambdas capture this row's channel and read the listener fields at tap time, so
        // listeners set after binding still work.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onChannelClick(channel);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onChannelLongClick(channel);
            }
            // Returning true marks the long press as consumed even with no listener, so no click
            // follows it.
            return true;
        });
    }

    /**
     * The text is a user message's text, a file message's url, or empty otherwise. Empty results
     * are stored too, so channels with no message are not looked up again.
     */
    private String preview(ChatItem channel) {
        // Keyed by identifier, the same value that addChannel compares with the channel url.
        String key = channel.getIdentifier();
        String text = previews.get(key);
        if (text == null) {
            text = "";
            if (channel.getChannel() instanceof GroupChannel) {
                BaseMessage last = ((GroupChannel) channel.getChannel()).getLastMessage();
                if (last instanceof UserMessage) {
                    text = ((UserMessage) last).getMessage();
                } else if (last instanceof FileMessage) {
                    text = ((FileMessage) last).getUrl();
                }
            }
            previews.put(key, text);
        }
        return text;
    }

    /**
     * Finds the three text views once per inflated row, so binding doesn't search the view tree
     * again.
     */
    static class ChannelHolder extends RecyclerView.ViewHolder {
        final TextView topic;
        final TextView message;
        final TextView date;

        ChannelHolder(View itemView) {
            super(itemView);
            topic = (TextView) itemView.findViewById(R.id.text_group_channel_list_topic);
            message = (TextView) itemView.findViewById(R.id.text_group_channel_list_message);
            date = (TextView) itemView.findViewById(R.id.text_group_channel_list_date);
        }
    }
}
