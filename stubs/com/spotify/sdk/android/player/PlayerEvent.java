// Stand-in for the Spotify Android player SDK's PlayerEvent: the playback events StandInPlayer sends.
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyPlay,
    kSpPlaybackNotifyPause,
    kSpPlaybackNotifyTrackChanged,
    kSpPlaybackNotifyNext,
    kSpPlaybackNotifyPrev,
    kSpPlaybackNotifyAudioDeliveryDone,
    kSpPlaybackNotifyBecameInactive
}
