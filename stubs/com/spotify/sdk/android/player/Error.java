// Stand-in for the Spotify Android player SDK's Error: the one error StandInPlayer reports.
package com.spotify.sdk.android.player;

public enum Error {
    /** login was given no token. */
    kSpErrorLoginBadCredentials
}
