/*
 * Adds tap-to-toggle playback on top of MediaPlayerActivity. onPrepared keeps the prepared player,
 * and taps on the surface pause or resume it; a tap less than one second after the last accepted
 * one is ignored.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui.media;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.chat.ui.MediaPlayerActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class EmailMediaPlayerActivity extends MediaPlayerActivity {
    private MediaPlayer mediaPlayer;
    /**
     * SystemClock.elapsedRealtime of the last accepted tap, measured on the same clock as each new
     * tap.
     */
    private long lastClickTime;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set click listener on surface view to toggle play/pause
        SurfaceView surface = findViewById(R.id.surface);

        surface.setOnClickListener((View v) -> {
            // prevent double click
            long clicked = SystemClock.elapsedRealtime();
            long sinceLastClick = clicked - lastClickTime;

            if (sinceLastClick < 1000) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            // Taps that arrive before onPrepared has stored a player are ignored, though they
            // still reset the one-second window.
            if (mediaPlayer == null) {
                return;
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        super.onPrepared(mp);
        mediaPlayer = mp;
    }
}
