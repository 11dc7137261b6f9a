// Stand-in for the Spotify Android player SDK's com.spotify.sdk.android.player.Player: the player
// interface the app drives; the stand-in device behind it is StandInPlayer (no sound, no network).
package com.spotify.sdk.android.player;

public interface Player {

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }

    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    void playUri(OperationCallback callback, String uri, int index, int positionMs);

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    void seekToPosition(OperationCallback callback, int positionMs);

    void setRepeat(OperationCallback callback, boolean enabled);

    void skipToNext(OperationCallback callback);

    void skipToPrevious(OperationCallback callback);

    PlaybackState getPlaybackState();

    Metadata getMetadata();

    void login(String oauthToken);

    void logout();

    void addNotificationCallback(NotificationCallback callback);

    void removeNotificationCallback(NotificationCallback callback);

    void addConnectionStateCallback(ConnectionStateCallback callback);

    void removeConnectionStateCallback(ConnectionStateCallback callback);
}
