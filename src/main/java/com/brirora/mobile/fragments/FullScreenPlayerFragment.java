/*
 * Drives a full-screen player screen for one playlist: it shows the current track's title, artist,
 * elapsed time and duration, a swipeable pager of cover art, and buttons for previous, next,
 * repeat, play/pause, save and close. onCreate reads the user and playlist from the arguments and
 * opens the local Realm to get the session and the user's own playlist. onResume takes the player
 * controller from the hosting activity, starts a fresh scheduler, syncs the views with the media
 * controller, registers for its callbacks and binds the listeners. onPause stops the progress
 * ticks, shuts the scheduler down and unbinds the listeners; onStop unregisters the media callback
 * and onDestroy closes Realm. Playback and metadata changes move the pager, set the previous/next
 * icons and recheck the save icon, and the save button adds or removes the current track through
 * SpotifyApiClient with weakly held callbacks.
 */
package com.brirora.mobile.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbsoft.typefacehelper.TypefaceHelper;
import com.orhanobut.logger.Logger;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.Player;
import com.brirora.mobile.R;
import com.brirora.mobile.adapter.ArtCoverAdapter;
import com.brirora.mobile.adapter.SpotifyTracksAdapter;
import com.brirora.mobile.app.BriroRaApplication;
import com.brirora.mobile.navigation.INavigator;
import com.brirora.mobile.player.SpotifyPlayerController;
import com.brirora.mobile.player.SpotifyPlayerControllerProvider;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.realm.model.Track;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifyApiClient;
import com.brirora.mobile.util.Analytics;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.SnapshotId;
import kaaes.spotify.webapi.android.models.UserPrivate;

/**
 * The hosting activity must implement SpotifyPlayerControllerProvider, because onResume casts it.
 * Button handlers, the seekbar and progress polling all go through the controller that this
 * activity returns.
 */
public class FullScreenPlayerFragment extends Fragment {

    private static final String TAG = "FullScreenPlayer";
    /**
     * Bundle keys under which newInstance stores the user and playlist as Parcelables; onCreate
     * reads them back with the same keys.
     */
    private static final String ARG_KEY_CURRENT_USER = "com.brirora.mobile.CURRENT_USER";
    private static final String ARG_KEY_CURRENT_PLAYLIST = "com.brirora.mobile.CURRENT_PLAYIST";

    /**
     * Progress polling in milliseconds: the first tick comes 100 ms after scheduling, then one
     * every 1000 ms.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

    private TextView vTrackName;
    private TextView vArtistName;
    private TextView vCurrentPosition;
    private TextView vDuration;
    private SeekBar vSeekbar;
    private ImageButton vBtnNext;
    private ImageButton vBtnPrevious;
    private ImageButton vBtnRepeat;
    private ImageButton vBtnPlayPause;
    private ImageButton vBtnSave;
    private ImageButton vBtnClose;

    /**
     * Both come from the arguments. The size of currentPlaylist.tracks.items is the track count
     * used in all the index arithmetic below.
     */
    private UserPrivate currentUser;
    private Playlist currentPlaylist;

    private ViewPager vTracksViewPager;

    /**
     * Set once in onCreate from the playlist name, as one of the two CuratedPlaylistFragment type
     * constants.
     */
    private int playlistType;

    /**
     * Opened lazily by getDefaultRealm and closed in onDestroy; the field is not cleared after
     * closing, so later reads must check isClosed.
     */
    private Realm realm;

    private SpotifySession spotifySession;
    private SpotifyApiClient spotifyApiClient;
    /**
     * The local Realm copy of the user's own playlist, or null when none exists yet. A null value
     * sends a save to the create-then-add path.
     */
    private com.brirora.mobile.spotify.realm.model.Playlist userPlaylist;
    private ArtCoverAdapter coversAdapter;
    private ArrayList<PlaylistTrack> spotifyPlaylistTracksDataset;

    private SpotifyTracksAdapter spotifyTracksAdapter;

    /**
     * The hosting activity, assigned in onResume; most handlers return early while it is null.
     */
    private SpotifyPlayerControllerProvider spotifyPlayerControllerProvider;
    /**
     * Created anew in each onResume and shut down in onPause, because a shut-down executor cannot
     * be restarted; scheduleSeekbarUpdate checks isShutdown before using it.
     */
    private ScheduledExecutorService mExecutorService;
    /**
     * The repeating progress task, if one has been scheduled; stopSeekbarUpdate cancels it and
     * scheduleSeekbarUpdate replaces it.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * The last non-null state passed to onPlaybackStateChanged; both progress updaters do nothing
     * until it is set.
     */
    private PlaybackStateCompat mLastPlaybackState;
    /**
     * Bound to the Looper of the thread that builds the fragment, so ticks from the executor
     * thread are posted back to it before views are touched.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set only by handleSaveButtonState from a Realm lookup of the current track URI;
     * onBtnSaveClick reads it to choose between remove and add.
     */
    private boolean userOwnsCurrentTrack = false;

