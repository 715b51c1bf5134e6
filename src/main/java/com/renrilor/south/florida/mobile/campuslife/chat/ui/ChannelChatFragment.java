package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatConnectionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatViewCallbacks;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatConnector;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatDateFormatter;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatThemeColors;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.PreviousMessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one channel, newest at the bottom, with a field to send a text message. A long
 * press on another user's message offers to report it, when the chat settings name recipients for
 * abuse reports. The host activity (a ChatViewCallbacks) shows the channel name as its title while
 * this screen is open.
 */
public abstract class ChannelChatFragment extends Fragment {
    protected static final String ARG_CHANNEL_URL = "CHANNEL_URL";
    private static final int PAGE_SIZE = 30;

    private final List<BaseMessage> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private EditText messageInput;
    private BaseChannel channel;
    private PreviousMessageListQuery messageQuery;

    /** Identifier of the connection handler this screen registers while it is resumed. */
    protected abstract String getConnectionHandlerId();

    /** Identifier of the channel handler this screen registers while it is resumed. */
    protected abstract String getChannelHandlerId();

    /** Looks the channel with the url up. */
    protected abstract void loadChannel(String channelUrl, ChannelResult result);

    /** The usage counter a sent text message counts towards. */
    protected abstract ChatUsageCounters.UsageEvent getMessageSentEvent(BaseChannel channel);

    /** Called after a message was sent in the channel. */
    protected void onMessageSent(BaseChannel channel, UserMessage message) {
    }

    protected interface ChannelResult {
        void onResult(BaseChannel channel, SendBirdException e);
    }

