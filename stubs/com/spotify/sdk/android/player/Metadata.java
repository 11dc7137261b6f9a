// Stand-in for the Spotify Android player SDK's Metadata: a snapshot of the previous, current and
// next track the player knows of (null when unknown).
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track prevTrack;
    public final Track currentTrack;
    public final Track nextTrack;

    public Metadata(Track prevTrack, Track currentTrack, Track nextTrack) {
        this.prevTrack = prevTrack;
        this.currentTrack = currentTrack;
        this.nextTrack = nextTrack;
    }

    public static class Track {
        public final String name;
        public final String artistName;
        public final String uri;
        public final String albumCoverWebUrl;
        public final long durationMs;

        public Track(String name, String artistName, String uri, String albumCoverWebUrl, long durationMs) {
            this.name = name;
            this.artistName = artistName;
            this.uri = uri;
            this.albumCoverWebUrl = albumCoverWebUrl;
            this.durationMs = durationMs;
        }
    }
}
