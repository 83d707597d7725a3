/*
 * Builds one shared Realm configuration on first use, at schema version 2 with
 * NotificationMigration, and opens a new Realm instance from it on each call.
 */
package de.pelrenor.hotspotflat.data;

import de.pelrenor.hotspotflat.IPassApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmProvider {

    private static RealmConfiguration realmConfiguration = null;

    public static Realm getRealm() {
        if (realmConfiguration == null) {
            Realm.init(IPassApplication.getContext());

            RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder();
            configBuilder.schemaVersion(2);
            configBuilder.migration(new NotificationMigration());

            realmConfiguration = configBuilder.build();
        }
        // Each call opens an instance that the caller must close.
        return Realm.getInstance(realmConfiguration);
    }
}
