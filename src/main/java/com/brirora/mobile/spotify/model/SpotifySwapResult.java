package com.brirora.mobile.spotify.model;

/**
 * Token swap response; snake_case field names match the JSON keys, as in SpotifyRefreshResult.
 */
public class SpotifySwapResult {

    private String access_token;

    /**
     * Gson fills these by field name; a renamed field is silently left null or zero.
     */
    private String refresh_token;

    /**
     * Lifetime of the access token in seconds as given in the response; zero when absent.
     */
    private int expires_in;

    private String scope;

    private String token_type;

    public String getAccessToken() {
        return access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public int getExpiresIn() {
        return expires_in;
    }

    public String getScope() {
        return scope;
    }

    public String getTokenType() {
        return token_type;
    }
}
