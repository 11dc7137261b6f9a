/*
 * Owns the one MediaSessionCompat through which the Spotify player's state and current track are
 * published to the system. The constructor builds the session with a media-button PendingIntent
 * and MediaButtonReceiver. updateNowPlayingSession activates the session the first time the player
 * reports playing, then pushes a PlaybackStateCompat built from the SDK's PlaybackState and
 * Metadata. stopNowPlayingSession deactivates the session. updateNowPlayingMetadata publishes the
 * track's details. The static helpers build a notification from the session's metadata and
 * broadcast intents that carry media key events.
 */
package com.brirora.mobile.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlaybackState;

public class MediaSessionController {

    private static final String TAG = "MediaSessionController";


    private Context appContext;
    @NonNull private final SpotifyPlayerController player;
    @NonNull private final MediaSessionCompat mNowPlayingSession;


    public MediaSessionController(@NonNull final Context context, @NonNull SpotifyPlayerController player) {

        this.appContext = context;
        this.player = player;

        // Request code 0 with FLAG_UPDATE_CURRENT means that building a second controller reuses
        // and updates the same PendingIntent rather than creating another one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        ComponentName mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
        mNowPlayingSession = new MediaSessionCompat(context, "22tracksMediaSession", mediaButtonReceiver, pi);
        // Both flags are needed for transport controls and hardware media buttons to reach the
        // callback installed in startNowPlayingSession.
        mNowPlayingSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        );
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mNowPlayingSession.getSessionToken();
    }

    public MediaSessionCompat getMediaSession() {
        return mNowPlayingSession;
    }

    /**
     * A new MediaButtonCallback is attached on each start, replacing the one cleared by the
     * previous stop, so buttons reach the player only while the session is active.
     */
    private void startNowPlayingSession() {

        mNowPlayingSession.setActive(true);
        mNowPlayingSession.setCallback(new MediaButtonCallback(player));
    }

    /**
     * The isActive check makes repeated stops harmless. Clearing the callback stops media buttons
     * from driving the player until the next start.
     */
    public void stopNowPlayingSession() {

        if (mNowPlayingSession.isActive()) {
            mNowPlayingSession.setActive(false);
            mNowPlayingSession.setCallback(null);
        }
    }

    public void updateNowPlayingSession(@NonNull PlaybackState playerState, @NonNull final Metadata playerMetadata) {

        // Only a playing state activates the session. A paused or stopped state while inactive
        // still updates the inactive session's playback state. Once active, the session stays
        // active through pauses until stopNowPlayingSession.
        if (playerState.isPlaying && !mNowPlayingSession.isActive()) { startNowPlayingSession(); }
        updatePlaybackState(playerState, playerMetadata);
    }

    private void updatePlaybackState(@NonNull PlaybackState playerState, @NonNull final Metadata playerMetadata) {

        int position = (int) playerState.positionMs;
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions(playerState,playerMetadata));
        // A speed of 1.0 lets media clients extrapolate the position forward from positionMs while
        // the state is playing.
        stateBuilder.setState(getState(playerState, playerMetadata), position, 1.0f);
        mNowPlayingSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * isPlaying takes priority. Otherwise a loaded current track means paused, and no track means
     * stopped. For example, not playing with currentTrack set gives STATE_PAUSED.
     */
    public int getState(@NonNull PlaybackState playerState, Metadata playerMetadata) {

        if (playerState.isPlaying) {
            return PlaybackStateCompat.STATE_PLAYING;
        }

        if (playerMetadata.currentTrack != null) {
            return PlaybackStateCompat.STATE_PAUSED;
        } else {
            return PlaybackStateCompat.STATE_STOPPED;
        }

    }

    /**
     * PLAY_PAUSE, PLAY_FROM_MEDIA_ID and PLAY_FROM_SEARCH are always offered. The other actions
     * are added only when a current track is loaded. For example, a paused track with no previous
     * track and a next track gives those three plus ACTION_PLAY and ACTION_SKIP_TO_NEXT.
     */
    private long getAvailableActions(PlaybackState playerState, Metadata playerMetadata) {

        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        if (playerMetadata.currentTrack != null) {

            if (playerState.isPlaying) {
                actions |= PlaybackStateCompat.ACTION_PAUSE;
            } else {
                actions |= PlaybackStateCompat.ACTION_PLAY;
            }

            if (playerMetadata.prevTrack != null) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }

            if (playerMetadata.nextTrack != null) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }

        }

        return actions;
    }

    /**
     * A null track leaves the session's previous metadata in place.
     */
    public void updateNowPlayingMetadata(final Metadata.Track track) {

        if (track != null) {

            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.name);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artistName);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.uri);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.albumCoverWebUrl);
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.durationMs);
            // The track number is the controller's raw currentTrackIndex, which can be -1 after a
            // stop or 0 after the player becomes inactive.
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, player.getCurrentTrackNumber());
            if (mNowPlayingSession != null)
                    mNowPlayingSession.setMetadata(metadataBuilder.build());
        }
    }

    /**
     * Calls getDescription directly on the session's metadata, so call this only after
     * updateNowPlayingMetadata has set metadata.
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(getActionIntent(context, KeyEvent.KEYCODE_MEDIA_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }

    //--------------------------------------------------------------------------------
    // App Intent to update media session state
    //--------------------------------------------------------------------------------
    public static PendingIntent getActionIntent(Context context, int mediaKeyEvent) {
        // The key code doubles as the PendingIntent request code, so each media key gets its own
        // PendingIntent. With flags 0, an existing PendingIntent for the same key is reused as it
        // is.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeyEvent));
        return PendingIntent.getBroadcast(context, mediaKeyEvent, intent, 0);
    }
}
