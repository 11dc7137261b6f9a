// Stand-in for kaaes' spotify-web-api-android model Image: an image of the Web API (url, size in pixels).
package kaaes.spotify.webapi.android.models;

public class Image extends ParcelableModel {
    public String url;
    public Integer width;
    public Integer height;

    public static final Creator<Image> CREATOR = new ModelCreator<>(Image.class);
}
