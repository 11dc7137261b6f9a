/*
 * Declares a realmGet$ and realmSet$ pair for each stored field of a curated playlist: string
 * fields for name, curator, tiling image, color, Spotify URI, description and genre, plus a long
 * last_updated_at and a boolean notSeen.
 */
package io.realm;

public interface CuratedPlaylistRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$curator();
    public void realmSet$curator(String value);
    public String realmGet$tiling_image();
    public void realmSet$tiling_image(String value);
    public String realmGet$color();
    public void realmSet$color(String value);
    public String realmGet$spotify_uri();
    public void realmSet$spotify_uri(String value);
    public String realmGet$app_description();
    public void realmSet$app_description(String value);
    public String realmGet$genre();
    public void realmSet$genre(String value);
    public long realmGet$last_updated_at();
    public void realmSet$last_updated_at(long value);
    public boolean realmGet$notSeen();
    public void realmSet$notSeen(boolean value);
}
