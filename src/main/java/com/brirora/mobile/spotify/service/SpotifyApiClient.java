/*
 * Wraps the Spotify Web API for the app. A Retrofit RestAdapter over an OkHttp client with a disk
 * cache builds the SpotifyService, and every static helper here takes that service as a parameter.
 * Outgoing requests get a bearer header from the instance's access token. A 401 makes the
 * authenticator refresh the token through SpotifySwapRefreshApiClient, store it in Realm and retry
 * the request. The static helpers turn SpotifyCallback results into OnFetchOverCallback calls and
 * chain them into flows that find, create, edit and re-sync the user's My22 playlist, writing the
 * latest remote copy into Realm through SpotifyRepository. Completion runs on the callback
 * executor, which is the main thread when the Context-only constructor is used.
 */
package com.brirora.mobile.spotify.service;

import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.brirora.mobile.app.BriroRaApplication;
import com.brirora.mobile.spotify.model.SpotifyRefreshResult;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.util.Analytics;

import io.realm.Realm;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistFollowPrivacy;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Result;
import kaaes.spotify.webapi.android.models.SnapshotId;
import kaaes.spotify.webapi.android.models.TrackToRemove;
import kaaes.spotify.webapi.android.models.TracksToRemove;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Entry point to perform Spotify Api HTTP calls
 * <p/>
 * Asynchronous method call:
 * In order to perform a method call, create a {@link SpotifyApiClient}, providing a {@link Context} as parameter
 *
 */
public class SpotifyApiClient {

    /**
     * Result sink for the static helpers: each request ends in one of the two methods. Every
     * helper skips the call when the callback is null, so passing null means fire-and-forget.
     */
    public interface OnFetchOverCallback<T> {
        void onFail(Exception e);

        void onSuccess(T resultType);
    }
    /**
     * Built once in the constructor. The static helpers do not read it themselves; callers fetch
     * it through getService and pass it in.
     */
    private final SpotifyService mSpotifyService;
    /**
     * WebApiAuthenticator reads this for every request, and SpotifyAuthenticator overwrites it
     * after a refresh. While it is null, requests go out without an Authorization header.
     */
    private String mAccessToken;

    public static final String SPOTIFY_WEB_API_ENDPOINT = "https://api.spotify.com/v1";
    /**
     * Disk cache size in bytes: 10 * 1024 * 1024 = 10,485,760, that is 10 MiB, kept in the app's
     * cache directory.
     */
    private static long SIZE_OF_CACHE = 10 * 1024 * 1024;

    /**
     * Lets the caller choose which thread runs the HTTP work and which runs the callbacks, and
     * with them the Realm writes made inside those callbacks.
     */
    public SpotifyApiClient(Context context, Executor httpExecutor, Executor callbackExecutor) {
        mSpotifyService = init(context, httpExecutor, callbackExecutor);
    }

    /**
     * Each call builds a separate OkHttpClient and cache. The interceptor adds the header to first
     * attempts, and the authenticator handles retries after a 401.
     */
    private SpotifyService init(Context context, Executor httpExecutor, Executor callbackExecutor) {
        OkHttpClient ok = new OkHttpClient();
        ok.setAuthenticator(new SpotifyAuthenticator());


        Cache cache = new Cache(context.getCacheDir(), SIZE_OF_CACHE);
        ok.setCache(cache);

        // The spotify.web.api.endpoint system property overrides the endpoint, otherwise the Web
        // API base constant is used. BASIC logging records the request and response line of each
        // call.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setClient(new OkClient(ok))
                .setExecutors(httpExecutor, callbackExecutor)
                .setEndpoint(System.getProperty("spotify.web.api.endpoint", SPOTIFY_WEB_API_ENDPOINT))
                .setRequestInterceptor(new WebApiAuthenticator())
                .build();

        return restAdapter.create(SpotifyService.class);
    }

    /**
     * Default setup: a single background thread serializes the HTTP calls, and results come back
     * on the Android main thread. Realm instances passed to the static helpers are used in those
     * callbacks, so they must belong to the main thread.
     */
    public SpotifyApiClient(Context context) {
        Executor httpExecutor = Executors.newSingleThreadExecutor();
        MainThreadExecutor callbackExecutor = new MainThreadExecutor();
        mSpotifyService = init(context, httpExecutor, callbackExecutor);
    }

