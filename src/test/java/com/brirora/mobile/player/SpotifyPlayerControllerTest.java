/*
 * Tests SpotifyPlayerController with no activity. Each test gets a player from Spotify.getPlayer,
 * wraps it in the controller, logs in with anna's access token and fetches anna and pop1. Asserts
 * read the player's own playback state and metadata, and the controller's media session through
 * its MediaControllerCompat, which also carries the media keys. After every test the controller is
 * terminated with the same owner object passed to Spotify.getPlayer.
 */
package com.brirora.mobile.player;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.service.SpotifyApiClient;
import com.brirora.mobile.util.SpotifyUtils;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.Spotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.UserPrivate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The controller on the stand-in player, its media session and the media keys. */
@org.robolectric.annotation.Config(shadows = {AppTestBase.LinkedMediaSession.class, AppTestBase.LinkedMediaController.class})
public class SpotifyPlayerControllerTest extends AppTestBase {

    // Track URIs in pop1's order, so queue indexes 0, 1 and 2 map to T1, T2 and T3.
    private static final String T1 = "spotify:track:t1", T2 = "spotify:track:t2", T3 = "spotify:track:t3";
    // The playlist as a context URI for play, while playQueue takes the fetched Playlist.
    private static final String POP = "spotify:user:brirora:playlist:pop1";

    private Application app;
    private Player player;
    private SpotifyPlayerController controller;
    private UserPrivate anna;
    private Playlist pop;