    /**
     * True from a touch-down on the pager until the next skip or metadata change clears it;
     * onPageSelected turns a page change into a skip only while it is set.
     */
    private boolean swipeTrigger = false;

    /**
     * Posted to mHandler on every scheduler tick, so updateProgress runs on the handler's thread
     * and not on the executor thread.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public FullScreenPlayerFragment() {
    }

    /**
     * Use this factory rather than the bare constructor: onCreate needs the playlist argument,
     * because currentPlaylist is dereferenced unconditionally after the arguments block.
     */
    public static FullScreenPlayerFragment newInstance(UserPrivate currentUser, Playlist currentPlaylist) {
        FullScreenPlayerFragment fragment = new FullScreenPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_CURRENT_USER, currentUser);
        args.putParcelable(ARG_KEY_CURRENT_PLAYLIST, currentPlaylist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            currentUser = getArguments().getParcelable(ARG_KEY_CURRENT_USER);
            currentPlaylist = getArguments().getParcelable(ARG_KEY_CURRENT_PLAYLIST);
            // The name is compared without case, so "My22" and "MY22" both give PT_USER_MY22.
            // Every other name gives PT_CURATED_PLAYLIST.
            if (currentPlaylist.name.equalsIgnoreCase("my22")) {
                playlistType = CuratedPlaylistFragment.PT_USER_MY22;
            } else {
                playlistType = CuratedPlaylistFragment.PT_CURATED_PLAYLIST;
            }
        }
        // The first getDefaultRealm call opens the Realm here; the session and the stored user
        // playlist are both read from it.
        spotifySession = SpotifyRepository.getSession(getDefaultRealm());
        userPlaylist = SpotifyRepository.getCurrentUserPlaylist(getDefaultRealm());
        spotifyApiClient = new SpotifyApiClient(getContext());
        // Without a stored session the API client gets no access token.
        if (spotifySession != null) {
            spotifyApiClient.setAccessToken(spotifySession.getAccessToken());
        }

