/*
 * Runs the sign-in flow in two steps. onCreate hands off to the Spotify authentication screen, and
 * onActivityResult turns its answer into either a saved session and the main screen, or a toast.
 * The authorization code is swapped over the network, so that outcome arrives in a callback after
 * onActivityResult has returned.
 */
package com.brirora.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brirora.mobile.spotify.model.SpotifySwapResult;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifySwapRefreshApiClient;
import com.brirora.mobile.util.SpotifyUtils;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

/**
 * Sends the user to Spotify sign-in, swaps the returned authorization code for tokens, stores the
 * session and opens the main screen. Any failure is told with a toast and ends this screen.
 */
public class LoginActivity extends BaseActivity {

    private static final String EXTRA_NEEDS_RELOGIN = "com.brirora.mobile.NEEDS_RELOGIN";

    /**
     * needsRelogin travels as an intent extra and is read only on the first onCreate of the
     * started screen.
     */
    public static void start(Context context, boolean needsRelogin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_NEEDS_RELOGIN, needsRelogin);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: a screen recreated from saved state is already waiting for the
        // authentication result and must not launch sign-in a second time.
        if (savedInstanceState == null) {
            // A relogin shows the sign-in dialog again instead of passing through silently.
            SpotifyUtils.AuthSpotifyApp(this, getIntent().getBooleanExtra(EXTRA_NEEDS_RELOGIN, false));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass alone.
        if (requestCode != SpotifyUtils.REQUEST_CODE) return;

        final AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
        switch (response.getType()) {
            case CODE:
                new SpotifySwapRefreshApiClient().swap(response.getCode(), new SpotifySwapRefreshApiClient.OnCompletionCallback<SpotifySwapResult>() {
                    @Override
                    public void success(SpotifySwapResult result) {
                        // The session keeps the authorization code beside both tokens; the
                        // lifetime is passed on as received, in seconds.
                        SpotifyRepository.saveSession(getDefaultRealm(), response.getCode(), result.getRefreshToken(), result.getAccessToken(), result.getExpiresIn());
                        MainActivity.start(LoginActivity.this);
                        finish();
                    }

                    @Override
                    public void fail() {
                        failed("Could not complete the Spotify sign-in.");
                    }
                });
                break;
            case ERROR:
                failed("Spotify sign-in failed: " + response.getError());
                break;
            // Every response type other than CODE and ERROR ends here.
            default:
                failed("Spotify sign-in was cancelled.");
                break;
        }
    }

    /**
     * finish() removes this screen after the toast, leaving whatever activity lies below it in the
     * task.
     */
    private void failed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
