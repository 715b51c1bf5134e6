/*
 * Drives a reply button that is found by id in the host activity and set up on the lifecycle
 * ON_CREATE event. onCreate looks up and tints the button, registers this controller as its click
 * listener, then either refreshes or hides it depending on refreshOnCreate. refresh and hide both
 * write the shared visibility field and post it to the button, so the last value written wins.
 * Until onCreate has run, replyButton is null and refresh and hide only change the field. A click
 * opens PostThreadDiscussionDetailScreen with the post data and records an analytics event.
 */
package com.renrilor.south.florida.mobile.campuslife.courses;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.PostThreadDiscussionDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class CourseReplyDiscussionController implements LifecycleObserver, View.OnClickListener {

    private FragmentActivity activity;
    private String postData;
    private ImageView replyButton;
    private boolean accessibilityEnabled;
    private boolean refreshOnCreate;

    private int buttonId;
    /**
     * Starts as GONE. Only refresh can set VISIBLE and only hide sets GONE again, so the button
     * stays hidden until a refresh allows it.
     */
    private int visibility = View.GONE;

    public CourseReplyDiscussionController(FragmentActivity activity, String postData,
                                    @IdRes int buttonId, boolean refreshOnCreate) {
        this.activity = activity;
        this.postData = postData;
        this.buttonId = buttonId;
        this.refreshOnCreate = refreshOnCreate;
    }

    private void applyVisibility() {
        if (replyButton != null) {
            // The Runnable reads visibility when it runs on the UI thread, not when it is posted,
            // so several quick calls apply only the latest value.
            replyButton.post(() -> replyButton.setVisibility(visibility));
        }
    }

    private void applyContentDescription() {
        //apply a content description
        if (accessibilityEnabled) {
            // Reached only from refresh after the null check on replyButton. accessibilityEnabled
            // is captured once in onCreate, so turning accessibility on later has no effect until
            // the next ON_CREATE.
            replyButton.setContentDescription(activity.getString(R.string.talkback_new_thread_button_string));
        }
    }

    /**
     * Shows the button unless configuration disables new posts. With post data present and the
     * selected thread locked, the current visibility is kept instead of forcing VISIBLE.
     */
    public void refresh() {
        //disable it if configuration
        Boolean disableNewPost = Boolean.parseBoolean(ModuleConfig.calendarSettings.getResource().getString("postReplyDiscussionsDisabled"));
        // Boolean.parseBoolean gives false for a missing value or anything other than "true" in
        // any case, so the button is allowed unless the setting is exactly true. When it is
        // disabled, the current visibility is just applied again.
        if (!disableNewPost && replyButton != null) {
            applyContentDescription();

            // Example: with empty postData, fallback is false, selectedThread is never read, and
            // visibility becomes VISIBLE. With postData "x" and a locked thread, fallback is true
            // and a GONE set by hide stays GONE.
            boolean fallback = !TextUtils.isEmpty(postData);
            if (fallback) {
                fallback = PushNotificationStateStore.selectedThread.isLocked();
            }

            visibility = fallback ? visibility : View.VISIBLE;
        }
        applyVisibility();
    }

    public void hide() {
        visibility = View.GONE;
        applyVisibility();
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks from any view other than the configured button.
        if (v.getId() == buttonId) {
            Intent intent = new Intent(activity, PostThreadDiscussionDetailScreen.class);
            intent.putExtra("com.dub.app.web_post_data", postData);
            // If the detail screen is already in the task, the activities above it are cleared and
            // the existing instance receives the intent instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);

            Analytics.getInstance().trackEvent("New Post Thread Discussion");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        final AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A null manager counts as accessibility being off.
        accessibilityEnabled = manager != null && manager.isEnabled();

        replyButton = (ImageView) activity.findViewById(buttonId);
        if (replyButton != null) {
            //style the add new
            final int color = Style.getActionbarOverflowColor(activity);

            Drawable drawable;
            // The multiply color is the overflow color and nothing is added, so each channel of
            // the icon is scaled by that color; a white icon becomes exactly that color.
            LightingColorFilter colorFilter = new LightingColorFilter(color, 0x0);
            drawable = ContextCompat.getDrawable(activity, R.drawable.ic_action_new);
            drawable.setColorFilter(colorFilter);
            replyButton.setImageDrawable(drawable);

            replyButton.setOnClickListener(this);
            //check if we're running on create
            if (refreshOnCreate) {
                refresh();
            } else {
                hide();
            }
        }
    }
}
