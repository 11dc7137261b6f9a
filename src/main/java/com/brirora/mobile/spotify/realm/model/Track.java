/*
 * Stores a track's id, name, URI and linked album images as a Realm row keyed by id, so
 * SpotifyRepository finds an existing track by id and refreshes its fields rather than storing a
 * second copy.
 */
package com.brirora.mobile.spotify.realm.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Track extends RealmObject {

    public Track() { }

    public Track(String id, RealmList<Image> images, String name, String uri) {
        this.id = id;
        this.images = images;
        this.name = name;
        this.uri = uri;
    }

    @PrimaryKey
    private String id;
    /**
     * Links to Image rows, which are shared by URL, so two tracks can point at the same image.
     */
    private RealmList<Image> images;
    private String name;
    private String uri;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RealmList<Image> getImages() {
        return images;
    }

    public void setImages(RealmList<Image> images) {
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
