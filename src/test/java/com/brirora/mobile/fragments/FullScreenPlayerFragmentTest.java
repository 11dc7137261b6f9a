/*
 * Exercises the full-screen player opened on a track of pop1 for anna, whose My22 is already
 * loaded locally before each test. The @Before step signs in, starts MainActivity, fetches anna
 * and pop1 and calls onTrackSelected. That leaves the fragment in player and the activity's
 * SpotifyPlayerController in controller. Button states are read as the drawable resource each
 * ImageButton was created from, and each tap is followed by an await so the asserts see its
 * effects.
 */
package com.brirora.mobile.fragments;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.R;
import com.brirora.mobile.activity.MainActivity;
import com.brirora.mobile.player.SpotifyPlayerController;
import com.brirora.mobile.spotify.realm.model.Playlist;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifyApiClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import kaaes.spotify.webapi.android.models.UserPrivate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen player opened from a track of the curated playlist pop1 (t1, t2, t3). */
@Config(shadows = {AppTestBase.LinkedMediaSession.class, AppTestBase.LinkedMediaController.class})
public class FullScreenPlayerFragmentTest extends AppTestBase {

    private MainActivity main;
    private FullScreenPlayerFragment player;
    private SpotifyPlayerController controller;
    private UserPrivate anna;
    private kaaes.spotify.webapi.android.models.Playlist pop;

    @Before
    public void openThePlayerOnTheFirstTrack() throws Exception {
        SpotifySession session = signIn("anna-code");
        main = startMain().get();
        // Waits for anna's My22 to be in Realm, so saves act on the existing playlist;
        // savingWithoutMy22 clears it on purpose.
        await(() -> SpotifyRepository.getCurrentUserPlaylist(realm()) != null);
        anna = fetch(session, SpotifyApiClient::getMe);
        pop = fetch(session, (s, cb) -> SpotifyApiClient.getPlaylist(s, "brirora", "pop1", cb));
        openThePlayer();
        controller = main.getSpotifyPlayerController();
    }

    private void openThePlayer() throws Exception {
        // Index 0 starts at t1, and the fragment is taken at once; the await then holds until the
        // pause icon shows, meaning playback has started.
        main.onTrackSelected(anna, pop, "Pop Now", 0);
        player = (FullScreenPlayerFragment) shownFragment(main);
        await(() -> icon(R.id.fullscreen_player_btn_playpause) == R.drawable.icon_player_pause);
    }

