// Stand-in for kaaes' spotify-web-api-android SpotifyService: the Retrofit 1 interface of the
// Spotify Web API calls this app makes, on the public Web API v1 paths (relative to the endpoint).
package kaaes.spotify.webapi.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistFollowPrivacy;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Result;
import kaaes.spotify.webapi.android.models.SnapshotId;
import kaaes.spotify.webapi.android.models.TracksToRemove;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.RestMethod;

/**
 * Declares only the calls this app makes, while the library's SpotifyService declares many more
 * (search, albums, artists, tracks and others), so code that calls one of those compiles against
 * the library but not against this stub.
 */
public interface SpotifyService {

    /** Retrofit 1.9's @DELETE takes no body; this DELETE does (Retrofit reads @RestMethod). */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @RestMethod(value = "DELETE", hasBody = true)
    @interface DELETEWITHBODY {
        String value();
    }

    @GET("/me")
    void getMe(Callback<UserPrivate> callback);

    @GET("/me/playlists")
    void getMyPlaylists(@QueryMap Map<String, Object> options, Callback<Pager<PlaylistSimple>> callback);

    @GET("/users/{user_id}/playlists/{playlist_id}")
    void getPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId, Callback<Playlist> callback);

    @POST("/users/{user_id}/playlists")
    void createPlaylist(@Path("user_id") String userId, @Body Map<String, Object> body, Callback<Playlist> callback);

    @PUT("/users/{owner_id}/playlists/{playlist_id}/followers")
    void followPlaylist(@Path("owner_id") String ownerId, @Path("playlist_id") String playlistId,
                        @Body PlaylistFollowPrivacy privacy, Callback<Result> callback);

    @DELETE("/users/{owner_id}/playlists/{playlist_id}/followers")
    void unfollowPlaylist(@Path("owner_id") String ownerId, @Path("playlist_id") String playlistId, Callback<Result> callback);

    @POST("/users/{user_id}/playlists/{playlist_id}/tracks")
    void addTracksToPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                             @QueryMap Map<String, Object> options, @Body Map<String, Object> body,
                             Callback<Pager<PlaylistTrack>> callback);

    @DELETEWITHBODY("/users/{user_id}/playlists/{playlist_id}/tracks")
    void removeTracksFromPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                                  @Body TracksToRemove tracksToRemove, Callback<SnapshotId> callback);

    @GET("/users/{owner_id}/playlists/{playlist_id}/followers/contains")
    void areFollowingPlaylist(@Path("owner_id") String ownerId, @Path("playlist_id") String playlistId,
                              @Query("ids") String ids, Callback<boolean[]> callback);
}
