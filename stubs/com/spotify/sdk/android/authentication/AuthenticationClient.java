// Stand-in for the Spotify Android authentication SDK's AuthenticationClient: starts the sign-in
// screen (the stand-in LoginActivity of this package) for a result with the request in the EXTRA_*
// extras, and reads the result such a screen sends back. A run or test plays the screen's part:
// it answers the started intent with RESULT_OK and EXTRA_CODE, or with EXTRA_ERROR, or cancels.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public class AuthenticationClient {
    // Request extras, put on the intent that starts the sign-in screen.
    public static final String EXTRA_CLIENT_ID = "com.spotify.sdk.android.authentication.CLIENT_ID";
    public static final String EXTRA_RESPONSE_TYPE = "com.spotify.sdk.android.authentication.RESPONSE_TYPE";
    public static final String EXTRA_REDIRECT_URI = "com.spotify.sdk.android.authentication.REDIRECT_URI";
    public static final String EXTRA_SCOPES = "com.spotify.sdk.android.authentication.SCOPES";
    public static final String EXTRA_SHOW_DIALOG = "com.spotify.sdk.android.authentication.SHOW_DIALOG";
    // Result extras, sent back by the sign-in screen.
    public static final String EXTRA_CODE = "com.spotify.sdk.android.authentication.CODE";
    public static final String EXTRA_ERROR = "com.spotify.sdk.android.authentication.ERROR";

    static final String AUTHORIZE_URL = "https://accounts.spotify.com/authorize";

    private AuthenticationClient() { }

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(activity, LoginActivity.class)
                .putExtra(EXTRA_CLIENT_ID, request.clientId)
                .putExtra(EXTRA_RESPONSE_TYPE, responseType(request))
                .putExtra(EXTRA_REDIRECT_URI, request.redirectUri)
                .putExtra(EXTRA_SCOPES, request.scopes)
                .putExtra(EXTRA_SHOW_DIALOG, request.showDialog);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openLoginInBrowser(Activity activity, AuthenticationRequest request) {
        Uri uri = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", request.clientId)
                .appendQueryParameter("response_type", responseType(request))
                .appendQueryParameter("redirect_uri", request.redirectUri)
                .appendQueryParameter("scope", TextUtils.join(" ", request.scopes))
                .appendQueryParameter("show_dialog", String.valueOf(request.showDialog))
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** An error extra wins; then RESULT_OK with a code; anything else (cancelled, no data) is EMPTY. */
    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, data.getStringExtra(EXTRA_ERROR));
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_CODE)) {
            return new AuthenticationResponse(AuthenticationResponse.Type.CODE, data.getStringExtra(EXTRA_CODE), null);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null);
    }

    private static String responseType(AuthenticationRequest request) {
        return request.responseType.name().toLowerCase(Locale.US);
    }
}
