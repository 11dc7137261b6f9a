/*
 * Shows the curated genre playlists stored in Realm, a button for the signed-in user's own
 * playlist, and a sign-out button. On creation it builds the Realm-backed adapter and a Spotify
 * client carrying the stored access token. It then starts two network loads: the current user and
 * the curated feed. Each load calls showViews when it finishes, whether it succeeds or fails;
 * showViews counts down loaderCounts and reveals the list when both loads are done. Tapping a
 * genre marks it seen and hands navigation to the host activity's NavigationManager. Signing out
 * logs out the player, clears cookies and all Realm data, and restarts at NavigationActivity.
 */
package com.brirora.mobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norbsoft.typefacehelper.TypefaceHelper;
import com.orhanobut.logger.Logger;
import com.brirora.mobile.R;
import com.brirora.mobile.a22tracks.realm.model.CuratedPlaylist;
import com.brirora.mobile.a22tracks.service.BriroRaServiceApiClient;
import com.brirora.mobile.activity.NavigationActivity;
import com.brirora.mobile.adapter.GenresRealmAdapter;
import com.brirora.mobile.app.BriroRaApplication;
import com.brirora.mobile.navigation.INavigator;
import com.brirora.mobile.navigation.NavigationManager;
import com.brirora.mobile.player.SpotifyPlayerControllerProvider;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifyApiClient;
import com.brirora.mobile.util.Analytics;
import com.brirora.mobile.util.ui.ItemClickSupport;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;