    /** Builds the controller as MainActivity does; pop1 holds t1, t2, t3. */
    @Before
    public void buildController() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SpotifySession session = signIn("anna-code");
        player = Spotify.getPlayer(new Config(app, session.getAccessToken(), SpotifyUtils.CLIENT_ID), this);
        controller = new SpotifyPlayerController(player, app);
        controller.login(session.getAccessToken());
        anna = fetch(session, SpotifyApiClient::getMe);
        pop = fetch(session, (s, cb) -> SpotifyApiClient.getPlaylist(s, "brirora", "pop1", cb));
    }

    @After
    public void terminate() {
        controller.terminate(this);
    }

    @Test
    public void drivesThePlayerAndPublishesStateAndMetadataOnTheSession() throws Exception {
        // Starting at index 0 and skipping once lands on T2, queue index 1, which the session
        // reports as its track number.
        controller.playQueue(anna, pop, 0);
        controller.playNext();
        idle();
        assertPlaying(T2, true);
        assertSession(PlaybackStateCompat.STATE_PLAYING, 0, PlaybackStateCompat.ACTION_PAUSE);
        MediaMetadataCompat metadata = session().getMetadata();
        assertEquals(T2, metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        // In these tests the session's title is the track URI, and the notification built from the
        // session shows it too.
        assertEquals(T2, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(1, metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        NotificationCompat.Builder notification = MediaSessionController.from(app, controller.getMediaSession());
        assertEquals(T2, NotificationCompat.getExtras(notification.build()).getCharSequence(NotificationCompat.EXTRA_TITLE));

        // Back to T1, seek to 60000 ms, then pause: togglePauseResume(true) pauses here, as the
        // paused state and the offered ACTION_PLAY show.
        controller.playPrevious();
        controller.seek(60000);
        controller.togglePauseResume(true);
        idle();
        assertPlaying(T1, false);
        assertEquals(0, session().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        assertSession(PlaybackStateCompat.STATE_PAUSED, 60000, PlaybackStateCompat.ACTION_PLAY);
    }

    @Test
    public void queueIndexStopsAtTheEndsAndRepeatIsLocalInManualModeAndTheSdksInContextMode() throws Exception {
        // From the last index next stays at 2, and from index 0 previous stays at 0.
        controller.playQueue(anna, pop, 2);
        controller.playNext();
        assertEquals(2, controller.getCurrentQueueIndex());
        controller.playQueue(anna, pop, 0);
        controller.playPrevious();
        assertEquals(0, controller.getCurrentQueueIndex());
        idle();
        assertPlaying(T1, true);

        // In queue mode repeat is kept by the controller only, and the player's own flag stays
        // false.
        controller.enableRepeat(null, true);
        assertTrue(controller.getRepeatState());
        assertFalse(player.getPlaybackState().isRepeating);

        // Playing the context URI resets the controller's repeat, and a new enableRepeat now
        // reaches the player.
        controller.play(anna, POP, 1);
        assertFalse(controller.getRepeatState());
        controller.enableRepeat(null, true);
        assertTrue(player.getPlaybackState().isRepeating);
        assertTrue(controller.getRepeatState());
    }

    @Test
    public void audioDeliveryDoneAdvancesTheQueueUntilItsEndUnlessRepeating() throws Exception {
        // Starting at t2, seeking to 180000 ms ends the track and the queue moves on to t3. The
        // same at t3, the last, stops playback on t3, and with repeat on the end of t3 wraps to
        // t1.
        controller.playQueue(anna, pop, 1);
        idle();
        controller.seek(180000);
        idle();
        assertPlaying(T3, true);

        controller.seek(180000);
        idle();
        assertPlaying(T3, false);

        controller.enableRepeat(null, true);
        controller.resume();
        idle();
        controller.seek(180000);
        idle();
        assertPlaying(T1, true);
    }

    @Test
    public void aFreeAccountIsToldAndNothingPlays() throws Exception {
        // ben's account is not premium, so each of the two ways to start playback shows the
        // warning once, two toasts in all, and the player stays idle.
        UserPrivate ben = fetch(signIn("ben-code"), SpotifyApiClient::getMe);
        controller.playQueue(ben, pop, 0);
        controller.play(ben, POP, 0);
        idle();
        assertEquals("You need a premium Spotify account to play music on this app", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(player.getPlaybackState().isPlaying);
        assertNull(player.getMetadata().currentTrack);
    }

    @Test
    public void mediaKeysReachThePlayerThroughTheSession() throws Exception {
        controller.play(anna, POP, 1);
        idle();
        // Only ACTION_DOWN toggles: the first down pauses, the up changes nothing, and the next
        // down plays again.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.getPlaybackState().isPlaying);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.getPlaybackState().isPlaying);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.getPlaybackState().isPlaying);
        // This down pauses, and the PLAY key then resumes rather than toggling.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.getPlaybackState().isPlaying);
        // Track numbers are queue positions: from 1, next gives 2 and previous returns to 1.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(2, session().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, session().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        controller.seek(25000);
        // Rewind goes back 10000 ms: 25000 - 10000 = 15000.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(15000, player.getPlaybackState().positionMs);
        // Stop pauses the player and also deactivates the media session.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player.getPlaybackState().isPlaying);
        assertFalse(controller.getMediaSession().isActive());
    }

    @Test
    public void audioFocusChangesAndNoisyOutputControlPlayback() throws Exception {
        controller.playQueue(anna, pop, 0);
        idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Volume 12 is the level to restore: after a transient loss and a gain it is still 12, and
        // after ducking to 3 a gain brings back 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(player.getPlaybackState().isPlaying);
        // The pause keeps the focus, so that its regain can resume playback.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(player.getPlaybackState().isPlaying);

        // The becoming-noisy broadcast, sent when audio output is about to switch to the speaker,
        // pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.getPlaybackState().isPlaying);

        controller.resume();
        // Unlike the transient losses above, a permanent loss both pauses and deactivates the
        // media session.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(player.getPlaybackState().isPlaying);
        assertFalse(controller.getMediaSession().isActive());
    }

    private MediaControllerCompat session() {
        return controller.getMediaSession().getController();
    }

    // Sends the key through the session's controller, as a media button would, and awaits before
    // returning.
    private void key(int action, int code) throws Exception {
        session().dispatchMediaButtonEvent(new KeyEvent(action, code));
        idle();
    }

    private void assertPlaying(String uri, boolean playing) {
        assertEquals(uri, player.getMetadata().currentTrack.uri);
        assertEquals(playing, player.getPlaybackState().isPlaying);
    }

    // The action is checked as a bit in the state's action mask, so other offered actions don't
    // matter.
    private void assertSession(int state, long position, long action) {
        PlaybackStateCompat playback = session().getPlaybackState();
        assertEquals(state, playback.getState());
        assertEquals(position, playback.getPosition());
        assertTrue((playback.getActions() & action) != 0);
    }

    // Awaits a condition that is already true; the tests call it after each step whose effects
    // they assert next.
    private static void idle() throws Exception {
        await(() -> true);
    }
}
