package com.brirora.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brirora.mobile.activity.LoginActivity;
import com.brirora.mobile.activity.MainActivity;
import com.brirora.mobile.activity.NavigationActivity;
import com.brirora.mobile.app.BriroRaApplication;
import com.brirora.mobile.spotify.model.SpotifySwapResult;
import com.brirora.mobile.spotify.realm.model.SpotifySession;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.brirora.mobile.spotify.service.SpotifySwapRefreshApiClient;
import com.spotify.sdk.android.authentication.AuthenticationClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import io.realm.Realm;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server from its sample data for each test and points the app's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start("stubs/standin/sample-data.json", 0);
        server.pointSettingsHere();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Realm realm() {
        return Realm.getInstance(BriroRaApplication.getInstance().getLocalRealmConf());
    }

    /** Runs the main looper until the condition holds; HTTP answers come on real threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Swaps the user's authorization code at the token service and stores the session. */
    protected static SpotifySession signIn(final String code) throws Exception {
        final SpotifySwapResult[] swapped = new SpotifySwapResult[1];
        new SpotifySwapRefreshApiClient().swap(code, new SpotifySwapRefreshApiClient.OnCompletionCallback<SpotifySwapResult>() {
            @Override
            public void success(SpotifySwapResult result) {
                swapped[0] = result;
            }

            @Override
            public void fail() {
            }
        });
        await(() -> swapped[0] != null);
        return SpotifyRepository.saveSession(realm(), code, swapped[0].getRefreshToken(), swapped[0].getAccessToken(), swapped[0].getExpiresIn());
    }

    /**
     * Starts the app as the launcher does, with no stored session, and plays the sign-in screen's
     * part with the user's authorization code; returns the main screen once the genres list shows.
     * Each screen reached is handed to screen().
     */
    protected MainActivity launchAndSignIn(String code) throws Exception {
        NavigationActivity launcher = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        screen(launcher);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        screen(login);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(AuthenticationClient.EXTRA_CODE, code));
        await(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        final View list = main.findViewById(R.id.genres_recyclerview);
        await(() -> list.getVisibility() == View.VISIBLE);
        screen(main);
        return main;
    }

    protected void screen(Activity activity) {
    }

    protected static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static Fragment shownFragment(AppCompatActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Measures and lays out a list so that its rows exist, and returns the row at the position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
