// Stand-in for kaaes' spotify-web-api-android model Result: the (empty) result of a call whose answer has no body.
package kaaes.spotify.webapi.android.models;

public class Result {
}
