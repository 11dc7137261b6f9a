package com.brirora.mobile.activity;

import android.support.v7.app.AppCompatActivity;

import com.brirora.mobile.app.BriroRaApplication;

import io.realm.Realm;

/**
 * Base of the app's activities: one Realm on the application's local configuration, opened on
 * first use and closed with the activity.
 */
public class BaseActivity extends AppCompatActivity {

    private Realm realm;

    /**
     * Opened on first call and reused; callers must not close it, since onDestroy does.
     */
    protected Realm getDefaultRealm() {
        if (realm == null) {
            realm = Realm.getInstance(BriroRaApplication.getInstance().getLocalRealmConf());
        }
        return realm;
    }

    @Override
    protected void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }
}
