// Stand-in for kaaes' spotify-web-api-android model ErrorDetails: the Web API's error object (status, message).
package kaaes.spotify.webapi.android.models;

public class ErrorDetails {
    public int status;
    public String message;
}
