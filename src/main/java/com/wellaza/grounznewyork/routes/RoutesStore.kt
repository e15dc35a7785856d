/*
 * Keeps recently used routes in a local SQLite table, each with a from stop, an optional via stop,
 * a to stop, their names, and one timestamp. put inserts a new route, or, when has finds the same
 * stop ids, only refreshes its update_time. update, remove and has match on from, via and to ids,
 * or, when the map has no via id, on from and to with a null via column. The all property reads
 * rows newest first and trims the table to 40 as it reads. Each write opens the database, runs in
 * a transaction and closes it.
 */
package com.wellaza.grounznewyork.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

class RoutesStore private constructor(private val context: Context) :
    SQLiteOpenHelper(context, dbName, null, 1) {
    /**
     * Reads through DatabaseUtil, not this helper, and returns an empty list when the file was
     * never created; each row gets type "route", which RoutesAdapter shows as a route row. Reading
     * has a side effect: rows past the 40th are deleted.
     */
    val all: ArrayList<HashMap<Any, Any>>
        get() {
            val result: ArrayList<HashMap<Any, Any>> = ArrayList()
            if (context.getDatabasePath(dbName).exists()) {
                DatabaseUtil.getInstance().query(
                    dbName,
                    java.lang.String.format(
                        Locale.getDefault(),
                        "select *, 'route' as type from " + TABLE + " order by update_time desc"
                    ),
                    result
                )
                if (!result.isEmpty()) {
                    for (item in result) {
                        // Null-valued keys are removed, so a route without a via has no
                        // via_stop_id key and remove later matches it with the via-is-null clause.
                        // The keys are copied into a HashSet first because removing entries while
                        // iterating the live key set would throw.
                        for (key in HashSet(item.keys)) {
                            if (item[key] == null) {
                                item.remove(key)
                            }
                        }
                    }
                    // Only the 40 most recent routes are kept; older ones are deleted
                    if (result.size > 40) {
                        // With 45 rows, indices 40 to 44 are deleted from the table and the same
                        // five are dropped from the returned list, leaving the 40 newest.
                        for (i in 40 until result.size) {
                            remove(result[i])
                        }
                        result.subList(40, result.size).clear()
                    }
                }
            }
            return result
        }

    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransaction()
        // Ten columns, all VARCHAR except update_time, with no primary key or unique rule, so a
        // route stays single only because put checks has first.
        val sql =
            java.lang.String.format(
                Locale.getDefault(),
                "CREATE TABLE %s (%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s LONG);",
                TABLE, FROM_STOP_ID, FROM_STOP_NAME, FROM_STOP_SUB_NAME,
                VIA_STOP_ID, VIA_STOP_NAME, VIA_STOP_SUB_NAME, TO_STOP_ID,
                TO_STOP_NAME, TO_STOP_SUB_NAME, UPDATE_TIME
            )
        db.execSQL(sql)
        db.setTransactionSuccessful()
        db.endTransaction()
        IdLog.d(TAG, "create table")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    /**
     * An empty map is ignored. The from and to ids are always put, while names and sub names are
     * written only when their keys exist, and via names only together with a via id.
     */
    fun put(data: HashMap<Any, Any>) {
        if (data.isEmpty()) {
            return
        }
        if (has(data)) {
            update(data)
            return
        }
        val values = ContentValues()
        values.put(FROM_STOP_ID, MapUtil.getString(data, "from_stop_id"))
        if (data.containsKey("from_stop_name")) values.put(
            FROM_STOP_NAME,
            MapUtil.getString(data, "from_stop_name")
        )
        if (data.containsKey("from_stop_sub_name")) values.put(
            FROM_STOP_SUB_NAME,
            MapUtil.getString(data, "from_stop_sub_name")
        )
        if (data.containsKey("via_stop_id")) {
            values.put(VIA_STOP_ID, MapUtil.getString(data, "via_stop_id"))
            if (data.containsKey("via_stop_name")) values.put(
                VIA_STOP_NAME,
                MapUtil.getString(data, "via_stop_name")
            )
            if (data.containsKey("via_stop_sub_name")) values.put(
                VIA_STOP_SUB_NAME,
                MapUtil.getString(data, "via_stop_sub_name")
            )
        }
        values.put(TO_STOP_ID, MapUtil.getString(data, "to_stop_id"))
        if (data.containsKey("to_stop_name")) values.put(
            TO_STOP_NAME,
            MapUtil.getString(data, "to_stop_name")
        )
        if (data.containsKey("to_stop_sub_name")) values.put(
            TO_STOP_SUB_NAME,
            MapUtil.getString(data, "to_stop_sub_name")
        )
        // update_time is in milliseconds since the epoch, and all orders routes by it, newest
        // first.
        values.put(UPDATE_TIME, System.currentTimeMillis())
        val database = writableDatabase
        database.beginTransaction()
        database.insert(TABLE, null, values)
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    /**
     * Matching uses from, via and to when a via id is present, otherwise from and to on rows that
     * have no via.
     */
    fun update(data: HashMap<Any, Any>) {
        // Only update_time changes, so a route saved again moves to the top of all without its
        // names being rewritten.
        val values = ContentValues()
        values.put(UPDATE_TIME, System.currentTimeMillis())
        var whereClause: String
        var whereArgs: Array<String>
        if (data.containsKey("via_stop_id")) {
            whereClause =
                java.lang.String.format(
                    Locale.getDefault(),
                    "%s = ? and %s = ? and %s = ?",
                    FROM_STOP_ID, VIA_STOP_ID, TO_STOP_ID
                )
            whereArgs = arrayOf(
                MapUtil.getString(data, "from_stop_id"),
                MapUtil.getString(data, "via_stop_id"),
                MapUtil.getString(data, "to_stop_id")
            )
        } else {
            whereClause =
                java.lang.String.format(
                    Locale.getDefault(),
                    "%s = ? and %s = ? and %s is null",
                    FROM_STOP_ID, TO_STOP_ID, VIA_STOP_ID
                )
            whereArgs = arrayOf(
                MapUtil.getString(data, "from_stop_id"),
                MapUtil.getString(data, "to_stop_id")
            )
        }
        val database = writableDatabase
        database.beginTransaction()
        database.update(TABLE, values, whereClause, whereArgs)
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    fun remove(data: HashMap<Any, Any>) {
        var whereClause: String
        var whereArgs: Array<String>
        // Uses the same matching as update, and every matching row is deleted, so duplicate rows
        // are removed together.
        if (data.containsKey("via_stop_id")) {
            whereClause =
                java.lang.String.format(
                    Locale.getDefault(),
                    "%s = ? and %s = ? and %s = ?",
                    FROM_STOP_ID, VIA_STOP_ID, TO_STOP_ID
                )
            whereArgs = arrayOf(
                MapUtil.getString(data, "from_stop_id"),
                MapUtil.getString(data, "via_stop_id"),
                MapUtil.getString(data, "to_stop_id")
            )
        } else {
            whereClause =
                java.lang.String.format(
                    Locale.getDefault(),
                    "%s = ? and %s = ? and %s is null",
                    FROM_STOP_ID, TO_STOP_ID, VIA_STOP_ID
                )
            whereArgs = arrayOf(
                MapUtil.getString(data, "from_stop_id"),
                MapUtil.getString(data, "to_stop_id")
            )
        }
        val database = writableDatabase
        database.beginTransaction()
        database.delete(TABLE, whereClause, whereArgs)
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    /**
     * Deletes every row; the table stays for the routes stored next.
     */
    fun removeAll() {
        val database = writableDatabase
        database.beginTransaction()
        database.delete(TABLE, null, null)
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    /**
     * True when at least one row matches under the same rule as update and remove.
     */
    fun has(data: HashMap<Any, Any>): Boolean {
        val query: String
        val queryArgs: Array<String>
        if (data.containsKey("via_stop_id")) {
            query = java.lang.String.format(
                Locale.getDefault(),
                "select * from %1\$s where %2\$s = ? and %3\$s = ? and %4\$s = ?",
                TABLE, FROM_STOP_ID, VIA_STOP_ID, TO_STOP_ID
            )
            queryArgs = arrayOf(
                MapUtil.getString(data, "from_stop_id"),
                MapUtil.getString(data, "via_stop_id"),
                MapUtil.getString(data, "to_stop_id")
            )
        } else {
            query = java.lang.String.format(
                Locale.getDefault(),
                "select * from %1\$s where %2\$s = ? and %3\$s = ? and %4\$s is null",
                TABLE, FROM_STOP_ID, TO_STOP_ID, VIA_STOP_ID
            )
            queryArgs = arrayOf(
                MapUtil.getString(data, "from_stop_id"),
                MapUtil.getString(data, "to_stop_id")
            )
        }
        var cursor: Cursor? = null
        var result = false
        var database: SQLiteDatabase? = null
        try {
            // The query runs inside a transaction on the readable database; moveToFirst returns
            // false on an empty cursor.
            database = readableDatabase
            database.beginTransaction()
            cursor = database.rawQuery(query, queryArgs)
            database.setTransactionSuccessful()
            database.endTransaction()
            result = cursor!!.moveToFirst()
        } finally {
            // The finally block closes the cursor and the database even when the query throws.
            if (cursor != null) cursor.close()
            if (database != null) database.close()
        }
        return result
    }

    companion object {
        private val TAG = "RoutesStore"
        /**
         * The column names equal the map keys that put and the matching methods read, so rows read
         * back through all carry the same keys.
         */
        val dbName: String = "routes.sqlite"
        val TABLE: String = "routes"
        private val FROM_STOP_ID = "from_stop_id"
        private val FROM_STOP_NAME = "from_stop_name"
        private val FROM_STOP_SUB_NAME = "from_stop_sub_name"
        private val VIA_STOP_ID = "via_stop_id"
        private val VIA_STOP_NAME = "via_stop_name"
        private val VIA_STOP_SUB_NAME = "via_stop_sub_name"
        private val TO_STOP_ID = "to_stop_id"
        private val TO_STOP_NAME = "to_stop_name"
        private val TO_STOP_SUB_NAME = "to_stop_sub_name"
        private val UPDATE_TIME = "update_time"

        /**
         * Returns a new helper on every call, not a shared one.
         */
        fun getInstance(context: Context): RoutesStore {
            return RoutesStore(context)
        }
    }

    /**
     * Sets up DatabaseUtil if needed, since the all property reads through it.
     */
    init {
        if (DatabaseUtil.getInstance() == null) {
            DatabaseUtil.init(context)
        }
    }
}
