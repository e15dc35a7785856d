/*
 * Stores bookmarks in one SQLite file holding four tables (stops, places, routes, arrival_info),
 * and each instance works on the one table chosen at construction. Callers pass rows as maps keyed
 * by column name. put inserts a row unless has already finds one with the same identity keys,
 * update rewrites a row's ordinal (and, for places, its name), remove and removeAll delete rows,
 * and all reads rows back as maps sorted by update_time. update_time holds an ordinal, not a clock
 * value, and put picks the next one by scanning all. has and each writing method open the
 * database, run their statements in a transaction, then close both the database and the helper.
 */
package com.wellaza.grounznewyork.bookmark

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.wellaza.grounznewyork.util.LineUtil
import com.ixlalix.IdLog
import com.ixlalix.util.StringUtil

/**
 * The constructor is private, so instances come from getInstance. selectedTable goes into the SQL
 * text and also picks the branch in every method, so it is expected to be one of the TABLE_
 * constants.
 */
class BookmarkStore private constructor(
    context: Context?,
    private val selectedTable: String
) : SQLiteOpenHelper(context, dbName, null, 2) {

    /**
     * Returns every row of the selected table, lowest ordinal first. Each row is a map from column
     * name to value, plus an extra type entry. Values can be null despite the non-null map types,
     * because NULL columns are stored as null. Read errors are logged, and the getter returns
     * whatever rows it collected before the failure.
     */
    val all: ArrayList<HashMap<Any, Any>>
        get() {
            val result = ArrayList<HashMap<Any?, Any?>>()
            var cursor: Cursor? = null
            // singular form of the table name, reported as the row type
            var select = selectedTable
            // So stops becomes stop, places becomes place and routes becomes route; arrival_info
            // has no trailing s and stays as it is.
            if (select.endsWith("s")) {
                select = select.substring(0, select.length - 1)
            }
            val order = " order by update_time asc"
            // For stops this gives: select *, 'stop' as type from stops order by update_time asc.
            // The type value therefore arrives in insertNode as one more text column.
            val sqlString = "select *, '$select' as type from $selectedTable$order"

            val sqLiteDatabase = this.readableDatabase

            try {
                cursor = sqLiteDatabase.rawQuery(sqlString, null)

                // On an empty table moveToFirst is false, so the loop never runs and result stays
                // empty.
                if ((cursor != null) && cursor.moveToFirst()) {
                    do {
                        val node = HashMap<Any?, Any?>()

                        // Each row needs a fresh map because result keeps a reference to every map
                        // it is given.
                        insertNode(cursor, node)
                        result.add(node)
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                IdLog.e(
                    TAG,
                    "DatabasUtil exception " + e.localizedMessage + " exp : " + e.message
                )
            } finally {
                // Closing in finally releases the cursor and the database even when the query
                // threw.
                cursor?.close()
                sqLiteDatabase.close()
            }

            // This runs after the database is closed. Only arrival_info rows get a stations entry,
            // which LineUtil looks up from the row's stop_id.
            if (selectedTable == TABLE_ARRIVAL_INFO) {
                for (data in result) {
                    val stationId = data["stop_id"] as String
                    val values = LineUtil.getRouteIdSameStopId(stationId)
                    data["stations"] = values
                }
            }

            // The cast is unchecked and the maps are the same objects, so null values are still
            // possible.
            return result as ArrayList<HashMap<Any, Any>>
        }

    /**
     * Runs only when the database file does not exist yet. The tables have no keys or unique
     * constraints, so duplicate rows are kept out only because put calls has first.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.beginTransaction()
        sqLiteDatabase.execSQL(
            "CREATE TABLE " + TABLE_STATIONS + " (" +
                    "stop_id VARCHAR, " +
                    "stop_name VARCHAR, " +
                    "pointx INTEGER, " +
                    "pointy INTEGER, " +
                    "update_time LONG" +
                    ");"
        )

        sqLiteDatabase.execSQL(
            "CREATE TABLE $TABLE_PLACES (" +
                    "lang VARCHAR, " +
                    "name VARCHAR, " +
                    "address TEXT, " +
                    "lat DOUBLE, " +
                    "lon DOUBLE, " +
                    "place_id VARCHAR, " +
                    "update_time LONG" +
                    ");"
        )

        sqLiteDatabase.execSQL(
            "CREATE TABLE $TABLE_ROUTES (" +
                    "from_stop_id VARCHAR, " +
                    "from_stop_name VARCHAR, " +
                    "from_stop_sub_name VARCHAR, " +
                    "via_stop_id VARCHAR, " +
                    "via_stop_name VARCHAR, " +
                    "via_stop_sub_name VARCHAR, " +
                    "to_stop_id VARCHAR, " +
                    "to_stop_name VARCHAR, " +
                    "to_stop_sub_name VARCHAR, " +
                    "update_time LONG" +
                    ");"
        )

        sqLiteDatabase.execSQL(
            "CREATE TABLE $TABLE_ARRIVAL_INFO (" +
                    "stop_id VARCHAR, " +
                    "update_time LONG" +
                    ");"
        )

        sqLiteDatabase.setTransactionSuccessful()
        sqLiteDatabase.endTransaction()
        IdLog.d(TAG, "create table")
    }

    /**
     * Only the step from version 1 to version 2 does anything: it adds places, routes and
     * arrival_info, so stops must already exist. These definitions must match onCreate, so that
     * upgraded and newly created databases end up alike. Any other version pair leaves the schema
     * unchanged, and errors are logged rather than thrown.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if ((oldVersion == 1) && (newVersion == 2)) {
            try {
                sqLiteDatabase.beginTransaction()
                sqLiteDatabase.execSQL(
                    "CREATE TABLE $TABLE_PLACES (" +
                            "lang VARCHAR, " +
                            "name VARCHAR, " +
                            "address TEXT, " +
                            "lat DOUBLE, " +
                            "lon DOUBLE, " +
                            "place_id VARCHAR, " +
                            "update_time LONG" +
                            ");"
                )
                sqLiteDatabase.execSQL(
                    "CREATE TABLE $TABLE_ROUTES (" +
                            "from_stop_id VARCHAR, " +
                            "from_stop_name VARCHAR, " +
                            "from_stop_sub_name VARCHAR, " +
                            "via_stop_id VARCHAR, " +
                            "via_stop_name VARCHAR, " +
                            "via_stop_sub_name VARCHAR, " +
                            "to_stop_id VARCHAR, " +
                            "to_stop_name VARCHAR, " +
                            "to_stop_sub_name VARCHAR, " +
                            "update_time LONG" +
                            ");"
                )
                sqLiteDatabase.execSQL(
                    "CREATE TABLE $TABLE_ARRIVAL_INFO (" +
                            "stop_id VARCHAR, " +
                            "update_time LONG" +
                            ");"
                )

                sqLiteDatabase.setTransactionSuccessful()
                sqLiteDatabase.endTransaction()
            } catch (e: Exception) {
                IdLog.e(TAG, e.localizedMessage)
            }
        }
    }

    /**
     * Inserts a row built from param's entries for the selected table. Returns without writing
     * when has finds a row with the same identity keys. A cast such as as Int throws when a
     * required key is missing or holds a value of another type.
     */
    fun put(param: HashMap<*, *>) {
        val values = ContentValues()

        if (this.has(param)) {
            return
        }

        when (selectedTable) {
            TABLE_STATIONS -> {
                values.put("stop_id", param["stop_id"] as String?)
                values.put("stop_name", param["stop_name"] as String?)
                // pointx and pointy must be Int values, because has casts them the same way and
                // stations are matched on them.
                values.put("pointx", param["pointx"] as Int)
                values.put("pointy", param["pointy"] as Int)
                // The new row gets one more than the largest stored ordinal, or 0 when the table
                // is empty. For example, with ordinals 0, 1 and 4 stored it gets 5 and sorts last.
                // The same rule applies in every branch below.
                values.put("update_time", nextOrdinal())
            }
            TABLE_PLACES -> {
                values.put("lang", param["lang"] as String?)
                values.put("name", param["name"] as String?)
                values.put("address", param["address"] as String?)

                when {
                    // When google_place_id is present it wins over place_id, whatever place_id
                    // holds.
                    param.containsKey("google_place_id") -> {
                        values.put("place_id", param["google_place_id"] as String)
                    }
                    else -> {
                        values.put("place_id", param["place_id"] as String?)
                    }
                }

                // Accepts three input shapes. One is a nested geometry.location map whose lng key
                // is stored as lon. The others are flat lat and lon as Double, or as Float; rows
                // read back through all carry Float, because insertNode reads REAL columns with
                // getFloat.
                if (param.containsKey("geometry")) {
                    param["geometry"].let { geometryParam ->
                        geometryParam as HashMap<*, *>
                        geometryParam["location"].let { locationValue ->
                            locationValue as HashMap<*, *>
                            values.put("lat", locationValue["lat"] as Double)
                            values.put("lon", locationValue["lng"] as Double)
                        }
                    }
                } else if (param["lat"] is Double) {
                    values.put("lat", param["lat"] as Double)
                    values.put("lon", param["lon"] as Double)
                } else {
                    values.put("lat", param["lat"] as Float)
                    values.put("lon", param["lon"] as Float)
                }

                values.put("update_time", nextOrdinal())
            }
            TABLE_ROUTES -> {
                // toString on a missing key stores the text null, not SQL NULL.
                values.put("from_stop_id", param["from_stop_id"].toString())
                values.put("from_stop_name", param["from_stop_name"].toString())
                values.put("from_stop_sub_name", param["from_stop_sub_name"].toString())

                if (param.containsKey("via_stop_id")) {
                    values.put("via_stop_id", param["via_stop_id"].toString())
                    values.put("via_stop_name", param["via_stop_name"].toString())
                    values.put("via_stop_sub_name", param["via_stop_sub_name"].toString())
                } else {
                    // A route without a via stop is stored with empty strings, not NULL, and has
                    // and remove match it with via_stop_id = ''.
                    values.put("via_stop_id", "")
                    values.put("via_stop_name", "")
                    values.put("via_stop_sub_name", "")
                }

                values.put("to_stop_id", param["to_stop_id"].toString())
                values.put("to_stop_name", param["to_stop_name"].toString())
                values.put("to_stop_sub_name", param["to_stop_sub_name"].toString())
                values.put("update_time", nextOrdinal())
            }
            TABLE_ARRIVAL_INFO -> {
                // stop_id must be a non-null String; apart from the ordinal, this table stores
                // nothing else.
                values.put("stop_id", param["stop_id"] as String)
                values.put("update_time", nextOrdinal())
            }
        }

        // The database is opened only after nextOrdinal has run, because that call goes through
        // all, which closes the database it read from.
        val writableDatabase = this.writableDatabase

        writableDatabase.beginTransaction()
        writableDatabase.insert(selectedTable, null, values)
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        writableDatabase.close()
        close()
    }

    /**
     * Sets update_time on the rows that match param's identity keys; for places, an optional new
     * name entry also renames the row. Rows are matched, never inserted, so when nothing matches
     * the call changes nothing.
     */
    fun update(param: HashMap<*, *>) {
        var whereClause: String
        var whereArgs: Array<String> = emptyArray()
        val values = ContentValues()
        // Throws when update_time is missing or is not an Int. The caller chooses the ordinal, and
        // that ordinal decides where the row appears in the order all returns.
        val updateTime = param["update_time"] as Int

        values.put("update_time", updateTime)

        val writableDatabase = this.writableDatabase
        writableDatabase.beginTransaction()

        when (selectedTable) {
            TABLE_PLACES -> {
                // The key contains a space. The where clause below still uses the old name entry,
                // so a row identified by name and address is found before it is renamed.
                if (param.containsKey("new name")) {
                    values.put("name", param["new name"] as String)
                }

                // Without a valid place_id (a my place) the row is found by name and address.
                val placeIdString = param["place_id"] as String?
                if (StringUtil.isValidString(placeIdString)) {
                    // google_place_id overrides place_id only once place_id itself has passed the
                    // validity check.
                    var placeId: Any? = param["place_id"]
                    if (param.containsKey("google_place_id")) {
                        placeId = param["google_place_id"]
                    }
                    whereClause = "place_id = ?"
                    whereArgs = arrayOf(placeId.toString())
                } else {
                    whereClause = "name = ? and address = ?"
                    whereArgs = arrayOf(
                        param["name"].toString(),
                        param["address"].toString()
                    )
                }
            }
            TABLE_ROUTES -> {
                if (param.containsKey("via_stop_id")) {
                    whereClause = "from_stop_id = ? and via_stop_id = ? and to_stop_id = ?"
                    whereArgs = arrayOf(
                        param["from_stop_id"].toString(),
                        param["via_stop_id"].toString(),
                        param["to_stop_id"].toString()
                    )
                } else {
                    whereClause = "from_stop_id = ? and to_stop_id = ?"
                    whereArgs = arrayOf(
                        param["from_stop_id"].toString(),
                        param["to_stop_id"].toString()
                    )
                }
            }
            TABLE_STATIONS -> {
                // Stations are matched by their point, not by stop_id.
                whereClause = "pointx = ? and pointy = ?"
                whereArgs = arrayOf(
                    param["pointx"].toString(),
                    param["pointy"].toString()
                )
            }
            TABLE_ARRIVAL_INFO -> {
                whereClause = "stop_id = ?"
                whereArgs = arrayOf(param["stop_id"] as String)
            }
            else -> {
                whereClause = ""
            }
        }

        // update returns the number of changed rows, and that count is ignored.
        writableDatabase.update(selectedTable, values, whereClause, whereArgs)

        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        writableDatabase.close()
        close()
    }

    /**
     * Deletes the rows matching the same keys used by has. Every matching row is removed, not
     * only the first.
     */
    fun remove(param: HashMap<*, *>) {
        var arrayOfString = emptyArray<String>()
        var whereClause: String

        val writableDatabase = this.writableDatabase
        writableDatabase.beginTransaction()

        when (this.selectedTable) {
            TABLE_PLACES -> {
                val placeIdString = param["place_id"] as String?
                if (StringUtil.isValidString(placeIdString)) {
                    var placeId: Any? = param["place_id"]
                    if (param.containsKey("google_place_id")) {
                        placeId = param["google_place_id"]
                    }
                    whereClause = "place_id = ?"
                    arrayOfString = arrayOf(placeId.toString())
                } else {
                    whereClause = "name = ? and address = ?"
                    arrayOfString = arrayOf(
                        param["name"].toString(),
                        param["address"].toString()
                    )
                }
            }
            TABLE_ROUTES -> {
                if (param.containsKey("via_stop_id")) {
                    whereClause = "from_stop_id = ? and via_stop_id = ? and to_stop_id = ?"
                    arrayOfString = arrayOf(
                        param["from_stop_id"].toString(),
                        param["via_stop_id"].toString(),
                        param["to_stop_id"].toString()
                    )
                } else {
                    // A route without a via stop matches only the empty via_stop_id that put
                    // writes. Removing A to B therefore leaves any A via C to B row in place.
                    whereClause = "from_stop_id = ? and to_stop_id = ? and via_stop_id = ''"
                    arrayOfString = arrayOf(
                        param["from_stop_id"].toString(),
                        param["to_stop_id"].toString()
                    )
                }
            }
            TABLE_STATIONS -> {
                whereClause = "pointx = ? and pointy = ?"
                arrayOfString = arrayOf(
                    param["pointx"].toString(),
                    param["pointy"].toString()
                )
            }
            TABLE_ARRIVAL_INFO -> {
                whereClause = "stop_id = ?"
                arrayOfString = arrayOf(param["stop_id"] as String)
            }
            else -> {
                whereClause = ""
            }
        }

        writableDatabase.delete(this.selectedTable, whereClause, arrayOfString)
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        writableDatabase.close()
        close()
    }

    /**
     * Deletes every row of the selected table; the other three tables in the file are not touched.
     */
    fun removeAll() {
        val writableDatabase = this.writableDatabase
        writableDatabase.beginTransaction()
        writableDatabase.delete(selectedTable, null, null)
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        writableDatabase.close()
        close()
    }

    /**
     * Reports whether at least one row shares param's identity keys. Places use place_id (or
     * google_place_id), or else name and address. Routes use their endpoints plus the via stop,
     * stations use pointx and pointy, and arrival info uses stop_id.
     */
    fun has(param: HashMap<*, *>): Boolean {
        val sQLiteDatabase: SQLiteDatabase
        val sql: Cursor?
        val sqlString: String
        var selectionArgs: Array<String>? = null
        var result = false

        when (selectedTable) {
            TABLE_PLACES -> {
                val placeId: String? = param["place_id"] as String?

                sqlString = if (StringUtil.isValidString(placeId)) {
                    var googlePlaceId: Any? = param["place_id"]
                    if (param.containsKey("google_place_id")) {
                        googlePlaceId = param["google_place_id"]
                    }
                    selectionArgs = arrayOf(googlePlaceId.toString())
                    "select * from $TABLE_PLACES where place_id = ?"
                } else {
                    val name = param["name"]
                    val address = param["address"]
                    selectionArgs = arrayOf(name.toString(), address.toString())
                    "select * from $TABLE_PLACES where name = ? and address = ?"
                }
            }
            TABLE_ROUTES -> {
                if (param.containsKey("via_stop_id")) {
                    val fromStopId = param["from_stop_id"]
                    val viaStopId = param["via_stop_id"]
                    val toStopId = param["to_stop_id"]
                    selectionArgs = arrayOf(fromStopId.toString(), viaStopId.toString(), toStopId.toString())
                    sqlString = "select * from $TABLE_ROUTES" +
                            " where from_stop_id = ?" +
                            " and via_stop_id = ?" +
                            " and to_stop_id = ?"
                } else {
                    val fromStopId = param["from_stop_id"]
                    val toStopId = param["to_stop_id"]
                    selectionArgs = arrayOf(fromStopId.toString(), toStopId.toString())
                    sqlString = "select * from $TABLE_ROUTES" +
                            " where from_stop_id = ?" +
                            " and to_stop_id = ?" +
                            " and via_stop_id = ''"
                }
            }
            TABLE_STATIONS -> {
                val pointx = param["pointx"] as Int
                val pointy = param["pointy"] as Int
                // The Int casts mean pointx and pointy can go straight into the SQL text, so
                // selectionArgs stays null.
                sqlString = "select * from " + TABLE_STATIONS +
                        " where pointx = " + pointx +
                        " and pointy = " + pointy
            }
            TABLE_ARRIVAL_INFO -> {
                selectionArgs = arrayOf(param["stop_id"].toString())
                sqlString = "select * from " + TABLE_ARRIVAL_INFO +
                        " where stop_id = ?"
            }
            else -> {
                sqlString = ""
            }
        }

        sQLiteDatabase = this.readableDatabase
        // Only the query itself runs inside the transaction; the cursor is checked after the
        // transaction ends.
        sQLiteDatabase.beginTransaction()
        sql = sQLiteDatabase.rawQuery(sqlString, selectionArgs)
        sQLiteDatabase.setTransactionSuccessful()
        sQLiteDatabase.endTransaction()

        // One row is enough for true. Both branches close the cursor, the database and the helper.
        if ((sql != null) && sql.moveToFirst()) {
            result = true
            sql.close()
            sQLiteDatabase.close()
            close()
        } else {
            sql?.close()
            sQLiteDatabase.close()
            close()
        }

        return result
    }

    /**
     * Copies the cursor's current row into node, keyed by column name, reading each value by its
     * SQLite storage type. Integers become Int, reals Float, text String, blobs ByteArray and NULL
     * null. A column named route_ids is left out.
     */
    private fun insertNode(cursor: Cursor, node: HashMap<Any?, Any?>) {
        val columnCount = cursor.columnCount

        if (columnCount > 0) {
            var i = 0

            do {
                // return@run leaves only this block, so it acts as a continue; the ++i below still
                // runs and the loop moves on to the next column.
                run {
                    val columnName = cursor.getColumnName(i)
                    if (columnName == "route_ids") {
                        return@run
                    }

                    when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> {
                            node[cursor.getColumnName(i)] = null
                        }
                        Cursor.FIELD_TYPE_INTEGER -> {
                            // getInt narrows stored integers, so update_time and the points come
                            // back as Int, which is what the as? Int check in nextOrdinal expects.
                            node[cursor.getColumnName(i)] = cursor.getInt(i)
                        }
                        Cursor.FIELD_TYPE_FLOAT -> {
                            node[cursor.getColumnName(i)] = cursor.getFloat(i)
                        }
                        Cursor.FIELD_TYPE_STRING -> {
                            node[cursor.getColumnName(i)] = cursor.getString(i)
                        }
                        Cursor.FIELD_TYPE_BLOB -> {
                            node[cursor.getColumnName(i)] = cursor.getBlob(i)
                        }
                        else -> { }
                    }
                }
                ++i
            } while (i < columnCount)
        }
    }

    /**
     * Returns one more than the largest update_time in the table, or 0 when the table is empty. A
     * row whose update_time is not an Int counts as -1 and so adds nothing. For example, stored
     * ordinals 2 and 7 give max(0, 3) = 3, then max(3, 8) = 8. Each call reads the whole table
     * through all.
     */
    private fun nextOrdinal(): Int =
        all.fold(0) { acc, row -> maxOf(acc, ((row["update_time"] as? Int) ?: -1) + 1) }

    companion object {
        private val TAG: String = "BookmarkStore"
        const val TABLE_STATIONS: String = "stops"
        const val TABLE_PLACES: String = "places"
        const val TABLE_ROUTES: String = "routes"
        const val TABLE_ARRIVAL_INFO: String = "arrival_info"
        /**
         * All four tables live in this one file, and every instance opens it, whichever table the
         * instance is bound to.
         */
        const val dbName: String = "bookmark.sqlite"

        /**
         * Returns a new helper on every call; nothing is cached, and the helper closes its
         * database after each operation.
         */
        fun getInstance(context: Context, table: String): BookmarkStore {
            return BookmarkStore(context, table)
        }
    }
}
