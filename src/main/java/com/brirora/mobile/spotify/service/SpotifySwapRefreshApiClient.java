/*
 * Talks to the app's token service over Retrofit 2 and OkHttp 3. swap exchanges an authorization
 * code for tokens asynchronously, while refreshSync trades a refresh token for a new access token
 * on the calling thread. Each instance builds its own client with BASIC logging and Gson parsing.
 * The spotify.acf.flow.base.url system property can override the base URL. SpotifyApiClient's
 * authenticator creates a new instance for every refresh.
 */
package com.brirora.mobile.spotify.service;

import com.brirora.mobile.spotify.model.SpotifyRefreshResult;
import com.brirora.mobile.spotify.model.SpotifySwapResult;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the service that swaps an authorization code for tokens and refreshes access tokens.
 */
public class SpotifySwapRefreshApiClient {
    /**
     * Retrofit proxy for SpotifySwapRefreshService, created once in the constructor.
     */
    SpotifySwapRefreshService service;

    public static final String SPOTIFY_ACF_FLOW_BASE_URL = "https://auth-service.example";
    public static final String TOKEN_SWAP_URL = "https://auth-service.example/swap";
    public static final String TOKEN_REFRESH_URL = "https://auth-service.example/refreshSync";

    public SpotifySwapRefreshApiClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient  okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
        Retrofit.Builder b = new Retrofit.Builder();
        b.baseUrl(System.getProperty("spotify.acf.flow.base.url", SPOTIFY_ACF_FLOW_BASE_URL));
        b.client(okHttpClient);
        b.addConverterFactory(GsonConverterFactory.create());
        service = b.build().create(SpotifySwapRefreshService.class);
    }

    /**
     * fail carries no reason, so the caller cannot tell an error status from a network failure.
     */
    public interface OnCompletionCallback<T> {
        void success(T resultType);
        void fail();
    }

    /**
     * Enqueued on Retrofit's own threads, with the result delivered on its callback executor. Only
     * a 2xx response reaches success, together with the parsed body.
     */
    public void swap(String code, final OnCompletionCallback<SpotifySwapResult> onCompletionCallback) {
        Call<SpotifySwapResult> swapCall = service.swap(code);
        swapCall.enqueue(new Callback<SpotifySwapResult>() {
            @Override
            public void onResponse(Call<SpotifySwapResult> call, Response<SpotifySwapResult> response) {
                if (response.isSuccessful()) {
                    if (onCompletionCallback != null)
                        onCompletionCallback.success(response.body());
                } else {
                    if (onCompletionCallback != null)
                        onCompletionCallback.fail();
                }
            }

            @Override
            public void onFailure(Call<SpotifySwapResult> call, Throwable t) {
                if (onCompletionCallback != null)
                    onCompletionCallback.fail();
            }
        });

    }

    /**
     * Blocking call that must not run on the main thread; SpotifyApiClient calls it from OkHttp's
     * authenticator thread. It returns null on any non-2xx status or IOException, and callers
     * treat null as a failed refresh.
     */
    public SpotifyRefreshResult refreshSync (String refreshToken) {
        Call<SpotifyRefreshResult> refreshCall = service.refresh(refreshToken);
        try {
            Response<SpotifyRefreshResult> response = refreshCall.execute();
            return response.isSuccessful() ? response.body() : null;
        } catch (IOException e) {
            return null;
        }
    }


}
