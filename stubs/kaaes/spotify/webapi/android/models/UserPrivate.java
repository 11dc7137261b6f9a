// Stand-in for kaaes' spotify-web-api-android model UserPrivate: the current user of the Web API (GET /me).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class UserPrivate extends ParcelableModel {
    public String id;
    public String display_name;
    public String product;
    public List<Image> images;

    public static final Creator<UserPrivate> CREATOR = new ModelCreator<>(UserPrivate.class);
}