    /** Gives the fragment the url of the channel it shows and returns it. */
    protected static <F extends ChannelChatFragment> F withChannelUrl(F fragment, String channelUrl) {
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_URL, channelUrl);
        fragment.setArguments(args);
        return fragment;
    }

    protected String getChannelUrl() {
        return getArguments() == null ? null : getArguments().getString(ARG_CHANNEL_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_channel, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_chat_channel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // The list holds the newest message first and shows it at the bottom.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        messageInput = (EditText) rootView.findViewById(R.id.edittext_chat_message);
        Button sendButton = (Button) rootView.findViewById(R.id.button_chat_send);
        sendButton.setOnClickListener(v -> sendMessage());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final ChatViewCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.setBackHandler(() -> {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                    return true;
                }
                return false;
            });
        }
        SendBird.addChannelHandler(getChannelHandlerId(), new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage message) {
                if (baseChannel.getUrl().equals(getChannelUrl())) {
                    messages.add(0, message);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The messages are loaded once the connection is open, and again after a reconnect.
        ChatConnector.openChannel(getConnectionHandlerId(), reconnected -> refresh());
    }

    @Override
    public void onPause() {
        ChatConnector.leaveChannel(getConnectionHandlerId());
        SendBird.removeChannelHandler(getChannelHandlerId());
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        ChatViewCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.setBackHandler(null);
            callbacks.refreshView();
        }
        super.onDestroyView();
    }

    private ChatViewCallbacks getCallbacks() {
        Activity activity = getActivity();
        return activity instanceof ChatViewCallbacks ? (ChatViewCallbacks) activity : null;
    }

    private void refresh() {
        loadChannel(getChannelUrl(), (loaded, e) -> {
            if (!isAdded()) {
                return;
            }
            if (e != null) {
                Toast.makeText(getActivity(), e.getCode() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            channel = loaded;
            ChatViewCallbacks callbacks = getCallbacks();
            if (callbacks != null) {
                callbacks.showMessage(channel.getName());
            }
            messageQuery = channel.createPreviousMessageListQuery();
            messageQuery.load(PAGE_SIZE, true, (list, error) -> {
                if (error != null || !isAdded()) {
                    return;
                }
                messages.clear();
                messages.addAll(list);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void sendMessage() {
        final String text = messageInput.getText().toString();
        if (channel == null || CommonUtils.isBlank(text)) {
            return;
        }
        messageInput.setText("");
        final BaseChannel sentTo = channel;
        sentTo.sendUserMessage(text, (message, e) -> {
            if (e != null) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), e.getCode() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    messageInput.setText(text);
                }
                return;
            }
            ChatUsageCounters.recordUsage(getActivity(), getMessageSentEvent(sentTo));
            onMessageSent(sentTo, message);
            if (isAdded()) {
                messages.add(0, message);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /** Reporting is offered only when the chat settings have a server url and report recipients. */
    private static boolean canReportAbuse() {
        PlistDict settings = ModuleConfig.defaultSettings == null ? null : ModuleConfig.defaultSettings.getResource();
        return settings != null && !CommonUtils.isBlank(settings.getString("url"))
                && !CommonUtils.isBlank(settings.getString("reportAbuseRecipients"));
    }

    private void confirmReport(final BaseMessage message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Report this message?")
                .setPositiveButton("Report", (dialog, which) -> {
                    final ChatViewCallbacks callbacks = getCallbacks();
                    if (callbacks != null) {
                        callbacks.setLoading(true);
                    }
                    ChatConnectionManager.reportAbuse(message, (success, exception) -> {
                        if (callbacks != null) {
                            callbacks.setLoading(false);
                        }
                        if (isAdded()) {
                            Toast.makeText(getActivity(), success ? "Report sent" : "Report failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    private static User senderOf(BaseMessage message) {
        if (message instanceof UserMessage) {
            return ((UserMessage) message).getSender();
        }
        if (message instanceof FileMessage) {
            return ((FileMessage) message).getSender();
        }
        return null;
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_chat_message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            final BaseMessage message = messages.get(position);
            User sender = senderOf(message);
            boolean outgoing = sender != null && sender.getUserId().equals(ChatSession.getUserId());
            String name = sender == null ? "" : CommonUtils.isBlank(sender.getNickname()) ? sender.getUserId() : sender.getNickname();
            holder.sender.setText(name);
            holder.message.setText(message instanceof UserMessage ? ((UserMessage) message).getMessage()
                    : message instanceof FileMessage ? ((FileMessage) message).getUrl() : "");
            holder.time.setText(ChatDateFormatter.formatTimestamp(message.getCreatedAt()));
            holder.bind(outgoing);
            holder.itemView.setOnLongClickListener(outgoing || !canReportAbuse() ? null : v -> {
                confirmReport(message);
                return true;
            });
        }
    }

    private class MessageHolder extends RecyclerView.ViewHolder {
        final View bubble;
        final TextView sender;
        final TextView message;
        final TextView time;

        MessageHolder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.layout_chat_message);
            sender = (TextView) itemView.findViewById(R.id.text_chat_sender);
            message = (TextView) itemView.findViewById(R.id.text_chat_message);
            time = (TextView) itemView.findViewById(R.id.text_chat_time);
        }

        /** Colours from the chat properties; a colour that is not set keeps the layout's own. */
        void bind(boolean outgoing) {
            android.content.Context context = itemView.getContext();
            setBackground(outgoing ? ChatThemeColors.getOutgoingBubbleBackground(context) : ChatThemeColors.getIncomingBubbleBackground(context));
            setColor(sender, outgoing ? ChatThemeColors.getOutgoingBubbleText(context) : ChatThemeColors.getIncomingBubbleText(context));
            setColor(message, outgoing ? ChatThemeColors.getOutgoingMsgText(context) : ChatThemeColors.getIncomingMsgText(context));
            setColor(time, outgoing ? ChatThemeColors.getOutgoingBubbleBottomText(context) : ChatThemeColors.getIncomingBubbleBottomText(context));
        }

        private void setBackground(int color) {
            if (color != Integer.MAX_VALUE) {
                bubble.setBackgroundColor(color);
            }
        }

        private void setColor(TextView view, int color) {
            if (color != Integer.MAX_VALUE) {
                view.setTextColor(color);
            }
        }
    }
}
