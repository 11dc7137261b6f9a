/*
 * Receives media-button intents from the media session and turns them into PlayerControlAction
 * calls on the SpotifyPlayerController given to the constructor. It reads the KeyEvent from the
 * intent's EXTRA_KEY_EVENT extra. Only key-down events trigger an action. Intents without a key
 * event, and key-down events for unmapped key codes, go to the superclass's default handling.
 */
package com.brirora.mobile.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonCallback extends MediaSessionCompat.Callback {

    private static final String TAG = "MediaButtonReceiver";
    /**
     * Receives every mapped action and is queried for isPlaying when the play/pause toggle is
     * pressed.
     */
    private final SpotifyPlayerController mPlayer;

    public MediaButtonCallback(SpotifyPlayerController player) {
        super();
        mPlayer = player;
    }

    /**
     * Adds nothing to the superclass's handling of custom commands.
     */
    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        super.onCommand(command, extras, cb);
    }


    /**
     * Returns true for every key event it does not pass to the superclass, including key-up events
     * that trigger no action.
     */
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {

        boolean result;
        KeyEvent keyEvent = (KeyEvent) mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        Log.d(TAG, "onMediaButtonEvent: %s" + (keyEvent == null ? "null" : keyEvent));

        if (keyEvent == null) {
            result = super.onMediaButtonEvent(mediaButtonIntent);
        } else {
            // Key-up and repeat actions skip the switch and still reach result = true, so a press
            // and release of PLAY calls doAction only once.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = keyEvent.getKeyCode();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.PLAY);
                        break;
                    // PLAY_PAUSE and the headset hook toggle, using the player's current
                    // isPlaying state.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        if(mPlayer.getPlayerState().isPlaying) {
                            mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.PAUSE);
                        } else {
                            mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.PLAY);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.NEXT);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.STOP);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.PREVIOUS);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.REWIND);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        mPlayer.doAction(SpotifyPlayerController.PlayerControlAction.FAST_FORWARD);
                        break;
                    default:
                        // Unmapped key codes return the superclass's result at once and never
                        // reach result = true.
                        return super.onMediaButtonEvent(mediaButtonIntent);
                }
            }

            result = true;
        }

        return result;
    }


}
