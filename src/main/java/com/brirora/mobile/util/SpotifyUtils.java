/*
 * Starts Spotify sign-in with a fixed client ID, redirect URI and scope list. AuthSpotifyApp opens
 * the SDK login activity and asks for an authorization code, which comes back to the calling
 * activity under REQUEST_CODE. AuthSpotifyAppOnBrowser asks for an access token through the
 * browser instead.
 */
package com.brirora.mobile.util;

import android.app.Activity;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

public class SpotifyUtils {
    public static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    public static final String REDIRECT_URI = "twentytwo://spotify-callback";
    public static final int REQUEST_CODE = 4919;

    public static void AuthSpotifyApp(Activity activity, boolean showDialog) {
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID,
                AuthenticationResponse.Type.CODE,
                REDIRECT_URI);
        // When true, the login dialog is shown even if the user has already approved the app.
        builder.setShowDialog(showDialog);
        builder.setScopes(new String[]{"user-library-modify", "user-read-private", "playlist-read", "playlist-read-private", "playlist-modify-public", "playlist-modify-private", "streaming"});

        AuthenticationRequest request = builder.build();
        // The caller's onActivityResult has to match REQUEST_CODE to find this response.
        AuthenticationClient.openLoginActivity(activity, REQUEST_CODE, request);
    }

    void AuthSpotifyAppOnBrowser(Activity activity){
        AuthenticationRequest.Builder builder =
                new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);
        builder.setScopes(new String[]{"user-library-modify", "user-read-private", "playlist-read", "playlist-read-private", "playlist-modify-public", "playlist-modify-private", "streaming"});

        AuthenticationRequest request = builder.build();

        AuthenticationClient.openLoginInBrowser(activity, request);
    }
}
