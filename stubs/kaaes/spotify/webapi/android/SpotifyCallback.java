// Stand-in for kaaes' spotify-web-api-android SpotifyCallback: a Retrofit 1 Callback that hands
// failures on as a SpotifyError.
package kaaes.spotify.webapi.android;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class SpotifyCallback<T> implements Callback<T> {

    public abstract void failure(SpotifyError error);

    @Override
    public void failure(RetrofitError error) {
        failure(new SpotifyError(error));
    }
}
