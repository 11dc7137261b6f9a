/*
 * Broadcast receiver that the media session is built with as its media-button component. When it
 * receives an intent, it only writes three debug log lines and does not touch the player.
 */
package com.brirora.mobile.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaButtonReceiver extends BroadcastReceiver {

    public MediaButtonReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MediaButtonReceiver", "-----------------------------");
        Log.d("MediaButtonReceiver", "Received an media button action!");
        Log.d("MediaButtonReceiver", "-----------------------------");
    }
}
