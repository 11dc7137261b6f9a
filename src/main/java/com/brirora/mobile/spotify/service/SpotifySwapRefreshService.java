/*
 * Declares the two token endpoints as POST requests whose single argument goes in the query
 * string, not the body. Paths resolve against the base URL set in SpotifySwapRefreshApiClient.
 */
package com.brirora.mobile.spotify.service;

import com.brirora.mobile.spotify.model.SpotifyRefreshResult;
import com.brirora.mobile.spotify.model.SpotifySwapResult;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit definition of the token swap and refresh service
 */
public interface SpotifySwapRefreshService {

    @POST("swap")
    Call<SpotifySwapResult> swap(@Query("code") String code);

    @POST("refresh")
    Call<SpotifyRefreshResult> refresh(@Query("refresh_token") String refresh_token);
}
