// Stand-in for Realm's io.realm.RealmConfiguration: names the database file (the key of the
// stand-in's in-memory store). The main thread may always query and write.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;

    private RealmConfiguration(Builder builder) {
        path = new File(builder.directory, builder.fileName).getAbsolutePath();
    }

    public static class Builder {
        private File directory;
        private String fileName = "default.realm";

        public Builder() {
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // Ignored here; Realm records the version and checks it against the file when opening.
            return this;
        }

        /** Nothing is kept on disk, so no older schema is ever found and the migration never runs. */
        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
