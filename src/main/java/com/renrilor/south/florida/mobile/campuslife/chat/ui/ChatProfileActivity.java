/*
 * Hosts the chat profile screen and moves on to a chat channel when a deep link has named one.
 * onCreate takes the header title from an intent extra or a string resource and reads a pending
 * channel from DeepLinkHandler. It may also schedule a token refresh and registers on the event
 * bus, which onDestroy undoes. onResume starts DubChannelActivity once a chat user id and a
 * channel are both present. Back presses go through an optional interceptor, and header or
 * modal-frame clicks finish the activity.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onBackPressed checks this first, and while it is null the default back handling runs.
     */
    private DubChannelActivity.BackPressInterceptor backPressInterceptor;
    private String channelId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_profile);

        String title = this.getIntent().getStringExtra("com.dub.app.banner_title");

        if(title == null){
            title = getString(R.string.chat_profile);
        }

        // channelId holds the deep-link channel until onResume uses it up.
        channelId = DeepLinkHandler.getParameter("channel");

        // Both header variants pass this activity as the click listener, so their buttons reach
        // onClick.
        if (isTabletLayout()) {
            setHeaderWithMenu(title,this);

        } else {

            setHeaderWithBack(title, "",this);

        }

        setHeaderButtonsVisible(false,false,false);

        // A token refresh is scheduled only when the stored whoami property is blank.
        if(CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.vanilla.whoami_app"))) {
            ChatHelper.scheduleTokenRefresh();
        }

        EventBusHelper.registerEventBus(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregisterEventBus(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // launch chat channel here
        if(!CommonUtils.isBlank(ChatSession.getUserId()) && !CommonUtils.isBlank(channelId)){
            // Clearing channelId before the launch keeps the extra onResume call from
            // onAttachedToWindow, and any later resume, from starting the channel a second time.
            channelId = null;
            Intent intent = new Intent(this,DubChannelActivity.class);
            intent.putExtra("track", "ChatList");
            // With CLEAR_TOP and SINGLE_TOP, a DubChannelActivity already in the task is brought
            // to the front and gets the intent through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }


    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // re-run the pending channel launch check once attached
        onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(ToggleState backSet) {
        onBackPressed();
        // The event is handled on the main thread: it triggers back handling, then sets enabled on
        // the event object it received.
        backSet.enabled = true;
    }



    @Override
    public void onBackPressed() {
        if (backPressInterceptor != null && backPressInterceptor.handleBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_header_navigation_id) {
            // All three ids finish the activity directly, bypassing onBackPressed and its
            // interceptor.
            super.finish();
        } else if (id == R.id.header_button_left_id) {
            super.finish();
        } else if (id == R.id.tablet_modal_frame) {
            super.finish();
        }
    }
}
