// Stand-in for kaaes' spotify-web-api-android model AlbumSimple: a simplified album of the Web API (its cover images).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple extends ParcelableModel {
    public List<Image> images;

    public static final Creator<AlbumSimple> CREATOR = new ModelCreator<>(AlbumSimple.class);
}
