/*
 * Covers the playlist screen, reached after sign-in by tapping the first genre row (Pop, playlist
 * pop1 with three tracks) or the user button, which opens the user's My22. Each test keeps its
 * MainActivity in main, and the helpers read views from it. Taps are checked in the local Realm
 * copy through SpotifyRepository and on the server through SpotifyApiClient, with await used until
 * asynchronous work shows.
 */
package com.brirora.mobile.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.R;
import com.brirora.mobile.activity.MainActivity;
import com.brirora.mobile.spotify.realm.model.Playlist;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifyApiClient;
import com.brirora.mobile.util.ui.BorderDrawable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import retrofit.client.Response;

import static org.junit.Assert.*;

/** Opens playlists the way the app does: sign in, then tap a genre row or the user button. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CuratedPlaylistFragmentTest extends AppTestBase {

    /**
     * Set by openPop or by the test itself before any helper reads views; the helpers dereference
     * it and would throw NullPointerException while it is null.
     */
    private MainActivity main;

    @Test
    public void showsColourTextsTracksSavedStatesAndInvertedFollowState() throws Exception {
        RecyclerView tracks = openPop("anna-code");
        // The toolbar takes the genre's colour, #E91E63 for Pop, as in the genres list.
        assertEquals(Color.parseColor("#E91E63"), ((ColorDrawable) main.findViewById(R.id.toolbar_layout).getBackground()).getColor());
        assertEquals("The pop songs we play on repeat.", text(main.findViewById(R.id.curated_playlist_description)));
        assertEquals("BriroRa", text(main.findViewById(R.id.toolbar_bar_subtitle)));
        View glow = row(tracks, 0), parade = row(tracks, 1);
        assertEquals("Glow", text(glow.findViewById(R.id.track_item_title)));
        assertEquals("Mira Vale, The Lanterns", text(parade.findViewById(R.id.track_item_author)));
        // The toggles come from the local My22 copy, which holds t2 only.
        assertFalse(toggle(glow).isChecked());
        assertTrue(toggle(parade).isChecked());
        // anna follows pop1: enabled and unchecked.
        assertFalse(followButton().isChecked());
    }

    @Test
    public void headerIsTintedAndFollowButtonHasItsBottomBorder() throws Exception {
        openPop("anna-code");
        ToggleButton follow = followButton();
        assertTrue(follow.getBackground() instanceof BorderDrawable);
        Bitmap button = drawn(follow);
        // The bottom row of pixels is the opaque 0xFF181818 border, while the top row stays fully
        // transparent, so the border covers the bottom edge and not the top.
        assertEquals(0xFF181818, button.getPixel(2, button.getHeight() - 1));
        assertEquals(0, Color.alpha(button.getPixel(2, 0)));
        // The placeholder is desaturated, then covered with 0x568FC7 at alpha 150: blue stays ~66 above red.
        final View header = main.findViewById(R.id.curated_playlist_header_image);
        // The header image arrives asynchronously, so the centre pixel is polled until it is
        // opaque and tinted; 3 is the tolerance around the expected gap of 66.
        await(() -> {
            int p = drawn(header).getPixel(header.getWidth() / 2, header.getHeight() / 2);
            return Color.alpha(p) == 255 && Math.abs(Color.blue(p) - Color.red(p) - 66) <= 3;
        });
    }

    @Test
    public void followButtonUnfollowsAndFollowsOnTheServer() throws Exception {
        openPop("anna-code");
        final ToggleButton follow = followButton();
        // Unchecked means following, so the first click unfollows and the button turns checked;
        // the second click follows again and unchecks it.
        follow.performClick();
        await(() -> !following());
        assertTrue(follow.isChecked());
        follow.performClick();
        await(() -> following());
        assertFalse(follow.isChecked());
    }

    @Test
    public void savingATrackAddsItToMy22OnTheServerAndInRealm() throws Exception {
        RecyclerView tracks = openPop("anna-code");
        // Row 0 is Glow (t1), not yet in My22, so the click saves it: My22 grows from t2 alone to
        // two tracks locally and on the server, where anna's My22 has id anna22.
        toggle(row(tracks, 0)).performClick();
        await(() -> localMy22().getTracks().size() == 2);
        assertNotNull(localMy22().getTracks().where().equalTo("id", "t1").findFirst());
        assertEquals(2, serverMy22("anna", "anna22").tracks.items.size());
    }

    @Test
    public void savingWithoutMy22CreatesIt() throws Exception {
        // ben has no My22, so the first save must create a playlist named My22 on the server and
        // add t1 to it; the track count is awaited on its own, after the new playlist is found.
        RecyclerView tracks = openPop("ben-code");
        assertNull(localMy22());
        toggle(row(tracks, 0)).performClick();
        await(() -> localMy22() != null);
        final String id = localMy22().getId();
        assertEquals("My22", serverMy22("ben", id).name);
        await(() -> serverMy22("ben", id).tracks.items.size() == 1);
        assertEquals("t1", serverMy22("ben", id).tracks.items.get(0).track.id);
    }

    @Test
    public void my22ListsItsTracksRemovesToEmptyAndToolbarBackReturnsToGenres() throws Exception {
        main = launchAndSignIn("anna-code");
        main.findViewById(R.id.genres_button_user).performClick();
        // anna's My22 holds only Parade (t2), and on this screen the follow button is gone.
        RecyclerView tracks = awaitTracks(1);
        assertEquals("Parade", text(row(tracks, 0).findViewById(R.id.track_item_title)));
        assertEquals(View.GONE, followButton().getVisibility());

        // Removing the last track empties My22 locally and on the server and swaps the track list
        // for the empty layout.
        toggle(row(tracks, 0)).performClick();
        await(() -> localMy22().getTracks().isEmpty() && emptyLayoutShown());
        assertTrue(serverMy22("anna", "anna22").tracks.items.isEmpty());

        // The up button is found as the toolbar's ImageButton child rather than by id.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        await(() -> shownFragment(main) instanceof GenresFragment);
        // Opened again, the now empty My22 shows the empty layout.
        main.findViewById(R.id.genres_button_user).performClick();
        await(() -> shownFragment(main) instanceof CuratedPlaylistFragment && emptyLayoutShown());
    }

    @Test
    public void playlistsOpenedBeforeTheUserHasLoadedShowAndTakeTheFollowStateOnceItHas() throws Exception {
        main = launchAndSignIn("anna-code");
        // Both screens are started straight after sign-in with a null third argument. My22 still
        // fills with its track, and Pop Now enables its follow button later with anna's follow
        // state.
        main.getNavigationManager().startCuratedPlaylist("My22", "Anna", null, CuratedPlaylistFragment.PT_USER_MY22);
        awaitTracks(1);
        main.getNavigationManager().startCuratedPlaylist("Pop Now", "BriroRa", null, CuratedPlaylistFragment.PT_CURATED_PLAYLIST);
        awaitTracks(3);
        await(() -> followButton().isEnabled());
        assertFalse(followButton().isChecked());
    }

    @Test
    public void withAUserThatCannotBeReadAGenreStillOpensAndItsTrackTapsDoNothing() throws Exception {
        // The user's images array is replaced by an object in the server's answers, so the user
        // can't be read. A genre must still open, while saving and playing a track from it change
        // nothing.
        restartServerWith("\"images\":[{\"url\":\"{server}/img/anna.png\",\"width\":200,\"height\":200}]", "\"images\":{}");
        main = launchAndSignIn("anna-code");
        row((RecyclerView) main.findViewById(R.id.genres_recyclerview), 0).performClick();
        RecyclerView tracks = awaitTracks(3);
        toggle(row(tracks, 0)).performClick();
        row(tracks, 1).performClick();
        // The condition is already true; the asserts after it expect both taps to have left the
        // toggle unchecked and the playlist screen still shown.
        await(() -> true);
        assertFalse(toggle(row(tracks, 0)).isChecked());
        assertTrue(shownFragment(main) instanceof CuratedPlaylistFragment);
    }

    @Test
    public void tappingATrackPlaysItAndShowsThePlayer() throws Exception {
        RecyclerView tracks = openPop("anna-code");
        row(tracks, 1).performClick();
        await(() -> shownFragment(main) instanceof FullScreenPlayerFragment);
        // Row 1 is t2, so the player's current track is spotify:track:t2.
        assertEquals("spotify:track:t2", main.getSpotifyPlayerController().getMetadata().currentTrack.uri);
    }

    /**
     * Signs in, opens the first genre (Pop), then waits for its three tracks and for the follow
     * button to be enabled, so callers can read the follow state at once.
     */
    private RecyclerView openPop(String code) throws Exception {
        main = launchAndSignIn(code);
        row((RecyclerView) main.findViewById(R.id.genres_recyclerview), 0).performClick();
        RecyclerView tracks = awaitTracks(3);
        await(() -> followButton().isEnabled());
        return tracks;
    }

    /**
     * Waits for the playlist fragment before looking up its list, since the view is only found
     * once the fragment is shown, then waits for exactly count rows.
     */
    private RecyclerView awaitTracks(final int count) throws Exception {
        await(() -> shownFragment(main) instanceof CuratedPlaylistFragment);
        final RecyclerView tracks = (RecyclerView) main.findViewById(R.id.tracks_recyclerview);
        await(() -> tracks.getAdapter().getItemCount() == count);
        return tracks;
    }

    private ToggleButton followButton() {
        return (ToggleButton) main.findViewById(R.id.curated_playlist_follow_button);
    }

    /**
     * Empty means both at once: the empty layout visible and the track list gone.
     */
    private boolean emptyLayoutShown() {
        return main.findViewById(R.id.empty_tracks_layout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.tracks_recyclerview).getVisibility() == View.GONE;
    }

    private static ToggleButton toggle(View row) {
        return (ToggleButton) row.findViewById(R.id.track_item_action_button);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Null while the user has no My22, as for ben before his first save.
     */
    private static Playlist localMy22() {
        return SpotifyRepository.getCurrentUserPlaylist(realm());
    }

    /**
     * Asks the server whether anna follows brirora's pop1, passing the SpotifyCallback results on
     * to fetch's callback; only the first element is read, for the one user asked about.
     */
    private boolean following() throws Exception {
        boolean[] answer = fetch(SpotifyRepository.getSession(realm()), (s, cb) -> s.areFollowingPlaylist("brirora", "pop1", "anna",
                new SpotifyCallback<boolean[]>() {
                    @Override
                    public void success(boolean[] following, Response response) {
                        cb.onSuccess(following);
                    }

                    @Override
                    public void failure(SpotifyError error) {
                        cb.onFail(error);
                    }
                }));
        return answer[0];
    }

    /**
     * Reads a playlist as the server holds it, to check against the local Realm copy.
     */
    private static kaaes.spotify.webapi.android.models.Playlist serverMy22(String owner, String id) throws Exception {
        return fetch(SpotifyRepository.getSession(realm()), (s, cb) -> SpotifyApiClient.getPlaylist(s, owner, id, cb));
    }
}
