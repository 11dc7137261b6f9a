/*
 * Declares accessor pairs for a playlist's uri, id, name and description, and for its tracks, held
 * as a RealmList of Track objects.
 */
package io.realm;

import com.brirora.mobile.spotify.realm.model.Track;

public interface PlaylistRealmProxyInterface {
    public String realmGet$uri();
    public void realmSet$uri(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public RealmList<Track> realmGet$tracks();
    public void realmSet$tracks(RealmList<Track> value);
}
