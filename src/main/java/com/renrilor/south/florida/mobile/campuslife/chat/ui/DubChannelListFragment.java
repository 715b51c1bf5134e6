/*
 * Shows the user's chat channels in a RecyclerView and routes taps and long presses to chat
 * screens. onAttach shows a progress dialog while ChatConnector opens a connection, and it
 * registers a SendBird channel handler. onDetach removes both and saves the adapter's channel
 * cache. refreshChannels connects first when there is a user id but the session is not connected,
 * and connectToChat then calls loadChannels; otherwise it loads directly. loadChannels fills the
 * adapter, then either opens or selects a deep-linked channel or picks the second item. Taps show
 * the channel through the host activity on tablets, or push a chat fragment on phones.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatViewCallbacks;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatConnector;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSessionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.renrilor.south.florida.mobile.campuslife.chat.support.HiddenChannelCache;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.sendbird.android.GroupChannel;

import java.util.List;

public  class DubChannelListFragment extends Fragment {
    private RecyclerView channelList;
    /**
     * elapsedRealtime of the last load result let through; results within 1000 ms of it are
     * dropped.
     */
    private long lastLoadTime;
    private GroupChannelListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so the last clicked channel is shared by every instance.
     */
    public static ChatItem selectedChannel;


    /**
     * Returns null when the activity is gone or finishing, on non-tablets, or when nothing
     * matches. Only unlabeled channels are compared. Example: for url "x" and channels [labeled
     * "x", unlabeled "x"], the second is returned. channelUrl must be non-null.
     */
    private ChatItem findChannel(List<ChatItem> channels, String channelUrl) {

        ChatItem targetChannel = null;

        FragmentActivity activity = getActivity();
        if (activity == null) return null;
        if (activity.isFinishing()) return null;

        if (TabletHelper.isTablet(activity)) {
            for (ChatItem channel : channels) {
                if (CommonUtils.isBlank(channel.getLabel())) {
                    if (channelUrl.equals(channel.getChatId())) {
                        targetChannel = channel;
                        break;
                    }
                }
            }
        }

        if (targetChannel == null) {
            return null;
        }

        return targetChannel;
    }

    public static DubChannelListFragment newInstance() {
        return new DubChannelListFragment();
    }
    private void setupRecyclerView() {
        Context context = getContext();
        if(context == null) {
            return;
        }
        // The adapter outlives the view, so the cache is loaded only when it is first created and
        // a recreated view keeps the current list.
        if(adapter == null) {
            adapter = new GroupChannelListAdapter(context);
            adapter.loadChannelsFromCache();
        }
        channelList.setLayoutManager(new LinearLayoutManager(context));
        channelList.setAdapter(adapter);
        channelList.addItemDecoration(new DividerItemDecoration(context, 1));
        setupAdapterListeners();
    }
    private void showChannelOptions(final ChatItem channel) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing())  return;
        // The order matters: index 0 is leave and index 1 is hide in the handler below.
        String[] options = new String[]{"Leave channel", "Hide Chat"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Channel options")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Leave channel "+ channel.getName()+"?")
                                .setPositiveButton("Leave",(dialog2, which2) -> leaveChannel(channel))
                                .setNegativeButton("Cancel", null)
                                .create().show();

                    } else if(which==1){
                        // Hiding stores the name in displayNames, saves the channel to
                        // HiddenChannelCache and syncs it, only when it is not already recorded; a
                        // repeat hide just refreshes.
                        if(!ChatHelper.displayNames.containsKey(channel.getChatId())) {
                            ChatHelper.displayNames.put(channel.getChatId(), channel.getName());
                            HiddenChannelCache.saveChannel(HiddenChannelCache.toDirectoryItem(channel));
                            HiddenChannelCache.syncToStore();
                        }
                        refreshChannels();

                    }
                });
        builder.create().show();
    }

    private void setupAdapterListeners() {
        adapter.setItemClickListener((GroupChannelListAdapter.ChannelClickListener) this::onChannelClicked);
        // Options are offered only for channels with a chat entity that are not department chats.
        adapter.setLongClickListener((GroupChannelListAdapter.ChannelLongClickListener) (channel) -> {
            if( channel.hasChatEntity() && (!channel.isDeptChat()))
                showChannelOptions(channel);
        });
    }

    private void connectToChat(String chatLoginToken ) {
        ChatConnector.enterChannel(chatLoginToken, (openChannel, e ) -> {
            if (e != null) {
                // On failure the spinner stops, the error code and message are shown, and the
                // session is marked disconnected so the next refresh tries to connect again.
                if (refreshLayout != null) refreshLayout.setRefreshing(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getCode() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                ChatSession.setConnected(false);
                return;
            }
            // The nickname is replaced only when a non-blank one comes back. The profile image url is
            // always replaced.
            if(!CommonUtils.isBlank(openChannel.getNickname()))
                ChatSession.setNickname(openChannel.getNickname());
            ChatSession.setProfileImageUrl(openChannel.getProfileUrl());
            ChatSession.setConnected(true);
            // The session is persisted before loading, so the saved state already reflects the new
            // connection.
            ChatSessionManager.persist();
            loadChannels();
        });
    }
    private void selectChannel(ChatItem channel) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing())  return;


        // Only tablets show a channel beside the list; on phones this does nothing.
        if (TabletHelper.isTablet(activity) && channel != null) {
            ((ChatViewCallbacks) activity).showChannel(channel);
        }
    }
    private void leaveChannel(ChatItem channel) {
        // The list is refreshed whether or not leaving failed.
        channel.leave(e -> {
            if (e != null)
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            refreshChannels();
        });
    }
    private void loadChannels() {
        ChatItem.newListLoader().start((list, e) -> {
            long loadTime = SystemClock.elapsedRealtime();
            // The spinner is stopped before the throttle check, so a dropped result still ends the
            // refresh animation.
            if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
            // Example: a result at 5000 ms after one at 4500 ms gives 500 < 1000 and is dropped;
            // one at 5600 ms passes. lastLoadTime is updated before the error check, so an error
            // result also starts a new window.
            if (loadTime - lastLoadTime < 1000L) return;
            lastLoadTime = loadTime;//anti flooding
            if (e != null) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                return;
            }
            // The fragment may have been detached while loading, so the adapter and activity are
            // used only after these checks.
            if (getActivity() == null) return;
            if (getActivity().isFinishing())  return;
            if(!isAdded()) return;
            // Display the latest list of channels to the screen, including any updates.
            adapter.clearCaches();
            adapter.setChannels(list);
            // With 0 or 1 channels it stops here, so no deep link is consumed and nothing is
            // auto-selected; the URL stays pending for a later load.
            if (list.isEmpty() || list.size() <= 1) {
                return;
            }

            // The host must implement ChatViewCallbacks; reading the URL also clears it there.
            String channelUrl = ((ChatViewCallbacks) getActivity()).consumeChannelUrl();

            ChatItem channel;
            if (!CommonUtils.isBlank(channelUrl)) {
                if (TabletHelper.isTablet(getActivity())) {
                    channel = findChannel(list, channelUrl);
                }   else  {
                    openNewGroupChat(channelUrl);
                    return;
                }
            } else {
                // With no deep link, index 1 is chosen; the size check above guarantees at least
                // two items.
                channel = list.get(1);
            }
            selectChannel(channel);
        });
    }

    void onChannelClicked(ChatItem channel) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing())  return;
        selectedChannel = channel;
        String url = channel.getIdentifier();
        if (TabletHelper.isTablet(activity)) {
            ((ChatViewCallbacks) activity).showChannel(selectedChannel);
        } else {
            // Channels with a chat entity open as group chats, others as open chats. Both go on
            // the back stack, so Back returns to the list.
            if( channel.hasChatEntity())
                openGroupChat(url);
            else
                openOpenChat(url);
        }

        Analytics.getInstance().trackScreen("Chat Channel");
        ChatUsageCounters.recordUsage(activity, ChatUsageCounters.UsageEvent.OpenChannel);
    }

    void openGroupChat(String channelUrl) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)  { return; }

        fragmentManager.beginTransaction()
                .replace(R.id.container_dub_channel, GroupChatFragment.newInstance(channelUrl))
                .addToBackStack(null)
                .commit();
    }
    void openOpenChat(String channelUrl) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)  { return; }
        fragmentManager.beginTransaction()
                .replace(R.id.container_dub_channel, OpenChatFragment.newInstance(channelUrl))
                .addToBackStack(null)
                .commit();
    }
    /**
     * Used for deep-linked and newly created channels, always as a group chat.
     */
    void openNewGroupChat(String channelUrl) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)  { return; }

        fragmentManager.beginTransaction()
                .replace(R.id.container_dub_channel, GroupChatFragment.newInstance(channelUrl))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 302 matches the request code used when starting CreateGroupChannelActivity.
        if (requestCode == 302) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra is read only on RESULT_OK; a missing URL opens nothing.
                String newChannelUrl = data.getStringExtra("EXTRA_NEW_CHANNEL_URL");
                if (newChannelUrl != null) {
                    openNewGroupChat(newChannelUrl);
                    return;
                }
            } else {
                // Any non-OK result, including a cancelled creation, is only logged.
                Log.e("DubChannelListFragment", "resultCode " + resultCode);
            }
        }

    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The dialog stays up until the connection callback hides it.
        Dialog progressDialog = DialogFactory.createProgressDialog(context, this.getString(R.string.please_wait), this.getString(R.string.loading_configuration));
        progressDialog.show();
        ChatConnector.openChannel("CONNECTION_HANDLER_GROUP_CHANNEL_LIST",(openChannel) -> {
            progressDialog.hide();
            // The adapter is null until the view exists. An existing non-empty list, such as one
            // loaded from cache, is not reloaded here.
            if (this.adapter == null) {
                return;
            }
            if (this.adapter.getItemCount() == 0) {
                refreshChannels();
            }
        });

        // Registered under a fixed key; onDetach removes it with the same key.
        com.sendbird.android.SendBird.addChannelHandler("CHANNEL_HANDLER_GROUP_CHANNEL_LIST", new com.sendbird.android.SendBird.ChannelHandler() {
            @Override
            public void onChannelChanged(com.sendbird.android.BaseChannel channel) {
                if (DubChannelListFragment.this.adapter == null) {
                    return;
                }

                // Caches are cleared before the changed channel is added, so the row is drawn from
                // fresh data. Received messages are ignored here.
                DubChannelListFragment.this.adapter.clearCaches();
                DubChannelListFragment.this.adapter.addChannel(channel);
            }
            @Override
            public void onMessageReceived(com.sendbird.android.BaseChannel channel, com.sendbird.android.BaseMessage message) {
            }
            @Override
            public void onChannelHidden(GroupChannel channel) {
                if (DubChannelListFragment.this.adapter == null) {
                    return;
                }

                // The list is loaded again; the hidden channel is no longer in it, the others stay.
                refreshChannels();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dub_channel_list, container, false);
        this.channelList = (RecyclerView) rootView.findViewById(R.id.recycler_dub_channel_list);
        setupRecyclerView();

        this.refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout_group_channel_list);
        this.refreshLayout.setOnRefreshListener(() -> refreshChannels());

        FloatingActionButton fabCreate = (FloatingActionButton) rootView.findViewById(R.id.fab_group_channel_list);
        fabCreate.setOnClickListener((view) -> {
            Intent intent = new Intent(getContext(), CreateGroupChannelActivity.class);
            startActivityForResult(intent, 302);
        });
        // Seeded from HiddenChannelCache only when empty, so names already in memory are not
        // overwritten.
        if(ChatHelper.displayNames.isEmpty())
            ChatHelper.displayNames.putAll(HiddenChannelCache.getChannelNames());
        return rootView;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Saves the current list for the next loadChannelsFromCache.
        adapter.saveChannelsToCache();
        ChatConnector.leaveChannel("CONNECTION_HANDLER_GROUP_CHANNEL_LIST");
        com.sendbird.android.SendBird.removeChannelHandler("CHANNEL_HANDLER_GROUP_CHANNEL_LIST");
    }

    private void refreshChannels() {
        if (this.refreshLayout != null)
            this.refreshLayout.setRefreshing(true);
        // Example: with a user id but no connection, it connects and loadChannels runs from the
        // success callback. With no user id, or when already connected, it loads at once. The user
        // id is passed as the login token.
        if(!CommonUtils.isBlank(ChatSession.getUserId()) && !ChatSession.isConnected()) {
            Log.e("DubChannelActivity", " connecting To SendBird " );
            connectToChat(ChatSession.getUserId());
            return;
        }
        loadChannels();

    }

}
