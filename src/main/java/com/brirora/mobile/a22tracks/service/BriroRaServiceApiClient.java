/*
 * Downloads the playlist feed through one Retrofit service and writes it into a Realm the caller
 * supplies, in a single transaction per fetchFeed call. Each incoming playlist is matched to its
 * stored row by name to set its unseen mark, then upserted. Rows for playlists missing from the
 * feed are left as they are. Success and every failure, HTTP errors included, reach the caller
 * through one listener.
 */
package com.brirora.mobile.a22tracks.service;

import com.brirora.mobile.a22tracks.realm.model.CuratedPlaylist;

import io.realm.Realm;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the service that publishes the curated genre playlists.
 */
public class BriroRaServiceApiClient {
    BriroRaService service;

    public static final String BRIRORA_SERVICE_BASE_URL = "https://feed-service.example/";

    public BriroRaServiceApiClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
        Retrofit.Builder b = new Retrofit.Builder();
        // A JVM system property with this key replaces the default base URL. The relative path
        // "playlists" resolves against it, so the URL must end in '/', as Retrofit requires.
        b.baseUrl(System.getProperty("brirora.service.base.url", BRIRORA_SERVICE_BASE_URL));
        b.client(okHttpClient);
        b.addConverterFactory(GsonConverterFactory.create());
        service = b.build().create(BriroRaService.class);
    }

    public interface OnFetchDataListener {
        void OnSuccess();
        void OnFail(Throwable t);
    }

    /**
     * Stores the feed in the given Realm, one row per playlist; the listener is called on the main
     * thread, the thread the Realm must belong to.
     */
    public void fetchFeed(final Realm realm, final OnFetchDataListener listener) {
        service.playlists().enqueue(new Callback<List<CuratedPlaylist>>() {
            @Override
            public void onResponse(Call<List<CuratedPlaylist>> call, Response<List<CuratedPlaylist>> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx answer takes the same path as a network failure, so for it the
                    // listener only ever gets OnFail with an HttpException.
                    onFailure(call, new HttpException(response));
                    return;
                }
                realm.beginTransaction();
                for (CuratedPlaylist playlist : response.body()) {
                    // The lookup must come before insertOrUpdate, which overwrites the stored row,
                    // notSeen included, with the incoming object. For example, a row stored at 100
                    // and already seen, with an incoming copy at 120, gives notSeen true; an
                    // incoming copy at 100 gives false.
                    CuratedPlaylist stored = realm.where(CuratedPlaylist.class).equalTo("name", playlist.getName()).findFirst();
                    // A new or changed playlist is marked unseen; an unchanged one keeps its mark.
                    playlist.setNotSeen(stored == null || stored.isNotSeen()
                            || stored.getLastUpdatedAt() != playlist.getLastUpdatedAt());
                    realm.insertOrUpdate(playlist);
                }
                realm.commitTransaction();
                if (listener != null)
                    listener.OnSuccess();
            }

            @Override
            public void onFailure(Call<List<CuratedPlaylist>> call, Throwable t) {
                if (listener != null)
                    listener.OnFail(t);
            }
        });
    }
}
