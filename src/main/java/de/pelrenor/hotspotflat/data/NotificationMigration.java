/*
 * Upgrades an existing Realm schema: when the stored version is 1, it creates the
 * NotificationMessage class with an Integer id and four String fields, and leaves any other old
 * version unchanged.
 */
package de.pelrenor.hotspotflat.data;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class NotificationMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 1) {
            schema.create("NotificationMessage")
                    .addField("id", Integer.class)
                    .addField("notificationTime", String.class)
                    .addField("notificationTitle", String.class)
                    .addField("notificationMessage", String.class)
                    .addField("notificationStatus", String.class);
        }
    }
}
