/*
 * Declares realmGet$/realmSet$ pairs for a session's access and refresh tokens, its code, an int
 * expires_in and a long expires_at.
 */
package io.realm;

public interface SpotifySessionRealmProxyInterface {
    public String realmGet$access_token();
    public void realmSet$access_token(String value);
    public String realmGet$refresh_token();
    public void realmSet$refresh_token(String value);
    public int realmGet$expires_in();
    public void realmSet$expires_in(int value);
    public long realmGet$expires_at();
    public void realmSet$expires_at(long value);
    public String realmGet$code();
    public void realmSet$code(String value);
}
