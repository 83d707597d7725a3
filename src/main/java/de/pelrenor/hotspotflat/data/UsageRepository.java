/*
 * Stores and queries Realm records of data-usage samples, the single current user and recent
 * connections. init opens a Realm that is kept in a field, and the other methods use it, apart
 * from saveDataUsage, which opens and returns its own instance. getMonthlyMobileUsage and
 * getPeriodUsage accept any Realm as an argument and fall back to the field when it is null. Usage
 * totals come from summing DataUsage rows whose timestamp lies within a window, and old rows are
 * pruned by timestamp.
 */
package de.pelrenor.hotspotflat.data;

import android.content.Context;

import de.pelrenor.hotspotflat.model.DataUsage;
import de.pelrenor.hotspotflat.model.RecentConnection;
import de.pelrenor.hotspotflat.model.User;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UsageRepository {

    private Realm realm;

    /**
     * Deletes, in the field Realm, every DataUsage whose millisecond timestamp lies strictly
     * before the given date.
     */
    private void deleteUsageBefore(Date date) {
        RealmQuery<DataUsage> query = realm.where(DataUsage.class);
        query.lessThan("timestamp", date.getTime());

        RealmResults<DataUsage> results = query.findAll();
        // Realm allows deletion only inside a write transaction, so the query result is removed
        // there.
        realm.executeTransaction(__ -> results.deleteAllFromRealm());
    }

    /**
     * If the configured schema needs a migration, the file of the default configuration is deleted
     * and the default Realm instance is returned instead.
     */
    private Realm openRealm() {
        try {
            return RealmProvider.getRealm();
        } catch (RealmMigrationNeededException e) {
            Realm.deleteRealm(Realm.getDefaultConfiguration());

            return Realm.getDefaultInstance();
        }
    }

    public void clear() {
        // Removes every object of every class in the field Realm, including users and connections.
        realm.executeTransaction((r) -> r.deleteAll());
    }

    /**
     * Moves back five calendar months from now and keeps the day and time of day. For example, in
     * July (month 6) the cutoff is the same day in February (month 1). In February (month 1) the
     * year drops by one and the month becomes 12 - (5 - 1) = 8, which is September.
     */
    public void deleteDataGreaterThanSixMonth() {
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH);
        int firstMonthOfFlat;
        if ( currentMonth > 5) {
            firstMonthOfFlat = calendar.get(Calendar.MONTH) - 5;
        } else {
            // wrap into the previous year
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
            firstMonthOfFlat = 12 - (5 - currentMonth);
        }
        calendar.set(Calendar.MONTH, firstMonthOfFlat);

        Date sixMonthsAgo = calendar.getTime();
        this.deleteUsageBefore(sixMonthsAgo);
    }

    public User getCurrentUser() {
        return realm.where(User.class).findFirst();
    }

    /**
     * Sums mobile usage from midnight on the most recent reset day up to now.
     */
    public long getMonthlyMobileUsage(int resetDay, Realm realm) {
        Calendar calendar = Calendar.getInstance();
        Date from;
        Date to;
        Realm actualRealm = realm != null ? realm : this.realm;

        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);

        // A reset day past the end of a month falls on that month's last day.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // If today is on or after this month's reset day, the window starts there. For example,
        // with reset day 15 and today the 20th, the window runs from the 15th at 00:00 to now.
        if (currentDay >= calendar.get(Calendar.DAY_OF_MONTH)) {
            from = calendar.getTime();
            to = new Date(System.currentTimeMillis());
        } else {
            to = new Date(System.currentTimeMillis());
            // The day is set to 1 before the month changes so that a day such as 31 cannot spill
            // into the following month when the target month is shorter. For example, with reset
            // day 31 and today 10 February, February's reset day clamps to the 28th, today falls
            // before it, and the window starts on 31 January at 00:00.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (currentMonth > 0) {
                calendar.set(Calendar.MONTH, currentMonth - 1);
            } else {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
                calendar.set(Calendar.MONTH, 11);
            }
            // Clamps the reset day again, this time against the previous month's length.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            from = calendar.getTime();
        }

        List<DataUsage> monthlyUsage = getPeriodUsage(from, to, actualRealm);
        long total = 0;
        for (DataUsage usage : monthlyUsage) {
            total += usage.getMobileUsage();
        }
        return total;
    }

    /**
     * Realm's between includes both ends, so a sample stamped exactly at from or at to is counted.
     * The query result is returned directly rather than as a copy.
     */
    public List<DataUsage> getPeriodUsage(Date from, Date to, Realm realm) {
        Realm actualRealm = realm != null ? realm : this.realm;
        RealmQuery<DataUsage> query = actualRealm.where(DataUsage.class);
        query.between("timestamp", from.getTime(), to.getTime());
        return query.findAll();
    }

    /**
     * The stored connections, newest first: the id is the time of the connect.
     */
    public List<RecentConnection> getRecentConnections() {
        // The results are copied into an ArrayList so they can be sorted in place, because Realm
        // query results are read-only as a List.
        List<RecentConnection> connections = new ArrayList<>(realm.where(RecentConnection.class).findAll());
        // The arguments are swapped to sort in descending order.
        Collections.sort(connections, (first, second) -> Long.compare(second.getId(), first.getId()));
        return connections;
    }

    /**
     * Must run before any method that relies on the field Realm; the context argument is not used.
     */
    public void init(Context context) {
        realm = openRealm();
    }

    /**
     * Deletes all users and inserts the new one in a single transaction, so at most one user is
     * stored, and getCurrentUser returns that user or null if there is none.
     */
    public void saveCurrentUser(User user) {
        realm.executeTransaction((r) -> {
            r.where(User.class).findAll().deleteAllFromRealm();
            r.insertOrUpdate(user);
        });
    }

    /**
     * The caller owns the returned instance and must close it.
     */
    public Realm saveDataUsage(long timestamp, long mobileUsage, long wifiUsage) {
        // opens its own Realm instance and returns it
        Realm realm = openRealm();
        realm.executeTransaction((r) -> {
            r.insertOrUpdate(new DataUsage(timestamp, mobileUsage, wifiUsage));
        });
        return realm;
    }

    public void saveRecentConnection(long timeStamp, String ssid, boolean recent) {
        realm.executeTransaction((r) -> {
            r.insertOrUpdate(new RecentConnection(timeStamp, ssid, recent));
        });
    }

}
