// Stand-in for the Realm database (io.realm.Realm), whose native library does not load on a JVM:
// an in-memory store per database file keeping detached copies of the models by primary key.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each getInstance opens a new instance over the file's shared store. Writes happen inside
 * executeTransaction, which holds the store's lock, so transactions from several threads run one
 * after another.
 */
public class Realm {
    static volatile Context applicationContext;

    final RealmStore store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.store = RealmStore.forPath(configuration.path);
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Always a new instance here, where Realm hands back the thread's cached instance and
        // counts its references.
        return new Realm(configuration);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            inTransaction = true;
            try {
                // Writes made before a throw stay in the store here, where Realm cancels the
                // transaction and rolls them back.
                transaction.execute(this);
            } finally {
                inTransaction = false;
            }
        }
    }

    /** Upserts each object: a row with the same primary key is replaced, else the row is added. */
    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        for (RealmModel object : objects) {
            store.upsert(object);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Detached copies: later changes to them or to the database do not reach each other. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(RealmStore.copy(object));
        }
        return copies;
    }

    /** Deletes every row of every class. */
    public void deleteAll() {
        checkInTransaction();
        store.clear();
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
