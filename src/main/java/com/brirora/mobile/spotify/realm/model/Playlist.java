/*
 * Stores a playlist's description, id, name, URI and linked tracks as a Realm row. It has no
 * primary key, so SpotifyRepository treats the first stored Playlist as the only one and edits it
 * in place.
 */
package com.brirora.mobile.spotify.realm.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Playlist extends RealmObject {

    public Playlist() { }

    public Playlist(String description, String id, String name, RealmList<Track> tracks, String uri) {
        this.description = description;
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.uri = uri;
    }

    private String description;
    private String id;
    private String name;
    /**
     * Links to Track rows; on an object built with the no-argument constructor it starts null,
     * which SpotifyRepository checks before adding tracks.
     */
    private RealmList<Track> tracks;

    private String uri;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RealmList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(RealmList<Track> tracks) {
        this.tracks = tracks;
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
