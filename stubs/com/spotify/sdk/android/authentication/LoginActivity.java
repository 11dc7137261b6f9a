// Stand-in for the Spotify Android authentication SDK's sign-in screen: there is no Spotify sign-in
// here, so if it is ever really started it finishes at once as cancelled. Runs and tests answer the
// starting intent themselves (see AuthenticationClient).
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
