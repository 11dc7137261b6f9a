/*
 * Declares accessor pairs for a track's uri, id and name, and for its images, held as a RealmList
 * of Image objects.
 */
package io.realm;

import com.brirora.mobile.spotify.realm.model.Image;

public interface TrackRealmProxyInterface {
    public String realmGet$uri();
    public void realmSet$uri(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public RealmList<Image> realmGet$images();
    public void realmSet$images(RealmList<Image> value);
}
