// Stand-in for kaaes' spotify-web-api-android model Playlist: a full playlist of the Web API with its first page of tracks.
package kaaes.spotify.webapi.android.models;

public class Playlist extends ParcelableModel {
    public String id;
    public String name;
    public String uri;
    public String description;
    public Pager<PlaylistTrack> tracks;

    public static final Creator<Playlist> CREATOR = new ModelCreator<>(Playlist.class);
}
