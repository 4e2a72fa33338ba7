/*
 * Plays one asset file at a time through a single MediaPlayer while holding audio focus on the
 * music stream. playStream, pauseStream, resumeStream, stopStream and setStreamVolume post their
 * work to the activity's UI thread, but onPause and onDestroy run on the caller's thread. Those
 * two release the player yet keep the file name, repeat flag and position, so onResume can replay
 * the same file from where it stopped. mPlayerStatus is written by these methods and by the
 * onPrepared and onError callbacks. Audio focus is requested once in the constructor and then
 * tracked through onAudioFocusChange.
 */
package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private Activity activity;
    /**
     * Set from the focus request result and flipped by onAudioFocusChange; while false, playStream
     * only records what to play.
     */
    private boolean audioFocusGain_AccessGranted;
    private AudioManager audioManager;
    private String currentFileStreaming;
    /**
     * Playback position in milliseconds, saved by pauseStream, onPause and onDestroy and applied
     * by onPrepared; reset to 0 only when a different file starts.
     */
    private int currentStreamPosition;
    private boolean currentStreamRepeating;
    private MediaPlayer mediaPlayer;
    /**
     * Stays null until playStream first creates a player, so onResume does nothing before any
     * playback.
     */
    private MediaPlayerStatus mPlayerStatus;
    private float streamVolume;

    enum MediaPlayerStatus {
        MPS_IDLE,
        MPS_PREPARED,
        MPS_STARTED,
        MPS_PAUSED,
        MPS_STOPPED,
        MPS_ENDED,
        MPS_ERROR
    }

    public SoundManager(Activity _activity) {
        this.activity = _activity;
        this.currentStreamPosition = 0;
        this.currentFileStreaming = "";
        this.streamVolume = 1.0f;
        this.audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        int focusRequest = AudioManager.AUDIOFOCUS_GAIN;
        // When other music is already playing, ask for transient focus that lets the other audio
        // duck instead of taking full focus.
        if (this.audioManager.isMusicActive()) {
            focusRequest = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        }
        this.audioFocusGain_AccessGranted = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void playStream(final String streamLocation, final boolean repeat) {
        if (!this.audioFocusGain_AccessGranted) {
            // Remember the request so it can be replayed once focus is available
            this.currentFileStreaming = streamLocation;
            this.currentStreamRepeating = repeat;
            this.currentStreamPosition = 0;
            return;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The player is created lazily with this object as listener, so the prepared and
                // error callbacks update mPlayerStatus.
                if (SoundManager.this.mediaPlayer == null) {
                    SoundManager.this.mediaPlayer = new MediaPlayer();
                    SoundManager.this.mediaPlayer.setOnPreparedListener(SoundManager.this);
                    SoundManager.this.mediaPlayer.setOnErrorListener(SoundManager.this);
                    SoundManager.this.mPlayerStatus = MediaPlayerStatus.MPS_IDLE;
                }
                // setDataSource needs an idle player, so a player that was prepared, started or
                // failed is reset first.
                if (SoundManager.this.mPlayerStatus != MediaPlayerStatus.MPS_IDLE) {
                    SoundManager.this.mediaPlayer.reset();
                }
                try {
                    AssetFileDescriptor afd = SoundManager.this.activity.getAssets().openFd(streamLocation);
                    // Replaying the same file (compared case-insensitively) keeps the saved
                    // position, which is how onResume continues mid-stream; a different name
                    // restarts at 0.
                    if (!SoundManager.this.currentFileStreaming.equalsIgnoreCase(streamLocation)) {
                        SoundManager.this.currentFileStreaming = streamLocation;
                        SoundManager.this.currentStreamRepeating = repeat;
                        SoundManager.this.currentStreamPosition = 0;
                    }
                    SoundManager.this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor can be closed once setDataSource has taken it.
                    afd.close();
                    SoundManager.this.mediaPlayer.setLooping(repeat);
                    SoundManager.this.mediaPlayer.setVolume(SoundManager.this.streamVolume, SoundManager.this.streamVolume);
                    // prepareAsync returns at once, so PREPARED here only means preparation was
                    // requested; onPrepared later starts playback and sets STARTED.
                    SoundManager.this.mediaPlayer.prepareAsync();
                    SoundManager.this.mPlayerStatus = MediaPlayerStatus.MPS_PREPARED;
                } catch (Exception e) {
                    SoundManager.this.mPlayerStatus = MediaPlayerStatus.MPS_ERROR;
                }
            }
        });
    }

    public void pauseStream() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SoundManager.this.mediaPlayer != null && SoundManager.this.mediaPlayer.isPlaying()) {
                    SoundManager.this.mediaPlayer.pause();
                    // The position is stored so a later replay after onPause or onDestroy can seek
                    // back to it.
                    SoundManager.this.currentStreamPosition = SoundManager.this.mediaPlayer.getCurrentPosition();
                    SoundManager.this.mPlayerStatus = MediaPlayerStatus.MPS_PAUSED;
                }
            }
        });
    }

    public void resumeStream() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a player paused through pauseStream resumes here; after onPause the player
                // is null and onResume replays the file instead.
                if (SoundManager.this.mediaPlayer != null && SoundManager.this.mPlayerStatus == MediaPlayerStatus.MPS_PAUSED) {
                    SoundManager.this.mPlayerStatus = MediaPlayerStatus.MPS_STARTED;
                    SoundManager.this.mediaPlayer.start();
                }
            }
        });
    }

    public void stopStream() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SoundManager.this.mediaPlayer != null) {
                    if (SoundManager.this.mediaPlayer.isPlaying()) {
                        SoundManager.this.mediaPlayer.stop();
                    }
                    // The player is released and dropped but status and position are left
                    // unchanged, so the next playStream builds a new player.
                    SoundManager.this.mediaPlayer.reset();
                    SoundManager.this.mediaPlayer.release();
                    SoundManager.this.mediaPlayer = null;
                }
            }
        });
    }

    public boolean isStreamPlaying() {
        // Reads the fields directly on the calling thread; setStreamVolume calls it from inside
        // its UI-thread task.
        return this.mediaPlayer != null && this.mPlayerStatus != MediaPlayerStatus.MPS_ERROR && this.mediaPlayer.isPlaying();
    }

    public void setStreamVolume(final float volume) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The volume is stored even when nothing plays, so the next prepare applies it.
                SoundManager.this.streamVolume = volume;
                if (SoundManager.this.isStreamPlaying()) {
                    SoundManager.this.mediaPlayer.setVolume(SoundManager.this.streamVolume, SoundManager.this.streamVolume);
                }
            }
        });
    }

    public void onDestroy() {
        // A playing stream saves its position and becomes PAUSED so onResume restarts it; an
        // already paused one keeps both; anything else resets to 0 and becomes ENDED, which
        // onResume ignores. The player is then released in every case.
        if (this.mediaPlayer != null) {
            if (isStreamPlaying()) {
                this.currentStreamPosition = this.mediaPlayer.getCurrentPosition();
                this.mPlayerStatus = MediaPlayerStatus.MPS_PAUSED;
            } else if (this.mPlayerStatus != MediaPlayerStatus.MPS_PAUSED) {
                this.currentStreamPosition = 0;
                this.mPlayerStatus = MediaPlayerStatus.MPS_ENDED;
            }
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public void onPause() {
        // Same rules as onDestroy: playing becomes PAUSED with its position, paused stays as is,
        // any other state becomes ENDED at 0, then the player is released.
        if (this.mediaPlayer != null) {
            if (isStreamPlaying()) {
                this.currentStreamPosition = this.mediaPlayer.getCurrentPosition();
                this.mPlayerStatus = MediaPlayerStatus.MPS_PAUSED;
            } else if (this.mPlayerStatus != MediaPlayerStatus.MPS_PAUSED) {
                this.currentStreamPosition = 0;
                this.mPlayerStatus = MediaPlayerStatus.MPS_ENDED;
            }
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public void onResume() {
        // Only PAUSED triggers a replay; playStream then sees the same file name and keeps the
        // saved position.
        if (this.mPlayerStatus == MediaPlayerStatus.MPS_PAUSED) {
            playStream(this.currentFileStreaming, this.currentStreamRepeating);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlr, int what, int extra) {
        this.mPlayerStatus = MediaPlayerStatus.MPS_ERROR;
        // Returning false reports the error as not handled here.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlr) {
        // Seeks to the saved position, which is 0 for a newly chosen file.
        mediaPlr.seekTo(this.currentStreamPosition);
        mediaPlr.setVolume(this.streamVolume, this.streamVolume);
        mediaPlr.start();
        this.mPlayerStatus = MediaPlayerStatus.MPS_STARTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Full loss stops and releases the player and blocks later playStream calls until
            // focus is gained again.
            case AudioManager.AUDIOFOCUS_LOSS:
                stopStream();
                this.audioFocusGain_AccessGranted = false;
                return;
            case AudioManager.AUDIOFOCUS_NONE:
                this.audioFocusGain_AccessGranted = false;
                return;
            // Regaining focus only re-enables playStream; it does not restart playback by itself.
            case AudioManager.AUDIOFOCUS_GAIN:
                this.audioFocusGain_AccessGranted = true;
                return;
            // Transient loss and ducking requests are ignored, so playback continues.
            default:
                return;
        }
    }
}
