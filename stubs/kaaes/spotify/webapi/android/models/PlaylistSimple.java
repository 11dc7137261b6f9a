// Stand-in for kaaes' spotify-web-api-android model PlaylistSimple: a simplified playlist of the Web API (as listed by GET /me/playlists).
package kaaes.spotify.webapi.android.models;

public class PlaylistSimple {
    public String id;
    public String name;
    public String uri;
}
