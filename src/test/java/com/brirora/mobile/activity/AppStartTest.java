/*
 * Drives app start in Robolectric from the launcher through sign-in. NavigationActivity finishes
 * itself and starts either MainActivity or LoginActivity, and the tests check which one it picks
 * and what the next screen does. The cases are the genres list after a sign-in, a stored session
 * versus an expired one, and how LoginActivity reports a refused, cancelled or failed answer from
 * the Spotify authentication activity.
 */
package com.brirora.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirora.mobile.AppTestBase;
import com.brirora.mobile.R;
import com.brirora.mobile.fragments.GenresFragment;
import com.brirora.mobile.spotify.repository.SpotifyRepository;
import com.spotify.sdk.android.authentication.AuthenticationClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void signInFromTheLauncherLeadsToTheGenresList() throws Exception {
        MainActivity main = launchAndSignIn("anna-code");
        assertTrue(shownFragment(main) instanceof GenresFragment);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.genres_recyclerview);
        // The feed served here has three genres with Pop first, the same order GenresFragmentTest
        // checks row by row.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView first = (TextView) row(list, 0).findViewById(R.id.genres_adapter_item_name);
        assertEquals("Pop", first.getText().toString());
    }

    @Test
    public void storedSessionOpensMainAndExpiredOneOpensLoginAsRelogin() throws Exception {
        signIn("anna-code");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        // The expiry argument -60 is negative, and the next launch is expected to pick
        // LoginActivity, not MainActivity.
        SpotifyRepository.refreshAccessToken(realm(), "old-token", -60);
        Intent toLogin = launch();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // For a relogin the sign-in is started for a result and asks the authentication screen to
        // show its dialog; a first sign-in in assertSignInFails expects the extra to be false.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertTrue(signIn.getBooleanExtra(AuthenticationClient.EXTRA_SHOW_DIALOG, false));
    }

    @Test
    public void refusedCancelledOrFailedSignInIsToldAndEndsLogin() throws Exception {
        assertSignInFails(new Intent().putExtra(AuthenticationClient.EXTRA_ERROR, "access_denied"), "access_denied");
        // A null answer is delivered with RESULT_CANCELED by assertSignInFails; the other two come
        // back as RESULT_OK.
        assertSignInFails(null, "cancelled");
        // An authorization code the server doesn't accept ends in a "Could not complete" message,
        // and none of the three answers leaves a session behind.
        assertSignInFails(new Intent().putExtra(AuthenticationClient.EXTRA_CODE, "unknown-code"), "Could not complete");
        assertNull(SpotifyRepository.getSession(realm()));
    }

    /**
     * Builds the launcher, which must already be finishing after setup, and returns the intent it
     * started so the caller can check which activity it names.
     */
    private Intent launch() {
        NavigationActivity launcher = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Opens a fresh LoginActivity, answers its sign-in request with the given result and waits for
     * it to finish. It then checks that the latest toast contains the expected text and that no
     * further activity was started.
     */
    private void assertSignInFails(Intent answer, String told) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertFalse(signIn.getBooleanExtra(AuthenticationClient.EXTRA_SHOW_DIALOG, true));
        shadowOf(login).receiveResult(signIn, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        await(login::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(told));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
