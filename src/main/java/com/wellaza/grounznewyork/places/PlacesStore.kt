/*
 * Stores places in a local SQLite file that holds two tables with the same columns. The table that
 * most methods use is fixed when the store is created. Reads run raw SQL through the shared
 * DatabaseUtil and return each row as a map. Writes use this helper and open, run in a transaction
 * and close the database on every call. put either inserts a row or refreshes one already stored,
 * using has to decide, while update, remove and has all use the same rule to tell which row is
 * meant. The list getter also prunes the table down to its 40 newest rows.
 */
package com.wellaza.grounznewyork.places

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil

import java.util.Locale

/**
 * getInstance builds a new helper on each call. currentTableName picks the table for every method
 * except getStationNearbyPlaces, which always reads myPlaces.
 */
class PlacesStore private constructor(
    private val context: Context,
    private val currentTableName: String
) : SQLiteOpenHelper(context, dbName, null, 1) {
    companion object {

        private val TAG = PlacesStore::class.java.simpleName
        const val dbName = "places.sqlite"
        const val TABLE_PLACES = "places"
        const val TABLE_MY_PLACES = "myPlaces"

        fun getTAG(): String {
            return TAG
        }

        fun getInstance(context: Context, table: String): PlacesStore {
            return PlacesStore(context, table)
        }
    }

    /**
     * The read methods query through DatabaseUtil by file name, so it has to be set up before
     * `all` or getStationNearbyPlaces runs.
     */
    init {
        if (DatabaseUtil.getInstance() == null) {
            DatabaseUtil.init(context)
        }
    }

    /**
     * Both tables are created together in one transaction. onUpgrade is empty, so the schema stays
     * at version 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransaction()
        db.execSQL("CREATE TABLE places (lang VARCHAR, name VARCHAR, address TEXT, lat DOUBLE, lon DOUBLE, place_id VARCHAR, update_time LONG);")
        db.execSQL("CREATE TABLE myPlaces (lang VARCHAR, name VARCHAR, address TEXT, lat DOUBLE, lon DOUBLE, place_id VARCHAR, update_time LONG);")
        db.setTransactionSuccessful()
        db.endTransaction()
        IdLog.d(TAG, "create table")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns rows newest first, each with an extra "type" column. If the database file doesn't
     * exist yet, it returns an empty list without opening the database.
     */
    val all: ArrayList<HashMap<Any, Any>> get() {
        val all = ArrayList<HashMap<Any, Any>>()
        if (context.getDatabasePath(dbName).exists()) {
            // The table name minus its last letter gives the type tag, for example "places" gives
            // "place" and "myPlaces" gives "myPlace".
            val tableType = currentTableName.substring(0, currentTableName.length - 1)
            val sql =
                "select *, '$tableType' as type from $currentTableName order by update_time desc"
            DatabaseUtil.getInstance().query(dbName, sql, all)
            // keep only the 40 most recent entries
            if (all.size > 40) {
                // Rows past index 39 are deleted from the table through remove before the list is
                // cut. For example, with 45 rows, five are deleted and 40 are returned.
                for (i in 40 until all.size) {
                    remove(all[i])
                }
                all.subList(40, all.size).clear()
            }
            return all
        } else {
            return all
        }
    }

    /**
     * The existing comment explains identity; in addition, the duplicate path goes through update,
     * which changes only fields sent under "new " keys, and always refreshes update_time.
     */
    fun put(place: HashMap<Any, Any>) {
        // A stored place is refreshed instead of duplicated. Identity is name plus address for
        // myPlaces and for a my place, and place_id otherwise.
        if (has(place)) {
            update(place)
            return
        }

        val values = ContentValues()

        values.put("lang", place["lang"] as String?)
        values.put("name", place["name"] as String?)
        values.put("address", place["address"] as String?)

        // google_place_id takes precedence over place_id. A my place has none.
        if (place.containsKey("google_place_id")) {
            values.put("place_id", place["google_place_id"] as String?)
        } else {
            values.put("place_id", place["place_id"] as String?)
        }

        // A place with a "geometry" key stores its coordinates nested at
        // geometry.location.lat/lng. Otherwise the flat lat and lon keys are read.
        if (place.containsKey("geometry")) {
            values.put(
                "lat",
                MapUtil.getdouble(
                    MapUtil.getMap(MapUtil.getMap(place, "geometry"), "location"),
                    "lat"
                )
            )
            values.put(
                "lon",
                MapUtil.getdouble(
                    MapUtil.getMap(MapUtil.getMap(place, "geometry"), "location"),
                    "lng"
                )
            )
        } else {
            // Only the type of lat is checked, and lon is assumed to match it. Any value that is
            // not a Double is read as a float.
            if (place["lat"] is Double) {
                values.put("lat", MapUtil.getdouble(place, "lat"))
                values.put("lon", MapUtil.getdouble(place, "lon"))
            } else {
                values.put("lat", MapUtil.getfloat(place, "lat"))
                values.put("lon", MapUtil.getfloat(place, "lon"))
            }
        }
        // The insert time sets the newest-first order in `all`, and so decides which rows pruning
        // keeps.
        values.put("update_time", System.currentTimeMillis())

        val db = writableDatabase
        db.beginTransaction()
        db.insert(currentTableName, null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    /**
     * Rewrites only the columns given under "new " keys, and always sets update_time. The row is
     * found through the plain keys, so a rename passes the old name as "name" and the new one as
     * "new name".
     */
    fun update(place: HashMap<Any, Any>) {
        val values = ContentValues()

        // keys carry a "new " prefix; the column name is the rest
        val newAddress = arrayOf("new name", "new address")
        for (s in newAddress) {
            if (place.containsKey(s)) {
                // substring(4) removes the four-character "new " prefix, so "new address" becomes
                // the column "address".
                values.put(s.substring(4), MapUtil.getString(place, s))
            }
        }

        val newLatLon = arrayOf("new lat", "new lon")
        for (s in newLatLon) {
            if (place.containsKey(s)) {
                if (place[s] is Double) {
                    values.put(s.substring(4), MapUtil.getdouble(place, s))
                } else {
                    values.put(s.substring(4), MapUtil.getfloat(place, s))
                }
            }
        }

        values.put("update_time", System.currentTimeMillis())

        val whereClause: String
        val whereArgs: Array<String>


        val db = writableDatabase
        db.beginTransaction()
        // This is the same identity rule as has and remove. If no row matches, the update changes
        // nothing.
        if (currentTableName == TABLE_MY_PLACES || isMyPlace(place)) {
            whereClause = "name = ? and address = ?"
            whereArgs = arrayOf<String>(
                place["name"].toString(),
                place["address"].toString()
            )
        } else {
            whereClause = "place_id = ?"
            if (place.containsKey("google_place_id")) {
                whereArgs = arrayOf<String>(
                    place["google_place_id"].toString()
                )
            } else {
                whereArgs = arrayOf<String>(place["place_id"].toString())
            }
        }
        db.update(
            currentTableName, values,
            whereClause, whereArgs
        )
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    fun remove(place: HashMap<Any, Any>) {
        // A place that isn't stored returns early, without opening a writable database.
        if (!has(place)) {
            return
        }
        val db = writableDatabase
        db.beginTransaction()
        val whereClause: String
        val whereArgs: Array<String>
        if (currentTableName == TABLE_MY_PLACES || isMyPlace(place)) {
            whereClause = "name = ? and address = ?"
            whereArgs = arrayOf<String>(
                place["name"].toString(),
                place["address"].toString()
            )
        } else {
            whereClause = "place_id = ?"
            if (place.containsKey("google_place_id")) {
                whereArgs = arrayOf<String>(
                    place["google_place_id"].toString()
                )
            } else {
                whereArgs = arrayOf<String>(place["place_id"].toString())
            }
        }
        db.delete(
            currentTableName, whereClause,
            whereArgs
        )
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    /**
     * Empties the current table by dropping it and creating it again. Only "places" and "myPlaces"
     * are recreated; any other table name is just dropped.
     */
    fun removeAll() {
        val db = writableDatabase
        db.beginTransaction()
        db.execSQL("drop table $currentTableName")
        if (currentTableName == TABLE_PLACES) {
            db.execSQL("CREATE TABLE places (lang VARCHAR, name VARCHAR, address TEXT, lat DOUBLE, lon DOUBLE, place_id VARCHAR, update_time LONG);")
        } else if (currentTableName == TABLE_MY_PLACES) {
            db.execSQL("CREATE TABLE myPlaces (lang VARCHAR, name VARCHAR, address TEXT, lat DOUBLE, lon DOUBLE, place_id VARCHAR, update_time LONG);")
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }


    /**
     * Always reads myPlaces, whatever table this store was created for, and tags each row
     * "myPlace". It returns an empty list if the database file doesn't exist.
     */
    fun getStationNearbyPlaces(stop_lat: Float, stop_lon: Float): ArrayList<HashMap<Any, Any>> {
        val all = ArrayList<HashMap<Any, Any>>()
        if (context.getDatabasePath(dbName).exists()) {
            // bounding box around the stop
            val sql = String.format(
                Locale.US,
                "select *, 'myPlace' as type from %1\$s where lat between %2\$f and %3\$f and lon between %4\$f and %5\$f",
                TABLE_MY_PLACES, stop_lat - 0.013488520868122578,
                stop_lat + 0.013488520868122578,
                stop_lon - 0.017585977911949158,
                stop_lon + 0.017585977911949158
            )
            DatabaseUtil.getInstance().query(dbName, sql, all)
            return all
        } else {
            return all
        }
    }

    // A my place has no place_id, so it is matched by name and address in either table.
    private fun isMyPlace(place: HashMap<Any, Any>) = !StringUtil.isValidString(MapUtil.getString(place, "place_id"))

    /**
     * Checks for a row by name and address in the current table when the store is myPlaces or the
     * place has no place_id. Otherwise it checks for a place_id in the places table, using
     * google_place_id when that key is present.
     */
    fun has(place: HashMap<Any, Any>): Boolean {
        var sql = ""
        val args: Array<String>
        if (currentTableName == TABLE_MY_PLACES || isMyPlace(place)) {
            sql = String.format(
                "select * from %s where name = ? and address = ?",
                currentTableName
            )
            args = arrayOf(place["name"].toString(), place["address"].toString())
        } else {
            sql = String.format(
                "select * from %s where place_id = ?",
                TABLE_PLACES
            )
            // Kotlin's toString on a null value gives the text "null", so a missing key is looked
            // up as that string.
            args = arrayOf(
                (if (place.containsKey("google_place_id")) place["google_place_id"] else place["place_id"]).toString()
            )
        }

        val db = readableDatabase
        var exist = false
        db.beginTransaction()
        // A failed query is logged and counted as not found. The finally block still ends the
        // transaction, and the database is closed afterwards.
        try {
            val cursor = db.rawQuery(sql, args)
            exist = cursor.moveToFirst()

            cursor.close()
        } catch (e: Exception) {
            IdLog.e(TAG, "check has error", e)
        } finally {
            db.setTransactionSuccessful()
            db.endTransaction()
        }
        db.close()
        return exist
    }
}
