/*
 * Keeps a history of picked stops in a local SQLite file, one row per map point, each stamped with
 * the time it was last put. put inserts a new row, or, when has finds the same pointx and pointy,
 * only refreshes update_time, so picking a stop again moves it to the top of all. all reads rows
 * newest first and marks each with type "item", which SearchAdapter shows as a station row. It
 * then fills cross_streets from the stops table of GrounzNewYork.NEWYORK_DB through DatabaseUtil.
 * Every write method opens, commits and closes the database itself.
 */
package com.wellaza.grounznewyork.search

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import java.util.ArrayList

class SearchHistoryStore private constructor(context: Context) : SQLiteOpenHelper(context, dbName, null, 1) {
    private val TAG: String = SearchHistoryStore::class.java.getSimpleName()
    private val TABLE = "stops"

    init {
        // DatabaseUtil is initialised only when no instance exists yet, because the all getter
        // runs its queries through it.
        if (DatabaseUtil.getInstance() == null) {
            DatabaseUtil.init(context)
        }
    }

    private enum class Keys {
        stop_id, stop_name, pointx, pointy, update_time
    }

    /**
     * For each row, single quotes in stop_id are doubled before it goes into the literal, so an id
     * O'X is written as O''X. queryOnce is handed the row's own map as its target, so the
     * looked-up cross_streets is expected to land there.
     */
    val all: ArrayList<HashMap<Any, Any>>
        get() {
            val items = ArrayList<HashMap<Any, Any>>()

            val sql = "SELECT * FROM " + TABLE + " ORDER BY update_time DESC"
            DatabaseUtil.getInstance().query(dbName, sql, items)

            if (!items.isEmpty()) {
                for (item in items) {
                    item.set("type", "item")

                    val stopId = MapUtil.getString(item, "stop_id")?.replace("'", "''")
                    val sql2 = "SELECT cross_streets FROM " + TABLE + " WHERE stop_id = '" + stopId + "'"

                    DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql2, item)
                }
            }

            return items
        }

    /**
     * Also called by removeAll to rebuild the emptied table; update_time holds milliseconds from
     * System.currentTimeMillis.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createStops: String = String.format(
                "CREATE TABLE %s (stop_id VARCHAR, stop_name VARCHAR, pointx INTEGER, pointy INTEGER, update_time LONG);",
                TABLE
        )

        db.beginTransaction()
        db.execSQL(createStops)
        db.setTransactionSuccessful()
        db.endTransaction()

        IdLog.d(TAG, "create table")
    }

    /**
     * A row's identity is the pointx/pointy pair, not stop_id, so a second stop at the same
     * coordinates only refreshes the first one's time. pointx and pointy must be present as Int,
     * or the casts below throw.
     */
    fun put(data: HashMap<Any, Any>) {
        //이미 있는거면
        if (has(data)) {
            //업데이트만 하고 끝낸다
            update(data)
            return
        }

        val contentValues = ContentValues()
        contentValues.put(Keys.stop_id.name, data.get(Keys.stop_id.name) as String?)
        contentValues.put(Keys.stop_name.name, data.get(Keys.stop_name.name) as String?)
        contentValues.put(Keys.pointx.name, data.get(Keys.pointx.name) as Int)
        contentValues.put(Keys.pointy.name, data.get(Keys.pointy.name) as Int)
        contentValues.put(Keys.update_time.name, System.currentTimeMillis())

        val database = this.writableDatabase
        database.beginTransaction()
        database.insert(TABLE, null, contentValues)
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    /**
     * Only update_time changes, and stop_name is left as first stored. Coordinates are matched by
     * their toString text, so 40712 is bound as "40712".
     */
    fun update(data: HashMap<Any, Any>) {
        val contentValues = ContentValues()
        contentValues.put(Keys.update_time.name, System.currentTimeMillis())

        val database = this.writableDatabase
        database.beginTransaction()
        database.update(TABLE, contentValues, "pointx = ? AND pointy = ?",
                arrayOf<String>(data.get(Keys.pointx.name).toString(), data.get(Keys.pointy.name).toString()))
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    /**
     * Removes every row at the item's coordinates; no match leaves the table unchanged.
     */
    fun remove(data: HashMap<Any, Any>) {
        val database = this.writableDatabase
        database.beginTransaction()
        database.delete(TABLE, "pointx = ? AND pointy = ?",
                arrayOf<String>(data.get(Keys.pointx.name).toString(), data.get(Keys.pointy.name).toString()))
        database.setTransactionSuccessful()
        database.endTransaction()
        database.close()
    }

    /**
     * Drops the table and recreates it through onCreate on the same open connection, so the result
     * is an empty table rather than a missing one.
     */
    fun removeAll() {
        val database = this.writableDatabase
        database.beginTransaction()
        database.execSQL("DROP TABLE " + TABLE)
        database.setTransactionSuccessful()
        database.endTransaction()

        onCreate(database)

        database.close()
    }

    /**
     * Returns true when at least one row matches. The cursor and database are closed on both
     * branches before returning, so put reopens the database afterwards through writableDatabase.
     */
    fun has(data: HashMap<Any, Any>): Boolean {
        val query = "SELECT * FROM " + TABLE + " WHERE pointx = ? AND pointy = ?"
        val database = this.readableDatabase
        database.beginTransaction()
        val cursor = database.rawQuery(query,
                arrayOf<String>(data.get(Keys.pointx.name).toString(), data.get(Keys.pointy.name).toString()))
        database.setTransactionSuccessful()
        database.endTransaction()
        if (cursor.moveToFirst()) {
            cursor.close()
            database.close()

            return true
        } else {
            cursor.close()
            database.close()

            return false
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val dbName = "search.sqlite"

        /**
         * Builds a new helper on every call rather than reusing one, and each construction repeats
         * the DatabaseUtil check.
         */
        fun getInstance(context: Context): SearchHistoryStore {
            return SearchHistoryStore(context)
        }
    }
}
