// Stand-in for kaaes' spotify-web-api-android model PlaylistTrack: a playlist track object of the Web API (the track it holds).
package kaaes.spotify.webapi.android.models;

public class PlaylistTrack extends ParcelableModel {
    public Track track;

    public static final Creator<PlaylistTrack> CREATOR = new ModelCreator<>(PlaylistTrack.class);
}
