/*
 * Host activity for the chat module. On start it shows ChatProfileFragment when there is no chat
 * user id, or DubChannelListFragment otherwise, in container_dub_channel, and it switches to the
 * list when a ChatProfileCreatedEvent arrives. It implements ChatViewCallbacks, so hosted
 * fragments call into it for the header, a progress dialog, back interception and the deep-linked
 * channel URL captured in onCreate. Back presses go first to a registered BackPressInterceptor,
 * then to a sidebar check, then to default handling, and ToggleState events are answered with the
 * same logic. It registers with the event bus at the end of onCreate and unregisters in onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatViewCallbacks;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatThemeColors;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatProfileCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class DubChannelActivity extends AppCompatActivity implements View.OnClickListener, ChatViewCallbacks {
    /**
     * Set by a hosted fragment through setBackHandler; dropped after it declines a back press.
     */
    private BackPressInterceptor backHandler;
    /**
     * The progress dialog currently shown, or null when setLoading(false) has cleared it.
     */
    protected Dialog progressDialog;
    /**
     * Channel URL from the "channel" deep-link parameter; consumeChannelUrl hands it out.
     */
    private String channelUrl;
    private String bannerTitle;


    public DubChannelActivity() {
    }

    @Override
    public void setBackHandler(BackPressInterceptor backPressInterceptor) {
        this.backHandler = backPressInterceptor;
    }

    @Override
    public void showMessage(String text) {
        // The text becomes the header title, with an empty back label.
        String backText = "";
        setHeaderWithBack(text, backText, this);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Any earlier dialog is dismissed first, so repeated calls never stack two dialogs.
        this.dismissProgressDialog();
        if(isLoading) {
            // The dialog shows the please-wait title with the report-abuse sending message.
            this.progressDialog = DialogFactory.createProgressDialog(this, this.getString(R.string.please_wait), this.getString(R.string.sending_report_abuse_msg));
            this.progressDialog.show();
        } else {
            this.progressDialog = null;
        }

    }
    @Override
    public void setActionButton(boolean visible, int buttonTitleResId, View.OnClickListener onClickListener){
        super.setActionButton( visible, buttonTitleResId,  onClickListener);
    }
    @Override
    public void showChannel(ChatItem channel) {
    }

    // Returns the deep-linked channel URL and clears it so it is only used once.
    @Override
    public String consumeChannelUrl() {
        String pendingChannelUrl = channelUrl;
        // The field is nulled only when non-blank, so a blank value is returned as it is and kept.
        if(!CommonUtils.isBlank(channelUrl))
            channelUrl = null;
        return pendingChannelUrl;
    }

    @Override
    public void refreshView() {
        // Rebuilds the header the same way onCreate does, with the stored banner title.
        if (isTabletLayout()) {
            setHeaderWithMenu(bannerTitle, this);
        } else {
            setHeaderWithBack(bannerTitle, "", this);
        }
    }

    private void dismissProgressDialog() {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Order matters. An interceptor that returns true consumes the press. An interceptor that
     * declines is dropped and default back runs. With no interceptor, false is returned when the
     * stored sidebar activity is a SideBarActivity, leaving the caller to handle it. Otherwise
     * default back runs. Every path except the sidebar case returns true.
     */
    public boolean handleBackPressed() {
        if (backHandler != null && backHandler.handleBack()) {
            return true;
        } else if(backHandler!=null) {
            backHandler=null;
            super.onBackPressed();
            return true;
        } else if(PushNotificationStateStore.sideBarActivity instanceof SideBarActivity){
            return false;
        }
        super.onBackPressed();
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        onResume();
    }
    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    @Subscribe
    public void onChatProfileCreatedEvent(ChatProfileCreatedEvent event) {
        // A plain @Subscribe runs on the posting thread, so the fragment swap is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            DubChannelListFragment conversationFragment = DubChannelListFragment.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Drops the top back-stack entry before replacing, so the profile screen is not left
            // behind the list.
            fragmentManager.popBackStack();

            fragmentManager.beginTransaction()
                    .replace(R.id.container_dub_channel, conversationFragment )
                    .commit();
        });
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {// DONT Call super.onSaveInstanceState();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView( R.layout.activity_dub_channel);
        // Usage and the analytics screen are recorded each time the activity is created.
        ChatUsageCounters.recordUsage(this, ChatUsageCounters.UsageEvent.OpenChatModule);
        Analytics.getInstance().trackScreen("Chat Channels List");
        this.bannerTitle = this.getIntent().getStringExtra("com.dub.app.banner_title");
        this.bannerTitle = bannerTitle == null ? this.getString(R.string.all_chat_channels) : bannerTitle ;
        this.channelUrl = DeepLinkHandler.getParameter("channel");
        // The parameter is cleared globally once read, so a later launch does not reopen the same
        // channel.
        if( !CommonUtils.isBlank(channelUrl)) { DeepLinkHandler.clearParameters(); }

        if (isTabletLayout()) {
            setHeaderWithMenu(bannerTitle, this);
        } else {
            setHeaderWithBack(bannerTitle, "", this);
        }
        setHeaderButtonsVisible(false,false,false);
        ChatHelper.loadUsers();
        ChatThemeColors.loadChatProperties(this);
        // A token refresh is scheduled only when the whoami property is blank.
        if(CommonUtils.isBlank(PropertyStore.getInstance().getProperty( "com.dub.app.vanilla.whoami_app" )))
            ChatHelper.scheduleTokenRefresh();

        // Without a user id the profile screen is shown first; ChatProfileCreatedEvent later swaps
        // in the list.
        if(CommonUtils.isBlank(ChatSession.getUserId())) {
            ChatProfileFragment chatProfileFragment = ChatProfileFragment.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();

            fragmentManager.beginTransaction()
                    .replace(R.id.container_dub_channel, chatProfileFragment )
                    .commit();

        } else {
            DubChannelListFragment dubChannelListFragment = DubChannelListFragment.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction()
                    .replace(R.id.container_dub_channel, dubChannelListFragment)
                    .commit();
        }
        EventBusHelper.registerEventBus(this);

    }
    protected void onDestroy() {
        super.onDestroy();
        // When the session is still marked connected, ChatHelper's background connection is
        // started as the activity goes away.
        if (ChatSession.isConnected()) {
            ChatHelper.getInstance().connectInBackground();
        }
        EventBusHelper.unregisterEventBus(this);
    }
    /**
     * Runs on the main thread; enabled reports whether this activity handled the back press, so
     * false leaves it to the sender.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(ToggleState evt) {
        evt.enabled = handleBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * handleBack returns true when the fragment consumed the back press itself.
     */
    public interface BackPressInterceptor {
        boolean handleBack();
    }

}
