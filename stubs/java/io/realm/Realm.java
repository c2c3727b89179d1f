// Stand-in for Realm's io.realm.Realm (Realm's native library can't run here, and its models need
// Realm's bytecode transformer). Keeps model objects by reflection on their fields; see RealmStore.
package io.realm;

import android.content.Context;

import java.io.File;

/**
 * A handle on the store of one RealmConfiguration. Every instance opened on the same configuration
 * sees the same objects, in this process, on any thread; the store is written to the files
 * directory given to init() after each transaction. Objects found through where() are the stored
 * objects themselves: setting their fields inside executeTransaction is what gets stored.
 */
public class Realm {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Sets where stores are kept and, when that place is new, the default configuration. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = appContext.getFilesDir();
        if (!dir.equals(filesDir)) {
            filesDir = dir;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized File getFilesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            if (filesDir == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            configuration = defaultConfiguration;
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(RealmStore.open(configuration));
    }

    /**
     * Runs the transaction while no other thread writes to this configuration, then stores the
     * result. If it throws, every object and field of the configuration is put back as it was, and
     * the exception goes on. Transactions do not nest.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        store.beginWrite();
        boolean committed = false;
        try {
            transaction.execute(this);
            committed = true;
        } finally {
            if (committed) {
                store.commitWrite();
            } else {
                store.cancelWrite();
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Inside a transaction: copies the object's fields onto the stored object with the same
     * @PrimaryKey value, or stores a copy when there is none. Returns the stored object; the one
     * passed in stays unstored.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        @SuppressWarnings("unchecked") E stored = (E) store.copyOrUpdate(object);
        return stored;
    }

    /** Objects already read stay usable; the handle itself may not be used again. */
    public void close() {
        closed = true;
    }

    RealmStore store() {
        return store;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkWrite() {
        checkOpen();
        store.checkInWrite();
    }
}
