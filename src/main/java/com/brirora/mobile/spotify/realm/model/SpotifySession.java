/*
 * Keeps one login's authorization code, access and refresh tokens, and token lifetime as a Realm
 * row. Setting the lifetime also stamps an absolute expiry in epoch milliseconds, which HasExpired
 * compares against the clock.
 */
package com.brirora.mobile.spotify.realm.model;

import io.realm.RealmObject;

import java.util.concurrent.TimeUnit;

public class SpotifySession extends RealmObject {

    private String access_token;
    private String code;
    private long expires_at;
    private int expires_in;
    private String refresh_token;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAccessToken() {
        return access_token;
    }

    public void setAccessToken(String accessToken) {
        this.access_token = accessToken;
    }

    public long getExpiresAt() {
        return expires_at;
    }

    /**
     * Private so the expiry is only set from setExpiresIn; for expiresIn 3600 at clock 1,000,000
     * it stores 1,000,000 + 3,600,000 = 4,600,000.
     */
    private void setExpiresAt(int expiresIn) {
        this.expires_at = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresIn);
    }

    /**
     * True once the clock has passed the stamp; the exact stamped millisecond still counts as
     * valid because the comparison is strict.
     */
    public static boolean HasExpired(SpotifySession session) {
        return session.getExpiresAt() < System.currentTimeMillis();
    }

    public int getExpiresIn() {
        return expires_in;
    }

    public void setExpiresIn(int expiresIn) {
        this.expires_in = expiresIn;
        this.setExpiresAt(expiresIn);
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public SpotifySession setRefreshToken(String refreshToken) {
        this.refresh_token = refreshToken;

        return this;
    }


}
