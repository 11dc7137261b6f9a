/*
 * Checks SpotifyRepository against a Realm from AppTestBase. It covers two things: the single-row
 * session with its save, access-token refresh and clear, and the mirroring of a Spotify web-API
 * playlist into Realm Playlist, Track and Image rows. The playlist and track helpers at the end
 * always build the same playlist id p22, name and uri, so each sync here targets the same row and
 * only the tracks change between calls.
 */
package com.brirora.mobile.spotify.repository;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.spotify.realm.model.Image;
import com.brirora.mobile.spotify.realm.model.Playlist;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.realm.model.Track;

import org.junit.Test;

import java.util.ArrayList;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SpotifyRepositoryTest extends AppTestBase {

    @Test
    public void sessionIsKeptInOneRowRefreshedAndCleared() {
        Realm realm = realm();
        // With no session stored yet, refreshing the access token creates nothing, so getSession
        // still gives null.
        SpotifyRepository.refreshAccessToken(realm, "a0", 60);
        assertNull(SpotifyRepository.getSession(realm));

        SpotifyRepository.saveSession(realm, "c1", "r1", "a1", 60);
        // The second save overwrites the first rather than adding a row, as the count of one below
        // shows.
        SpotifyRepository.saveSession(realm, "c2", "r2", "a2", 60);
        // A refresh keeps the code and refresh token from the last save and replaces only the
        // access token and its expiry.
        SpotifyRepository.refreshAccessToken(realm, "a3", 7200);
        assertEquals(1, realm.where(SpotifySession.class).findAll().size());
        SpotifySession session = SpotifyRepository.getSession(realm());
        assertEquals("c2", session.getCode());
        assertEquals("r2", session.getRefreshToken());
        assertEquals("a3", session.getAccessToken());
        // Expiry is kept in epoch milliseconds: 7200 s from now is now plus 7,200,000 ms, and the
        // check asks only for more than 7,000,000 ms, which leaves 200 s of slack for a slow run.
        assertTrue(session.getExpiresAt() > System.currentTimeMillis() + 7000 * 1000L);

        SpotifyRepository.clearSession(realm);
        assertNull(SpotifyRepository.getSession(realm));
    }

    @Test
    public void firstSyncStoresOneRowPerTrackAndPerImageUrl() {
        Realm realm = realm();
        // The three entries hold t1 twice. The playlist list keeps all three in order, but Track
        // rows are shared by id and Image rows by url.
        Playlist stored = SpotifyRepository.syncLocalMy22Playlist(realm,
                playlist(track("t1", "u/a", "u/b"), track("t2", "u/a"), track("t1", "u/a", "u/b")));

        assertEquals("p22", stored.getId());
        assertEquals("My22", stored.getName());
        assertEquals("spotify:user:anna:playlist:p22", stored.getUri());
        // t1, t2, t1 give 3 list entries but only 2 Track rows, and the image urls u/a, u/b, u/a,
        // u/a, u/b give only 2 Image rows.
        assertEquals(3, stored.getTracks().size());
        assertEquals("t1", stored.getTracks().get(2).getId());
        assertEquals(2, realm.where(Track.class).findAll().size());
        assertEquals(2, realm.where(Image.class).findAll().size());
        Track t2 = realm.where(Track.class).equalTo("id", "t2").findFirst();
        assertEquals("name t2", t2.getName());
        // A stored track's images come from the album images of the web-API track, which is where
        // the track helper puts them.
        assertEquals("u/a", t2.getImages().get(0).getUrl());
        // Width is copied from the web-API image, which the helper always sets to 300.
        assertEquals(300, realm.where(Image.class).equalTo("url", "u/a").findFirst().getWidth());
    }

    @Test
    public void resyncReplacesTheTracksOfTheSamePlaylistRowAndTellsListeners() throws Exception {
        Realm realm = realm();
        // The returned Playlist is a managed object kept across the resync, so its listener and
        // isValid show whether that same row was updated.
        final Playlist stored = SpotifyRepository.syncLocalMy22Playlist(realm, playlist(track("t1", "u/a"), track("t2", "u/b")));
        // Two counters sit in one final array so the anonymous listeners can increment them: index
        // 0 counts playlist changes and index 1 counts changes to the whole Realm.
        final int[] told = new int[2];
        stored.addChangeListener(new RealmChangeListener<Playlist>() {
            @Override
            public void onChange(Playlist element) {
                told[0]++;
            }
        });
        realm.addChangeListener(new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                told[1]++;
            }
        });

        SpotifyRepository.syncLocalMy22Playlist(realm, playlist(track("t3", "u/c")));
        // Change listeners are delivered after the sync call returns, not during it, so the test
        // waits until both have fired.
        await(() -> told[0] > 0 && told[1] > 0);

        // Still valid means the resync updated the existing p22 row instead of deleting and
        // recreating it.
        assertTrue(stored.isValid());
        assertEquals(1, realm.where(Playlist.class).findAll().size());
        assertEquals(1, stored.getTracks().size());
        assertEquals("t3", stored.getTracks().get(0).getId());
        // t1 and t2, which are no longer in the playlist, are deleted together with their images
        // u/a and u/b, leaving only t3 and u/c.
        assertEquals(1, realm.where(Track.class).findAll().size());
        assertEquals(1, realm.where(Image.class).findAll().size());
        assertNull(realm.where(Image.class).equalTo("url", "u/a").findFirst());
    }

    /**
     * Every playlist built here has the same id p22, name and uri, and only the tracks differ.
     * Arrays.asList gives a fixed-size list backed by the varargs array.
     */
    private static kaaes.spotify.webapi.android.models.Playlist playlist(PlaylistTrack... tracks) {
        kaaes.spotify.webapi.android.models.Playlist p = new kaaes.spotify.webapi.android.models.Playlist();
        p.id = "p22";
        p.name = "My22";
        p.uri = "spotify:user:anna:playlist:p22";
        p.tracks = new Pager<>();
        p.tracks.items = java.util.Arrays.asList(tracks);
        return p;
    }

    /**
     * Builds a track whose name and uri derive from the id, and adds one 300 by 300 album image
     * per url given. For example, t2 gives the name "name t2" and the uri spotify:track:t2.
     */
    private static PlaylistTrack track(String id, String... imageUrls) {
        PlaylistTrack pt = new PlaylistTrack();
        pt.track = new kaaes.spotify.webapi.android.models.Track();
        pt.track.id = id;
        pt.track.name = "name " + id;
        pt.track.uri = "spotify:track:" + id;
        pt.track.album = new AlbumSimple();
        pt.track.album.images = new ArrayList<>();
        for (String url : imageUrls) {
            kaaes.spotify.webapi.android.models.Image img = new kaaes.spotify.webapi.android.models.Image();
            img.url = url;
            img.width = 300;
            img.height = 300;
            pt.track.album.images.add(img);
        }
        return pt;
    }
}
