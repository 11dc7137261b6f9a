/*
 * Exercises SpotifyApiClient end to end against the test server from AppTestBase. Each test signs
 * in with an authorization code and builds a SpotifyService for the resulting access token. It
 * then checks the callback answers and, where a call syncs, the My22 copy kept in Realm through
 * SpotifyRepository. Every client call is given an Answer, and the test blocks on Answer.get, or
 * awaits its done flag when a failure is expected. As the assertions show, the server has users
 * anna and ben, only anna starts with a My22 playlist (id anna22 holding t2), and brirora owns
 * playlists jazz1 and pop1.
 */
package com.brirora.mobile.spotify.service;

import android.os.Bundle;
import android.os.Parcel;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.realm.model.Track;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.util.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Result;
import kaaes.spotify.webapi.android.models.SnapshotId;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SpotifyApiClientTest extends AppTestBase {

    /**
     * Analytics is set up against the Robolectric application before each test, ahead of any
     * client call.
     */
    @Before
    public void startAnalytics() {
        Analytics.createMixPanelInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void my22IsMirroredAndFollowsAddedAndRemovedTracks() throws Exception {
        Realm realm = realm();
        SpotifyService service = service(signIn("anna-code").getAccessToken());
        Answer<UserPrivate> me = new Answer<>();
        // Fetches the user and mirrors that user's My22 into Realm. The assertions right after
        // me.get() rely on the mirror already being written by the time the user answer arrives.
        SpotifyApiClient.getMeAndSyncMy22Playlist(realm, service, me);
        assertEquals("anna", me.get().id);
        com.brirora.mobile.spotify.realm.model.Playlist my22 = SpotifyRepository.getCurrentUserPlaylist(realm);
        assertEquals("anna22", my22.getId());
        assertEquals(asList("t2"), localTrackIds(realm));
        // The single mirrored track yields two Image rows.
        assertEquals(2, realm.where(com.brirora.mobile.spotify.realm.model.Image.class).findAll().size());

        Answer<Pager<PlaylistTrack>> added = new Answer<>();
        // Adds t5 on the server and then resyncs, so the local order t2, t5 follows the remote
        // playlist.
        SpotifyApiClient.addTrackToMy22AndSync(service, "anna", my22, "spotify:track:t5", realm, added);
        added.get();
        assertEquals(asList("t2", "t5"), localTrackIds(realm));

        Answer<SnapshotId> removed = new Answer<>();
        SpotifyApiClient.removeTrackFromMy22AndSync(service, "anna", my22, "spotify:track:t2", realm, removed);
        removed.get();
        assertEquals(asList("t5"), localTrackIds(realm));
        // Removing t2 from the only playlist that held it also deletes its Track row, not just the
        // list entry.
        assertNull(realm.where(Track.class).equalTo("id", "t2").findFirst());
    }

    @Test
    public void withoutMy22TheLocalCopyIsClearedAndSavingATrackCreatesIt() throws Exception {
        Realm realm = realm();
        // This Answer is never waited on, so await polls Realm until anna's My22 is written, which
        // leaves a local copy for ben's sync below to clear.
        SpotifyApiClient.getMeAndSyncMy22Playlist(realm, service(signIn("anna-code").getAccessToken()), new Answer<UserPrivate>());
        await(() -> SpotifyRepository.getCurrentUserPlaylist(realm) != null);

        SpotifyService service = service(signIn("ben-code").getAccessToken());
        Answer<UserPrivate> me = new Answer<>();
        SpotifyApiClient.getMeAndSyncMy22Playlist(realm, service, me);
        assertEquals("ben", me.get().id);
        // ben has no My22, so syncing as ben removes the copy anna's sync left instead of keeping
        // it.
        assertNull(SpotifyRepository.getCurrentUserPlaylist(realm));
        Answer<Playlist> none = new Answer<>();
        // This call ends in onFail for ben. The test awaits done instead of calling get, because
        // get throws on a failure.
        SpotifyApiClient.getMyPlaylistAndSync(service, "ben", realm, null, none);
        await(() -> none.done);
        assertNotNull(none.error);

        Answer<Pager<PlaylistTrack>> saved = new Answer<>();
        // Creates My22 on the server for ben, adds t1 and mirrors it locally. The remote read
        // below confirms the server holds the same name and track.
        SpotifyApiClient.createMy22PlaylistAndAddTrack(service, "ben", realm, "spotify:track:t1", saved);
        saved.get();
        com.brirora.mobile.spotify.realm.model.Playlist local = SpotifyRepository.getCurrentUserPlaylist(realm);
        assertEquals("My22", local.getName());
        assertEquals(asList("t1"), localTrackIds(realm));
        Answer<Playlist> remote = new Answer<>();
        SpotifyApiClient.getPlaylist(service, "ben", local.getId(), remote);
        assertEquals("My22", remote.get().name);
        assertEquals("t1", remote.get().tracks.items.get(0).track.id);
    }

    @Test
    public void playlistIsReadAndFollowedThenUnfollowed() throws Exception {
        SpotifyService service = service(signIn("anna-code").getAccessToken());
        Answer<Playlist> jazz = new Answer<>();
        SpotifyApiClient.getPlaylist(service, "brirora", "jazz1", jazz);
        assertEquals("Late Jazz", jazz.get().name);
        // jazz1 has four tracks, and the server returns t4 first.
        assertEquals(4, jazz.get().tracks.items.size());
        assertEquals("t4", jazz.get().tracks.items.get(0).track.id);

        Answer<Result> followed = new Answer<>();
        SpotifyApiClient.followPlaylist(service, "brirora", "jazz1", followed);
        followed.get();
        assertTrue(following(service));
        Answer<Result> unfollowed = new Answer<>();
        SpotifyApiClient.unfollowPlaylist(service, "brirora", "jazz1", unfollowed);
        unfollowed.get();
        assertFalse(following(service));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndARefusedRefreshGivesThe401() throws Exception {
        // The test relies on the restarted server issuing one-second tokens, so the 1100 ms sleep
        // lets the signed-in token expire before getMe.
        restartServerWith("\"expires_in\":3600", "\"expires_in\":1");
        String expired = signIn("anna-code").getAccessToken();
        Thread.sleep(1100);
        Answer<UserPrivate> me = new Answer<>();
        // getMe with the expired token still succeeds, and the stored access token changes, which
        // shows the client refreshed the token and saved the new one.
        SpotifyApiClient.getMe(service(expired), me);
        assertEquals("anna", me.get().id);
        assertNotEquals(expired, SpotifyRepository.getSession(realm()).getAccessToken());

        // An unknown refresh token makes the refresh itself fail, so the 401 from getMe reaches
        // the caller.
        SpotifyRepository.saveSession(realm(), "anna-code", "unknown-refresh", "stale", 3600);
        Answer<UserPrivate> refused = new Answer<>();
        SpotifyApiClient.getMe(service("stale"), refused);
        await(() -> refused.done);
        // The failure arrives as a SpotifyError wrapping the Retrofit HTTP error, and both the raw
        // response and the parsed error details carry 401.
        RetrofitError error = ((SpotifyError) refused.error).getRetrofitError();
        assertEquals(RetrofitError.Kind.HTTP, error.getKind());
        assertEquals(401, error.getResponse().getStatus());
        assertEquals(401, ((SpotifyError) refused.error).getErrorDetails().status);
        // A refused refresh writes nothing, so the session keeps the stale token.
        assertEquals("stale", SpotifyRepository.getSession(realm()).getAccessToken());
    }

    @Test
    public void userAndPlaylistSurviveABundleWrittenToAParcel() throws Exception {
        SpotifyService service = service(signIn("anna-code").getAccessToken());
        Answer<UserPrivate> me = new Answer<>();
        SpotifyApiClient.getMe(service, me);
        Answer<Playlist> pop = new Answer<>();
        SpotifyApiClient.getPlaylist(service, "brirora", "pop1", pop);
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", me.get());
        bundle.putParcelable("playlist", pop.get());
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is reset to the start before
        // the Bundle is read back.
        parcel.setDataPosition(0);
        // The test's class loader is passed so the kaaes model classes can be found when the
        // Parcelables are read back.
        Bundle back = parcel.readBundle(getClass().getClassLoader());

        // Nested lists (user images, album images, track artists) are checked as well, to show
        // they survive the round trip too.
        UserPrivate user = back.getParcelable("user");
        assertEquals("Anna", user.display_name);
        assertEquals("premium", user.product);
        assertEquals(200, (int) user.images.get(0).width);
        Playlist playlist = back.getParcelable("playlist");
        assertEquals("spotify:user:brirora:playlist:pop1", playlist.uri);
        assertEquals("Fresh pop picks", playlist.description);
        assertEquals(3, playlist.tracks.items.size());
        kaaes.spotify.webapi.android.models.Track parade = playlist.tracks.items.get(1).track;
        assertEquals("Parade", parade.name);
        // Image urls point at the test server, so the expected value is built from its base url.
        assertEquals(server.baseUrl() + "/img/al1-640.png", parade.album.images.get(0).url);
        assertEquals("The Lanterns", parade.artists.get(1).name);
    }

    /**
     * Builds a new client for each call, so each service carries only the token given here.
     */
    private static SpotifyService service(String accessToken) {
        return new SpotifyApiClient(RuntimeEnvironment.getApplication()).setAccessToken(accessToken).getService();
    }

    /**
     * Gives the track ids of the local My22 copy in list order, and expects that copy to exist.
     */
    private static List<String> localTrackIds(Realm realm) {
        List<String> ids = new ArrayList<>();
        for (Track t : SpotifyRepository.getCurrentUserPlaylist(realm).getTracks()) ids.add(t.getId());
        return ids;
    }

    /**
     * Asks whether anna and ben follow jazz1. The answer holds one entry per id in request order,
     * so index 0 is anna and index 1 is ben, who must not be following in this test.
     */
    private static boolean following(SpotifyService service) throws Exception {
        Answer<boolean[]> contains = new Answer<>();
        service.areFollowingPlaylist("brirora", "jazz1", "anna,ben", contains);
        assertFalse(contains.get()[1]);
        return contains.get()[0];
    }

    /** Takes the answer of a client call (on the main looper) and waits for it. */
    private static class Answer<T> extends SpotifyCallback<T> implements SpotifyApiClient.OnFetchOverCallback<T> {
        /**
         * Set after result or error in both paths, so a poller that sees done also finds one of
         * them filled.
         */
        boolean done;
        T result;
        Exception error;

        @Override
        public void onSuccess(T r) {
            result = r;
            done = true;
        }

        @Override
        public void onFail(Exception e) {
            error = e;
            done = true;
        }

        /**
         * The Retrofit-style success and failure forward to onSuccess and onFail. One Answer can
         * therefore serve both a client method taking OnFetchOverCallback and a SpotifyService
         * method taking SpotifyCallback.
         */
        @Override
        public void success(T r, Response response) {
            onSuccess(r);
        }

        @Override
        public void failure(SpotifyError e) {
            onFail(e);
        }

        /**
         * Waits for done, then turns a failure into an AssertionError carrying the cause, so a
         * failed call fails the test with its own error.
         */
        T get() throws Exception {
            await(() -> done);
            if (error != null) throw new AssertionError("call failed", error);
            return result;
        }
    }
}
