/*
 * Shows one Spotify playlist as a track list under a collapsing toolbar: either a curated playlist
 * looked up in Realm by name, or the user's own My22 playlist, as picked by the playlistType
 * argument. onCreate reads the arguments, opens a Realm, loads the stored session and My22 record,
 * creates the adapter and starts the network fetches. onCreateView builds the header and list
 * around that adapter, so onCreate must run first. Results arrive in static callback classes
 * holding weak references, which write into the shared track list, empty-state layout and follow
 * button. Realm change listeners re-fetch when stored and shown track counts differ, and onDestroy
 * removes them before closing the Realm.
 */
package com.brirora.mobile.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norbsoft.typefacehelper.TypefaceHelper;
import com.orhanobut.logger.Logger;
import com.brirora.mobile.R;
import com.brirora.mobile.a22tracks.realm.model.CuratedPlaylist;
import com.brirora.mobile.adapter.SpotifyTracksAdapter;
import com.brirora.mobile.app.BriroRaApplication;
import com.brirora.mobile.navigation.INavigator;
import com.brirora.mobile.player.SpotifyPlayerControllerProvider;
import com.brirora.mobile.spotify.realm.model.Playlist;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifyApiClient;
import com.brirora.mobile.util.Analytics;
import com.brirora.mobile.util.DimensUtil;
import com.brirora.mobile.util.ui.BorderDrawable;
import com.brirora.mobile.util.ui.ItemClickSupport;
import com.brirora.mobile.util.ui.TiledImageView;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Result;
import kaaes.spotify.webapi.android.models.SnapshotId;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.client.Response;

/**
 * The host activity must implement both SpotifyPlayerControllerProvider and
 * OnTrackSelectedListener; onAttach throws otherwise.
 */
public class CuratedPlaylistFragment extends Fragment {

    /**
     * Values of playlistType. PT_USER_MY22 shows the user's My22 playlist, and PT_CURATED_PLAYLIST
     * shows a curated one.
     */
    public static final int PT_USER_MY22 = 0;
    public static final int PT_CURATED_PLAYLIST = 1;


