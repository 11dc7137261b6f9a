// Stand-in for kaaes' spotify-web-api-android SpotifyError: wraps a RetrofitError and the Web API's
// error body {"error":{"status":..,"message":..}} when the server sent one.
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.ErrorDetails;
import retrofit.RetrofitError;

public class SpotifyError extends Exception {

    private final RetrofitError retrofitError;
    private final ErrorDetails errorDetails;

    public SpotifyError(RetrofitError retrofitError) {
        // Unlike the library, the message never comes from the error body.
        super(retrofitError.getMessage(), retrofitError);
        this.retrofitError = retrofitError;
        this.errorDetails = readDetails(retrofitError);
    }

    public RetrofitError getRetrofitError() {
        return retrofitError;
    }

    /** The Web API's error object, or null when the failure carried none (e.g. a network error). */
    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    private static ErrorDetails readDetails(RetrofitError error) {
        if (error.getKind() != RetrofitError.Kind.HTTP) return null;
        try {
            ErrorBody body = (ErrorBody) error.getBodyAs(ErrorBody.class);
            return body != null ? body.error : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    static class ErrorBody {
        ErrorDetails error;
    }
}
