// Stand-in for kaaes' spotify-web-api-android model Track: a full track of the Web API.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track extends ParcelableModel {
    public String id;
    public String name;
    public String uri;
    public AlbumSimple album;
    public List<ArtistSimple> artists;

    public static final Creator<Track> CREATOR = new ModelCreator<>(Track.class);
}
