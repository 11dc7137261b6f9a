/*
 * Drives a Spotify SDK Player and keeps audio focus, the media session and a track index in step
 * with it. There are two playback modes. play hands the SDK a context URI and lets it advance
 * tracks itself. playQueue copies a playlist into trackQueue and sets isManualQueue, after which
 * playNext and playPrevious feed the player one track URI at a time. onPlaybackEvent is the hub:
 * SDK events refresh the media session, move currentTrackIndex, release audio focus and, in manual
 * mode, start the next queued track when audio delivery ends. Media buttons reach doAction through
 * MediaButtonCallback. terminate releases the session, the noisy receiver and the player, and must
 * come last.
 */
package com.brirora.mobile.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.brirora.mobile.util.MathUtils;

import java.util.ArrayList;

import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.UserPrivate;

public class SpotifyPlayerController
        implements Player.NotificationCallback,
        ConnectionStateCallback, AudioManager.OnAudioFocusChangeListener {

    //----------------------------------------------------------------------------------------------
    // SpotifyPlayerController Members
    //----------------------------------------------------------------------------------------------
    private final static int SKIP_DURATION_MS = 10000;

    //----------------------------------------------------------------------------------------------
    public enum PlayerControlAction {
        /**
         * Commands accepted by doAction, mostly sent by MediaButtonCallback from media key codes.
         */
        PLAY,
        PAUSE,
        NEXT,
        PREVIOUS,
        STOP,
        SHUFFLE,
        FAST_FORWARD,
        REWIND,
    }

    //----------------------------------------------------------------------------------------------
    // Private Members
    //----------------------------------------------------------------------------------------------
    private final MediaSessionController mediaSessionController;
    private final AudioManager audioManager;
    private final Context context;
    private final Player mPlayer;
    /**
     * Copy of the playlist's tracks. It is null until the first playQueue, and playNext and
     * playPrevious do nothing while it is null.
     */
    private ArrayList<PlaylistTrack> trackQueue;
    /**
     * Position in trackQueue in manual mode, or within the context URI otherwise. stopPlayer sets
     * it to -1, and an inactive event sets it to 0.
     */
    private int currentTrackIndex;
    /**
     * Set to true by playQueue, playNext and playPrevious, and to false by play. It decides whose
     * repeat flag and queue size apply and whether SDK next/prev events move the index.
     */
    private boolean isManualQueue = false;
    /**
     * Stream volume saved before ducking. -1 means nothing is saved, so a focus gain leaves the
     * volume alone.
     */
    private int audioStreamVolume = -1;
    /**
     * Repeat setting for the manual queue, kept here because enableRepeat forces the SDK's own
     * repeat off in that mode.
     */
    private boolean isManualRepeating = false;
    /**
     * Set by togglePauseResume and cleared at the end of every onPlaybackEvent, so it affects only
     * the first event after a toggle. During AudioDeliveryDone it blocks the repeat-driven
     * advance.
     */
    private boolean reactedToHumanPlayPause = false;
    /**
     * Marks that the user, not the SDK, caused the coming track change, so auto-advance and the
     * automatic index increment are skipped. Most playback events reset it.
     */
    private boolean humanInteraction;
    /**
     * Set when a transient audio focus loss pauses the player, so that pause keeps the focus whose
     * regain resumes playback.
     */
    private boolean pausedForTransientFocusLoss = false;

    //----------------------------------------------------------------------------------------------
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {

        // On an audio-becoming-noisy broadcast, pauses only when playing. The resulting Pause
        // event then gives up audio focus.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPlayer != null) {
                if (mPlayer.getPlaybackState().isPlaying) {
                    Log.d("SpotifyPlayerController", "BroadcastReceiver::onReceive()  Pause track");
                    mPlayer.pause(null);
                }
            }
        }
    };


    //----------------------------------------------------------------------------------------------
    public SpotifyPlayerController(Player player, Context appContext) {

        this.context = appContext;
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        mPlayer = player;
        // Callbacks are registered before the media session exists, so onPlaybackEvent must not
        // arrive before the constructor finishes setting mediaSessionController.
        registerCallbacks();
        mediaSessionController = new MediaSessionController(this.context, this);
        // The receiver is registered on the same context that terminate later unregisters it from.
        initNoisyReceiver(appContext);
        humanInteraction = false;
    }


    //----------------------------------------------------------------------------------------------
    public void login(String oauthToken) {

        if (mPlayer != null) mPlayer.login(oauthToken);
    }

    //----------------------------------------------------------------------------------------------
    public void logout() {

        if(mPlayer != null) mPlayer.logout();
    }

    //----------------------------------------------------------------------------------------------
    private void initNoisyReceiver(Context appContext) {

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        appContext.registerReceiver(mNoisyReceiver, filter);
    }

    //----------------------------------------------------------------------------------------------
    public void registerCallbacks() {

        Logger.d("registering for spotify player callbacks");
        mPlayer.addNotificationCallback(this);
        mPlayer.addConnectionStateCallback(this);
    }

    //----------------------------------------------------------------------------------------------
    public void unregisterCallbacks() {

        Logger.d("unregistering spotify player callbacks");
        mPlayer.removeConnectionStateCallback(this);
        mPlayer.removeNotificationCallback(this);
    }

    //----------------------------------------------------------------------------------------------
    private boolean requestAudioFocus() {

        // Only AUDIOFOCUS_REQUEST_GRANTED counts. On any other result, callers skip starting or
        // resuming playback.
        int result = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    //----------------------------------------------------------------------------------------------
    private void loseAudioFocus() {

        audioManager.abandonAudioFocus(this);
    }


    //----------------------------------------------------------------------------------------------
    public PlaybackState getPlayerState() {

        return mPlayer.getPlaybackState();
    }

    //----------------------------------------------------------------------------------------------
    public MediaSessionCompat.Token getCurrentToken() {

        return mediaSessionController.getMediaSessionToken();
    }

    //----------------------------------------------------------------------------------------------
    public MediaSessionCompat getMediaSession() {

        return mediaSessionController.getMediaSession();
    }

    //----------------------------------------------------------------------------------------------
    public void terminate(Object owner) {

        // Stops the session before releasing it. After Spotify.destroyPlayer, the controller must
        // not be used.
        mediaSessionController.stopNowPlayingSession();
        mediaSessionController.getMediaSession().release();
        context.unregisterReceiver(mNoisyReceiver);
        Spotify.destroyPlayer(owner);
    }

    //----------------------------------------------------------------------------------------------
    private void stopPlayer() {

        // Setting the index to -1 means the next playNext lands on 0. The pause also arrives later
        // as a Pause event, which releases focus again.
        currentTrackIndex = -1;
        mediaSessionController.stopNowPlayingSession();
        if (mPlayer != null) { mPlayer.pause(null);
        }
        loseAudioFocus();
    }


    //----------------------------------------------------------------------------------------------
    // Player.NotificationCallback Methods
    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {

        Logger.d("PlaybackEvent " + playerEvent.toString());

        // Events without a case here only clear reactedToHumanPlayPause below.
        switch (playerEvent) {

            case kSpPlaybackNotifyPlay:
                mediaSessionController.updateNowPlayingSession(mPlayer.getPlaybackState(),mPlayer.getMetadata());
                humanInteraction = false;
                break;
            case kSpPlaybackNotifyAudioDeliveryDone:
                mediaSessionController.updateNowPlayingSession(mPlayer.getPlaybackState(),mPlayer.getMetadata());
                // In manual mode the SDK plays single URIs, so this code starts the next one
                // itself. With repeat on and no pending toggle it always advances, wrapping
                // around. Otherwise it advances only without user action and when not on the last
                // track. For example, in a 5-track queue at index 4 without repeat, 4 < 4 is false
                // and playback ends.
                if (isManualQueue) {
                    if (!reactedToHumanPlayPause && getRepeatState()) {
                        playNext();
                    }else if (!humanInteraction && getCurrentQueueIndex() < getQueueSize() -1) {
                        playNext();
                    }
                }
                humanInteraction = false;
                break;
            case kSpPlaybackNotifyPause:
                // A pause caused by a transient focus loss keeps focus so that AUDIOFOCUS_GAIN can
                // resume playback. Any other pause gives focus up. The flag is reset either way.
                if (!pausedForTransientFocusLoss) loseAudioFocus();
                pausedForTransientFocusLoss = false;
                mediaSessionController.updateNowPlayingSession(mPlayer.getPlaybackState(),mPlayer.getMetadata());
                humanInteraction = false;
                break;
            case kSpPlaybackNotifyTrackChanged:
                if (mPlayer != null) {
                    if (mPlayer.getMetadata() != null) {
                        if (mPlayer.getMetadata().currentTrack != null) {
                            // In context mode the SDK moves on by itself, so the index follows
                            // track changes. It is skipped when the user caused the change,
                            // because the Next/Prev events or play have already set the index.
                            if (!isManualQueue && !humanInteraction){
                                ++currentTrackIndex;
                                humanInteraction = false;
                            }
                            mediaSessionController.updateNowPlayingMetadata(mPlayer.getMetadata().currentTrack);
                        }
                    }
                }
                break;
            case kSpPlaybackNotifyBecameInactive:
                // Becoming inactive resets the index to 0, ends the session and drops focus.
                currentTrackIndex = 0;
                mediaSessionController.stopNowPlayingSession();
                loseAudioFocus();
                break;
            case kSpPlaybackNotifyNext:
                humanInteraction = true;
                // Only context mode counts SDK skips here. Setting humanInteraction stops the
                // following TrackChanged event from counting the same skip again.
                if (!isManualQueue)
                    ++currentTrackIndex;
                break;
            case kSpPlaybackNotifyPrev:
                humanInteraction = true;
                if (!isManualQueue)
                    --currentTrackIndex;
                break;
        }
        // Runs after every event, so a togglePauseResume flag lasts for exactly one event.
        reactedToHumanPlayPause = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPlaybackError(com.spotify.sdk.android.player.Error error) {

        Logger.e("SpotifyPlayer onPlaybackError with error" + error.toString());
    }


    //----------------------------------------------------------------------------------------------
    // ConnectionStateCallback Methods
    //----------------------------------------------------------------------------------------------
    @Override
    public void onLoggedIn() {
        Logger.d("SpotifyPlayer onLoggedIn");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onLoggedOut() {
        Logger.d("SpotifyPlayer onLoggedOut");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
        Logger.d("SpotifyPlayer onLoggedFailed with error " + error.toString());
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onTemporaryError() {
        Logger.d("SpotifyPlayer onTemporaryError");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onConnectionMessage(String s) {
        Logger.d("SpotifyPlayer onConnectionmessage -" + s);
    }


    //----------------------------------------------------------------------------------------------
    // Track Player Methods
    //----------------------------------------------------------------------------------------------
    public void play(UserPrivate currentUser, @Nullable String currentObjectUri, int trackIndex) {

        // A non-premium account gets a toast and nothing plays.
        if (!currentUser.product.equalsIgnoreCase("premium")) {

            Toast.makeText(context, "You need a premium Spotify account to play music on this app", Toast.LENGTH_SHORT).show();

        }else {

            if (requestAudioFocus()) {

                // Plays the context URI starting at trackIndex, from position 0. humanInteraction
                // is set so the resulting TrackChanged does not increment the index again.
                mPlayer.playUri(null, currentObjectUri, trackIndex, 0);
                currentTrackIndex = trackIndex;
                humanInteraction = true;
                isManualQueue = false;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Playlist Queue Methods
    //----------------------------------------------------------------------------------------------
    public void playQueue(UserPrivate currentUser, Playlist playlist, int trackIndex){

        if (!currentUser.product.equalsIgnoreCase("premium")) {

            Toast.makeText(context, "You need a premium Spotify account to play music on this app", Toast.LENGTH_LONG).show();

        }else {

            if (requestAudioFocus()) {

                if(trackQueue==null){

                    trackQueue = new ArrayList<>();
                }
                // The queue is rebuilt from playlist.tracks.items on each call, so an earlier
                // queue is discarded.
                trackQueue.clear();

                for (int i = 0; i < playlist.tracks.items.size(); i++) {

                    PlaylistTrack track = playlist.tracks.items.get(i);
                    trackQueue.add(track);
                }
                currentTrackIndex = trackIndex;
                humanInteraction = true;

                // trackIndex must lie in 0..size-1, because it is used without clamping here.
                mPlayer.playUri(null, trackQueue.get(currentTrackIndex).track.uri, 0, 0);
                isManualQueue = true;
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Wraps the current track number into the queue range
    public int evaluateTrackIndex(){


        // Works on currentTrackIndex, not on an argument, and needs a non-empty trackQueue. Java's
        // % keeps the sign of the dividend, so negatives are shifted by the size. With 5 tracks,
        // -1 % 5 = -1 gives 5 - 1 = 4, and 6 gives 1.
        int newIndex = (int)getCurrentTrackNumber() % trackQueue.size() ;

        if(newIndex < 0) {

            newIndex = trackQueue.size() - (newIndex * -1);
        }

        return newIndex;
    }

    /**
     * With repeat the index wraps around the queue; without it the index is clamped to the queue's
     * ends.
     */
    private int controlManualQueueTrackIndex(int index)
    {
        // The index comes back unchanged when the queue is empty or there is no player. Clamping
        // with 5 tracks turns 5 into 4 and -1 into 0. In repeat mode, playNext and playPrevious
        // have already written index into currentTrackIndex, so the wrap applies to the same
        // value.
        int newIndex = index;

        // With repeat the raw currentTrackIndex is wrapped; without it the index argument is
        // clamped.
        if (mPlayer != null && trackQueue.size() > 0) {
            if (getRepeatState())
                newIndex = evaluateTrackIndex();
            else
                newIndex = MathUtils.Clamp(index, 0, trackQueue.size() - 1);
        }
        return  newIndex;
    }

    //----------------------------------------------------------------------------------------------
    public void playPrevious(){

        if(trackQueue!=null) {

            if (requestAudioFocus()) {

                // Decrements the index, then normalises it. At index 0 without repeat it clamps
                // back to 0 and restarts the first track. With repeat it wraps to the last track.
                --currentTrackIndex;
                int arrayIndex = controlManualQueueTrackIndex(currentTrackIndex);
                currentTrackIndex = arrayIndex;

                String uri = trackQueue.get(arrayIndex).track.uri;
                mPlayer.playUri(null, uri, 0, 0);
                isManualQueue = true;
            }
        }
    }

    /**
     * Lets outside callers mark the next track change as user-caused.
     */
    public void changeHumanInteraction(boolean state) {
        humanInteraction = state;
    }

    //----------------------------------------------------------------------------------------------
    public void playNext() {

        if(trackQueue!=null) {

            if (requestAudioFocus()) {

                // With 5 tracks at index 4, the increment gives 5. Repeat wraps that to 0, while
                // without repeat it clamps to 4 and replays the last track.
                ++currentTrackIndex;
                int arrayIndex = controlManualQueueTrackIndex(currentTrackIndex);
                currentTrackIndex = arrayIndex;

                String uri = trackQueue.get(arrayIndex).track.uri;
                mPlayer.playUri(null, uri, 0, 0);
                isManualQueue = true;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Now Playing Control Methods
    //----------------------------------------------------------------------------------------------
    public void togglePauseResume(boolean humanPlayPause) {

        PlaybackState playerState = mPlayer.getPlaybackState();
        // The flag is cleared by the next playback event, so it only affects that event.
        reactedToHumanPlayPause = humanPlayPause;

        humanInteraction = true;

        // Pausing drops focus at once, and resuming happens only when focus is granted.
        if (playerState.isPlaying) {

            mPlayer.pause(null);

            loseAudioFocus();

        } else {

            if (requestAudioFocus()) { mPlayer.resume(null); }
        }
    }

    public void resume(){
        // Resumes without asking for audio focus, unlike togglePauseResume and doAction PLAY.
        mPlayer.resume(null);
    }

    //----------------------------------------------------------------------------------------------
    public void seek(int position) {

        PlaybackState state = mPlayer.getPlaybackState();
        // Seeks are ignored while paused or stopped.
        if (state.isPlaying) {
            mPlayer.seekToPosition(null, position);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void enableRepeat(Player.OperationCallback callback, boolean enabled) {

            // In manual mode the SDK's repeat stays off because AudioDeliveryDone does the
            // wrapping. The callback therefore reports the result of setting false, not the
            // requested value.
            if(isManualQueue){
                mPlayer.setRepeat(callback, false);
                isManualRepeating = enabled;
            }else{
                mPlayer.setRepeat(callback, enabled);
            }
    }

    //----------------------------------------------------------------------------------------------
    public void next() {

        mPlayer.skipToNext(null);
    }

    //----------------------------------------------------------------------------------------------
    public void previous() {

        mPlayer.skipToPrevious(null);
    }

    //----------------------------------------------------------------------------------------------
    // Player Queries
    //----------------------------------------------------------------------------------------------
    public Metadata.Track getCurrentTrack() {

        // currentTrack can be null when nothing is loaded.
        return mPlayer.getMetadata().currentTrack;
    }

    //----------------------------------------------------------------------------------------------
    public Metadata getMetadata() {
        return mPlayer.getMetadata();
    }

    //----------------------------------------------------------------------------------------------
    // Media Session Callback Methods
    //----------------------------------------------------------------------------------------------
    public void doAction(PlayerControlAction control) {

        Logger.d("doAction " + control);

        // PLAY resumes only when focus is granted, PAUSE releases focus, and STOP does a full
        // stopPlayer.
        switch (control) {
            case PLAY:
                if (requestAudioFocus())
                    mPlayer.resume(null);
                break;
            case PAUSE:
                mPlayer.pause(null);
                loseAudioFocus();
                break;
            case NEXT:
                mPlayer.skipToNext(null);
                break;
            case PREVIOUS:
                mPlayer.skipToPrevious(null);
                break;
            case STOP:
                stopPlayer();
                break;
            case REWIND:
                PlaybackState playerState = mPlayer.getPlaybackState();
                long currentPosition = playerState.positionMs;
                // Positions under 10 seconds seek to 0. Otherwise 10 seconds are subtracted, so
                // 25000 ms goes to 15000 ms and 7000 ms goes to 0.
                if (currentPosition < SKIP_DURATION_MS) {
                    mPlayer.seekToPosition(null, 0);
                    break;
                }
                long rewindPosition = currentPosition - SKIP_DURATION_MS;
                mPlayer.seekToPosition(null, (int) rewindPosition);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    // AudioManager.OnAudioFocusChangeListener Methods
    //----------------------------------------------------------------------------------------------
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("SpotifyPlayerController", "audio focus gained");
                // Restores the volume saved when ducking, once; without a duck the volume stays.
                if (audioStreamVolume >= 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioStreamVolume, 0);
                    audioStreamVolume = -1;
                }
                // Resumes on every focus gain, including the end of a transient loss.
                if (mPlayer != null) { mPlayer.resume(null); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("SpotifyPlayerController","audio focus lossed");
                // A permanent loss does a full stop: the index becomes -1, the session ends and
                // focus is abandoned.
                stopPlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("SpotifyPlayerController","audio focus lossed transient");
                // The flag is set before pausing so that the Pause event keeps focus.
                if (mPlayer != null) { pausedForTransientFocusLoss = true; mPlayer.pause(null); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("SpotifyPlayerController","audio focus lossed transient can duck");
                // Ducks to a quarter using integer division, so 12 becomes 3 and 3 becomes 0. The
                // saved 12 is restored on the next gain.
                audioStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioStreamVolume/4, 0);
                break;
        }


    }

    /**
     * Returns the raw index widened to long, which can be -1 or beyond the queue's range.
     */
    public long getCurrentTrackNumber() { return currentTrackIndex; }

    /**
     * Returns the index wrapped or clamped into the queue's range by the current repeat setting.
     */
    public int getCurrentQueueIndex(){ return controlManualQueueTrackIndex(currentTrackIndex); }

    /**
     * -1 outside manual mode. AudioDeliveryDone compares against it only in manual mode.
     */
    public int getQueueSize(){ return isManualQueue? trackQueue.size() : -1; }

    public boolean getRepeatState(){
        // The controller's own flag applies in manual mode, and the SDK's isRepeating applies
        // otherwise.
        return isManualQueue? isManualRepeating : getPlayerState().isRepeating;
    }
}
