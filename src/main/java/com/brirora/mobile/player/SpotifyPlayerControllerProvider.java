/*
 * Lets an implementer hand out its SpotifyPlayerController instance.
 */
package com.brirora.mobile.player;

public interface SpotifyPlayerControllerProvider {


    public SpotifyPlayerController getSpotifyPlayerController();
}
