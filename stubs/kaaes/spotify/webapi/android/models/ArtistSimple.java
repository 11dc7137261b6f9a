// Stand-in for kaaes' spotify-web-api-android model ArtistSimple: a simplified artist of the Web API.
package kaaes.spotify.webapi.android.models;

public class ArtistSimple extends ParcelableModel {
    public String name;

    public static final Creator<ArtistSimple> CREATOR = new ModelCreator<>(ArtistSimple.class);
}
