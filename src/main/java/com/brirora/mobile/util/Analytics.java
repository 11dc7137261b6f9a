/*
 * Sends usage events to Mixpanel through static helpers that share one MixpanelAPI instance.
 * createMixPanelInstance must run first, because every track method and flush calls through the
 * static mixpanel field and would throw a NullPointerException while it is null. Each event
 * carries the playlist URI as its "Playlist" property when one is given.
 */
package com.brirora.mobile.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    private static String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
    public static MixpanelAPI mixpanel;

    public static void createMixPanelInstance(Context context) {
        mixpanel =
                MixpanelAPI.getInstance(context, projectToken);
        String deviceID = AndroidUUID.id(context);
        // The same device ID is used for event tracking and for the People profile, so events and
        // profile point to one user.
        mixpanel.identify(deviceID);
        mixpanel.getPeople().identify(deviceID);

    }

    public static void trackAdded(String trackURI, @Nullable String playlistUri) {
        try {
            JSONObject props = new JSONObject();

            // A null playlist still sends the event, with an empty property object.
            if (playlistUri != null) props.put("Playlist", playlistUri);

            mixpanel.track("Added Track", props);
        } catch (JSONException e) {
            Log.e("22TRACKS", e.getMessage());
        }
    }

    public static void trackRemoved(String trackURI, @Nullable String playlistUri) {
        try {
            JSONObject props = new JSONObject();

            if (playlistUri != null) props.put("Playlist", playlistUri);

            mixpanel.track("Removed Track", props);
        } catch (JSONException e) {
            Log.e("22TRACKS", e.getMessage());
        }
    }

    public static void enteredPlaylist(String playlistUri) {
        try {
            JSONObject props = new JSONObject();

            if (playlistUri != null) props.put("Playlist", playlistUri);

            mixpanel.track("View Playlist", props);
        } catch (JSONException e) {
            Log.e("22TRACKS", e.getMessage());
        }
    }

    public static void flush() {
        mixpanel.flush();
    }
}
