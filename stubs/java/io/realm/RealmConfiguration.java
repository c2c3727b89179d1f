// Stand-in for Realm's io.realm.RealmConfiguration (Realm's native library can't run here).
package io.realm;

import java.io.File;

/**
 * Names one store. Configurations with the same name share the same objects. The store is kept in
 * memory for the process and written to {@code <files dir>/<name>.json} after each transaction.
 */
public class RealmConfiguration {

    private final File directory;
    private final String name;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    /** The file the store is written to; also the key under which the process keeps the store. */
    File getFile() {
        return new File(directory, name + ".json");
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private boolean deleteRealmIfMigrationNeeded;

        /** Realm.init(Context) must have run: the store lives in that context's files directory. */
        public Builder() {
            this.directory = Realm.getFilesDir();
        }

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        /**
         * When the stored file no longer fits the model classes (a field added, removed or retyped),
         * it is deleted and the store starts empty; without this, opening it throws
         * RealmMigrationNeededException.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
