// Stand-in for kaaes' spotify-web-api-android model TrackToRemove: one track (by URI) of a removal request.
package kaaes.spotify.webapi.android.models;

public class TrackToRemove {
    public String uri;
}
