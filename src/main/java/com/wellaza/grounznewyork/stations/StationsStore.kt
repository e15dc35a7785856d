/*
 * Keeps a local SQLite table of recently used stops, each with its id, name, coordinates and
 * last-use time. put inserts a new row, or, when has finds the id, only refreshes update_time
 * through update. remove deletes by id, and removeAll drops and recreates the table. put, update,
 * remove and has all normalize the incoming stop_id the same way, so ids that differ only by a
 * trailing "S" or "N" share one row. The all property reads the rows newest first through
 * DatabaseUtil and prunes the table down to the 40 most recent.
 */
package com.wellaza.grounznewyork.stations

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil

class StationsStore private constructor(private val context: Context) : SQLiteOpenHelper(context, dbName, null, 1) {

    /**
     * Column names of the stops table. onCreate and the ContentValues keys both use these enum
     * names, so renaming a constant renames both the column and the map key that callers must
     * supply.
     */
    private enum class Keys {
        stop_id,  // 정류장id
        stop_name,  // 정류장이름
        pointx,
        pointy,
        update_time
    }

    companion object {
        val dbName = "stations.sqlite"

        /**
         * Builds a new helper on every call rather than caching one; SQLiteOpenHelper creates the
         * table only when stations.sqlite is first created.
         */
        fun getInstance(context: Context): StationsStore {
            return StationsStore(context)
        }
    }

    private val TAG = "StationsStore"

    /**
     * Makes sure the DatabaseUtil singleton exists before the all property queries through it.
     */
    init {
        if (DatabaseUtil.getInstance() == null) {
            DatabaseUtil.init(context)
        }
    }

    val all: ArrayList<HashMap<Any, Any>> get() {
        val stations = ArrayList<HashMap<Any, Any>>()

        // With no database file yet, nothing is queried and an empty list is returned. The extra
        // 'stop' as type column tags every row for callers.
        if (context.getDatabasePath(dbName).exists()) {
            val query = String.format(
                "select *, 'stop' as type from %s order by update_time desc",
                TABLE
            )
            DatabaseUtil.getInstance().query(dbName, query, stations)

            // Keep only the 40 most recent stops; older ones are deleted from the table
            if (stations.size > 40) {
                // Example: 45 rows give indexes 40 to 44, which are deleted from the table before
                // the list is cut back to its first 40 entries. remove strips the suffix and
                // deletes by stop_id, so every row sharing that id is removed.
                for (i in 40 until stations.size) {
                    remove(stations[i])
                }

                stations.subList(40, stations.size).clear()
            }
        }

        return stations
    }

    val TABLE = "stops"

    /**
     * Runs when stations.sqlite is first created, and removeAll also calls it directly to rebuild
     * the table after dropping it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransaction()
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                    Keys.stop_id.name + " VARCHAR, " +
                    Keys.stop_name.name + " VARCHAR, " +
                    Keys.pointx.name + " INTEGER, " +
                    Keys.pointy.name + " INTEGER, " +
                    Keys.update_time.name + " LONG" +
                    ");"
        )
        db.setTransactionSuccessful()
        db.endTransaction()
        IdLog.d(TAG, "create table")
    }

    fun put(data: HashMap<Any, Any>) {
        // An existing stop keeps its stored name and coordinates; only its update_time is
        // refreshed.
        if (has(data)) {
            update(data)
            return
        }



        val sid = data[Keys.stop_id.name].toString()

        // Example: "A12N" is stored as "A12"; an id without either suffix is stored as given.
        var stationId = sid

        // Stored ids drop a trailing "S" or "N"
        if(sid.endsWith("S") || sid.endsWith("N")) {
            stationId = sid.substring(0, sid.length - 1)
        }

        val values = ContentValues()
        values.put(Keys.stop_id.name, stationId)
        values.put(Keys.stop_name.name, data[Keys.stop_name.name] as String?)
        // pointx and pointy must be Int values in the map; any other type makes the cast throw
        // before anything is written.
        values.put(Keys.pointx.name, data[Keys.pointx.name] as Int)
        values.put(Keys.pointy.name, data[Keys.pointy.name] as Int)
        // The current time orders the rows in all, so a freshly put stop sorts first.
        values.put(Keys.update_time.name, System.currentTimeMillis())
        val db = writableDatabase
        db.beginTransaction()
        db.insert(TABLE, null, values)
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    fun update(data: HashMap<Any, Any>) {




        val sid = data[Keys.stop_id.name].toString()

        var stationId = sid

        // Uses the same suffix stripping as put, so the update matches the row that put inserted.
        if(sid.endsWith("S") || sid.endsWith("N")) {
            stationId = sid.substring(0, sid.length - 1)
        }

        val values = ContentValues()
        values.put(Keys.update_time.name, System.currentTimeMillis())
        val db = writableDatabase
        db.beginTransaction()
        // If no row has this id, nothing changes.
        db.update(TABLE, values, "stop_id = ?", arrayOf(stationId))
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    fun remove(data: HashMap<Any, Any>) {


        val sid = data[Keys.stop_id.name].toString()

        var stationId = sid

        if(sid.endsWith("S") || sid.endsWith("N")) {
            stationId = sid.substring(0, sid.length - 1)
        }




        val db = writableDatabase
        db.beginTransaction()
        db.delete(TABLE, "stop_id = ?", arrayOf(stationId))
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    fun removeAll() {
        val db = writableDatabase
        db.beginTransaction()
        // Dropping the table and recreating it through onCreate leaves an empty table with the
        // same columns.
        db.execSQL("drop table $TABLE")
        db.setTransactionSuccessful()
        db.endTransaction()
        onCreate(db)
        db.close()
    }

    fun has(data: HashMap<Any, Any>): Boolean {
        var query: String

        val sid = data[Keys.stop_id.name].toString()

        var stationId = sid

        if(sid.endsWith("S") || sid.endsWith("N")) {
            stationId = sid.substring(0, sid.length - 1)
        }

        query = String.format(
            "select * from %s where stop_id = ?", TABLE
        )



        val db = readableDatabase
        db.beginTransaction()
        val cursor = db.rawQuery(query, arrayOf(stationId))
        db.setTransactionSuccessful()
        db.endTransaction()
        // Any matching row counts as present. The cursor and the database are closed on both paths
        // before returning.
        if (cursor.moveToFirst()) {
            cursor.close()
            db.close()
            return true
        }
        cursor.close()
        db.close()
        return false
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
    }
}
