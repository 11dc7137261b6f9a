/*
 * Sets up process-wide services at app start: crash reporting, Realm, and the regular and bold
 * typefaces that the typeface helper applies to views. It keeps a static reference to itself. On
 * first request it builds the Realm configuration used for local storage.
 */
package com.brirora.mobile.app;

import android.app.Application;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

public class BriroRaApplication extends Application {
    private static BriroRaApplication instance;

    /**
     * Throws until onCreate has stored the instance, so nothing may call it before the application
     * is created.
     */
    public static BriroRaApplication getInstance(){
        if(instance == null) {
            throw new IllegalStateException("Application not created yet!");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Realm.init(this);
        TypefaceCollection typefaceCollection = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/NimbusSan-Reg.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset (getAssets(), "fonts/NimbusSan-Bol.ttf"))
                .create();
        TypefaceHelper.init(typefaceCollection);

        // Set last, so getInstance keeps throwing until every setup step above has run.
        instance = this;
    }

    private RealmConfiguration localRealmConf;
    /**
     * Built once and then reused. With deleteRealmIfMigrationNeeded, a schema change wipes the
     * stored data instead of migrating it.
     */
    public RealmConfiguration getLocalRealmConf() {
        if (localRealmConf == null) {
            localRealmConf = new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build();
        }
        return localRealmConf;
    }
}
