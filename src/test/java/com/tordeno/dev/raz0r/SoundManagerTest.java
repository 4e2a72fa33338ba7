/*
 * Takes the SoundManager held by a started, focused GLWGActivity, read by reflection, and drives
 * playback of music.ogg as the engine would. ShadowMediaPlayer gives every source a 60-second
 * duration and a 10 ms preparation delay. play(ms) advances the main looper clock, which both
 * finishes preparation and moves the playback position. The tests check what pausing, window
 * focus, audio focus, destroy and a player error do to the player and its position.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.tordeno.dev.aow.GLWGActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The game's SoundManager, called as the engine calls it, on a short asset packed from src/test/assets. */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private static final String MUSIC = "music.ogg";
    private ActivityController<GLWGActivity> controller;
    private GLWGActivity game;
    private SoundManager music;

    @Before
    public void startTheGame() {
        // The second value is the preparation delay, which is why every play first waits at least
        // 10 ms before the stream counts as playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        controller = Robolectric.buildActivity(GLWGActivity.class).setup();
        game = controller.get();
        game.onWindowFocusChanged(true);
        // The field name must match the activity's; ReflectionHelpers fails the test if it is
        // missing.
        music = ReflectionHelpers.getField(game, "soundManager");
    }

    private MediaPlayer player() {
        // Null whenever no player exists, for example after stop or focus loss.
        return ReflectionHelpers.getField(music, "mediaPlayer");
    }

    private static void play(long millis) {
        // The shadow player schedules its prepare completion and position on this clock, so time
        // only passes for it here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetAndControlsIt() {
        // Volume set before play carries over to the player that play creates.
        music.setStreamVolume(0.5f);
        music.playStream(MUSIC, true);
        play(10);
        assertTrue(music.isStreamPlaying() && player().isLooping());
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0);
        music.pauseStream();
        assertFalse(music.isStreamPlaying());
        music.resumeStream();
        music.setStreamVolume(0.25f);
        assertTrue(music.isStreamPlaying());
        assertEquals(0.25f, shadowOf(player()).getLeftVolume(), 0);
        MediaPlayer playing = player();
        music.stopStream();
        assertFalse(music.isStreamPlaying());
        assertNull(player());
        // stopStream releases the player as well as dropping it, so its state is END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void theSameAssetResumesWhereItWasPaused() {
        music.playStream(MUSIC, false);
        // 10 ms of preparation plus 1000 ms of playback leaves the position at 1000. Playing the
        // same asset again resumes there instead of restarting.
        play(1010);
        music.pauseStream();
        music.playStream(MUSIC, false);
        play(10);
        assertTrue(music.isStreamPlaying());
        assertEquals(1000, player().getCurrentPosition());
    }

    @Test
    public void losingWindowFocusKeepsThePositionAndDestroyStops() {
        music.playStream(MUSIC, true);
        // 510 ms leaves the position at 500. Losing focus releases the player, and regaining it
        // rebuilds the player at 500.
        play(510);
        game.onWindowFocusChanged(false);
        assertNull(player());
        game.onWindowFocusChanged(true);
        play(10);
        assertTrue(music.isStreamPlaying());
        assertEquals(500, player().getCurrentPosition());
        MediaPlayer playing = player();
        controller.destroy();
        assertFalse(shadowOf(playing).getState() == ShadowMediaPlayer.State.STARTED);
        assertNull(player());
    }

    @Test
    public void nothingPlaysWithoutAudioFocus() {
        music.playStream(MUSIC, true);
        play(10);
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Zero time still runs whatever the focus change posted to the looper.
        play(0);
        assertNull(player());
        music.playStream(MUSIC, true);
        play(10);
        // While audio focus is lost, playStream creates no player at all.
        assertNull(player());
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        music.playStream(MUSIC, true);
        play(10);
        assertTrue(music.isStreamPlaying());
    }

    @Test
    public void aPlayerErrorMarksTheStream() {
        music.playStream(MUSIC, true);
        play(10);
        // As on a device, an errored player is not to be queried
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(music.isStreamPlaying());
    }
}