    @Test
    public void playPauseTogglesThePlayerAndItsIcon() throws Exception {
        assertTrue(controller.getPlayerState().isPlaying);
        tap(R.id.fullscreen_player_btn_playpause);
        assertFalse(controller.getPlayerState().isPlaying);
        assertEquals(R.drawable.icon_player_play, icon(R.id.fullscreen_player_btn_playpause));
        tap(R.id.fullscreen_player_btn_playpause);
        assertTrue(controller.getPlayerState().isPlaying);
        assertEquals(R.drawable.icon_player_pause, icon(R.id.fullscreen_player_btn_playpause));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatIsOn() throws Exception {
        // At t1 the previous button is off, and tapping it keeps t1.
        assertButtons("t1", R.drawable.icon_player_previous_off, R.drawable.icon_player_next);
        tap(R.id.fullscreen_player_btn_previous);
        assertButtons("t1", R.drawable.icon_player_previous_off, R.drawable.icon_player_next);
        tap(R.id.fullscreen_player_btn_next);
        assertButtons("t2", R.drawable.icon_player_previous, R.drawable.icon_player_next);
        // This click skips tap's await: the next icon turns off at once on reaching t3, before the
        // await that follows.
        player.getView().findViewById(R.id.fullscreen_player_btn_next).performClick();
        assertEquals(R.drawable.icon_player_next_off, icon(R.id.fullscreen_player_btn_next));
        await(() -> true);
        assertButtons("t3", R.drawable.icon_player_previous, R.drawable.icon_player_next_off);
        tap(R.id.fullscreen_player_btn_next);
        assertButtons("t3", R.drawable.icon_player_previous, R.drawable.icon_player_next_off);

        // With repeat on, the ends wrap: next is enabled at t3 and goes to t1, and previous from
        // t1 goes back to t3.
        tap(R.id.fullscreen_player_btn_repeat);
        assertEquals(R.drawable.icon_player_repeating, icon(R.id.fullscreen_player_btn_repeat));
        assertButtons("t3", R.drawable.icon_player_previous, R.drawable.icon_player_next);
        tap(R.id.fullscreen_player_btn_next);
        assertButtons("t1", R.drawable.icon_player_previous, R.drawable.icon_player_next);
        tap(R.id.fullscreen_player_btn_previous);
        assertButtons("t3", R.drawable.icon_player_previous, R.drawable.icon_player_next);

        // Turning repeat off at t3 disables next again.
        tap(R.id.fullscreen_player_btn_repeat);
        assertEquals(R.drawable.icon_player_repeat, icon(R.id.fullscreen_player_btn_repeat));
        assertButtons("t3", R.drawable.icon_player_previous, R.drawable.icon_player_next_off);
    }

    @Test
    public void saveAddsTheCurrentTrackToMy22AndASecondTapRemovesIt() throws Exception {
        assertEquals(R.drawable.icon_player_save, icon(R.id.fullscreen_player_btn_save));
        tap(R.id.fullscreen_player_btn_save);
        await(() -> icon(R.id.fullscreen_player_btn_save) == R.drawable.icon_player_saved);
        assertNotNull(my22().getTracks().where().equalTo("uri", "spotify:track:t1").findFirst());

        tap(R.id.fullscreen_player_btn_save);
        await(() -> icon(R.id.fullscreen_player_btn_save) == R.drawable.icon_player_save);
        assertNull(my22().getTracks().where().equalTo("uri", "spotify:track:t1").findFirst());
    }

    @Test
    public void savingWithoutMy22CreatesItAndShowsTheTrackSaved() throws Exception {
        // Clearing the local My22 and reopening the player makes the save create My22 before
        // adding t1.
        SpotifyRepository.clearLocalPlaylist(realm());
        openThePlayer();
        tap(R.id.fullscreen_player_btn_save);
        await(() -> icon(R.id.fullscreen_player_btn_save) == R.drawable.icon_player_saved);
        assertEquals("My22", my22().getName());
    }

    @Test
    public void coversShowForAlbumsWithOneImageOrNone() throws Exception {
        // Drops index 1 from the first album's images and empties the second's, and the pager must
        // still hold all three covers.
        pop.tracks.items.get(0).track.album.images.remove(1);
        pop.tracks.items.get(1).track.album.images.clear();
        openThePlayer();
        ViewPager covers = (ViewPager) player.getView().findViewById(R.id.fullscreen_player_tracks_viewpager);
        covers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        assertEquals(3, covers.getChildCount());
    }

    @Test
    public void aTapOnTheCoversIsNoSwipeWhenTheTrackThenEndsByItself() throws Exception {
        View covers = player.getView().findViewById(R.id.fullscreen_player_tracks_viewpager);
        // A down and up at the same point is a tap, not a drag. Seeking to 180000 ms then lets t1
        // end by itself, and the player must move on to t2.
        covers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        covers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        controller.seek(180000);
        await(() -> true);
        assertEquals("spotify:track:t2", controller.getCurrentTrack().uri);
    }

    @Test
    public void releasingTheSeekBarSeeksThePlayer() throws Exception {
        SeekBar seekBar = (SeekBar) player.getView().findViewById(R.id.fullscreen_player_seekbar);
        // The listener's onStopTrackingTouch is called by hand after setting the progress, and the
        // player's position then matches the bar's 60000 ms.
        seekBar.setProgress(60000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(60000, controller.getPlayerState().positionMs);
    }

    @Test
    public void closeGoesBackToThePreviousScreen() throws Exception {
        tap(R.id.fullscreen_player_btn_close);
        // The player was opened over the genres list, which shows again after close.
        assertTrue(shownFragment(main) instanceof GenresFragment);
    }

    private Playlist my22() {
        return SpotifyRepository.getCurrentUserPlaylist(realm());
    }

    // Clicks a button in the player's view, then awaits a condition that is already true before
    // returning.
    private void tap(int button) throws Exception {
        player.getView().findViewById(button).performClick();
        await(() -> true);
    }

    // Robolectric's shadow gives the resource the button's drawable was created from, which is how
    // each button's state is compared.
    private int icon(int button) {
        return shadowOf(((ImageButton) player.getView().findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    // Checks the current track by its id and the resources of both skip buttons.
    private void assertButtons(String track, int previous, int next) {
        assertEquals("spotify:track:" + track, controller.getCurrentTrack().uri);
        assertEquals(previous, icon(R.id.fullscreen_player_btn_previous));
        assertEquals(next, icon(R.id.fullscreen_player_btn_next));
    }
}
