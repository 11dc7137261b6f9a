package com.brirora.mobile.a22tracks.service;

import com.brirora.mobile.a22tracks.realm.model.CuratedPlaylist;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Retrofit definition of the curated playlist feed service
 */
public interface BriroRaService {

    /**
     * Resolved against the client's base URL, which Retrofit requires to end in a slash.
     */
    @GET("playlists")
    Call<List<CuratedPlaylist>> playlists();
}
