// Stand-in for the Spotify Android player SDK's Spotify entry point: hands out one shared stand-in
// player (StandInPlayer) to its owners and shuts it down when the last owner destroys it.
package com.spotify.sdk.android.player;

import java.util.HashSet;
import java.util.Set;

public class Spotify {
    private static final Set<Object> owners = new HashSet<>();
    private static StandInPlayer player;

    private Spotify() { }

    /** The player is not logged in yet: call login(config.oauthToken) on it. */
    public static synchronized Player getPlayer(Config config, Object owner) {
        if (player == null) {
            player = new StandInPlayer();
        }
        owners.add(owner);
        return player;
    }

    public static synchronized void destroyPlayer(Object owner) {
        owners.remove(owner);
        if (owners.isEmpty() && player != null) {
            player.shutdown();
            player = null;
        }
    }
}
