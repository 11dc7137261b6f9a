// Stand-in for kaaes' spotify-web-api-android model SnapshotId: the playlist version the Web API returns after a change.
package kaaes.spotify.webapi.android.models;

public class SnapshotId {
    public String snapshot_id;
}
