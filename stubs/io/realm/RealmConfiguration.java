// Stand-in for Realm's io.realm.RealmConfiguration: names the in-memory store, which is kept per
// application files directory (the one given to Realm.init).
package io.realm;

public class RealmConfiguration {

    final String directory;

    RealmConfiguration(String directory) {
        this.directory = directory;
    }

    public static class Builder {

        private final String directory;

        public Builder() {
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            directory = Realm.filesDir;
        }

        /** The store lives in memory and has no schema versions, so there is nothing to migrate. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory);
        }
    }
}
