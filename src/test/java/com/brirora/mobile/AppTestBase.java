/*
 * Base for Robolectric tests that drive the app end to end against a local HTTP server loaded from
 * a JSON sample file. Each test gets a fresh server. Helpers sign in through the real token-swap
 * client, call the Web API client, and launch the screens as the launcher would, pumping the main
 * looper until the asynchronous answers arrive. Main screens built here are recorded and destroyed
 * in teardown before the server stops. The nested shadows join media sessions and controllers,
 * which Robolectric otherwise keeps apart.
 */
package com.brirora.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.brirora.mobile.activity.LoginActivity;
import com.brirora.mobile.activity.MainActivity;
import com.brirora.mobile.activity.NavigationActivity;
import com.brirora.mobile.app.BriroRaApplication;
import com.brirora.mobile.spotify.model.SpotifySwapResult;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifyApiClient;
import com.brirora.mobile.spotify.service.SpotifySwapRefreshApiClient;
import com.spotify.sdk.android.authentication.AuthenticationClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import io.realm.Realm;
import kaaes.spotify.webapi.android.SpotifyService;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server from its sample data for each test and points the app's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * restartServerWith replaces this field, so read it after any restart instead of keeping an
     * earlier reference.
     */
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start("stubs/standin/sample-data.json", 0);
        server.pointSettingsHere();
    }

    /**
     * Holds every MainActivity built through track, including those from launchAndSignIn and
     * startMain.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    /** Main screens are destroyed as the app does, so each releases the shared stand-in player. */
    @After
    public void stopServer() {
        for (ActivityController<MainActivity> main : mains) {
            // The lifecycle runs in the order pause, stop, destroy. Screens a test has already
            // destroyed are skipped, so none is destroyed twice.
            if (!main.get().isDestroyed()) main.pause().stop().destroy();
        }
        // The server is stopped only after the screens are gone.
        server.stop();
    }

    /** Restarts the stand-in server from the sample data with one text replaced by another. */
    protected void restartServerWith(String text, String replacement) throws Exception {
        // The changed copy goes to a temporary file that is deleted when the JVM exits, so the
        // checked-in sample stays untouched.
        File data = File.createTempFile("sample-data", ".json");
        data.deleteOnExit();
        String sample = new String(Files.readAllBytes(Paths.get("stubs/standin/sample-data.json")), StandardCharsets.UTF_8);
        // String.replace changes every literal occurrence, so replacing a playlist name renames it
        // wherever it appears in the data.
        Files.write(data.toPath(), sample.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        // The old server stops before its successor starts, and the successor is pointed at the
        // settings again.
        server.stop();
        server = StandInServer.start(data.getPath(), 0);
        server.pointSettingsHere();
    }

    protected static Realm realm() {
        // Uses the same configuration as BaseActivity, so tests read and write the same rows the
        // screens see.
        return Realm.getInstance(BriroRaApplication.getInstance().getLocalRealmConf());
    }

    /** Runs the main looper until the condition holds; HTTP answers come on real threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // A ten-second limit, measured in wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every queued main-thread task, which is where Retrofit callbacks and
            // posted media callbacks land.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so one that is already true returns after
            // a single pass.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep lets the HTTP worker threads make progress between checks.
            Thread.sleep(10);
        }
    }

    /** Swaps the user's authorization code at the token service and stores the session. */
    protected static SpotifySession signIn(final String code) throws Exception {
        // A one-slot array, because the anonymous callback can only write through an effectively
        // final reference.
        final SpotifySwapResult[] swapped = new SpotifySwapResult[1];
        new SpotifySwapRefreshApiClient().swap(code, new SpotifySwapRefreshApiClient.OnCompletionCallback<SpotifySwapResult>() {
            @Override
            public void success(SpotifySwapResult result) {
                swapped[0] = result;
            }

            // A failed swap leaves the slot empty, so the wait below ends in a timeout failure.
            @Override
            public void fail() {
            }
        });
        await(() -> swapped[0] != null);
        // Saves through a fresh Realm on the app's configuration, passing the code, both tokens
        // and the lifetime in seconds.
        return SpotifyRepository.saveSession(realm(), code, swapped[0].getRefreshToken(), swapped[0].getAccessToken(), swapped[0].getExpiresIn());
    }

    /** Makes one call of the app's Web API client with the session's token and returns its result. */
    @SuppressWarnings("unchecked")
    protected static <T> T fetch(SpotifySession session, BiConsumer<SpotifyService, SpotifyApiClient.OnFetchOverCallback<T>> call) throws Exception {
        // Holds either the result or the exception. A successful null result looks the same as no
        // answer, so it ends in the timeout.
        final Object[] got = new Object[1];
        // The client is built on the application context and given the session's access token
        // before its service is handed to the caller's call.
        call.accept(new SpotifyApiClient(BriroRaApplication.getInstance()).setAccessToken(session.getAccessToken()).getService(),
                new SpotifyApiClient.OnFetchOverCallback<T>() {
                    @Override
                    public void onFail(Exception e) {
                        got[0] = e;
                    }

                    @Override
                    public void onSuccess(T result) {
                        got[0] = result;
                    }
                });
        await(() -> got[0] != null);
        // An API failure is rethrown unchanged, so tests can assert on it.
        if (got[0] instanceof Exception) throw (Exception) got[0];
        return (T) got[0];
    }


    /**
     * Starts the app as the launcher does, with no stored session, and plays the sign-in screen's
     * part with the user's authorization code; returns the main screen once the genres list shows.
     * Each screen reached is handed to screen().
     */
    protected MainActivity launchAndSignIn(String code) throws Exception {
        // setup takes the activity through create, start and resume, as a launch does.
        NavigationActivity launcher = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        screen(launcher);
        // The launcher's next started intent is taken as LoginActivity's, since no session is
        // stored yet.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        screen(login);
        // This is the request LoginActivity sent to the authentication screen on its first
        // onCreate.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Answers that request with RESULT_OK and the code as an extra. The authentication client
        // reads this back as a CODE response, which sends LoginActivity into the token swap.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(AuthenticationClient.EXTRA_CODE, code));
        // Both swap outcomes call finish, so this wait ends on success and on failure alike.
        await(login::isFinishing);
        // Built from the intent LoginActivity started, and tracked so that teardown destroys it.
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup()).get();
        final View list = main.findViewById(R.id.genres_recyclerview);
        // The list is looked up once and then polled until it becomes visible.
        await(() -> list.getVisibility() == View.VISIBLE);
        screen(main);
        return main;
    }

    /**
     * A no-op hook called with each screen reached; StartApp overrides it to print the screen's
     * texts.
     */
    protected void screen(Activity activity) {
    }

    /**
     * Builds a bare MainActivity. Its onCreate reads the stored session at once, so a session must
     * be saved first, for example with signIn.
     */
    protected ActivityController<MainActivity> startMain() {
        return track(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private ActivityController<MainActivity> track(ActivityController<MainActivity> main) {
        mains.add(main);
        return main;
    }

    protected static Fragment shownFragment(AppCompatActivity activity) {
        // Navigation commits run asynchronously; running them first makes the lookup see the
        // latest replace.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Measures and lays out a list so that its rows exist, and returns the row at the position. */
    protected static View row(RecyclerView list, int position) {
        // Exact specs of 1080 by 1920 pixels give the list a fixed size. Rows are created only
        // during layout, and positions outside the laid-out area yield null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Robolectric's media session service is inert: a session's state and metadata never reach its
     * controllers, nor a controller's media buttons the session. With
     * {@code @Config(shadows = {LinkedMediaSession.class, LinkedMediaController.class})} a session
     * and its controllers are joined in this process, as the system service joins them on a device.
     */
    @Implements(MediaSession.class)
    public static class LinkedMediaSession extends ShadowMediaSession {
        /**
         * A registry from token to session, shared by all instances, through which controllers
         * find their session.
         */
        private static final Map<MediaSession.Token, LinkedMediaSession> SESSIONS = new HashMap<>();
        @RealObject private MediaSession session;
        private final List<LinkedMediaController> controllers = new ArrayList<>();
        private MediaSession.Callback callback;
        private Handler handler;
        private PlaybackState state;
        private MediaMetadata metadata;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered after the real constructor has run, because the token exists only from
            // then on.
            SESSIONS.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // With no handler given, callbacks run on the main looper, so they fire when a test
            // idles it, for example inside await.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
            // Metadata is passed as null, meaning unchanged, so controllers keep their last
            // metadata.
            for (LinkedMediaController c : controllers) c.publish(state, null);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            // Likewise, the state is passed as null and stays as it was.
            for (LinkedMediaController c : controllers) c.publish(null, metadata);
        }
    }

    @Implements(MediaController.class)
    public static class LinkedMediaController extends ShadowMediaController {
        private LinkedMediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            session = LinkedMediaSession.SESSIONS.get(token);
            // The session's own controller is made in its constructor, before it is registered.
            if (session == null) return;
            session.controllers.add(this);
            // A controller that joins late starts from the session's last state and metadata,
            // either of which may still be null.
            setPlaybackState(session.state);
            setMetadata(session.metadata);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            final MediaSession.Callback callback = session.callback;
            // With no callback set, the button is refused, which the false return reports.
            if (callback == null) return false;
            // The key event is wrapped in a media-button intent under EXTRA_KEY_EVENT.
            final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key);
            session.handler.post(() -> callback.onMediaButtonEvent(button));
            // Returns true once the event is posted; the callback runs only when the session
            // handler's looper is idled.
            return true;
        }

        private void publish(final PlaybackState state, final MediaMetadata metadata) {
            // A null argument means unchanged, so one call can publish the state, the metadata or
            // both.
            if (state != null) setPlaybackState(state);
            if (metadata != null) setMetadata(metadata);
            // Iterates over a copy, so a callback that unregisters itself does not disturb the
            // loop. Each delivery is posted to the main looper, so listeners see the change only
            // after that looper is idled.
            for (final MediaController.Callback c : new ArrayList<>(getCallbacks())) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (state != null) c.onPlaybackStateChanged(state);
                    if (metadata != null) c.onMetadataChanged(metadata);
                });
            }
        }
    }
}
