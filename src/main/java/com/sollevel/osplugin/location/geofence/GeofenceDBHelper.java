/*
 * Persists geofences in one SQLite table, where each row holds a fence's center coordinates and
 * its WiFi pois, serialized by PoiUtils as a JSON array of ssid, secure flag and weight. Callers
 * create a fence with its pois, list all fences or those inside a box around a point, read back
 * the merged pois of chosen fence ids, add or reweight a poi, and remove a poi from every fence,
 * which deletes fences left empty. Every method here is synchronized on this instance and opens
 * the database through the single inner SQLiteOpenHelper. Errors are logged and returned as -1 or
 * as an empty or partly filled list, never thrown.
 */
package com.sollevel.osplugin.location.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import com.sollevel.jsonlog.activation.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Db helper class for Geofence
 */

/* package */class GeofenceDBHelper {

  private static final String TAG = "GeofenceDB";

  private static final String DATABASE_NAME = "geofence.db";
  private static final String TABLE_NAME = "Geofences";

  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade, which leaves the schema as it is.
   */
  private static final int DB_VERSION = 1;

  private static final String ID = "id";
  private static final String NETWORK_INFO = "network_info";
  // lat/long
  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";

  private static final String LAST_RECENTLY_USED = "lru";
  private static final String NUMBER_OF_ENTRIES = "noe";

  /**
   * The id is the primary key, so a second row with the same id is refused; network_info holds the
   * JSON text of the fence's pois.
   */
  private static final String CREATE_TABLE =
      "create table " + TABLE_NAME
          + "("
          + ID + " char(100) primary key, "
          + NETWORK_INFO + " text,"
          + LATITUDE + " long," + LONGITUDE + " long,"
          + LAST_RECENTLY_USED + " long," + NUMBER_OF_ENTRIES
          + " int);";

  /**
   * The open helper opens the database lazily on the first get...Database call and runs onCreate
   * then if the table does not exist yet.
   */
  private final DBHelper mDbHelper;

  /**
   * Constructor
   * 
   * @param context
   */
  GeofenceDBHelper(Context context) {
    mDbHelper = new DBHelper(context);
  }

  /**
   * Store a new geofence together with its wifi pois.
   * 
   * @param aGeofencePoiItem
   * @return the row id, or -1 on failure
   */
  synchronized long createGeofence(GeofencePoiItem aGeofencePoiItem) {
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      // The item's list is copied and serialized as a whole; an empty list is stored as an empty
      // JSON array.
      ArrayList<WiFiPoiItem> aPoiList = new ArrayList<WiFiPoiItem>();
      aPoiList.addAll(aGeofencePoiItem.getWiFiPoiItems());
      String aPoistring = PoiUtils.poiToJson(aPoiList);

      ContentValues initialValues = new ContentValues();

      initialValues.put(ID, aGeofencePoiItem.getId());
      initialValues.put(NETWORK_INFO, aPoistring);
      initialValues.put(LATITUDE, aGeofencePoiItem.getLatitude());
      initialValues.put(LONGITUDE, aGeofencePoiItem.getLongitude());
      initialValues.put(LAST_RECENTLY_USED, aGeofencePoiItem.getId());
      // No method in this class changes this count after the row is created.
      initialValues.put(NUMBER_OF_ENTRIES, 1);
      // insertOrThrow throws on a duplicate id, and the catch turns that into -1; on success the
      // new SQLite row id is returned.
      return db.insertOrThrow(TABLE_NAME, null, initialValues);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return -1;
    }
  }

  /**
   * Get all stored geofences.
   */
  synchronized List<GeofencePoiItem> getAllGeofences() {

    Cursor aCursor = null;
    // Items carry only id and coordinates: their poi list stays empty and their lru and noe values
    // stay 0, so pois must be read with getWifiPois.
    List<GeofencePoiItem> aGeofencePoiItems = new ArrayList<GeofencePoiItem>();
    try {
      SQLiteDatabase db = mDbHelper.getReadableDatabase();
      aCursor = db.query(TABLE_NAME, new String[] { ID, LATITUDE, LONGITUDE }, null, null, null, null, null);
      if (aCursor != null) {
        while (aCursor.moveToNext()) {
          String aId = aCursor.getString(0);
          double aLat = aCursor.getDouble(1);
          double aLong = aCursor.getDouble(2);
          GeofencePoiItem aGeofencePoiItem = new GeofencePoiItem(aId, aLat, aLong);
          aGeofencePoiItems.add(aGeofencePoiItem);
        }
      }

    } catch (Exception e) {
      // An error part way through the scan still returns the items read before it.
      Log.e(TAG, e.getMessage());
    } finally {
      if (aCursor != null) {
        aCursor.close();
      }
    }

    return aGeofencePoiItems;
  }

  /**
   * Get all nearby geofence pois.
   * 
   * @param aLatitude
   * @param aLongitude
   * @param aDist - in meters
   */
  synchronized List<GeofencePoiItem> getNearbyPois(double aLatitude, double aLongitude, int aDist) {

    Cursor aCursor = null;
    List<GeofencePoiItem> aGeofencePoiItems = new ArrayList<GeofencePoiItem>();
    try {
      SQLiteDatabase db = mDbHelper.getReadableDatabase();
      // The points lie at bearings 0, 90, 180 and 270 degrees (north, east, south, west), each
      // with x as latitude and y as longitude.
      PointF[] aPoints = PoiUtils.getQueryPoints(aLatitude, aLongitude, aDist);
      // The binding order follows the where clause: north latitude, west longitude, south
      // latitude, east longitude. Example: around 0,0 with 1000 m, 1000 / 6378137 is about
      // 0.000157 rad, so the box spans about ±0.009 degrees on each axis.
      String aArray[] = new String[4];
      aArray[0] = String.valueOf(aPoints[0].x);
      aArray[1] = String.valueOf(aPoints[3].y);
      aArray[2] = String.valueOf(aPoints[2].x);
      aArray[3] = String.valueOf(aPoints[1].y);

      // The test uses a rectangle, not a circle, so rows near its corners can lie up to about 1.41
      // times aDist away, and rows exactly on an edge are left out.
      String aWhereClause =
          LATITUDE + " < ? AND " + LONGITUDE + " > ? AND " + LATITUDE + " > ? AND " + LONGITUDE
              + " < ? ";

      aCursor =
          db.query(TABLE_NAME, new String[] { ID, LATITUDE, LONGITUDE }, aWhereClause,
              aArray, null, null, null);

      if (aCursor != null) {
        while (aCursor.moveToNext()) {
          String aId = aCursor.getString(0);
          double aLat = aCursor.getDouble(1);
          double aLong = aCursor.getDouble(2);

          GeofencePoiItem aGeofencePoiItem = new GeofencePoiItem(aId, aLat, aLong);
          aGeofencePoiItems.add(aGeofencePoiItem);
        }
      }

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    } finally {
      if (aCursor != null) {
        aCursor.close();
      }
    }

    return aGeofencePoiItems;
  }

  /**
   * This method will return all the WiFiPOI Items matching the GeofenceIds array.
   * 
   * @param aGeofenceIds
   * @return
   */
  synchronized List<WiFiPoiItem> getWifiPois(String[] aGeofenceIds) {

    Cursor aCursor = null;
    // The set compares pois by ssid alone, so a network stored in several of the requested fences
    // appears once, and the copy from the earliest id in the array is the one kept.
    Set<WiFiPoiItem> aWiFiPoiItems = new HashSet<WiFiPoiItem>();
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      if (aGeofenceIds != null) {
        for (String aId : aGeofenceIds) {

          String aWhereClause = String.format("%s = ?", ID);
          // Each id needs its own query, so the previous cursor is closed first; the finally block
          // closes the last one.
          if (aCursor != null) {
            aCursor.close();
          }
          aCursor =
              db.query(TABLE_NAME, new String[] { NETWORK_INFO }, aWhereClause,
                  new String[] { aId }, null, null, null);

          // An id with no row is skipped.
          if (aCursor != null && aCursor.moveToFirst()) {
            String aPoiString = aCursor.getString(0);
            aWiFiPoiItems.addAll(PoiUtils.jsonToPoi(aPoiString));
          }
        }
      }

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    } finally {
      if (aCursor != null) {
        aCursor.close();
      }
    }

    return new ArrayList<WiFiPoiItem>(aWiFiPoiItems);
  }

  /**
   * We insert a poi into the geofence to which it belongs.
   * 
   * 
   * @param aPoiItem
   */
  synchronized long insertPoiItem(WiFiPoiItem aPoiItem, String aGeofenceIds[]) {
    Cursor aCursor = null;
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();
      if (aGeofenceIds != null) {
        // Only the first id that has a row is updated. The method returns that update's
        // affected-row count, normally 1, and returns -1 when the array is null, no id has a row,
        // or an error occurs.
        for (String aId : aGeofenceIds) {

          String aWhereClause = String.format("%s = ?", ID);
          if (aCursor != null) {
            aCursor.close();
          }
          aCursor =
              db.query(TABLE_NAME, new String[] { NETWORK_INFO }, aWhereClause,
                  new String[] { aId }, null, null, null);

          if (aCursor != null && aCursor.moveToFirst()) {
            String aPoiString = aCursor.getString(0);
            Set<WiFiPoiItem> aWiFiPoiItems = PoiUtils.jsonToPoi(aPoiString);
            // check if we are updating/inserting
            if (aWiFiPoiItems.contains(aPoiItem)) {
              // update weight..
              for (WiFiPoiItem aItem : aWiFiPoiItems) {
                // The stored set holds at most one item with this ssid, and its weight grows by
                // the incoming weight, for example stored 5 plus incoming 2 gives 7. Its secure
                // flag stays as stored, and the hash code does not change because it depends only
                // on the ssid.
                if (aItem.equals(aPoiItem)) {
                  aItem.incrementWeight(aPoiItem.getWeight());
                }
              }
            } else {
              // A new ssid is stored with the incoming item's own secure flag and weight.
              aWiFiPoiItems.add(aPoiItem);
            }

            // update lru.
            String aPoistring = PoiUtils.poiToJson(new ArrayList<WiFiPoiItem>(aWiFiPoiItems));
            ContentValues values = new ContentValues();
            values.put(NETWORK_INFO, aPoistring);
            // The lru column receives the current time in milliseconds.
            values.put(LAST_RECENTLY_USED, System.currentTimeMillis());
            return db.update(TABLE_NAME, values, aWhereClause, new String[] { aId });
          }
        }
      }

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    } finally {
      if (aCursor != null) {
        aCursor.close();
      }
    }

    return -1;
  }

  /**
   * Remove the poi from every geofence. Geofences left without any poi are deleted.
   * 
   * @param aPoiItem
   * @return the ids of the deleted geofences
   */
  synchronized List<String> removePoi(WiFiPoiItem aPoiItem) {
    Cursor aCursor = null;
    List<String> aList = new ArrayList<String>();
    try {
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      // Every row is scanned, because a poi can belong to several fences.
      aCursor =
          db.query(TABLE_NAME, new String[] { ID, NETWORK_INFO }, null, null, null, null, null);

      if (aCursor != null) {
        while (aCursor.moveToNext()) {
          String aId = aCursor.getString(0);
          String aPoiString = aCursor.getString(1);
          Set<WiFiPoiItem> aWiFiPoiItems = PoiUtils.jsonToPoi(aPoiString);
          // A fence whose set is already empty is not skipped and falls through to deletion. This
          // includes a fence whose JSON is null, empty or unparsable, since jsonToPoi returns an
          // empty set for those.
          if (aWiFiPoiItems.contains(aPoiItem)) {
            aWiFiPoiItems.remove(aPoiItem);
          } else if (aWiFiPoiItems.size() > 0) {
            // this geofence does not hold the poi, leave it untouched
            continue;
          }
          // if the table contains any other items then remove just that one item
          String aClause = String.format("%s = ?", ID);
          // Example: a fence holding A and B keeps B and is rewritten, while a fence holding only
          // A is deleted and its id is added to the result.
          if (aWiFiPoiItems.size() > 0) {
            String aPoistring = PoiUtils.poiToJson(new ArrayList<WiFiPoiItem>(aWiFiPoiItems));
            // update lru.
            ContentValues values = new ContentValues();
            values.put(NETWORK_INFO, aPoistring);
            values.put(LAST_RECENTLY_USED, System.currentTimeMillis());
            db.update(TABLE_NAME, values, aClause, new String[] { aId });
          } else {
            // no pois left, delete that entry
            db.delete(TABLE_NAME, aClause, new String[] { aId });

            // add all ids removed.
            aList.add(aId);
          }
        }
      }

    } catch (Exception e) {
      // On error, the ids of fences deleted before it are still returned.
      Log.e(TAG, e.getMessage());
    } finally {
      if (aCursor != null) {
        aCursor.close();
      }
    }

    return aList;
  }

  /**
   * Private class to create/update database. *
   */
  private static class DBHelper extends SQLiteOpenHelper {

    /**
     * Constructor.
     * 
     * @param context
     */
    DBHelper(Context context) {
      // The database file is geofence.db at version 1 and uses the default cursor factory.
      super(context, DATABASE_NAME, null, DB_VERSION);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase )
     */
    @Override
    public void onCreate(SQLiteDatabase aDb) {
      try {
        // A failure here is only logged, so the database then has no table and later queries fall
        // back to their error results.
        aDb.execSQL(CREATE_TABLE);
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      }
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite .SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {

    }

  }

}