        // The cover adapter gets the same track list whose size drives the page indexes, so page n
        // shows track n.
        coversAdapter = new ArtCoverAdapter(getContext(), currentPlaylist.tracks.items, currentPlaylist.tracks.items.size());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fullscreen_player, container, false);
        TypefaceHelper.typeface(root);

        vArtistName = (TextView) root.findViewById(R.id.fullscreen_player_artists_name);
        vTrackName = (TextView) root.findViewById(R.id.fullscreen_player_track_name);
        vSeekbar = (SeekBar) root.findViewById(R.id.fullscreen_player_seekbar);
        vCurrentPosition = (TextView) root.findViewById(R.id.fullscreen_player_current_position);
        vDuration = (TextView) root.findViewById(R.id.fullscreen_player_duration);
        vBtnNext = (ImageButton) root.findViewById(R.id.fullscreen_player_btn_next);
        vBtnPrevious = (ImageButton) root.findViewById(R.id.fullscreen_player_btn_previous);
        vBtnRepeat = (ImageButton) root.findViewById(R.id.fullscreen_player_btn_repeat);
        vBtnPlayPause = (ImageButton) root.findViewById(R.id.fullscreen_player_btn_playpause);
        vBtnSave = (ImageButton) root.findViewById(R.id.fullscreen_player_btn_save);
        vBtnClose = (ImageButton) root.findViewById(R.id.fullscreen_player_btn_close);
        vTracksViewPager = (ViewPager) root.findViewById(R.id.fullscreen_player_tracks_viewpager);
        // With clipping off, 40 px of padding on each side and a 20 px gap between pages, the
        // covers next to the current one show at the edges.
        vTracksViewPager.setClipToPadding(false);
        vTracksViewPager.setPadding(40, 0, 40, 0);
        vTracksViewPager.setPageMargin(20);
        vTracksViewPager.setAdapter(coversAdapter);

        return root;
    }

    /**
     * The Realm is opened lazily on first use with the application's local configuration, and the
     * same instance is reused afterwards until onDestroy closes it.
     */
    private Realm getDefaultRealm() {
        if (realm == null) {
            BriroRaApplication app = BriroRaApplication.getInstance();
            realm = Realm.getInstance(app.getLocalRealmConf());
        }
        return realm;
    }

    /**
     * The userPlaylist parameter hides the field, so a playlist re-read here is used only for this
     * call; the field is filled later by CreateMy22AndAddTrackCallback. If no playlist is found in
     * Realm, one is created and the track is added to it.
     */
    private void addTrackToMy22(UserPrivate currentUser, com.brirora.mobile.spotify.realm.model.Playlist userPlaylist, final String trackUri) {
        if (userPlaylist == null) {
            userPlaylist = SpotifyRepository.getCurrentUserPlaylist(getDefaultRealm());
        }
        if (userPlaylist != null) {
            SpotifyApiClient.addTrackToMy22AndSync(spotifyApiClient.getService(), currentUser.id, userPlaylist, trackUri, getDefaultRealm(), new AddTrackAndSyncCallback(this));
        } else {
            SpotifyApiClient.createMy22PlaylistAndAddTrack(spotifyApiClient.getService(), currentUser.id, getDefaultRealm(), trackUri, new CreateMy22AndAddTrackCallback(this));
        }
    }

    /**
     * With no playlist passed in and none found in Realm, nothing is sent and no callback runs, so
     * the save icon stays as it was.
     */
    private void removeTrackFromMy22(UserPrivate currentUser, com.brirora.mobile.spotify.realm.model.Playlist userPlaylist, String trackUri) {
        if (userPlaylist == null) {
            userPlaylist = SpotifyRepository.getCurrentUserPlaylist(getDefaultRealm());
        }
        if (userPlaylist != null) {
            SpotifyApiClient.removeTrackFromMy22AndSync(spotifyApiClient.getService(), currentUser.id, userPlaylist, trackUri, getDefaultRealm(), new RemoveTrackCallback(this));
        }
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        // Only a Realm that was actually opened is closed.
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the callback that onConnected registered during onResume; after this, no
        // playback or metadata updates reach the views.
        MediaControllerCompat controller = getActivity().getSupportMediaController();
        if (controller != null) {
            controller.unregisterCallback(mCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.mixpanel.track("View Player");

        // A ClassCastException here means the host activity does not implement the provider
        // interface.
        spotifyPlayerControllerProvider = (SpotifyPlayerControllerProvider) getActivity();
        // A fresh executor each time, since onPause shut down the previous one.
        mExecutorService = Executors.newSingleThreadScheduledExecutor();

        Logger.d(TAG, "fragment.onStart");
        // Syncs the views from the controller's current metadata and state, and registers
        // mCallback, before the listeners are bound below.
        MediaControllerCompat controller = getActivity().getSupportMediaController();
        if (controller != null) {
            onConnected();
        }

        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                if (playerController.getRepeatState()) {
                    vBtnRepeat.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_repeating));
                } else {
                    vBtnRepeat.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_repeat));
                }

                int totalTracks = currentPlaylist.tracks.items.size();
                // The controller's track number is reduced modulo the playlist size to get a page
                // index; an empty playlist keeps index 0.
                int currTrackIndex = totalTracks == 0 ? 0 : ((int)playerController.getCurrentTrackNumber()) % totalTracks;
                //check the tracks index, set prev and next button state
                vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous));
                vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next));
                if (!playerController.getRepeatState()) {
                    if (currTrackIndex == 0) {
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous_off));
                    }
                    if (currTrackIndex >= totalTracks - 1) {
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next_off));
                    }
                }
                // With zero or one track, both icons are disabled even when repeat is on.
                if (totalTracks <= 1) {
                    //previous always disabled
                    vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous_off));
                    //next always disabled
                    vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next_off));
                }
            }
        }

        // Listeners are attached last, after the icons reflect the current track.
        bindViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the repeating task before shutting down, so no tick is left to post to the
        // handler after the listeners are removed.
        stopSeekbarUpdate();
        mExecutorService.shutdown();
        unbindViews();

    }


    /**
     * All six buttons share btnHandlers, which dispatches on the view id. The seekbar and pager
     * listeners set up here are removed again in unbindViews.
     */
    private void bindViews() {
        ImageButton[] btns = new ImageButton[] { vBtnNext, vBtnPrevious, vBtnRepeat, vBtnPlayPause, vBtnSave, vBtnClose };
        for (ImageButton btn : btns) {
            btn.setOnClickListener(btnHandlers);
        }

        vSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds because updateDuration sets the max to the duration
                // in ms; for example 125000 gives 125 s, shown as "02:05".
                vCurrentPosition.setText(DateUtils.formatElapsedTime( progress / 1000 ));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the ticks so polling does not move the thumb while the user drags it.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (spotifyPlayerControllerProvider != null) {
                    SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
                    if (playerController != null) {
                        // Seeks to the dragged position in milliseconds.
                        playerController.seek(seekBar.getProgress());
                    }
                }
                // Restarts the ticks after every drag, whether or not the track is playing.
                scheduleSeekbarUpdate();
            }
        });

        vTracksViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Holds position plus offset from the last scroll event; rightToLeft is true when this
            // sum grew, that is while moving toward a higher page. For example, 2.1 followed by
            // 2.3 gives true.
            float sumPosAndPosOffset;
            boolean rightToLeft = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    rightToLeft = position + positionOffset > sumPosAndPosOffset;
                    sumPosAndPosOffset = position + positionOffset;
            }

            @Override
            public void onPageSelected(int position) {
                // Only a page change that follows a touch-down skips the track, and the last
                // scroll direction picks next or previous. Each handler clears the flag, so one
                // swipe gives at most one skip.
                if (swipeTrigger) {

                    if (rightToLeft) {
                        onBtnNextClick();
                    } else {
                        onBtnPreviousClick();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // ACTION_DOWN marks the next page change as user-driven. onMetadataChanged clears the flag
        // before its setCurrentItem, so a page change made by code does not skip a track.
        vTracksViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeTrigger = true;
                }
                // Returning false lets the pager still handle the touch and scroll.
                return false;
            }
        });


    }

    private void unbindViews() {
        ImageButton[] btns = {vBtnNext, vBtnPrevious, vBtnRepeat, vBtnPlayPause, vBtnSave, vBtnClose};
        for (ImageButton btn : btns) {
            btn.setOnClickListener(null);
        }
        vSeekbar.setOnSeekBarChangeListener(null);
        vTracksViewPager.clearOnPageChangeListeners();
    }

    private final View.OnClickListener btnHandlers = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.fullscreen_player_btn_close:
                    onBtnCloseClick();
                    break;

                case R.id.fullscreen_player_btn_repeat:
                    onBtnRepeatClick();
                    break;

                case R.id.fullscreen_player_btn_previous:
                    onBtnPreviousClick();
                    break;

                case R.id.fullscreen_player_btn_playpause:
                    onBtnPlayPauseClick();
                    break;

                case R.id.fullscreen_player_btn_next:
                    onBtnNextClick();
                    break;

                case R.id.fullscreen_player_btn_save:
                    onBtnSaveClick();
                    break;
            }

        }
    };

    /**
     * Wraps any track number into 0..totalTrackNum-1. Java's % keeps the sign of the dividend, so
     * negatives are shifted up: 7 with 5 tracks gives 2; -1 with 5 gives -1, then 5 - 1 = 4.
     */
    private int evaluateTrackIndexCustom(int trackIndex, int totalTrackNum) {
        int newIndex = trackIndex % totalTrackNum;
        if (newIndex < 0) {
            //new index is negative
            newIndex = totalTrackNum - (newIndex * -1);
        }
        return newIndex;
    }

    /**
     * With repeat off, the wrapped index decides the action. The last track only greys the icon.
     * The second-to-last greys next and skips. Any earlier track re-enables both icons and skips.
     * With repeat on, it always skips. Example with 5 tracks: index 3 equals 5 - 2, so next turns
     * off and track 4 plays.
     */
    private void onBtnNextClick() {
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                // Clears the swipe flag so the page change that follows this skip is not counted
                // as another swipe.
                swipeTrigger = false;
                //check the current track index and if >= limit then disable the button
                if (!playerController.getRepeatState()) {
                    int totalTracks = currentPlaylist.tracks.items.size();
                    int currTrackIndex = evaluateTrackIndexCustom((int) playerController.getCurrentTrackNumber(), totalTracks);
                    if (currTrackIndex == totalTracks - 1) {
                        //already at the last track
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next_off));
                        //don't do anything
                    } else if (currTrackIndex == totalTracks - 2) {
                        //second to last track, after performing next the button will be disabled
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next_off));
                        playerController.changeHumanInteraction(true);
                        playerController.playNext();
                        // Resets the thumb at once instead of waiting for the new track's
                        // metadata.
                        vSeekbar.setProgress(0);
                    } else {
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous));
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next));
                        playerController.playNext();
                        vSeekbar.setProgress(0);
                    }
                } else {
                    //repeat enabled, always playnext
                    playerController.changeHumanInteraction(true);
                    playerController.playNext();
                    //reset seekbar
                    vSeekbar.setProgress(0);
                }
            }
        }
    }

    /**
     * Mirrors onBtnNextClick at the front of the list. With repeat off, index 0 only greys the
     * icon, index 1 greys previous and skips back, and any later index re-enables both icons and
     * skips back. With repeat on, it always skips back.
     */
    private void onBtnPreviousClick() {
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                swipeTrigger = false;
                //check the current track index and if <= 0 then disable the button
                if (!playerController.getRepeatState()) {
                    int totalTracks = currentPlaylist.tracks.items.size();
                    int currTrackIndex = evaluateTrackIndexCustom((int) playerController.getCurrentTrackNumber(), totalTracks);
                    if (currTrackIndex == 0) {
                        //already at index 0
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous_off));
                        //don't do anything
                    } else if (currTrackIndex == 1) {
                        //second track, after performing prev the button will be disabled
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous_off));
                        playerController.changeHumanInteraction(true);
                        //perform prev
                        playerController.playPrevious();
                        vSeekbar.setProgress(0);
                    } else {
                        //u are at any index between 2 and last track
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next));
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous));
                        playerController.changeHumanInteraction(true);
                        //perform prev
                        playerController.playPrevious();
                        vSeekbar.setProgress(0);
                    }
                } else {
                    //repeat enabled, always playprevious
                    playerController.changeHumanInteraction(true);
                    //perform prev
                    playerController.playPrevious();
                    //reset seekbar
                    vSeekbar.setProgress(0);
                }
            }
        }
    }

    /**
     * Chooses tick scheduling from the state before the toggle; the play/pause icon is updated
     * later, when onPlaybackStateChanged receives the resulting state.
     */
    private void onBtnPlayPauseClick() {
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                // reschedule the update task: a playing track is about to pause, a paused one to play
                if (playerController.getPlayerState().isPlaying) {
                    stopSeekbarUpdate();
                } else {
                    scheduleSeekbarUpdate();
                }
                playerController.togglePauseResume(true);
            }
        }
    }

    /**
     * The icons are set at once from the requested state, not the confirmed one; the repeat icon
     * itself changes only in PlayerOperationCallback.onSuccess. Example with 5 tracks at index 4:
     * turning repeat on re-enables next, and turning it off greys it again.
     */
    private void onBtnRepeatClick() {
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                boolean nextRepeatState = !playerController.getRepeatState();
                playerController.enableRepeat(new PlayerOperationCallback(this, playerController), nextRepeatState);
                int totalTracks = currentPlaylist.tracks.items.size();
                int currTrackIndex = evaluateTrackIndexCustom((int) playerController.getCurrentTrackNumber(), totalTracks);

                if (nextRepeatState) {
                    if (currTrackIndex == 0) {
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous));
                    }
                    if (currTrackIndex == totalTracks - 1) {
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next));
                    }
                } else {
                    if (currTrackIndex == 0) {
                        vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous_off));
                    }
                    if (currTrackIndex == totalTracks - 1) {
                        vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next_off));
                    }
                }
            }

        }
    }

    /**
     * The choice between add and remove rests on the last handleSaveButtonState result, which is
     * not rechecked here.
     */
    private void onBtnSaveClick() {
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (userOwnsCurrentTrack) {
                removeTrackFromMy22(currentUser, userPlaylist, playerController.getCurrentTrack().uri);
            } else {
                addTrackToMy22(currentUser, userPlaylist, playerController.getCurrentTrack().uri);
            }
        }
    }

    /**
     * Navigates back only when the activity implements INavigator; otherwise the click does
     * nothing.
     */
    private void onBtnCloseClick() {
        if (getActivity() instanceof INavigator) {
            INavigator navigator = (INavigator) getActivity();
            navigator.getNavigationManager().navigateBack((AppCompatActivity) getActivity());
        }
    }


   /**
    * Forwards media-session events to the fragment's own handlers on the handler of the thread
    * that registered it; metadata that is null is dropped before logging, since the log reads its
    * description.
    */
   private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            Log.d(TAG, "Received playback state change to state " + state);
            FullScreenPlayerFragment.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata == null) {
                return;
            }
            Log.d(TAG, "Received metadata state change to mediaId=" +
                    metadata.getDescription().getMediaId() +
                    " song=" + metadata.getDescription().getTitle());
            FullScreenPlayerFragment.this.onMetadataChanged(metadata);
        }

    };

    /**
     * Applies the metadata and state once before registering and again after it, so changes that
     * arrive in between are not missed. onPlaybackStateChanged must run before
     * updateSeekbarAndTimeInfo, because the latter returns early while mLastPlaybackState is null.
     */
    public void onConnected() {
        MediaControllerCompat controller = getActivity().getSupportMediaController();
        Log.d(TAG, "onConnected, mediaController==null? " + (controller == null ? "yes" : "no"));
        if (controller != null) {
            onMetadataChanged(controller.getMetadata());
            onPlaybackStateChanged(controller.getPlaybackState());
            controller.registerCallback(mCallback);
            MediaMetadataCompat metadata = controller.getMetadata();
            if (metadata != null) {
                onMetadataChanged(metadata);
                updateDuration(metadata);
            }
            // Also writes the time label directly, because on resume this runs before bindViews
            // has attached the seekbar listener that would update it.
            updateSeekbarAndTimeInfo();
            PlaybackStateCompat state = controller.getPlaybackState();
            onPlaybackStateChanged(state);
            if (state != null) {
                // Buffering also starts ticks here, although onPlaybackStateChanged starts them
                // only for STATE_PLAYING; scheduleSeekbarUpdate cancels any earlier task, so only
                // one runs.
                if (state.getState()  == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    scheduleSeekbarUpdate();
                }
            }

            // Rechecks in Realm whether the current track is already saved.
            handleSaveButtonState();
        }
    }

    /**
     * Paused or stopped stops the ticks and shows the play icon. Playing starts the ticks. Every
     * other state, including buffering and error, keeps the pause icon. Calls after the activity
     * is gone, or with a null state, change nothing.
     */
    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        Log.d(TAG, "onPlaybackStateChanged " + state);
        if (getActivity() == null) {
            Log.w(TAG, "onPlaybackStateChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) {
            return;
        }
        mLastPlaybackState = state;
        boolean enablePlay = false;
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                stopSeekbarUpdate();
                enablePlay = true;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                scheduleSeekbarUpdate();
                break;
            // Shows the session's error message as a long toast; the icon still falls through to
            // pause.
            case PlaybackStateCompat.STATE_ERROR:
                Log.e(TAG, "error playbackstate: " + state.getErrorMessage());
                Toast.makeText(getActivity(), state.getErrorMessage(), Toast.LENGTH_LONG)
                        .show();

                break;
        }

        if (enablePlay) {
            vBtnPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_play));
        } else {
            vBtnPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_pause));
        }
    }

    /**
     * Updates the labels, duration and save icon, then, when the player has Spotify metadata,
     * moves the pager to the wrapped track number and resets the thumb and the previous/next
     * icons. Example with 5 tracks: track number 6 gives page 1; with repeat off, page 0 greys
     * previous and page 4 greys next.
     */
    private void onMetadataChanged(MediaMetadataCompat metadata) {
        Log.d(TAG, "onMetadataChanged " + metadata);
        if (getActivity() == null) {
            Log.w(TAG, "onMetadataChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (metadata == null) {
            return;
        }

        vTrackName.setText(metadata.getDescription().getTitle());
        vArtistName.setText(metadata.getDescription().getSubtitle());

        updateDuration(metadata);
        handleSaveButtonState();
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                Metadata spotifyMetadata = playerController.getMetadata();
                if (spotifyMetadata != null) {
                    //change current track index
                    int currentTrackNum = evaluateTrackIndexCustom((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER), currentPlaylist.tracks.items.size());
                    // The adapter is told the current index before the pager moves.
                    coversAdapter.setCurrentTrackNumber(currentTrackNum);
                    // A touch that ended without a swipe may have left the flag set.
                    swipeTrigger = false;
                    // Moves the pager to the current track so the covers follow skips made
                    // elsewhere.
                    vTracksViewPager.setCurrentItem(currentTrackNum);
                    vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous));
                    vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next));
                    vSeekbar.setProgress(0);
                    if (!playerController.getRepeatState()) {
                        if (currentTrackNum == 0) {
                            vBtnPrevious.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_previous_off));
                        }
                        if (currentTrackNum == currentPlaylist.tracks.items.size() - 1) {
                            vBtnNext.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_next_off));
                        }
                    }
                }
            }
        }
    }


    /**
     * Does nothing once Realm is closed, while there is no provider, or when the player has no
     * current track. Otherwise it looks up the track's URI in the first Playlist stored in Realm
     * and sets both userOwnsCurrentTrack and the save icon from the result.
     */
    private void handleSaveButtonState() {
        if (getDefaultRealm() != null && !getDefaultRealm().isClosed() && spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            Metadata.Track currentTrack = playerController.getCurrentTrack();
            if (currentTrack != null) {
                Track userOwnedTrack = null;
                // Reads the first Playlist in Realm rather than the userPlaylist field, so a
                // playlist created or synced since onCreate is still seen.
                com.brirora.mobile.spotify.realm.model.Playlist playlist = getDefaultRealm().where(com.brirora.mobile.spotify.realm.model.Playlist.class).findFirst();
                if (playlist != null) {
                    userOwnedTrack = playlist.getTracks().where().equalTo("uri", currentTrack.uri).findFirst();
                }
                if (userOwnedTrack != null) {
                    //current metadata is owned by user
                    userOwnsCurrentTrack = true;
                    vBtnSave.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_saved));
                } else {
                    //current metadata is not owned by user
                    userOwnsCurrentTrack = false;
                    vBtnSave.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_player_save));
                }
            }
        }
    }

    /**
     * The duration in ms becomes the seekbar max, so progress is in ms too; for example 215000
     * gives a max of 215000 and the label "03:35".
     */
    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        Logger.d("updateDuration called " + duration);
        vSeekbar.setMax(duration);
        vDuration.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    /**
     * Runs on mHandler's thread for each tick; it sets only the progress, and the label follows
     * through the seekbar listener while it is bound.
     */
    private void updateProgress() {
        if (mLastPlaybackState == null) {
            return;
        }
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                long currentPosition = playerController.getPlayerState().positionMs;
                vSeekbar.setProgress((int) currentPosition);
            }
        }
    }

    private void updateSeekbarAndTimeInfo() {
        if (mLastPlaybackState == null) {
            return;
        }
        if (spotifyPlayerControllerProvider != null) {
            SpotifyPlayerController playerController = spotifyPlayerControllerProvider.getSpotifyPlayerController();
            if (playerController != null) {
                long currentPosition = playerController.getPlayerState().positionMs;
                vSeekbar.setProgress((int) currentPosition);
                vCurrentPosition.setText(DateUtils.formatElapsedTime(currentPosition / 1000));
            }
        }
    }

    /**
     * Cancels any running task first so two never overlap, and does nothing after onPause has shut
     * the executor down. The executor thread only posts mUpdateProgressTask, and the view work
     * runs on mHandler's thread.
     */
    private void scheduleSeekbarUpdate() {
        Logger.d("scheduleSeekbarUpdate");
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            Logger.d("stopSeekbarUpdate");
            // false lets a tick already running finish instead of interrupting it; the old future
            // stays in the field until it is replaced.
            mScheduleFuture.cancel(false);
        }
    }

    /**
     * Receives the result of enableRepeat. The fragment and the controller are held weakly, so a
     * late result is ignored once either has been collected.
     */
    private static class PlayerOperationCallback implements Player.OperationCallback {

        private WeakReference<FullScreenPlayerFragment> weakRefFrag;
        private WeakReference<SpotifyPlayerController> weakRefPlayerController;

        PlayerOperationCallback(FullScreenPlayerFragment frag, SpotifyPlayerController playerController) {
            this.weakRefFrag = new WeakReference<>(frag);
            this.weakRefPlayerController = new WeakReference<>(playerController);
        }

        @Override
        public void onSuccess() {
            SpotifyPlayerController ctrl = weakRefPlayerController.get();
            FullScreenPlayerFragment frag = weakRefFrag.get();
            if (frag != null && ctrl != null) {
                //playerState updated
                if (ctrl.getRepeatState()) {
                    frag.vBtnRepeat.setImageDrawable(ContextCompat.getDrawable(frag.getActivity(), R.drawable.icon_player_repeating));
                } else {
                    frag.vBtnRepeat.setImageDrawable(ContextCompat.getDrawable(frag.getActivity(), R.drawable.icon_player_repeat));
                }

            }
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
        }
    }

    /**
     * Only a SpotifyError of kind NETWORK or HTTP shows a toast, with the HTTP status appended
     * when details exist, and only while the fragment has its activity. Any other failure is
     * silent. On success, the save icon is worked out
     * again from Realm.
     */
    private static class AddTrackAndSyncCallback implements SpotifyApiClient.OnFetchOverCallback<Pager<PlaylistTrack>> {

        WeakReference<FullScreenPlayerFragment> weakRefFrag;

        public AddTrackAndSyncCallback(FullScreenPlayerFragment frag) {
            this.weakRefFrag = new WeakReference<>(frag);
        }

        @Override
        public void onFail(Exception error) {
            FullScreenPlayerFragment frag = weakRefFrag.get();
            SpotifyError spotifyError;
            // Without a context no toast can be made, so a detached fragment ignores the failure.
            if (frag != null && frag.getContext() != null) {

                if (error instanceof SpotifyError) {
                    spotifyError = (SpotifyError) error;
                } else {
                    spotifyError = null;
                }

                if (spotifyError != null) {
                    switch (spotifyError.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(frag.getContext(), "An error occurred while trying to add track, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;

                        case HTTP:
                            // The HTTP status is appended to the message only when error details
                            // exist; otherwise nothing is appended.
                            String s = "";
                            if (spotifyError.getErrorDetails() != null) {
                                s += spotifyError.getErrorDetails().status;
                            }
                            Toast.makeText(frag.getContext(), "An error occurred while trying to add track. " + s, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        public void onSuccess(Pager<PlaylistTrack> result) {
            FullScreenPlayerFragment frag = weakRefFrag.get();
            if (frag != null) {
                // Recomputes the save icon from Realm, which the sync step updates.
                frag.handleSaveButtonState();
            }
        }
    }

    /**
     * On success, the playlist is cached from Realm if none was set, so the next save takes the
     * add path instead of creating it again, and the save icon is worked out again from Realm.
     */
    private static class CreateMy22AndAddTrackCallback implements SpotifyApiClient.OnFetchOverCallback<Pager<PlaylistTrack>> {

        WeakReference<FullScreenPlayerFragment> weakRefFrag = null;

        public CreateMy22AndAddTrackCallback(FullScreenPlayerFragment frag) {
            this.weakRefFrag = new WeakReference<>(frag);
        }

        @Override
        public void onFail(Exception error) {
            FullScreenPlayerFragment frag = weakRefFrag.get();
            SpotifyError spotifyError;
            // Same toast rule as the add callback: only a SpotifyError of kind NETWORK or HTTP
            // shows a toast, and only while the fragment has a context.
            if (frag != null && frag.getContext() != null) {
                if (error instanceof SpotifyError) {
                    spotifyError = (SpotifyError) error;
                } else {
                    spotifyError = null;
                }

                if (spotifyError != null) {
                    switch (spotifyError.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(frag.getContext(), "An error occurred while trying to create My22, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;

                        case HTTP:
                            String s = "";
                            if (spotifyError.getErrorDetails() != null) {
                                s += spotifyError.getErrorDetails().status;
                            }
                            Toast.makeText(frag.getContext(), "An error occurred while trying to create My22. " + s, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        public void onSuccess(Pager<PlaylistTrack> result) {
            FullScreenPlayerFragment frag = weakRefFrag.get();
            if (frag != null) {
                // After onDestroy the Realm is closed and can no longer be read.
                if (frag.userPlaylist == null && !frag.getDefaultRealm().isClosed()) {
                    frag.userPlaylist =  SpotifyRepository.getCurrentUserPlaylist(frag.getDefaultRealm());
                }
                frag.handleSaveButtonState();
            }
        }
    }

    /**
     * The toast rule matches the add callback, with remove wording. On success the save icon is
     * recomputed from Realm and shows unsaved once the track's URI is no longer in the stored
     * playlist.
     */
    private static class RemoveTrackCallback implements SpotifyApiClient.OnFetchOverCallback<SnapshotId> {

        private WeakReference<FullScreenPlayerFragment> weakRefFrag;

        public RemoveTrackCallback(FullScreenPlayerFragment frag) {
            this.weakRefFrag = new WeakReference<>(frag);

        }

        @Override
        public void onFail(Exception error) {
            FullScreenPlayerFragment frag = weakRefFrag.get();
            SpotifyError spotifyError;
            // A fragment without a context ignores the failure, and the save icon keeps its old
            // state.
            if (frag != null && frag.getContext() != null) {

                if (error instanceof SpotifyError) {
                    spotifyError = (SpotifyError) error;
                } else {
                    spotifyError = null;
                }

                if (spotifyError != null) {
                    switch (spotifyError.getRetrofitError().getKind()) {
                        case NETWORK:
                            Toast.makeText(frag.getContext(), "An error occurred while trying to remove track, check your connectivity.", Toast.LENGTH_LONG).show();
                            break;

                        case HTTP:
                            String s = "";
                            if (spotifyError.getErrorDetails() != null) {
                                s += spotifyError.getErrorDetails().status;
                            }
                            Toast.makeText(frag.getContext(), "An error occurred while trying to remove track. " + s, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        public void onSuccess(SnapshotId result) {
            FullScreenPlayerFragment frag = weakRefFrag.get();
            if (frag != null) {
                // userOwnsCurrentTrack follows the new Realm contents, so the next save click
                // takes the add path if the removal is reflected there.
                frag.handleSaveButtonState();
            }
        }
    }


}
