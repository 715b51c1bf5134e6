/*
 * Runs a tablet chat screen that shows either a chat profile panel or a channel list, and opens a
 * channel in a fragment container when asked. onCreate records usage, takes a pending channel id
 * from the deep-link parameters, loads chat users and theme colors, and registers the activity on
 * the event bus. onDestroy unregisters it. Chat fragments talk back through ChatViewCallbacks:
 * showChannel places a group or open chat fragment, and consumeChannelUrl hands over the pending
 * id once. setLoading shows or hides a progress dialog, and setBackHandler installs an interceptor
 * that every back press asks first.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.campus.app.core.storage.PropertyStore;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatViewCallbacks;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatThemeColors;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelListFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.GroupChatFragment;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.OpenChatFragment;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatProfileCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabletDubChannelScreen extends AppCompatActivity implements View.OnClickListener, ChatViewCallbacks {
    /**
     * Holds at most one dialog; setLoading(true) dismisses the old one before creating the next.
     */
    protected Dialog progressDialog;
    private String bannerTitle;
    /**
     * A deep-link channel id that waits for a fragment to take it through consumeChannelUrl.
     */
    private String pendingChannelId;
    private ChatItem channel;
    private DubChannelActivity.BackPressInterceptor backPressListener;

    @Override
    public void showChannel(ChatItem chatItem) {
        channel = chatItem;
        showChannelFragment(chatItem);
    }

    @Override
    public void setBackHandler(DubChannelActivity.BackPressInterceptor listener) {
        backPressListener = listener;
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            if (progressDialog != null) {
                this.progressDialog.dismiss();
            }
            progressDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.sending_report_abuse_msg));
            this.progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    @Override
    public void setActionButton(boolean show, int defaultRes, View.OnClickListener listener) {
        super.setActionButton(show, defaultRes, listener);
    }

    @Override
    public String consumeChannelUrl() {
        String str = pendingChannelId;
        pendingChannelId = null;
        return str;
    }

    @Subscribe
    public void onBottomBarVisibilityChange() {
    }

    /**
     * A chat item with a chat entity opens the group chat fragment, and one without opens the open
     * chat fragment. Both cases log the screen view and record one channel-open usage.
     */
    void showChannelFragment(ChatItem chatItem) {
        String identifier = chatItem.getIdentifier();
        if (chatItem.hasChatEntity()) {
            showGroupChat(identifier);
        } else {
            showOpenChat(identifier);
        }
        Analytics.getInstance().trackScreen("Chat Channel");
        ChatUsageCounters.recordUsage(TabletDubChannelScreen.this, ChatUsageCounters.UsageEvent.OpenChannel);
    }

    /**
     * Each channel replaces the container's content and is added to the back stack, so back
     * returns to what was shown before.
     */
    void showGroupChat(String channelUrl) {
        GroupChatFragment groupChatFragment = GroupChatFragment.newInstance(channelUrl);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_dub_channel, groupChatFragment).addToBackStack(null).commit();
    }

    void showOpenChat(String channelUrl) {
        OpenChatFragment openChatFragment = OpenChatFragment.newInstance(channelUrl);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_dub_channel, openChatFragment).addToBackStack(null).commit();
    }

    @Override
    public void refreshView() {
    }

    /**
     * Returns false when no interceptor is set; otherwise the interceptor decides whether it
     * consumed the back action.
     */
    public boolean isBackHandled() {
        boolean res = false;
        DubChannelActivity.BackPressInterceptor interceptor = backPressListener;
        if (interceptor != null) {
            res = interceptor.handleBack();
        }
        return res;
    }

    /**
     * The system back action goes to the interceptor first; when it does not consume it, the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!isBackHandled()) {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onChatProfileCreatedEvent(ChatProfileCreatedEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.chat_list_container).setVisibility(View.VISIBLE);
                findViewById(R.id.chat_profile_container).setVisibility(View.GONE);
                DubChannelListFragment dubChannelListFragment = (DubChannelListFragment) getSupportFragmentManager().findFragmentById(R.id.channel_action_fragment_id);
                if (dubChannelListFragment != null)
                    dubChannelListFragment.onResume();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                break;
        }
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dub_channel);
        ChatUsageCounters.recordUsage(this, ChatUsageCounters.UsageEvent.OpenChatModule);
        pendingChannelId = DeepLinkHandler.getParameter("channel");
        if (!CommonUtils.isBlank(pendingChannelId))
            DeepLinkHandler.clearParameters();
        channel = null;
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = (bannerTitle == null) ? getString(R.string.all_chat_channels) : bannerTitle;
        setHeaderWithMenu(bannerTitle, this);
        setHeaderButtonsVisible(false, false, false);
        ChatHelper.getInstance();
        ChatHelper.loadUsers();
        ChatThemeColors.loadChatProperties(this);
        if (CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.vanilla.whoami_app")))
            ChatHelper.scheduleTokenRefresh();
        if (CommonUtils.isBlank(ChatSession.getUserId())) {
            findViewById(R.id.chat_list_container).setVisibility(View.GONE);
            findViewById(R.id.chat_profile_container).setVisibility(View.VISIBLE);
        }
        EventBusHelper.registerEventBus(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ChatSession.isConnected())
            ChatHelper.getInstance().connectInBackground();
        EventBusHelper.unregisterEventBus(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(ToggleState state) {
        state.enabled = isBackHandled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skips saving any instance state.
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
