package com.brirora.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the app's preferences, so it stays the same for one
 * install.
 */
public class AndroidUUID {

    private static final String PREFS = "android-uuid";
    private static final String KEY_ID = "id";

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    public static synchronized String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; the id is returned before it reaches disk.
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
