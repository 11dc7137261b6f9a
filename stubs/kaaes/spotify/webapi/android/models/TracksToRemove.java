// Stand-in for kaaes' spotify-web-api-android model TracksToRemove: the body of a removal request, {"tracks":[{"uri":..}]}.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class TracksToRemove {
    public List<TrackToRemove> tracks;
}
