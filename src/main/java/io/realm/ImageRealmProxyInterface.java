/*
 * Declares realmGet$/realmSet$ pairs for an image's url, int width and int height.
 */
package io.realm;

public interface ImageRealmProxyInterface {
    public String realmGet$url();
    public void realmSet$url(String value);
    public int realmGet$width();
    public void realmSet$width(int value);
    public int realmGet$height();
    public void realmSet$height(int value);
}
