/*
 * Wires a single-activity UI. A NavigationManager swaps fragments in one container, and a
 * SpotifyPlayerController built from the stored session's access token plays what the fragments
 * ask for. Fragments reach both through the provider and navigator interfaces, and a track tap
 * starts the queue and opens the full-screen player. On destroy the player is ended and analytics
 * flushed before BaseActivity closes the Realm.
 */
package com.brirora.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import com.brirora.mobile.R;
import com.brirora.mobile.fragments.CuratedPlaylistFragment;
import com.brirora.mobile.navigation.INavigator;
import com.brirora.mobile.navigation.NavigationManager;
import com.brirora.mobile.player.SpotifyPlayerController;
import com.brirora.mobile.player.SpotifyPlayerControllerProvider;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.util.Analytics;
import com.brirora.mobile.util.SpotifyUtils;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Spotify;

import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.UserPrivate;

/**
 * Hosts the genres, playlist and player screens, and owns the player for the stored session.
 */
public class MainActivity extends BaseActivity implements SpotifyPlayerControllerProvider,
        CuratedPlaylistFragment.OnTrackSelectedListener, INavigator {

    private SpotifyPlayerController spotifyPlayerController;
    private NavigationManager navigationManager;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments track events from their first resume on.
        Analytics.createMixPanelInstance(this);
        setContentView(R.layout.activity_main);
        navigationManager = new NavigationManager(getSupportFragmentManager(), R.id.main_fragment_container);

        // The result of getSession is dereferenced at once, so a session must already be saved
        // before this screen is created.
        String accessToken = SpotifyRepository.getSession(getDefaultRealm()).getAccessToken();
        spotifyPlayerController = new SpotifyPlayerController(
                Spotify.getPlayer(new Config(this, accessToken, SpotifyUtils.CLIENT_ID), this), getApplicationContext());
        spotifyPlayerController.login(accessToken);
        try {
            // The activity's media controller is bound to the player's session token. If that
            // fails, the error is only logged and the screen runs on without one.
            setSupportMediaController(new MediaControllerCompat(this, spotifyPlayerController.getCurrentToken()));
        } catch (RemoteException e) {
            Log.e("MainActivity", "No media controller for the player's session", e);
        }

        // A recreated activity gets its fragments back from the fragment manager, so the genres
        // screen is placed only on first creation.
        if (savedInstanceState == null) {
            navigationManager.startGenres();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the Realm from BaseActivity is still open.
        spotifyPlayerController.terminate(this);
        Analytics.flush();
        super.onDestroy();
    }

    @Override
    public SpotifyPlayerController getSpotifyPlayerController() {
        return spotifyPlayerController;
    }

    @Override
    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    public void onTrackSelected(UserPrivate currentUser, Playlist playlist, String playlistName, int position) {
        // The queue starts at the tapped row's position, and then the player screen is pushed onto
        // the back stack.
        spotifyPlayerController.playQueue(currentUser, playlist, position);
        navigationManager.startPlayer(currentUser, playlist);
    }

    @Override
    public void onCurrentPlaylistChange(UserPrivate currentUser, Playlist playlist, String playlistName) {
    }
}
