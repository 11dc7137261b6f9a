/*
 * Tests the genres screen in MainActivity after sign-in. It covers how each feed row is drawn, the
 * updated sign that follows the not-seen flag of CuratedPlaylist records in Realm, toasts for
 * failed loads, and loads that end after recreation or destruction. It also covers opening a genre
 * and signing out. Some tests start the activity inside synchronized (server) to hold its loads.
 * Others point the brirora.service.base.url system property at a missing path to make the feed
 * fetch fail.
 */
package com.brirora.mobile.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.R;
import com.brirora.mobile.a22tracks.realm.model.CuratedPlaylist;
import com.brirora.mobile.a22tracks.service.BriroRaServiceApiClient;
import com.brirora.mobile.activity.MainActivity;
import com.brirora.mobile.activity.NavigationActivity;
import com.brirora.mobile.player.SpotifyPlayerController;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.norbsoft.typefacehelper.TypefaceHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import io.realm.Realm;
import kaaes.spotify.webapi.android.models.UserPrivate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

public class GenresFragmentTest extends AppTestBase {

    /**
     * The exact text shown to a free account; SpotifyPlayerControllerTest asserts the same words.
     */
    private static final String PREMIUM = "You need a premium Spotify account to play music on this app";

    @Test
    public void listsTheFeedInItsColoursWithUpdatedSignsAndTheAppTypeface() throws Exception {
        MainActivity main = launchAndSignIn("anna-code");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.genres_recyclerview);
        // A bold TextView passed through TypefaceHelper gives the typeface every row name must
        // share. The last assert shows it differs from the platform bold, so the check can fail.
        TextView boldProbe = new TextView(main);
        boldProbe.setTypeface(null, Typeface.BOLD);
        TypefaceHelper.typeface(boldProbe);
        // Rows come in feed order, and each row's name text and border share the genre's colour.
        String[][] expected = {{"Pop", "#E91E63"}, {"Jazz", "#3F51B5"}, {"Rock", "#FF9800"}};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            TextView name = (TextView) row.findViewById(R.id.genres_adapter_item_name);
            int colour = Color.parseColor(expected[i][1]);
            assertEquals(expected[i][0], name.getText().toString());
            assertEquals(colour, name.getCurrentTextColor());
            assertEquals(colour, ((ColorDrawable) row.findViewById(R.id.genres_adapter_item_name_border).getBackground()).getColor());
            // Right after the first fetch every row shows its updated sign.
            assertEquals(View.VISIBLE, sign(list, i));
            assertSame(boldProbe.getTypeface(), name.getTypeface());
        }
        assertNotSame(Typeface.DEFAULT_BOLD, boldProbe.getTypeface());
    }

    @Test
    public void rowsRedrawOnCommitsAndASecondFetchMarksOnlyTheChangedPlaylist() throws Exception {
        MainActivity main = launchAndSignIn("anna-code");
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.genres_recyclerview);
        final Realm realm = realm();
        // Marking every playlist seen in one Realm transaction hides the signs; the rows redraw on
        // the commit with no refetch.
        realm.beginTransaction();
        for (CuratedPlaylist p : realm.where(CuratedPlaylist.class).findAll()) p.setNotSeen(false);
        realm.commitTransaction();
        await(() -> sign(list, 0) == View.GONE && sign(list, 1) == View.GONE);

        // A later last_updated_at on the server, after a second fetch, marks only Late Jazz as not
        // seen, while Pop Now and Rock Rooms stay seen.
        restartServerWith("\"last_updated_at\":1500100000", "\"last_updated_at\":1600000000");
        // A one-element array so the anonymous listener can set the flag the await reads.
        final boolean[] fetched = {false};
        new BriroRaServiceApiClient().fetchFeed(realm, new BriroRaServiceApiClient.OnFetchDataListener() {
            @Override
            public void OnSuccess() {
                fetched[0] = true;
            }

            @Override
            public void OnFail(Throwable t) {
            }
        });
        await(() -> fetched[0]);
        assertFalse(notSeen(realm, "Pop Now"));
        assertTrue(notSeen(realm, "Late Jazz"));
        assertFalse(notSeen(realm, "Rock Rooms"));
        // Row 1 (Jazz) shows its sign again while row 0 stays hidden.
        await(() -> sign(list, 1) == View.VISIBLE);
        assertEquals(View.GONE, sign(list, 0));
    }

    @Test
    public void loadResultsAreToldWithToastsAndAFailedLoadStillShowsTheList() throws Exception {
        // A free account is warned; a failed feed fetch is told and the list shows once the user is in.
        signIn("ben-code");
        // Pointing the service base URL at a path under /missing/ makes the feed fetch fail.
        System.setProperty("brirora.service.base.url", server.baseUrl() + "/missing/");
        final View list = startMain().get().findViewById(R.id.genres_recyclerview);
        await(() -> list.getVisibility() == View.VISIBLE
                && showedToast("An error occurred while trying fetch 22tracks playlists. "));
        assertTrue(showedToast(PREMIUM));

        // Tokens the server doesn't know: the user load's HTTP error reaches the toast with its status.
        server.pointSettingsHere();
        // The expected text "information.401" shows the message and the status joined without a
        // space.
        SpotifyRepository.saveSession(realm(), "old-code", "unknown-refresh", "unknown-access", 3600);
        final View second = startMain().get().findViewById(R.id.genres_recyclerview);
        await(() -> second.getVisibility() == View.VISIBLE
                && showedToast("An error occurred while loading your information.401"));
    }

    @Test
    public void recreatedBeforeTheUserHasLoadedItLoadsItAgain() throws Exception {
        signIn("anna-code");
        ActivityController<MainActivity> started;
        // The stand-in server answers nothing while it is held.
        synchronized (server) {
            // Start and recreate both happen under the lock, so the first instance's user load
            // can't answer before that instance is replaced.
            started = startMain();
            started.recreate();
        }
        final MainActivity main = started.get();
        final View userButton = main.findViewById(R.id.genres_button_user);
        // The click is retried inside the await, since it opens My22 only once the recreated
        // activity has loaded the user.
        await(() -> {
            userButton.performClick();
            return shownFragment(main) instanceof CuratedPlaylistFragment;
        });
    }

    @Test
    public void loadsEndingAfterTheScreenIsGoneShowNothing() throws Exception {
        signIn("ben-code");
        System.setProperty("brirora.service.base.url", server.baseUrl() + "/missing/");
        synchronized (server) {
            // The activity is destroyed while its loads are held, so their results, failures
            // included, arrive after the screen is gone.
            startMain().pause().stop().destroy();
        }
        // Waits a fixed 2000 ms of wall time for late results, then expects no toast at all.
        final long end = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void tappingAGenreClearsItsSignAndOpensItsPlaylist() throws Exception {
        final MainActivity main = launchAndSignIn("anna-code");
        // Row 1 is Jazz, whose playlist is Late Jazz, and only that playlist loses its not-seen
        // flag.
        row((RecyclerView) main.findViewById(R.id.genres_recyclerview), 1).performClick();
        await(() -> shownFragment(main) instanceof CuratedPlaylistFragment);
        assertFalse(notSeen(realm(), "Late Jazz"));
        assertTrue(notSeen(realm(), "Pop Now"));
        assertEquals("Jazz", ((CollapsingToolbarLayout) main.findViewById(R.id.toolbar_layout)).getTitle().toString());
    }

    @Test
    public void confirmedSignOutLogsThePlayerOutClearsLocalDataAndReturnsToTheLauncher() throws Exception {
        MainActivity main = launchAndSignIn("anna-code");
        final SpotifyPlayerController player = main.getSpotifyPlayerController();
        UserPrivate premium = new UserPrivate();
        premium.product = "premium";
        // A premium product lets play start, so there is a current track for sign-out to clear.
        player.play(premium, "spotify:track:t1", 0);
        assertNotNull(player.getCurrentTrack());

        main.findViewById(R.id.genres_button_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog logs the player out, deletes the session, the curated playlists
        // and My22 from Realm, and starts the launcher again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> player.getCurrentTrack() == null);
        assertNull(SpotifyRepository.getSession(realm()));
        assertEquals(0, realm().where(CuratedPlaylist.class).findAll().size());
        assertNull(SpotifyRepository.getCurrentUserPlaylist(realm()));
        assertEquals(NavigationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static int sign(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.genres_adapter_item_updated_sign).getVisibility();
    }

    /**
     * findFirst gives null for a name not in Realm, so this would throw then; the names used come
     * from the feed.
     */
    private static boolean notSeen(Realm realm, String name) {
        return realm.where(CuratedPlaylist.class).equalTo("name", name).findFirst().isNotSeen();
    }
}
