/*
 * Stores one picture's URL and pixel size as a Realm row keyed by URL, so one URL maps to at most
 * one stored image, which SpotifyRepository looks up and reuses when filling a track's image list.
 */
package com.brirora.mobile.spotify.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Image extends RealmObject {

    public Image() {}

    public Image(int height, String url, int width) {
        this.height = height;
        this.url = url;
        this.width = width;
    }

    private int height;

    @PrimaryKey
    private String url;

    private int width;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
