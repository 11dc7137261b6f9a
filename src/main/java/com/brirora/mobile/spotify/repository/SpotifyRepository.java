/*
 * Reads and writes the stored login session and the single local playlist through a
 * caller-supplied Realm. Session methods keep one SpotifySession row by updating the first found,
 * and playlist sync swaps the stored tracks and images for those of a fetched playlist in one
 * transaction.
 */
package com.brirora.mobile.spotify.repository;

import com.brirora.mobile.spotify.realm.model.Image;
import com.brirora.mobile.spotify.realm.model.Playlist;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.realm.model.Track;

import io.realm.Realm;
import io.realm.RealmList;

import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class SpotifyRepository {

    /**
     * Updates the first stored session or creates one, so repeated logins overwrite rather than
     * add rows; the returned object is the managed row.
     */
    public static SpotifySession saveSession(Realm realm, String code, String refreshToken, String accessToken, int expiresIn) {
        realm.beginTransaction();
        SpotifySession tmp = realm.where(SpotifySession.class).findFirst();

        if (tmp == null) {
            tmp = realm.createObject(SpotifySession.class);
        }

        tmp.setCode(code);
        tmp.setRefreshToken(refreshToken);
        tmp.setAccessToken(accessToken);
        // Must come with the new token: setExpiresIn also restamps the absolute expiry from the
        // current clock.
        tmp.setExpiresIn(expiresIn);

        realm.commitTransaction();

        return tmp;
    }

    /**
     * Does nothing when no session is stored; otherwise replaces only the access token and expiry,
     * leaving the code and refresh token as they were.
     */
    public static void refreshAccessToken(Realm realm, String accessToken, int expiresIn) {
        SpotifySession tmp = realm.where(SpotifySession.class).findFirst();

        if (tmp != null) {
            realm.beginTransaction();

            tmp.setAccessToken(accessToken);
            tmp.setExpiresIn(expiresIn);

            realm.commitTransaction();
        }
    }

    public static SpotifySession getSession(Realm realm) {
        return realm.where(SpotifySession.class).findFirst();
    }

    public static void clearSession(Realm realm) {
        realm.beginTransaction();

        // Removes every session row, not just the first.
        realm.delete(SpotifySession.class);

        realm.commitTransaction();
    }

    public static Playlist syncLocalMy22Playlist(Realm realm, kaaes.spotify.webapi.android.models.Playlist spotifyPlaylist) throws IllegalStateException {

        if (realm == null) {
            throw new IllegalStateException("Realm instance can't be null.");
        }

        if (realm.isClosed()) {
            throw new IllegalStateException("Realm instance already closed.");
        }

        Playlist tmp = realm.where(Playlist.class).findFirst();

        realm.beginTransaction();
        // Old images and tracks are removed inside the open transaction.
        if (tmp != null && tmp.getTracks().size() > 0) {
            // This clears every Image row in the Realm, including any held only by tracks outside
            // the playlist.
            realm.where(Image.class).findAll().deleteAllFromRealm();
            tmp.getTracks().deleteAllFromRealm();
        }

        // An existing valid playlist is edited in place as a managed row; otherwise a new
        // unmanaged one is filled and written by insertOrUpdate below.
        if (tmp == null || !tmp.isValid()) {
            tmp = new Playlist();
        }

        tmp.setId(spotifyPlaylist.id);
        tmp.setUri(spotifyPlaylist.uri);
        tmp.setDescription(spotifyPlaylist.description);
        tmp.setName(spotifyPlaylist.name);

        // A fresh playlist has no list yet, so one is created and attached.
        RealmList<Track> tracks = tmp.getTracks();

        if (tracks == null) {
            tracks = new RealmList<>();
            tmp.setTracks(tracks);
        }

        for (PlaylistTrack pt : spotifyPlaylist.tracks.items) {
            // An entry with no track or album, such as an unavailable one, is left out, so the
            // transaction always reaches its commit.
            if (pt.track == null || pt.track.album == null) continue;

            // Lookup by the id key reuses a stored row instead of adding a duplicate; tracks that
            // were in the old list are already gone.
            Track tmpTrack = realm.where(Track.class).equalTo("id", pt.track.id).findFirst();

            if (tmpTrack == null) {
                tmpTrack = new Track();
                tmpTrack.setId(pt.track.id);
            }

            tmpTrack.setName(pt.track.name);
            tmpTrack.setUri(pt.track.uri);

            RealmList<Image> tmpImages = tmpTrack.getImages();
            if (tmpImages == null) {
                tmpImages = new RealmList<>();
                tmpTrack.setImages(tmpImages);
            }
            // A reused track's images are listed again below, so the old links go first.
            tmpImages.clear();

            for (kaaes.spotify.webapi.android.models.Image img : pt.track.album.images) {
                Image tmpImg = realm.where(Image.class).equalTo("url", img.url).findFirst();

                if (tmpImg == null) {
                    tmpImg = new Image();
                    tmpImg.setUrl(img.url);
                }

                tmpImg.setWidth(img.width);
                tmpImg.setHeight(img.height);

                tmpImages.add(tmpImg);
            }
            tracks.add(tmpTrack);
        }

        realm.insertOrUpdate(tmp);
        realm.commitTransaction();

        // Queried again because tmp may be an unmanaged object that insertOrUpdate does not turn
        // into a managed one.
        return realm.where(Playlist.class).findFirst();
    }

    public static Playlist getCurrentUserPlaylist(Realm realm) {
        return realm.where(Playlist.class).findFirst();
    }

    public static void clearLocalPlaylist(Realm realm) {

        Playlist playlist = realm.where(Playlist.class).findFirst();

        if (playlist != null) {
            realm.beginTransaction();

            // Removes the playlist row only; its Track and Image rows stay stored.
            playlist.deleteFromRealm();

            realm.commitTransaction();
        }
    }

}