import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.models.UserPrivate;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GenresFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GenresFragment extends Fragment {
    /**
     * Created on the first resume and reused afterwards; it holds this fragment only through a
     * weak reference.
     */
    private LogoutButtonListener logoutButtonListener;

    private GenresRealmAdapter genresRealmAdapter;
    private RecyclerView realmRecyclerView;
    private ImageButton buttonLogout;
    private LinearLayout userPlaylistButton;
    /**
     * Comes from the network or from saved state. While it is null, the user-playlist button
     * ignores taps.
     */
    private UserPrivate currentUser;
    private BriroRaServiceApiClient briroRaServiceApiClient;

    private SpotifyApiClient spotifyApiClient;
    /**
     * Counts pending loads; each finished load, whether it succeeded or failed, decrements it, and
     * the list is shown only when it reaches zero.
     */
    private int loaderCounts = 0;
    /**
     * Lock for the decrements done in showViews.
     */
    private Object loaderCountLock = new Object();

    private Realm realm;
    /**
     * Opens the Realm lazily on first use and keeps it until onDestroy closes it. Every Realm read
     * and write in this fragment, including the sign-out wipe, goes through it.
     */
    private Realm getDefaultRealm() {
        if (realm == null) {
            BriroRaApplication app = BriroRaApplication.getInstance();
            realm = Realm.getInstance(app.getLocalRealmConf());
        }
        return realm;
    }

    public GenresFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GenresFragment.
     */
    public static GenresFragment newInstance() {
        return new GenresFragment();
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        briroRaServiceApiClient = new BriroRaServiceApiClient();

        // initialize RecyclerViewAdapter
        RealmResults<CuratedPlaylist> results = getDefaultRealm().where(CuratedPlaylist.class).findAll();
        genresRealmAdapter = new GenresRealmAdapter(getActivity(), results);

        // initialize Spotify API and authenticate
        SpotifySession session = SpotifyRepository.getSession(getDefaultRealm());
        spotifyApiClient = new SpotifyApiClient(getContext());
        if (session != null) {
            // Without a stored session, the client gets no token.
            spotifyApiClient.setAccessToken(session.getAccessToken());
        }

        // Recreation reuses the parcelled user; a fresh start, or a recreation before the user
        // had loaded, loads it from the network.
        if (savedInstanceState != null) restoreState(savedInstanceState);
        if (currentUser == null) loadCurrentUser();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a loaded user is saved. Otherwise the key is absent, restoreState reads null, and
        // onCreate loads the user again.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (currentUser != null) {
                outState.putParcelable("current-user", currentUser);
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentUser = savedInstanceState.getParcelable("current-user");
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void loadCurrentUser() {
        // With the feed fetch counted in onCreateView, two loads are pending, so the list appears
        // only after the second one finishes.
        ++loaderCounts;
        Logger.d("loadCurrentUser ");
        SpotifyApiClient.getMeAndSyncMy22Playlist(getDefaultRealm(), spotifyApiClient.getService(), new SpotifyApiClient.OnFetchOverCallback<UserPrivate>() {
            @Override
            public void onFail(Exception error) {
                Logger.d("loadCurrentUser failed");
                // A failed load is finished too, so the list shows once the other load is done.
                showViews();
                // A fragment that has left its activity has no context to show a toast in.
                if (getContext() == null) return;
                SpotifyError spotifyError = null;
                if(error instanceof SpotifyError)
                    spotifyError = (SpotifyError) error;

                // Errors that are not SpotifyError, and other error kinds, get the message
                // without a status.
                if(spotifyError!=null) {
                    // The Retrofit error kind picks the toast. For example, an HTTP failure with
                    // details of status 401 reads "An error occurred while loading your
                    // information.401", with no space before the number.
                    switch (spotifyError.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(getContext(), "An error occurred while loading your information, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            String extra = spotifyError.getErrorDetails() != null ? ""+spotifyError.getErrorDetails().status : "";
                            Toast.makeText(getContext(), "An error occurred while loading your information." + extra, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(getContext(), "An error occurred while loading your information.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "An error occurred while loading your information.", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onSuccess(UserPrivate result) {
                Logger.d("loadCurrentUser end success");
                // Stored before showViews, so the user button works as soon as it appears.
                GenresFragment.this.currentUser = result;
                // Only product "premium" avoids the warning; a null product would throw here. A
                // fragment that has left its activity shows no toast.
                if (getContext() != null && !currentUser.product.equalsIgnoreCase("premium")) {
                    Toast.makeText(getContext(), "You need a premium Spotify account to play music on this app", Toast.LENGTH_SHORT).show();
                }
                showViews();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_genres, container, false);
        TypefaceHelper.typeface(root);
        buttonLogout = (ImageButton) root.findViewById(R.id.genres_button_logout);
        userPlaylistButton = (LinearLayout) root.findViewById(R.id.genres_button_user);
        userPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentUser != null) {
                    String displayName = "";
                    if (currentUser.display_name != null) {
                        displayName = currentUser.display_name;
                    }
                    // The user's own list needs a loaded user, so taps before then do nothing.
                    navigateToPlaylist("My22", displayName, currentUser, CuratedPlaylistFragment.PT_USER_MY22);
                }
            }
        });

        realmRecyclerView = (RecyclerView) root.findViewById(R.id.genres_recyclerview);
        realmRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        realmRecyclerView.setHasFixedSize(true);
        realmRecyclerView.setAdapter(genresRealmAdapter);

        realmRecyclerView.setNestedScrollingEnabled(false);
        ItemClickSupport.OnItemClickListener l = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Only genre rows carry a playlist, so taps on views with other holder types are
                // ignored.
                if (realmRecyclerView.getChildViewHolder(v) instanceof GenresRealmAdapter.ViewHolder) {
                    GenresRealmAdapter.ViewHolder vh = (GenresRealmAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
                    CuratedPlaylist selectedPlaylist = vh.playlistItem;
                    // The flag is written in a transaction on the fragment's Realm, so the live
                    // results refresh and the row's update mark disappears.
                    getDefaultRealm().beginTransaction();
                    selectedPlaylist.setNotSeen(false);
                    getDefaultRealm().commitTransaction();
                    // The current user is passed as it stands, so it is still null if the user
                    // load hasn't finished.
                    navigateToPlaylist(selectedPlaylist.getName(), selectedPlaylist.getCurator(), currentUser, CuratedPlaylistFragment.PT_CURATED_PLAYLIST);
                }
            }
        };
        // Detached again in onDestroyView, because it is tied to this view's list.
        ItemClickSupport.addTo(realmRecyclerView).setOnItemClickListener(l);

        // Counts the feed fetch as a pending load; its callbacks count it down through showViews.
        ++loaderCounts;
        briroRaServiceApiClient.fetchFeed(getDefaultRealm(), new BriroRaServiceApiClient.OnFetchDataListener() {
            @Override
            public void OnSuccess() {
                Logger.d("fetchFeed success");
                showViews();
            }

            @Override
            public void OnFail(Throwable t) {
                Logger.d("fetchFeed fail");
                // A failed fetch is finished too, so the list shows what is stored once the user
                // load is done.
                showViews();
                if (getContext() != null)
                    Toast.makeText(getContext(), "An error occurred while trying fetch 22tracks playlists. ", Toast.LENGTH_LONG).show();
            }
        });

        // A restored user means only the feed fetch was counted, so both views are shown at once
        // without waiting for it.
        if (currentUser != null) {
            userPlaylistButton.setVisibility(View.VISIBLE);
            realmRecyclerView.setVisibility(View.VISIBLE);
        }
        TypefaceHelper.typeface(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaches the click helper from the list before the view is destroyed.
        ItemClickSupport.removeFrom(realmRecyclerView);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Analytics.mixpanel.track("View Playlists");

        if (logoutButtonListener == null) {
            logoutButtonListener = new LogoutButtonListener(this);
        }
        // Attached only while the fragment is resumed and cleared in onPause, so taps while paused
        // do nothing.
        buttonLogout.setOnClickListener(logoutButtonListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        buttonLogout.setOnClickListener(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Closes the Realm that getDefaultRealm opened; the field is null if it was never opened.
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    /**
     * Does nothing unless the host activity implements INavigator and returns a NavigationManager.
     */
    private void navigateToPlaylist(String title, String subtitle, UserPrivate currentUser, int playlistType) {
        if (getActivity() instanceof INavigator) {
            INavigator navigator = (INavigator) getActivity();
            NavigationManager navManager = navigator.getNavigationManager();
            if (navManager != null) {
                navManager.startCuratedPlaylist(title, subtitle, currentUser, playlistType);
            }
        }
    }

    private class LogoutButtonListener implements View.OnClickListener {

        /**
         * Weak, so a pending listener does not keep a destroyed fragment alive.
         */
        WeakReference<GenresFragment> weakRef;

        public LogoutButtonListener(GenresFragment frag) {
            weakRef = new WeakReference<>(frag);
        }

        @Override
        public void onClick(View view) {
            final GenresFragment frag = weakRef.get();
            // If the fragment has already been collected, the tap does nothing.
            if (frag != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(frag.getContext());
                alertBuilder.setMessage("Are you sure you want to sign out?");
                alertBuilder.setTitle("Sign out");
                alertBuilder.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The host activity must implement SpotifyPlayerControllerProvider, or
                        // this cast throws ClassCastException.
                        SpotifyPlayerControllerProvider playerController = (SpotifyPlayerControllerProvider) getActivity();
                        if (playerController.getSpotifyPlayerController() != null) {
                            playerController.getSpotifyPlayerController().logout();
                        }

                        // Delete Web Cookies
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();

                        // Delete all locally stored data
                        Realm realm = getDefaultRealm();
                        realm.beginTransaction();
                        // Removes every object from the fragment's Realm in one transaction.
                        realm.deleteAll();
                        realm.commitTransaction();

                        // Restarts at NavigationActivity, which opens the login screen when it
                        // finds no stored session.
                        Intent intent = new Intent(getContext(), NavigationActivity.class);
                        frag.startActivity(intent);
                    }
                });
                alertBuilder.setNegativeButton("Cancel", null);
                alertBuilder.show();
            }
        }
    }

    /**
     * Called once for each finished load. The decrement runs under the lock, and the visibility
     * check runs later on the UI thread. Example: with two loads pending, the first call leaves 1
     * and shows only the user button; the second leaves 0 and also shows the list.
     */
    private void showViews() {
        synchronized (loaderCountLock) {
            --loaderCounts;
        }
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the view updates once the fragment is detached, no longer added or
                    // being removed, since its views may already be gone.
                    if (GenresFragment.this.isAdded() && !GenresFragment.this.isDetached() && !GenresFragment.this.isRemoving()) {
                        if (loaderCounts <= 0 && realmRecyclerView.getVisibility() != View.VISIBLE) {
                            realmRecyclerView.setVisibility(View.VISIBLE);
                        }

                        // Shown after any finished load, even while the list is still waiting.
                        userPlaylistButton.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

}
