// Stand-in for kaaes' spotify-web-api-android model PlaylistFollowPrivacy: the body of a follow request, {"public":..}; public unless changed.
package kaaes.spotify.webapi.android.models;

import com.google.gson.annotations.SerializedName;

public class PlaylistFollowPrivacy {
    @SerializedName("public")
    public Boolean is_public = true;
}