    /**
     * Argument bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_KEY_NAME = "com.brirora.mobile.NAME";
    private static final String ARG_KEY_CURATOR = "com.brirora.mobile.CURATOR";
    private static final String ARG_KEY_PT = "com.brirora.mobile.PLAYLIST_TYPE";
    private static final String ARG_KEY_CURRENT_USER = "com.brirora.mobile.CURRENT_USER";

    /**
     * Listens to every commit on the fragment's Realm, not just one object. It acts only in My22
     * mode, and only once a playlist has been fetched. For example, if Realm holds 6 tracks for
     * My22 but the last fetch returned 5 items, it fetches again through getMyPlaylistAndSync and
     * checks the follow state again.
     */
    private RealmChangeListener realmChangeListener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {
            if (userPlaylist != null && playlistType == PT_USER_MY22) {
                // A null currentSpotifyPlaylist means no fetch has finished yet, so there is
                // nothing to compare with.
                if (currentSpotifyPlaylist != null &&
                        userPlaylist.getTracks().size() != currentSpotifyPlaylist.tracks.items.size()) {
                    String ttCuratorUserId = getCuratorUserId(userPlaylist.getUri());
                    String playlistId = getPlaylistId(userPlaylist.getUri());
                    SpotifyApiClient.getMyPlaylistAndSync(spotifyApiClient.getService(), ttCuratorUserId, getDefaultRealm(),
                            playlistId, new GetPlaylistCallback(CuratedPlaylistFragment.this));

                    if (currentUser != null)
                        checkIfCurrentUserFollowsPlaylist(ttCuratorUserId, playlistId, currentUser.id);
                }
            }
        }
    };

    /**
     * Set from the arguments, then replaced by the curated playlist's genre when a curated record
     * is found. onCreateView uses it as the toolbar title.
     */
    private String playlistName;
    private String playlistCurator;
    /**
     * One of the PT_ constants. It is not written by onSaveInstanceState. It is read again from
     * the arguments on every onCreate.
     */
    private int playlistType;
    private UserPrivate currentUser;
    private SpotifyTracksAdapter spotifyTracksAdapter;
    private SpotifyApiClient spotifyApiClient;

    /**
     * The list the adapter holds. Callbacks clear, refill and remove from this same instance, so
     * the adapter sees their changes without being rebuilt.
     */
    private ArrayList<PlaylistTrack> spotifyPlaylistTracksDataset;
    /**
     * Opened lazily by getDefaultRealm and closed in onDestroy.
     */
    private Realm realm;
    /**
     * The curated record matched by name. When it is null, onCreateView builds the user-playlist
     * header instead, whatever playlistType says.
     */
    private CuratedPlaylist ttcuratedPlaylist;
    private OnTrackSelectedListener onTrackSelectedListener;
    private SpotifyPlayerControllerProvider spotifyPlayerControllerProvider;
    /**
     * The last playlist fetched from the web API. It is passed to the host when a row is tapped,
     * and saved across recreation.
     */
    private kaaes.spotify.webapi.android.models.Playlist currentSpotifyPlaylist;
    /**
     * The Realm-stored My22 playlist. It stays null until one exists;
     * CreateMy22AndAddTrackCallback fills it after creating one.
     */
    private Playlist userPlaylist;
    private OnPlaylistChangeListener onPlaylistChangeListener;
    private RecyclerView recyclerView;
    private SpotifySession spotifySession;
    /**
     * Null until onCreateView runs, which is why the helper methods below check it before use.
     */
    private ToggleButton followButton;
    private RelativeLayout emptyTracksLayout;

    /**
     * Opens the Realm once with the application's local configuration, then returns the same
     * instance on every later call, including after onDestroy has closed it.
     */
    private Realm getDefaultRealm() {
        if (realm == null) {
            BriroRaApplication application = BriroRaApplication.getInstance();
            realm = Realm.getInstance(application.getLocalRealmConf());
        }
        return realm;
    }


    /**
     * Values go into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read them again.
     */
    public static CuratedPlaylistFragment newInstance(String playlistName, String playlistCurator, UserPrivate currentUser, int playlistType) {
        CuratedPlaylistFragment fragment = new CuratedPlaylistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_NAME, playlistName);
        args.putString(ARG_KEY_CURATOR, playlistCurator);
        args.putParcelable(ARG_KEY_CURRENT_USER, currentUser);
        args.putInt(ARG_KEY_PT, playlistType);
        fragment.setArguments(args);
        return fragment;
    }

    public CuratedPlaylistFragment() {
        // Required empty public constructor
    }

    /**
     * Both casts use getActivity(). A host lacking either interface fails here with a message
     * naming the missing one, rather than later at first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            spotifyPlayerControllerProvider = (SpotifyPlayerControllerProvider) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement SpotifyPlayerControllerProvider");
        }
        try {
            onTrackSelectedListener = (OnTrackSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnTrackSelectedListener");
        }
    }

    /**
     * Also registers the Realm listeners that onDestroy removes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            playlistName = getArguments().getString(ARG_KEY_NAME);
            playlistCurator = getArguments().getString(ARG_KEY_CURATOR);
            currentUser = getArguments().getParcelable(ARG_KEY_CURRENT_USER);
            playlistType = getArguments().getInt(ARG_KEY_PT);

        }
        // Looks up the curated playlist by its stored name field. This runs before restoreState,
        // so it uses the argument name rather than the saved title, which may already be the
        // genre.
        ttcuratedPlaylist = getDefaultRealm().where(CuratedPlaylist.class).equalTo("name", playlistName).findFirst();
        if (ttcuratedPlaylist != null) playlistName = ttcuratedPlaylist.getGenre();
        // The client needs an access token before its fetches can be authorised; one is set below
        // only on a fresh start with a stored session.
        spotifyApiClient = new SpotifyApiClient(getContext());

        // If no user came in the arguments, the user is fetched asynchronously. Until that fetch
        // returns, currentUser stays null, and the curated playlist's follow state is checked
        // once it has.
        if (currentUser != null) {
            // A non-premium account is only warned here. Browsing and row actions stay available.
            if (!currentUser.product.equalsIgnoreCase("premium"))
                Toast.makeText(getContext(), "You need a premium Spotify account to play music on this app", Toast.LENGTH_SHORT).show();
        } else {
            SpotifyApiClient.getMe(spotifyApiClient.getService(), new SpotifyApiClient.OnFetchOverCallback<UserPrivate>() {
                @Override
                public void onFail(Exception e) {
                    // Taps that need the user do nothing without one, so the failure is told.
                    if (getContext() != null)
                        Toast.makeText(getContext(), "An error occurred while loading your information.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(UserPrivate userPrivate) {
                    // A curated follow check skipped in the fresh-start branch, because no user
                    // was known yet, is run here instead.
                    currentUser = userPrivate;
                    if (ttcuratedPlaylist != null && playlistType == PT_CURATED_PLAYLIST)
                        checkIfCurrentUserFollowsPlaylist(getCuratorUserId(ttcuratedPlaylist.getSpotifyUri()), getPlaylistId(ttcuratedPlaylist.getSpotifyUri()), currentUser.id);
                    if (getContext() != null && !userPrivate.product.equalsIgnoreCase("premium"))
                        Toast.makeText(getContext(), "You need a premium Spotify account to play music on this app", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Registered on the whole Realm, so realmChangeListener runs after every local write,
        // including those made by the sync calls.
        getDefaultRealm().addChangeListener(realmChangeListener);
        spotifySession = SpotifyRepository.getSession(getDefaultRealm());
        userPlaylist = SpotifyRepository.getCurrentUserPlaylist(getDefaultRealm());
        onPlaylistChangeListener = new OnPlaylistChangeListener(this);
        // The per-object listener is attached only when My22 already exists at this point.
        if (userPlaylist != null) userPlaylist.addChangeListener(onPlaylistChangeListener);
        // A fresh start builds an empty list and fetches it. A recreation takes the list and
        // playlist from the saved bundle instead, and no fetch is made.
        if (savedInstanceState == null) {
            spotifyPlaylistTracksDataset = new ArrayList<>();
            initRecyclerViewAdapter(spotifyPlaylistTracksDataset, getDefaultRealm());
            // With no stored session, no access token is set and nothing is fetched, so the list
            // stays empty.
            if (spotifySession != null) {
                spotifyApiClient.setAccessToken(spotifySession.getAccessToken());
                // At most one of this block and the My22 block below runs, since playlistType
                // holds a single value.
                if (ttcuratedPlaylist != null && playlistType == PT_CURATED_PLAYLIST) {
                    String ttCuratorUserId = getCuratorUserId(ttcuratedPlaylist.getSpotifyUri());
                    String playlistId = getPlaylistId(ttcuratedPlaylist.getSpotifyUri());
                    SpotifyApiClient.getPlaylist(spotifyApiClient.getService(), ttCuratorUserId, playlistId, new GetPlaylistCallback(CuratedPlaylistFragment.this));
                    // Only when the user came in the arguments. Otherwise the getMe callback above
                    // does this check.
                    if (currentUser != null)
                        checkIfCurrentUserFollowsPlaylist(ttCuratorUserId, playlistId, currentUser.id);
                    Analytics.enteredPlaylist(ttcuratedPlaylist.getSpotifyUri());
                }
                // My22 goes through getMyPlaylistAndSync, which also takes the Realm, rather than
                // the plain getPlaylist used for curated playlists.
                if (userPlaylist != null && playlistType == PT_USER_MY22) {
                    String ttCuratorUserId = getCuratorUserId(userPlaylist.getUri());
                    String playlistId = getPlaylistId(userPlaylist.getUri());
                    SpotifyApiClient.getMyPlaylistAndSync(spotifyApiClient.getService(), ttCuratorUserId, getDefaultRealm(), playlistId, new GetPlaylistCallback(CuratedPlaylistFragment.this));
                    if (currentUser != null)
                        checkIfCurrentUserFollowsPlaylist(ttCuratorUserId, playlistId, currentUser.id);
                    Analytics.mixpanel.track("View My22");
                }
            }
        } else {
            restoreState(savedInstanceState);
        }

    }

    /**
     * Each value is written only when non-null, so restoreState reads absent keys back as null.
     * playlistType is left out because the arguments already carry it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (playlistName != null) outState.putString("playlistName", playlistName);
            if (playlistCurator != null) outState.putString("playlistCurator", playlistCurator);
            if (currentUser != null) outState.putParcelable("currentUser", currentUser);
            if (spotifyPlaylistTracksDataset != null)
                outState.putParcelableArrayList("spotifyPlaylistTracksDataset", spotifyPlaylistTracksDataset);
            if (currentSpotifyPlaylist != null) {
                Bundle bundle = new Bundle();
                // The playlist is parcelled into its own bundle, with the class loader of its
                // model class set, so that it can be read back as that type.
                bundle.setClassLoader(kaaes.spotify.webapi.android.models.Playlist.class.getClassLoader());
                bundle.putParcelable("currentSpotifyPlaylist", currentSpotifyPlaylist);
                outState.putBundle("currentSpotifyPlaylistBundle", bundle);
            }

            if (recyclerView != null) {
                // Saves the scroll position so that onViewStateRestored can apply it to the new
                // layout manager.
                outState.putParcelable("recyclerview-layoutmanager", recyclerView.getLayoutManager().onSaveInstanceState());
            }
        }

    }

    /**
     * Called from onCreate on recreation, after the arguments have been read, so these saved
     * values replace them. The saved title is whatever playlistName held at save time, which may
     * be the genre.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            playlistName = savedInstanceState.getString("playlistName");
            playlistCurator = savedInstanceState.getString("playlistCurator");
            currentUser = savedInstanceState.getParcelable("currentUser");
            Bundle bundle = savedInstanceState.getBundle("currentSpotifyPlaylistBundle");
            if (bundle != null)
                currentSpotifyPlaylist = bundle.getParcelable("currentSpotifyPlaylist");
            spotifyPlaylistTracksDataset = savedInstanceState.getParcelableArrayList("spotifyPlaylistTracksDataset");
            // On this path onCreate has not built an adapter. A new one is built around the
            // restored list, so notifyDataSetChanged has a target and onCreateView has an adapter
            // to attach.
            if (spotifyTracksAdapter == null) {
                initRecyclerViewAdapter(spotifyPlaylistTracksDataset, getDefaultRealm());
            }
            spotifyTracksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter keeps the given list and Realm. Because later code mutates this list in place,
     * the list must not be replaced without rebuilding the adapter.
     */
    private void initRecyclerViewAdapter(ArrayList<PlaylistTrack> dataset, Realm realm) {
        spotifyTracksAdapter = new SpotifyTracksAdapter(getContext(), dataset, realm);
    }

    /**
     * onCreateView has already run by now, so recyclerView and its layout manager exist when the
     * saved scroll state is applied.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable("recyclerview-layoutmanager"));
        }
        super.onViewStateRestored(savedInstanceState);
    }

    // Extracts the owner id from a "...user:<userId>:playlist:<playlistId>" URI
    @Nullable
    private String getCuratorUserId(String playlistSpotifyUri) {
        // Worked example: "spotify:user:abc:playlist:xyz" splits into "spotify:" and
        // "abc:playlist:xyz", and the part before ":playlist:" gives "abc". A URI containing
        // "user:" zero times or twice gives a part count other than 2, and the result is null.
        String[] parts = playlistSpotifyUri.split("user:");
        return parts.length == 2 ? parts[1].split(":playlist:")[0] : null;
    }

    /**
     * Same split as getCuratorUserId, but keeps the text after ":playlist:". The example
     * "spotify:user:abc:playlist:xyz" gives "xyz".
     */
    @Nullable
    private String getPlaylistId(String playlistSpotifyUri) {
        String[] parts = playlistSpotifyUri.split("user:");
        return parts.length == 2 ? parts[1].split(":playlist:")[1] : null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    /**
     * Relies on onCreate having set spotifyTracksAdapter, playlistName and ttcuratedPlaylist. The
     * empty-tracks layout starts hidden until a fetch reports zero items.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_curated_playlist, container, false);
        emptyTracksLayout = (RelativeLayout) view.findViewById(R.id.empty_tracks_layout);

        emptyTracksLayout.setVisibility(View.GONE);

        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.toolbar_layout);
        appBarLayout.setTitle(playlistName);
        followButton = (ToggleButton) view.findViewById(R.id.curated_playlist_follow_button);
        TiledImageView imageView = (TiledImageView) view.findViewById(R.id.curated_playlist_header_image);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.curated_playlist_description);
        // The header mode depends on whether the curated lookup found a record, not on
        // playlistType.
        if (ttcuratedPlaylist != null) {
            int color = Color.WHITE;
            // Color.parseColor throws IllegalArgumentException on an unparseable string, in which
            // case the header stays white.
            try {
                color = Color.parseColor(ttcuratedPlaylist.getColor());
            } catch (IllegalArgumentException iae) {

            }

            appBarLayout.setBackgroundColor(color);
            appBarLayout.setContentScrimColor(color);
            appBarLayout.setStatusBarScrimColor(color);
            descriptionTextView.setText(ttcuratedPlaylist.getAppDescription());
            if (ttcuratedPlaylist.getTilingImage() != null)
                imageView.loadImage(ttcuratedPlaylist.getTilingImage(), false);
            else imageView.loadImage(R.drawable.my22placeholder, true);
            BorderDrawable bd = new BorderDrawable();
            // A bottom border 1 dp thick, converted for the screen density by DimensUtil.
            bd.setBottomBorder(DimensUtil.convertToDp(getContext(), 1), Color.parseColor("#181818"));
            followButton.setBackground(bd);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state before its click listener runs. With
                    // unchecked meaning followed, an unchecked button here means the user just
                    // asked to follow, and a checked one means they asked to unfollow.
                    if (!followButton.isChecked()) {
                        followPlaylist(getCuratorUserId(ttcuratedPlaylist.getSpotifyUri()), getPlaylistId(ttcuratedPlaylist.getSpotifyUri()));
                    } else {
                        unfollowPlaylist(getCuratorUserId(ttcuratedPlaylist.getSpotifyUri()), getPlaylistId(ttcuratedPlaylist.getSpotifyUri()));
                    }
                }
            });
        } else {
            // User-playlist mode has no follow control. The image comes from the user's profile
            // when one is known.
            followButton.setVisibility(View.GONE);
            descriptionTextView.setText("This is a playlist with your saved tracks. These will also automatically be added to a playlist call 'My22' on Spotify.");
            // A user still being fetched has no image yet, so the placeholder shows.
            if (currentUser != null && currentUser.images != null && currentUser.images.size() >= 1) {
                // Takes the last image in the user's list.
                Image image = currentUser.images.get(currentUser.images.size() - 1);
                if (image != null) {
                    // The second loadImage argument is true for My22 and for the placeholder, and
                    // false otherwise.
                    if (playlistType == PT_USER_MY22)
                        imageView.loadImage(image.url, true);
                    else imageView.loadImage(image.url, false);
                }
            } else {
                imageView.loadImage(R.drawable.my22placeholder, true);
            }
        }
        TextView curatorTextView = (TextView) view.findViewById(R.id.toolbar_bar_subtitle);
        curatorTextView.setText(playlistCurator);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Assumes the host is an AppCompatActivity. The toolbar becomes its support action bar
        // until onDestroyView clears it.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        toolbar.setNavigationIcon(R.drawable.icon_back);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation works only for hosts implementing INavigator. Otherwise a tap on
                // the back icon does nothing.
                if (getActivity() instanceof INavigator) {
                    INavigator navigator = (INavigator) getActivity();
                    navigator.getNavigationManager().navigateBack((AppCompatActivity) getActivity());
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.tracks_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // Attaches the adapter built in onCreate or restoreState; the list renders from the shared
        // dataset.
        recyclerView.setAdapter(spotifyTracksAdapter);

        spotifyTracksAdapter.setOnTrackActionButtonClickListener(new SpotifyTracksAdapter.OnTrackActionButtonClickListener() {
                                                                     @Override
                                                                     public void onClick(SpotifyTracksAdapter.TrackAction action, PlaylistTrack track, int position) {
                                                                         Logger.d("Track action clicked" + action.toString(), action);
                                                                         // Until the user is fetched there is no My22 to change, so the row
                                                                         // shows its stored state again.
                                                                         if (currentUser == null) {
                                                                             spotifyTracksAdapter.notifyItemChanged(position);
                                                                             return;
                                                                         }
                                                                         // Both actions change the user's My22, whichever
                                                                         // playlist this screen shows. The tapped position is
                                                                         // passed along, and only removal keeps it.
                                                                         if (action == SpotifyTracksAdapter.TrackAction.ADD)
                                                                             addTrackToMy22(currentUser, userPlaylist, track, position);

                                                                         if (action == SpotifyTracksAdapter.TrackAction.REMOVE)
                                                                             removeTrackFromMy22(currentUser, userPlaylist, track, position);
                                                                     }
                                                                 }

        );

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // My22 rows are reported under the playlist name "My22". Curated rows use the
                // curated playlist's stored name, not the genre shown in the title.
                // A track plays only for a fetched user, whose account decides whether it can.
                if (onTrackSelectedListener != null && currentUser != null) {
                    if (playlistType == PT_USER_MY22) {
                        onTrackSelectedListener.onTrackSelected(currentUser, currentSpotifyPlaylist, "My22", position);
                    } else
                        onTrackSelectedListener.onTrackSelected(currentUser, currentSpotifyPlaylist, ttcuratedPlaylist.getName(), position);

                }
            }
        });

        // Applies the typeface configured in TypefaceHelper to the inflated view hierarchy.
        TypefaceHelper.typeface(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((AppCompatActivity) getActivity()).setSupportActionBar(null);
    }

    @Override
    public void onDestroy() {
        // getDefaultRealm returns the cached instance here. The isClosed check stops listeners
        // from being removed from an already closed Realm, or the Realm being closed twice.
        if (!getDefaultRealm().isClosed()) {
            getDefaultRealm().removeChangeListener(realmChangeListener);
            if (userPlaylist != null) userPlaylist.removeChangeListener(onPlaylistChangeListener);
            // Listeners are removed before closing. After this, callbacks still in flight may find
            // the fragment alive, but with a closed Realm.
            if (realm != null) realm.close();
        }
        super.onDestroy();
    }

    /**
     * Needs a non-null currentUser, and every caller checks for one first. The answer is applied
     * to the follow button by CheckIfUserFollowsPlaylistCallback.
     */
    private void checkIfCurrentUserFollowsPlaylist(String curatorUserId, String playlistId, String user_id) {
        spotifyApiClient.getService().areFollowingPlaylist(curatorUserId, playlistId, currentUser.id, new CheckIfUserFollowsPlaylistCallback(CuratedPlaylistFragment.this));
    }

    /**
     * Safe to call before the view exists, when the call does nothing. Network callbacks can
     * finish before onCreateView.
     */
    protected void enableFollowButton(boolean enable) {
        if (followButton != null) followButton.setEnabled(enable);
    }

    /**
     * Checked means not followed and unchecked means followed, the same convention the click
     * listener and follow callbacks use.
     */
    protected void checkFollowButton(boolean check) {
        if (followButton != null) followButton.setChecked(check);
    }

    /**
     * On success, FollowPlaylistCallback unchecks the button.
     */
    private void followPlaylist(String userId, String playlistId) {
        SpotifyApiClient.followPlaylist(spotifyApiClient.getService(), userId, playlistId, new FollowPlaylistCallback(CuratedPlaylistFragment.this));
    }

    /**
     * On success, UnfollowPlaylistCallback checks the button.
     */
    private void unfollowPlaylist(String userId, String playlistId) {
        SpotifyApiClient.unfollowPlaylist(spotifyApiClient.getService(), userId, playlistId, new UnfollowPlaylistCallback(CuratedPlaylistFragment.this));
    }

    /**
     * The userPlaylist parameter shadows the field. Looking it up again only fills the local copy,
     * to catch a My22 created since onCreate. If there is still none, My22 is created with the
     * track as its first entry.
     */
    private void addTrackToMy22(UserPrivate currentUser, Playlist userPlaylist, PlaylistTrack track, int adapterPosition) {
        if (userPlaylist == null)
            userPlaylist = SpotifyRepository.getCurrentUserPlaylist(getDefaultRealm());
        if (userPlaylist != null) {
            SpotifyApiClient.addTrackToMy22AndSync(spotifyApiClient.getService(), currentUser.id, userPlaylist, track.track.uri, getDefaultRealm(), new AddTrackAndSyncCallback(CuratedPlaylistFragment.this));
        } else {
            SpotifyApiClient.createMy22PlaylistAndAddTrack(spotifyApiClient.getService(), currentUser.id, getDefaultRealm(), track.track.uri, new CreateMy22AndAddTrackCallback(CuratedPlaylistFragment.this));
        }
    }

    /**
     * If no My22 exists even after looking it up again, nothing is removed and no callback runs.
     */
    private void removeTrackFromMy22(UserPrivate currentUser, Playlist userPlaylist, PlaylistTrack track, int adapterPosition) {
        if (userPlaylist == null)
            userPlaylist = SpotifyRepository.getCurrentUserPlaylist(getDefaultRealm());
        if (userPlaylist != null)
            SpotifyApiClient.removeTrackFromMy22AndSync(spotifyApiClient.getService(), currentUser.id, userPlaylist, track.track.uri, getDefaultRealm(), new RemoveTrackCallback(CuratedPlaylistFragment.this, adapterPosition, track));

    }


    /**
     * Implemented by the host activity, as onAttach requires. A row tap passes the user, the
     * fetched playlist, a display name and the row position.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(UserPrivate currentUser, kaaes.spotify.webapi.android.models.Playlist playlist, String playlistName, int position);

        void onCurrentPlaylistChange(UserPrivate currentUser, kaaes.spotify.webapi.android.models.Playlist playlist, String playlistName);
    }


    /**
     * Each network callback keeps only a WeakReference to the fragment, so a pending request does
     * not keep a destroyed fragment alive. Every handler drops the result when the reference has
     * been cleared, and a failure when the fragment has left its activity.
     */
    private static class GetPlaylistCallback implements SpotifyApiClient.OnFetchOverCallback<kaaes.spotify.webapi.android.models.Playlist> {
        WeakReference<CuratedPlaylistFragment> weakReference;

        public GetPlaylistCallback(CuratedPlaylistFragment curatedPlaylistFragment) {
            this.weakReference = new WeakReference<>(curatedPlaylistFragment);
        }

        /**
         * Only SpotifyError failures of kind NETWORK or HTTP show a message. Other kinds and other
         * exception types are ignored silently.
         */
        @Override
        public void onFail(Exception e) {
            CuratedPlaylistFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null) {
                SpotifyError error = null;
                if (e instanceof SpotifyError)
                    error = (SpotifyError) e;
                if (error != null) {
                    switch (error.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(fragment.getContext(), "An error occurred while trying to fetch playlist, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            // The HTTP status comes from the error details when present. Otherwise
                            // the message ends with an empty string.
                            String code = error.getErrorDetails() != null ? error.getErrorDetails().status + "" : "";
                            Toast.makeText(fragment.getContext(), "An error occurred while trying to fetch playlist. " + code, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }

        }

        /**
         * Stores the playlist even when the dataset is missing. Row updates happen only when the
         * shared list exists.
         */
        @Override
        public void onSuccess(kaaes.spotify.webapi.android.models.Playlist result) {
            CuratedPlaylistFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.currentSpotifyPlaylist = result;
                if (fragment.spotifyPlaylistTracksDataset != null) {
                    if (fragment.playlistType == PT_USER_MY22) {
                        fragment.followButton.setVisibility(View.GONE);
                    }
                    // A playlist with zero items swaps the list for the empty-state layout and
                    // leaves the old rows in the dataset.
                    if (result.tracks.items.size() == 0) {
                        fragment.emptyTracksLayout.setVisibility(View.VISIBLE);
                        fragment.recyclerView.setVisibility(View.GONE);
                    } else {
                        fragment.emptyTracksLayout.setVisibility(View.GONE);
                        fragment.recyclerView.setVisibility(View.VISIBLE);
                        // Clears and refills in place, so the adapter's list reference stays
                        // valid.
                        fragment.spotifyPlaylistTracksDataset.clear();
                        fragment.spotifyPlaylistTracksDataset.addAll(fragment.currentSpotifyPlaylist.tracks.items);
                    }

                }
                if (fragment.spotifyTracksAdapter != null) {
                    fragment.spotifyTracksAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Success unchecks the button, since unchecked means followed.
     */
    private static class FollowPlaylistCallback implements SpotifyApiClient.OnFetchOverCallback<Result> {
        WeakReference<CuratedPlaylistFragment> weakReference;

        public FollowPlaylistCallback(CuratedPlaylistFragment curatedPlaylistFragment) {
            this.weakReference = new WeakReference<>(curatedPlaylistFragment);
        }

        @Override
        public void onFail(Exception e) {
            CuratedPlaylistFragment f = weakReference.get();
            if (f != null && f.getContext() != null) {
                SpotifyError error = null;
                if (e instanceof SpotifyError)
                    error = (SpotifyError) e;
                if (error != null) {
                    switch (error.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(f.getContext(), "An error occurred while trying to follow playlist, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            String code = error.getErrorDetails() != null ? error.getErrorDetails().status + "" : "";
                            Toast.makeText(f.getContext(), "An error occurred while trying to follow playlist. " + code, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        public void onSuccess(Result result) {
            CuratedPlaylistFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.checkFollowButton(false);
            }
        }
    }

    /**
     * Success checks the button, since checked means not followed. Failures use the same handling
     * as FollowPlaylistCallback.
     */
    private static class UnfollowPlaylistCallback implements SpotifyApiClient.OnFetchOverCallback<Result> {
        WeakReference<CuratedPlaylistFragment> weakReference;

        public UnfollowPlaylistCallback(CuratedPlaylistFragment curatedPlaylistFragment) {
            this.weakReference = new WeakReference<>(curatedPlaylistFragment);
        }

        @Override
        public void onFail(Exception e) {
            CuratedPlaylistFragment f = weakReference.get();
            if (f != null && f.getContext() != null) {
                SpotifyError error = null;
                if (e instanceof SpotifyError)
                    error = (SpotifyError) e;
                if (error != null) {
                    switch (error.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(f.getContext(), "An error occurred while trying to follow playlist, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            String code = error.getErrorDetails() != null ? error.getErrorDetails().status + "" : "";
                            Toast.makeText(f.getContext(), "An error occurred while trying to follow playlist. " + code, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        public void onSuccess(Result result) {
            CuratedPlaylistFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.checkFollowButton(true);
            }
        }
    }

    /**
     * Extends the library's SpotifyCallback directly, because areFollowingPlaylist is called on
     * the raw service. Its handlers are failure and success rather than onFail and onSuccess.
     */
    private static class CheckIfUserFollowsPlaylistCallback extends SpotifyCallback<boolean[]> {
        WeakReference<CuratedPlaylistFragment> weakReference;

        public CheckIfUserFollowsPlaylistCallback(CuratedPlaylistFragment curatedPlaylistFragment) {
            this.weakReference = new WeakReference<>(curatedPlaylistFragment);
        }

        @Override
        public void failure(SpotifyError spotifyError) {
            CuratedPlaylistFragment f = weakReference.get();
            if (f != null && f.getContext() != null) {
                switch (spotifyError.getRetrofitError().getKind()) {
                    case NETWORK:
                        Toast.makeText(f.getContext(), "An error occurred while loading your information, check your connectivity.", Toast.LENGTH_LONG).show();
                        break;
                    case HTTP:
                        String code = spotifyError.getErrorDetails() != null ? spotifyError.getErrorDetails().status + "" : "";
                        Toast.makeText(f.getContext(), "An error occurred while loading your information." + code, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }

        @Override
        public void success(final boolean[] follows, Response response) {
            final CuratedPlaylistFragment frag = weakReference.get();
            // The button is updated through runOnUiThread because this handler touches views. It
            // is skipped once the fragment has no activity.
            if (frag != null && frag.getActivity() != null) {
                frag.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (frag.followButton != null) {
                            frag.enableFollowButton(true);
                            // An unchecked button means the playlist is followed
                            frag.checkFollowButton(!follows[0]);
                        }
                    }
                });
            }
        }
    }

    /**
     * Used when no My22 existed at tap time. Its onFail treats any exception that is not a
     * SpotifyError as a failure to save My22 in the local store.
     */
    private static class CreateMy22AndAddTrackCallback implements SpotifyApiClient.OnFetchOverCallback<Pager<PlaylistTrack>> {

        WeakReference<CuratedPlaylistFragment> weakRefFrag = null;

        public CreateMy22AndAddTrackCallback(CuratedPlaylistFragment fragment) {
            weakRefFrag = new WeakReference<>(fragment);
        }

        @Override
        public void onFail(Exception e) {
            CuratedPlaylistFragment f = weakRefFrag.get();
            if (f != null && f.getContext() != null) {
                SpotifyError error = null;
                if (e instanceof SpotifyError)
                    error = (SpotifyError) e;
                if (error != null) {
                    switch (error.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(f.getContext(), "An error occurred while trying to create " +
                                    "My22, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            String code = error.getErrorDetails() != null ? error.getErrorDetails().status + "" : "";
                            Toast.makeText(f.getContext(), "An error occurred while trying to create My22. " + code, Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    Toast.makeText(f.getContext(), "An error occurred while trying to save My22 locally. ", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onSuccess(Pager<PlaylistTrack> result) {
            CuratedPlaylistFragment fragment = weakRefFrag.get();
            if (fragment != null) {
                // Keeps an existing field value. Otherwise it loads the newly created My22, so
                // that the next add goes through addTrackToMy22AndSync instead of creating another
                // playlist.
                if (fragment.userPlaylist == null)
                    fragment.userPlaylist = SpotifyRepository.getCurrentUserPlaylist(fragment.getDefaultRealm());
            }

        }
    }

    private static class AddTrackAndSyncCallback implements SpotifyApiClient.OnFetchOverCallback<Pager<PlaylistTrack>> {
        WeakReference<CuratedPlaylistFragment> weakRefFrag = null;

        public AddTrackAndSyncCallback(CuratedPlaylistFragment fragment) {
            weakRefFrag = new WeakReference<>(fragment);
        }

        @Override
        public void onFail(Exception e) {
            CuratedPlaylistFragment f = weakRefFrag.get();
            if (f != null && f.getContext() != null) {
                SpotifyError error = null;
                if (e instanceof SpotifyError)
                    error = (SpotifyError) e;
                if (error != null) {
                    switch (error.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(f.getContext(), "An error occurred while trying to add track, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            String code = error.getErrorDetails() != null ? error.getErrorDetails().status + "" : "";
                            Toast.makeText(f.getContext(), "An error occurred while trying to add track. " + code, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        /**
         * This handler makes no UI update on success. The only refresh paths in this class are the
         * Realm change listeners registered in onCreate.
         */
        @Override
        public void onSuccess(Pager<PlaylistTrack> result) {
        }
    }

    /**
     * Keeps the removed track object so that onSuccess can find its row. The position recorded at
     * tap time is stored, but onSuccess does not read it.
     */
    private static class RemoveTrackCallback implements SpotifyApiClient.OnFetchOverCallback<SnapshotId> {
        private WeakReference<CuratedPlaylistFragment> weakRefFrag;
        private int trackPosition;
        private PlaylistTrack track;

        public RemoveTrackCallback(CuratedPlaylistFragment frag, int trackPosition, PlaylistTrack track) {
            this.weakRefFrag = new WeakReference<>(frag);
            this.trackPosition = trackPosition;
            this.track = track;
        }

        @Override
        public void onFail(Exception e) {
            CuratedPlaylistFragment f = weakRefFrag.get();
            if (f != null && f.getContext() != null) {
                SpotifyError error = null;
                if (e instanceof SpotifyError)
                    error = (SpotifyError) e;
                if (error != null) {
                    switch (error.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(f.getContext(), "An error occurred while loading your information, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;
                        case HTTP:
                            String code = error.getErrorDetails() != null ? error.getErrorDetails().status + "" : "";
                            Toast.makeText(f.getContext(), "An error occurred while trying to remove track. " + code, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        public void onSuccess(SnapshotId result) {
            CuratedPlaylistFragment fragment = weakRefFrag.get();
            // Rows are removed only in My22 mode. A curated list keeps its rows when a track
            // leaves My22.
            if (fragment != null && fragment.playlistType == PT_USER_MY22) {
                // Finds the row by object from the current list rather than by tap position, so a
                // row that has moved since the tap is still the one removed.
                int position = fragment.spotifyPlaylistTracksDataset.indexOf(track);
                fragment.spotifyPlaylistTracksDataset.remove(position);
                fragment.spotifyTracksAdapter.notifyItemRemoved(position);
                // Removing the last row switches to the empty-state layout.
                if (fragment.spotifyPlaylistTracksDataset.size() == 0) {
                    fragment.emptyTracksLayout.setVisibility(View.VISIBLE);
                    fragment.recyclerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A non-static inner class: besides the weak reference, it reads the outer fragment's fields
     * directly. It is attached to the stored My22 object in onCreate.
     */
    private class OnPlaylistChangeListener implements RealmChangeListener<Playlist> {


        private WeakReference<CuratedPlaylistFragment> weakRef;

        public OnPlaylistChangeListener(CuratedPlaylistFragment frag) {
            this.weakRef = new WeakReference<>(frag);
        }

        @Override
        public void onChange(Playlist element) {
            CuratedPlaylistFragment frag = weakRef.get();

            // Compares My22's stored track count with the number of rows shown. In My22 mode, 5
            // stored tracks against 4 rows triggers a fetch. In curated mode the comparison is
            // still with My22's size, so 3 stored tracks against 22 curated rows triggers a fetch.
            if (frag != null && element.getTracks().size() != frag.spotifyPlaylistTracksDataset.size()) {

                String ttCuratorUserId;
                String playlistId;
                if (ttcuratedPlaylist != null && playlistType == PT_CURATED_PLAYLIST) {
                    ttCuratorUserId = getCuratorUserId(ttcuratedPlaylist.getSpotifyUri());
                    playlistId = getPlaylistId(ttcuratedPlaylist.getSpotifyUri());

                    SpotifyApiClient.getPlaylist(spotifyApiClient.getService(), ttCuratorUserId, playlistId, new GetPlaylistCallback(frag));
                }

                // My22 is fetched here with plain getPlaylist, without the Realm sync used in
                // onCreate and realmChangeListener.
                if (userPlaylist != null && playlistType == PT_USER_MY22) {
                    ttCuratorUserId = getCuratorUserId(userPlaylist.getUri());
                    playlistId = getPlaylistId(userPlaylist.getUri());
                    SpotifyApiClient.getPlaylist(spotifyApiClient.getService(), ttCuratorUserId, playlistId, new GetPlaylistCallback(frag));
                }
            }
        }
    }


}