    /**
     * Returns this so it can be chained after construction. Set it before the first request;
     * otherwise that request goes out without a token and depends on the authenticator after a
     * 401.
     */
    public SpotifyApiClient setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
        return this;
    }

    /**
     * This is the service that every static helper below expects as its first argument.
     */
    public SpotifyService getService() {
        return mSpotifyService;
    }

    /**
     * Fetch the current user basic info from Spotify
     */
    public static void getMe(SpotifyService spotifyService, final OnFetchOverCallback<UserPrivate> callback) {
        spotifyService.getMe(new SpotifyCallback<UserPrivate>() {
            @Override
            public void success(UserPrivate userPrivate, Response response) {
                if (callback != null)
                    callback.onSuccess(userPrivate);
            }

            @Override
            public void failure(SpotifyError spotifyError) {
                Logger.d("getMe fail ");
                if (callback != null)
                    callback.onFail(spotifyError);
            }
        });
    }

    public static void getMyPlaylists(SpotifyService spotifyService, final OnFetchOverCallback<Pager<PlaylistSimple>> callback) {
        Map<String, Object> queryParams = new HashMap<>();
        // Only the first page is requested, with limit 50, so callers that search the result see
        // at most 50 playlists, and a My22 beyond them is treated as absent.
        queryParams.put("limit", 50);
        spotifyService.getMyPlaylists(queryParams , new SpotifyCallback<Pager<PlaylistSimple>>() {
            @Override
            public void success(Pager<PlaylistSimple> playlistSimplePager, Response response) {
                if (callback != null)
                    callback.onSuccess(playlistSimplePager);
            }

            @Override
            public void failure(SpotifyError spotifyError) {
                if (callback != null)
                    callback.onFail(spotifyError);
            }
        });
    }

    /**
     * Chains getMe, then getMyPlaylists, then syncMy22Playlist, and reports the user only after
     * the playlist step ends. A missing My22 still counts as success here, whereas
     * getMyPlaylistAndSync reports it as a failure.
     */
    public static void getMeAndSyncMy22Playlist(final Realm realm, final SpotifyService spotifyService, final OnFetchOverCallback<UserPrivate> callback) {
        getMe(spotifyService, new OnFetchOverCallback<UserPrivate>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void onSuccess(final UserPrivate userPrivate) {
                SpotifyApiClient.getMyPlaylists(spotifyService, new OnFetchOverCallback<Pager<PlaylistSimple>>() {
                    @Override
                    public void onFail(Exception e) {
                        if (callback != null)
                            callback.onFail(e);
                    }

                    @Override
                    public void onSuccess(Pager<PlaylistSimple> playlistSimplePager) {
                        PlaylistSimple playlistSimple = null;
                        // Takes the first playlist whose name equals my22 ignoring case, so My22
                        // and MY22 both match. Null entries and null names are skipped.
                        for (PlaylistSimple tmp : playlistSimplePager.items) {
                            if (tmp != null && tmp.name != null && tmp.name.equalsIgnoreCase("my22")) {
                                playlistSimple = tmp;
                                break;
                            }
                        }
                        if (playlistSimple != null) {
                            // The current user's id is used as the playlist owner for the fetch.
                            SpotifyApiClient.syncMy22Playlist(spotifyService, userPrivate.id, playlistSimple.id, realm, new OnFetchOverCallback<Playlist>() {
                                @Override
                                public void onFail(Exception e) {
                                    if (callback != null)
                                        callback.onFail(e);
                                }

                                @Override
                                public void onSuccess(Playlist result) {
                                    if (callback != null)
                                        callback.onSuccess(userPrivate);
                                }
                            });
                        } else {
                            // No My22 remotely means none locally, so the stored copy is removed
                            // before success is reported.
                            SpotifyRepository.clearLocalPlaylist(realm);
                            if (callback != null)
                                callback.onSuccess(userPrivate);
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates a remote playlist named My22 and saves it through syncLocalMy22Playlist. The
     * callback receives the Realm model, not the Web API model, so later steps can read its id and
     * uri.
     */
    public static void createMy22PlaylistForCurrentUser(final SpotifyService spotifyService, String userId, final Realm realm, final OnFetchOverCallback<com.brirora.mobile.spotify.realm.model.Playlist> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "My22");

        spotifyService.createPlaylist(userId, body, new SpotifyCallback<Playlist>() {
            @Override
            public void success(Playlist playlist, Response response) {
                try {
                    com.brirora.mobile.spotify.realm.model.Playlist p = SpotifyRepository.syncLocalMy22Playlist(realm, playlist);
                    if (callback != null)
                        callback.onSuccess(p);
                } catch (IllegalStateException e) {
                    // An IllegalStateException from the local save is reported as a failure,
                    // although the remote playlist already exists at this point. Other exceptions
                    // are not caught here.
                    if (callback != null)
                        callback.onFail(new Exception("Failed to save My22 Playlist locally"));
                }
            }

            @Override
            public void failure(SpotifyError error) {
                if (callback != null)
                    callback.onFail(error);
            }
        });
    }

    public static void followPlaylist(SpotifyService spotifyService, String curatorUserId, String playlistId, final OnFetchOverCallback<Result> callback) {
        // The privacy object is sent exactly as constructed; no field is set on it here.
        PlaylistFollowPrivacy privacy = new PlaylistFollowPrivacy();
        spotifyService.followPlaylist(curatorUserId, playlistId, privacy, new SpotifyCallback<Result>() {
            @Override
            public void failure(SpotifyError spotifyError) {
                if (callback != null) {
                    callback.onFail(spotifyError);
                }
            }

            @Override
            public void success(Result result, Response response) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Same adapter pattern as followPlaylist: the raw Response is dropped and only the Result is
     * passed on.
     */
    public static void unfollowPlaylist(SpotifyService spotifyService, String curatorUserId, String playlistId, final OnFetchOverCallback<Result> callback) {
        spotifyService.unfollowPlaylist(curatorUserId, playlistId, new SpotifyCallback<Result>() {
            @Override
            public void failure(SpotifyError spotifyError) {
                if (callback != null) {
                    callback.onFail(spotifyError);
                }
            }

            @Override
            public void success(Result result, Response response) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Add a single song to the user playlist
     */
    public static void addTrackToMy22(SpotifyService spotifyService, String userId, com.brirora.mobile.spotify.realm.model.Playlist userPlaylist, final String trackUri, final OnFetchOverCallback<Pager<PlaylistTrack>> callback) {
        // The query map stays empty, and the body carries a one-element uris array, so each call
        // adds exactly one track.
        HashMap<String, Object> query = new HashMap<>();
        HashMap<String, Object> body = new HashMap<>();
        body.put("uris", new String[]{trackUri});
        // The target is the Realm playlist's id. userPlaylist must not be null, because it is read
        // here and again in the success branch.
        spotifyService.addTracksToPlaylist(userId, userPlaylist.getId(),
                query, body, new SpotifyCallback<Pager<PlaylistTrack>>() {
                    @Override
                    public void failure(SpotifyError spotifyError) {
                        Logger.e(spotifyError.getCause(), "AddTrackToMy22 failed");
                        if (callback != null)
                            callback.onFail(spotifyError);
                    }

                    @Override
                    public void success(Pager<PlaylistTrack> playlistTrackPager, Response response) {
                        // The analytics event fires only after the server has accepted the
                        // addition, and it uses the uri from the local model.
                        Logger.d("AddTrackToMy22 success");

                        // send analytics event
                        Analytics.trackAdded(trackUri, userPlaylist.getUri());

                        if (callback != null)
                            callback.onSuccess(playlistTrackPager);
                    }
                });
    }

    /**
     * Adds the track, then re-fetches the whole playlist into Realm. The caller's success receives
     * the add response. If the fetch step fails, the whole operation is reported as a failure even
     * though the track was already added.
     */
    public static void addTrackToMy22AndSync(final SpotifyService spotifyService, final String userId, final com.brirora.mobile.spotify.realm.model.Playlist userPlaylist, String trackUri, final Realm realm, final OnFetchOverCallback<Pager<PlaylistTrack>> callback) {
        addTrackToMy22(spotifyService, userId, userPlaylist, trackUri, new OnFetchOverCallback<Pager<PlaylistTrack>>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void onSuccess(final Pager<PlaylistTrack> playlistTrackPager) {
                syncMy22Playlist(spotifyService, userId, userPlaylist.getId(), realm, new OnFetchOverCallback<Playlist>() {
                    @Override
                    public void onFail(Exception e) {
                        if (callback != null)
                            callback.onFail(e);
                    }

                    @Override
                    public void onSuccess(Playlist result) {
                        if (callback != null)
                            callback.onSuccess(playlistTrackPager);
                    }
                });
            }
        });
    }

    /**
     * Creates My22 first and adds the track only if the creation and its local save succeed.
     * Errors from any step reach the same callback.
     */
    public static void createMy22PlaylistAndAddTrack(final SpotifyService spotifyService, final String userId, final Realm realm, final String trackUri, final OnFetchOverCallback<Pager<PlaylistTrack>> callback) {
        createMy22PlaylistForCurrentUser(spotifyService, userId, realm, new OnFetchOverCallback<com.brirora.mobile.spotify.realm.model.Playlist>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void onSuccess(com.brirora.mobile.spotify.realm.model.Playlist result) {
                // The playlist from the local save is passed on, so the track is added to the
                // freshly created playlist, whose local copy is then synced.
                addTrackToMy22AndSync(spotifyService, userId, result, trackUri, realm, callback);
            }
        });
    }

    public static void removeTrackFromMy22(SpotifyService spotifyService, String userId, com.brirora.mobile.spotify.realm.model.Playlist userPlaylist, final String trackUri, final OnFetchOverCallback<SnapshotId> callback) {
        // Builds a TracksToRemove holding a single entry that sets only the uri.
        TracksToRemove tracksToRemove = new TracksToRemove();
        TrackToRemove trackToRemove = new TrackToRemove();
        trackToRemove.uri = trackUri;
        tracksToRemove.tracks = new ArrayList<TrackToRemove>();
        tracksToRemove.tracks.add(trackToRemove);

        spotifyService.removeTracksFromPlaylist(userId, userPlaylist.getId(), tracksToRemove, new SpotifyCallback<SnapshotId>() {
            @Override
            public void failure(SpotifyError spotifyError) {
                Logger.e(spotifyError.getCause(), "removeTrackFromMy22 failed");
                if (callback != null)
                    callback.onFail(spotifyError);
            }

            @Override
            public void success(SnapshotId snapshotId, Response response) {
                Logger.d("removeTrackFromMy22 success");


                // As on the add path, analytics fires only after the server confirms the removal.
                Analytics.trackRemoved(trackUri, userPlaylist.getUri());

                if (callback != null)
                    callback.onSuccess(snapshotId);
            }
        });
    }

    /**
     * Works like addTrackToMy22AndSync: remove, then re-sync. The caller receives the snapshot id
     * from the removal, not anything from the sync.
     */
    public static void removeTrackFromMy22AndSync(final SpotifyService spotifyService, final String userId, final com.brirora.mobile.spotify.realm.model.Playlist userPlaylist, String trackUri, final Realm realm, final OnFetchOverCallback<SnapshotId> callback) {
        removeTrackFromMy22(spotifyService, userId, userPlaylist, trackUri, new OnFetchOverCallback<SnapshotId>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void onSuccess(final SnapshotId snapshotId) {
                syncMy22Playlist(spotifyService, userId, userPlaylist.getId(), realm, new OnFetchOverCallback<Playlist>() {
                    @Override
                    public void onFail(Exception e) {
                        if (callback != null)
                            callback.onFail(e);
                    }

                    @Override
                    public void onSuccess(Playlist playlist) {
                        if (callback != null)
                            callback.onSuccess(snapshotId);
                    }
                });
            }
        });
    }

    /**
     * Fetch the latest version of the My22 playlist and store it locally
     */
    public static void syncMy22Playlist(SpotifyService spotifyService, String userId, String my22PlaylistId, final Realm realm, final OnFetchOverCallback<Playlist> callback) {
        // Fetches the full playlist by owner and id, then overwrites the local copy with it.
        SpotifyApiClient.getPlaylist(spotifyService, userId, my22PlaylistId, new OnFetchOverCallback<Playlist>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void onSuccess(Playlist result) {
                // A failed local save is logged and swallowed. The finally block still reports
                // success with the remote playlist, so callers cannot tell whether Realm was
                // updated.
                try {
                    SpotifyRepository.syncLocalMy22Playlist(realm, result);
                } catch (IllegalStateException e) {
                    Log.e("SpotifyApiClient", "Failed to sync My22 locally");
                } finally {
                    if (callback != null)
                        callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Adapts SpotifyCallback to OnFetchOverCallback, dropping the raw Response.
     */
    public static void getPlaylist(SpotifyService spotifyService, String userId, String playlistId, final OnFetchOverCallback<Playlist> callback) {
        spotifyService.getPlaylist(userId, playlistId, new SpotifyCallback<Playlist>() {
            @Override
            public void failure(SpotifyError spotifyError) {
                if (callback != null)
                    callback.onFail(spotifyError);
            }

            @Override
            public void success(Playlist playlist, Response response) {
                if (callback != null)
                    callback.onSuccess(playlist);
            }
        });
    }

    /**
     * Runs the same first-page search as getMeAndSyncMy22Playlist but uses the given userId as
     * owner. Unlike that method, an absent My22 is reported as a failure here.
     */
    public static void getMyPlaylistAndSync (final SpotifyService spotifyService, final String userId, final Realm realm, String playlistId, final OnFetchOverCallback<Playlist> callback) {

        getMyPlaylists(spotifyService, new OnFetchOverCallback<Pager<PlaylistSimple>>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void onSuccess(Pager<PlaylistSimple> playlistSimplePager) {
                PlaylistSimple playlistSimple = null;
                for(PlaylistSimple tmp : playlistSimplePager.items) {
                    if (tmp.name.equalsIgnoreCase("my22")) {
                        playlistSimple = tmp;
                        break;
                    }
                }
                if (playlistSimple!=null) {
                    syncMy22Playlist(spotifyService, userId, playlistSimple.id, realm, new OnFetchOverCallback<Playlist>() {
                        @Override
                        public void onFail(Exception e) {
                            if (callback != null)
                                callback.onFail(e);
                        }

                        @Override
                        public void onSuccess(Playlist result) {
                            if (callback != null)
                                callback.onSuccess(result);
                        }
                    });
                } else {
                    // When no My22 is found the local copy is cleared and the caller is told of
                    // the failure.
                    SpotifyRepository.clearLocalPlaylist(realm);
                    if (callback != null)
                        callback.onFail(new Exception("No My22 Playlist found"));
                }
            }
        });
    }
    /**
     * Runs before every request and adds the bearer header when mAccessToken is set. The field is
     * read at send time, so a token replaced later applies to all later requests.
     */
    private class WebApiAuthenticator implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade requestFacade) {
            if (mAccessToken != null) {
                requestFacade.addHeader("Authorization", "Bearer " + mAccessToken);
            }
        }
    }


    /**
     * OkHttp authenticator: on an auth challenge it refreshes the access token synchronously on
     * the HTTP thread, then retries the request with the new token.
     */
    private class SpotifyAuthenticator implements Authenticator {

        private Request authenticatedRequest(Proxy proxy, com.squareup.okhttp.Response response) {

            // Opens its own Realm instance because this runs on the OkHttp thread and Realm
            // instances cannot be shared across threads. Each return path below closes it.
            Realm realm = Realm.getInstance(BriroRaApplication.getInstance().getLocalRealmConf());
            SpotifySession session = SpotifyRepository.getSession(realm);

            if (session != null) {

                SpotifySwapRefreshApiClient swapRefreshApiClient = new SpotifySwapRefreshApiClient();
                // Blocks this thread until the refresh call finishes. A null result covers both an
                // error status and an I/O failure.
                SpotifyRefreshResult spotifyRefreshResult = swapRefreshApiClient.refreshSync(session.getRefreshToken());
                // refresh failed, give up on this request
                if (spotifyRefreshResult == null) {
                    Log.d("SpotifyAPIClient", "Spotify authenticator, token refresh failed!");
                    realm.close();
                    return null;
                }
                // Writes the new token and its lifetime into the stored session before the field
                // is updated, so the persisted session holds the same token.
                SpotifyRepository.refreshAccessToken(realm, spotifyRefreshResult.getAccessToken(), spotifyRefreshResult.getExpiresIn());
                realm.close();

                // Updating the field makes WebApiAuthenticator send the new token on later
                // requests, not only on this retry.
                mAccessToken = spotifyRefreshResult.getAccessToken();
                Log.d("SpotifyAPIClient", "Spotify authenticator to load new token!");

                // Copies the failed request and replaces only its Authorization header, so the
                // retry is otherwise identical.
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + mAccessToken)
                        .build();
            } else {
                // Without a stored session there is no refresh token. Returning null passes the
                // 401 response on to the caller's failure path.
                Log.d("SpotifyAPIClient", "Spotify authenticator, no local session at all!");
                realm.close();
                return null;
            }
        }

        @Override
        public Request authenticate(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
            // OkHttp calls this when the server answers 401.
            return authenticatedRequest(proxy, response);
        }

        @Override
        public Request authenticateProxy(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
            // OkHttp calls this for proxy challenges; it runs the same refresh and sets the same
            // Authorization header.
            return authenticatedRequest(proxy, response);
        }
    }
}
