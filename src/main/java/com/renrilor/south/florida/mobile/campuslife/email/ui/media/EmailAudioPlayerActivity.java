/*
 * Plays one audio attachment in a dialog-sized window. onCreate reads the "url" and "name" extras,
 * wires the views, then prepares and starts a MediaPlayer synchronously. If a player exists, it
 * sizes the seek bar to the track duration and starts a 500 ms progress poll. PlaybackController
 * owns the polling executor and seeking, and ProgressUpdater writes to the seek bar. The shared
 * isSeeking flag keeps polled positions from overwriting the bar while the user drags it, and
 * onStop stops polling and releases the player.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui.media;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EmailAudioPlayerActivity extends FragmentActivity {
    /**
     * Null until startPlayback assigns it and again after onStop releases it; the play toggle,
     * polling and seek paths each check for null.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackController playbackController;
    private SeekBar seekBar;
    private boolean isSeeking;

    private void startPlayback(Uri url) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getApplicationContext(), url);
            // prepare() blocks until the source is ready, so start() can follow it directly; any
            // exception from creating, loading or starting the player is only printed.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTitle(String name) {
        ((TextView) findViewById(R.id.audio_title)).setText(name);
    }

    private void bindPlayToggle() {
        View container = findViewById(R.id.audio_container);
        // A tap anywhere in the container pauses a playing track or resumes a paused one; with no
        // player it does nothing.
        container.setOnClickListener((View view) -> {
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

    private void bindCloseButton() {
        View button = findViewById(R.id.audio_close);
        button.setOnClickListener((View view) -> {
            onBackPressed();
        });
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last position the user dragged to, in milliseconds because the bar's max is the
            // track duration; a touch that ends without moving the thumb reuses the previous
            // value, initially 0.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Only user changes are kept, so the polled setProgress calls never change the
                // seek target.
                if (fromUser) {
                    progress = progressValue;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                playbackController.seekPlayback(progress);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // Full-width, content-height window with a transparent background, which a touch outside
        // it cannot close.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transparent));
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        Uri url = Uri.parse(intent.getStringExtra("url"));
        String name = intent.getStringExtra("name");
        playbackController = new PlaybackController();
        seekBar = findViewById(R.id.audio_seekbar);
        bindPlayToggle();
        bindCloseButton();
        showTitle(name);
        setupSeekBar();
        startPlayback(url);

        if (mediaPlayer != null) {
            playbackController.initProgress();
            playbackController.startUpdates();
        }

        // Hands the launching intent back as the result, with result code 200.
        setResult(200, getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Polling stops before release, and the player is nulled so the toggle, tick and seek
        // paths become no-ops afterwards.
        if (mediaPlayer != null) {
            playbackController.stopUpdates();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private class PlaybackController {
        private ProgressUpdater progressUpdater;
        private ScheduledExecutorService progressExecutor;
        private Runnable progressTask;

        PlaybackController() {
            progressUpdater = new ProgressUpdater();
        }

        /**
         * Creates the single-thread executor and the task lazily, then schedules a tick at once
         * and every 500 ms after it.
         */
        private void startUpdates() {
            if (progressExecutor == null) {
                progressExecutor = Executors.newSingleThreadScheduledExecutor();
            }

            if (progressTask == null) {
                progressTask = this::tickProgress;
            }

            progressExecutor.scheduleAtFixedRate(progressTask, 0, 500, TimeUnit.MILLISECONDS);
        }

        /**
         * shutdownNow discards the scheduled ticks, and nulling both fields lets a later
         * startUpdates build fresh ones; the bar is then reset to 0 unless a drag is in progress.
         */
        private void stopUpdates() {
            if (progressExecutor != null) {
                progressExecutor.shutdownNow();
                progressExecutor = null;
                progressTask = null;
                if (progressUpdater != null) {
                    progressUpdater.updateProgress(0);
                }
            }
        }

        private void tickProgress() {
            // Ticks are skipped while paused or after release, so the bar keeps its last position.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }

            int progress = mediaPlayer.getCurrentPosition();

            if (progressUpdater != null) {
                progressUpdater.updateProgress(progress);
            }
        }

        void initProgress() {
            // The duration in milliseconds becomes the seek bar max, so bar progress and player
            // positions share one scale.
            int duration = mediaPlayer.getDuration();

            if (progressUpdater != null) {
                progressUpdater.setMaxProgress(duration);
                progressUpdater.updateProgress(0);
            }
        }

        /**
         * Seeks to a position in milliseconds and resumes if paused, so finishing a drag also
         * starts playback.
         */
        void seekPlayback(int location) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(location);

                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        }
    }

    private class ProgressUpdater {
        void setMaxProgress(int maxVal) {
            seekBar.setMax(maxVal);
        }

        void updateProgress(int progressVal) {
            // Updates are dropped during a drag so the thumb stays under the finger.
            if (isSeeking) {
                return;
            }
            seekBar.setProgress(progressVal);
        }
    }
}
