// Stand-in for Realm's io.realm.exceptions.RealmMigrationNeededException (Realm's native library
// can't run here).
package io.realm.exceptions;

/**
 * Thrown when the stored file no longer fits the model classes and the configuration does not
 * allow deleting it.
 */
public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String message, Throwable cause) {
        super(message, cause);
    }
}
