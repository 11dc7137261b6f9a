// Stand-in for the Spotify streaming player (a device): keeps the player's state and sends the
// events the SDK would send, on the main looper, but plays no sound and uses no network. Track
// names, artists and lengths can't be known without the service: a track is named by its URI, has
// no artist or cover and lasts TRACK_DURATION_MS. The position moves only by playUri and seeks.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import static com.spotify.sdk.android.player.PlayerEvent.*;

/**
 * Every operation reports onSuccess, even with nothing loaded, where the SDK can report an error.
 * Events and callbacks are posted to the main looper, so they arrive after the call returns.
 */
class StandInPlayer implements Player {
    static final long TRACK_DURATION_MS = 180000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private boolean playing;
    private boolean repeating;
    private long positionMs;
    private String uri;
    private int index;

    @Override
    public synchronized void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        this.uri = uri;
        this.index = index;
        this.positionMs = positionMs;
        playing = true;
        send(kSpPlaybackNotifyTrackChanged, kSpPlaybackNotifyPlay);
        succeed(callback);
    }

    @Override
    public synchronized void pause(OperationCallback callback) {
        playing = false;
        send(kSpPlaybackNotifyPause);
        succeed(callback);
    }

    @Override
    public synchronized void resume(OperationCallback callback) {
        if (uri != null) {
            playing = true;
            send(kSpPlaybackNotifyPlay);
        }
        succeed(callback);
    }

    @Override
    public synchronized void seekToPosition(OperationCallback callback, int positionMs) {
        if (uri != null && positionMs >= TRACK_DURATION_MS) {
            this.positionMs = TRACK_DURATION_MS;
            playing = false;
            send(kSpPlaybackNotifyAudioDeliveryDone);
        } else {
            this.positionMs = Math.max(0, positionMs);
        }
        succeed(callback);
    }

    @Override
    public synchronized void setRepeat(OperationCallback callback, boolean enabled) {
        // Repeat is only stored and read back by getPlaybackState; it changes no playback here,
        // unlike the SDK.
        repeating = enabled;
        succeed(callback);
    }

    @Override
    public synchronized void skipToNext(OperationCallback callback) {
        if (uri != null) {
            index++;
            positionMs = 0;
            send(kSpPlaybackNotifyNext, kSpPlaybackNotifyTrackChanged);
        }
        succeed(callback);
    }

    @Override
    public synchronized void skipToPrevious(OperationCallback callback) {
        if (uri != null) {
            index = Math.max(0, index - 1);
            positionMs = 0;
            send(kSpPlaybackNotifyPrev, kSpPlaybackNotifyTrackChanged);
        }
        succeed(callback);
    }

    @Override
    public synchronized PlaybackState getPlaybackState() {
        return new PlaybackState(playing, repeating, positionMs);
    }

    /** For a context URI (a playlist or album) the current track is only known as the context. */
    @Override
    public synchronized Metadata getMetadata() {
        Metadata.Track current = uri == null ? null : new Metadata.Track(uri, "", uri, null, TRACK_DURATION_MS);
        return new Metadata(null, current, null);
    }

    @Override
    public synchronized void login(String oauthToken) {
        // Any non-empty token logs in; unlike the SDK, nothing is checked with the service.
        final boolean ok = oauthToken != null && !oauthToken.isEmpty();
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback c : connectionCallbacksCopy()) {
                    if (ok) {
                        c.onLoggedIn();
                    } else {
                        c.onLoginFailed(Error.kSpErrorLoginBadCredentials);
                    }
                }
            }
        });
    }

    /** A loaded track is dropped first (BecameInactive), then onLoggedOut. */
    @Override
    public synchronized void logout() {
        if (uri != null) {
            uri = null;
            playing = false;
            positionMs = 0;
            index = 0;
            send(kSpPlaybackNotifyBecameInactive);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback c : connectionCallbacksCopy()) {
                    c.onLoggedOut();
                }
            }
        });
    }

    @Override
    public synchronized void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    @Override
    public synchronized void removeNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.remove(callback);
    }

    @Override
    public synchronized void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    @Override
    public synchronized void removeConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.remove(callback);
    }

    /** Called by Spotify.destroyPlayer when the last owner lets go: no more events go out. */
    synchronized void shutdown() {
        notificationCallbacks.clear();
        connectionCallbacks.clear();
        main.removeCallbacksAndMessages(null);
        playing = false;
        uri = null;
    }

    private void send(final PlayerEvent... events) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<NotificationCallback> targets;
                synchronized (StandInPlayer.this) {
                    targets = new ArrayList<>(notificationCallbacks);
                }
                for (PlayerEvent event : events) {
                    for (NotificationCallback c : targets) {
                        c.onPlaybackEvent(event);
                    }
                }
            }
        });
    }

    private synchronized List<ConnectionStateCallback> connectionCallbacksCopy() {
        return new ArrayList<>(connectionCallbacks);
    }

    private void succeed(final OperationCallback callback) {
        if (callback != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }
}
