package com.brirora.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as the launcher does, under Robolectric (its host), against the stand-in server's
 * sample data, signs in as the sample user and prints each screen it reaches. Not part of the test
 * suite: the README's start command runs it.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launchAndSignIn("anna-code");
    }

    @Override
    protected void screen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden and gone views are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only text views with text are printed, indented under the screen name; other groups just
        // lead to their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
