// Stand-in for Realm's io.realm.RealmConfiguration: names the database file (the key of the
// stand-in's in-memory store) and whether the main thread may query and write.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;
    final boolean allowQueriesOnUiThread;
    final boolean allowWritesOnUiThread;

    private RealmConfiguration(Builder builder) {
        path = new File(builder.directory, builder.fileName).getAbsolutePath();
        allowQueriesOnUiThread = builder.allowQueriesOnUiThread;
        allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    public static class Builder {
        private File directory;
        private String fileName = "default.realm";
        private boolean allowQueriesOnUiThread = true;
        private boolean allowWritesOnUiThread = false;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder directory(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'dir' required.");
            }
            this.directory = directory;
            return this;
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.fileName = filename;
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            this.allowQueriesOnUiThread = allowQueriesOnUiThread;
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        /** Nothing is kept on disk, so no older schema is ever found and the migration never runs. */
        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
