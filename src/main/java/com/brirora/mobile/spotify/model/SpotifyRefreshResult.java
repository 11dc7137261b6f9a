/*
 * Holds the four values of a token refresh reply: access token, lifetime in seconds, scope and
 * token type. Each setter returns the same object so calls can be chained, and nothing here turns
 * the lifetime into an expiry time.
 */
package com.brirora.mobile.spotify.model;

public class SpotifyRefreshResult  {

    private String access_token;

    private int expires_in;

    private String scope;

    private String token_type;

    public String getAccessToken() {
        return access_token;
    }

    public SpotifyRefreshResult setAccessToken(String access_token) {
        this.access_token = access_token;
        return this;
    }

    public int getExpiresIn() {
        return expires_in;
    }

    public SpotifyRefreshResult setExpiresIn(int expires_in) {
        this.expires_in = expires_in;
        return this;
    }

    public String getScope() {
        return scope;
    }

    public SpotifyRefreshResult setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public String getTokenType() {
        return token_type;
    }

    public SpotifyRefreshResult setTokenType(String token_type) {
        this.token_type = token_type;
        return this;
    }

}
