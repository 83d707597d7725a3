// Stands in for Realm's io.realm.Realm, whose storage engine is native code that does not load on
// the JVM: the objects of each configuration are kept in memory for the life of the process.
// Only the members that the app calls are here.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    /** The objects of each store, by the file name of its configuration. */
    private static final Map<String, List<RealmModel>> STORES = new HashMap<>();

    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final List<RealmModel> objects;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (STORES) {
            List<RealmModel> store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new ArrayList<>();
                STORES.put(configuration.getRealmFileName(), store);
            }
            this.objects = store;
        }
    }

    /**
     * The stand-in keeps nothing on disk, so the context is not needed.
     */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration);
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        init(null);
        return new Realm(defaultConfiguration);
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            return STORES.remove(configuration.getRealmFileName()) != null;
        }
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction under the store's lock, so other threads see all of its changes or
     * none.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        synchronized (objects) {
            transaction.execute(this);
        }
    }

    public void insertOrUpdate(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (objects) {
            if (!objects.contains(object)) {
                objects.add(object);
            }
        }
    }

    public void deleteAll() {
        synchronized (objects) {
            objects.clear();
        }
    }

    /** The stored objects of one class, in insertion order. */
    <E extends RealmModel> List<E> objectsOf(Class<E> clazz) {
        List<E> result = new ArrayList<>();
        synchronized (objects) {
            for (RealmModel object : objects) {
                if (clazz.isInstance(object)) {
                    result.add(clazz.cast(object));
                }
            }
        }
        return result;
    }

    void remove(List<? extends RealmModel> toRemove) {
        synchronized (objects) {
            for (RealmModel object : toRemove) {
                objects.remove(object);
            }
        }
    }
}
