// Stand-in for the Spotify Android authentication SDK's AuthenticationResponse: the outcome of a
// sign-in, read by AuthenticationClient.getResponse.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {

    public enum Type { CODE, TOKEN, ERROR, EMPTY }

    private final Type type;
    private final String code;
    private final String error;

    AuthenticationResponse(Type type, String code, String error) {
        this.type = type;
        this.code = code;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
