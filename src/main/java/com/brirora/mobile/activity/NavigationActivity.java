/*
 * Picks the first screen from the stored Spotify session: with no session, or one that has
 * expired, it opens the login screen, otherwise the main screen. It then finishes itself, so the
 * user can't navigate back to it.
 */
package com.brirora.mobile.activity;

import android.os.Bundle;

import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;

public class NavigationActivity extends BaseActivity {

    public NavigationActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpotifySession session = SpotifyRepository.getSession(getDefaultRealm());
        // True only when a session exists but has expired; a missing session passes false to the
        // login screen.
        boolean needsRelogin = (session != null && SpotifySession.HasExpired(session));
        if (session == null || SpotifySession.HasExpired(session)) {
            LoginActivity.start(this, needsRelogin);
        } else {
            MainActivity.start(this);
        }
        finish();
    }

}
