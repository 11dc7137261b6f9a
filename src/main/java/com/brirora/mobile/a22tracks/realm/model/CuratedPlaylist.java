package com.brirora.mobile.a22tracks.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Curated genre playlist from the feed service; snake_case field names match the feed's JSON keys.
 * notSeen is local only: it marks a playlist that is new or changed since the user last opened it.
 */
public class CuratedPlaylist extends RealmObject {

    /**
     * The name is the primary key, so insertOrUpdate replaces a stored playlist of the same name
     * instead of adding a second row.
     */
    @PrimaryKey
    private String name;
    private String curator;
    private String tiling_image;
    private String color;
    private String spotify_uri;
    private String app_description;
    private String genre;
    private long last_updated_at;
    /**
     * A feed object has no notSeen key, so Gson leaves it false; fetchFeed sets it before each
     * insert.
     */
    private boolean notSeen;

    public String getName() {
        return name;
    }

    public String getCurator() {
        return curator;
    }

    public String getTilingImage() {
        return tiling_image;
    }

    public String getColor() {
        return color;
    }

    public String getSpotifyUri() {
        return spotify_uri;
    }

    public String getAppDescription() {
        return app_description;
    }

    public String getGenre() {
        return genre;
    }

    public long getLastUpdatedAt() {
        return last_updated_at;
    }

    public boolean isNotSeen() {
        return notSeen;
    }

    public void setNotSeen(boolean notSeen) {
        this.notSeen = notSeen;
    }
}
