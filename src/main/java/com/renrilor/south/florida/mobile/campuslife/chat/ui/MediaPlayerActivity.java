/*
 * The surface callbacks drive the player. Each surfaceCreated builds a new player on that surface
 * and prepares it in the background, onPrepared starts it, and surfaceDestroyed only detaches the
 * display. A new surface therefore starts playback from the beginning with a fresh player.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

/**
 * Plays the video of the "url" extra on the "surface" view, starting once it is prepared; the
 * player is released when the activity is destroyed.
 */
public class MediaPlayerActivity extends FragmentActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    /**
     * Null before the first surface and after onDestroy; at most one player is alive at a time.
     */
    private MediaPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        SurfaceView surface = findViewById(R.id.surface);
        surface.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String url = getIntent().getStringExtra("url");
        // With no url nothing is prepared, and the screen stays blank.
        if (url == null) {
            return;
        }
        try {
            // Releases the player from an earlier surface before replacing it.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(this, Uri.parse(url));
            player.setDisplay(holder);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // Prepares without blocking the UI thread while the source loads; onPrepared then
            // starts playback.
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("CampusApp", "MediaPlayerActivity, cannot play " + url, e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Only the display is dropped, so the player no longer draws to a released surface;
            // the next surfaceCreated replaces it.
            player.setDisplay(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Nulling the field keeps any later callback from touching a released player.
            player = null;
        }
    }
}
