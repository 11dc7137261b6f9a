// Stand-in for kaaes' spotify-web-api-android model Pager: the Web API's paging object (its items; Parcelable when the items are).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> extends ParcelableModel {
    public List<T> items;

    @SuppressWarnings("rawtypes")
    public static final Creator<Pager> CREATOR = new ModelCreator<>(Pager.class);
}
