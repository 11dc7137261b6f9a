/*
 * Every navigation is a replace on one container, so only one screen is attached at a time. The
 * commits run asynchronously, after the calling method returns.
 */
package com.brirora.mobile.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.brirora.mobile.fragments.CuratedPlaylistFragment;
import com.brirora.mobile.fragments.FullScreenPlayerFragment;
import com.brirora.mobile.fragments.GenresFragment;

import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.UserPrivate;

/**
 * Shows the app's screens in one fragment container; every screen after the genres list goes on
 * the back stack.
 */
public class NavigationManager {

    private final FragmentManager fragmentManager;
    private final int containerId;

    public NavigationManager(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void startGenres() {
        // The genres screen is the root: it goes on no back stack, so back from it leaves the
        // activity.
        fragmentManager.beginTransaction().replace(containerId, GenresFragment.newInstance()).commit();
    }

    public void startCuratedPlaylist(String title, String subtitle, UserPrivate currentUser, int playlistType) {
        open(CuratedPlaylistFragment.newInstance(title, subtitle, currentUser, playlistType));
    }

    public void startPlayer(UserPrivate currentUser, Playlist playlist) {
        open(FullScreenPlayerFragment.newInstance(currentUser, playlist));
    }

    private void open(Fragment fragment) {
        // addToBackStack lets back undo this replace and bring the previous screen back.
        fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
    }

    public void navigateBack(AppCompatActivity activity) {
        // Goes through the activity, so back pops the last pushed screen or, at the root, ends the
        // activity.
        activity.onBackPressed();
    }
}
