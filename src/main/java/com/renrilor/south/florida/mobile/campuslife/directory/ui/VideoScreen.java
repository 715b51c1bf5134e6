/*
 * Shows, full screen, a custom view handed over through PushNotificationStateStore, such as video
 * from a WebChromeClient, and attaches playback controls to the first VideoView directly inside
 * it. The stored view and callback are taken once and cleared from the store, so the screen
 * finishes immediately when nothing is waiting. Leaving the screen finishes it, and destruction
 * stops playback and reports the view hidden through the saved callback.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class VideoScreen
        extends AbstractScreen {

    private WebChromeClient.CustomViewCallback customViewCallback = null;
    private VideoView videoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PushNotificationStateStore.customView != null) {

            PushNotificationStateStore.customView.setVisibility(View.VISIBLE);
            setContentView(PushNotificationStateStore.customView);
            customViewCallback = PushNotificationStateStore.customViewCallback;
            // attach media controls to the embedded video view
            if (PushNotificationStateStore.customView instanceof FrameLayout) {

                FrameLayout frameLayout = (FrameLayout) PushNotificationStateStore.customView;
                // Only direct children are scanned, and the loop stops at the first VideoView.
                for (int i = 0; i < frameLayout.getChildCount(); i++) {

                    View view = frameLayout.getChildAt(i);
                    if (view instanceof VideoView) {
                        videoView = (VideoView) view;

                        videoView.setId(R.id.PHONE);

                        MediaController mediaController =
                                new MediaController(this);
                        mediaController.setAnchorView(videoView);
                        videoView.setMediaController(mediaController);

                        break;
                    }
                }


            }

            // Cleared so that a later instance of this screen does not show the same view again.
            PushNotificationStateStore.customView = null;
            PushNotificationStateStore.customViewCallback = null;


        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Runs only when a custom view was taken in onCreate; exceptions from stopping playback or
        // hiding the view are swallowed so destruction completes.
        if (customViewCallback != null) {

            try {
                if (videoView != null) {

                    videoView.stopPlayback();
                }
                customViewCallback.onCustomViewHidden();
            } catch (Exception ex) {


            }
            customViewCallback = null;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Stopping without finishing ends the screen, so onDestroy then releases the video and the
        // callback.
        if (!isFinishing()) {
            finish();
        }
    }
}
