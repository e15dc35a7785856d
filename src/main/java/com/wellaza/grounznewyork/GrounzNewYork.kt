/*
 * Application class that, on process start, starts a ForegroundDetector, limits IdLog output to
 * errors and builds the local SQLite database from a bundled asset the first time; the companion
 * holds process-wide flags and names.
 */
package com.wellaza.grounznewyork

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.wellaza.grounznewyork.util.ForegroundDetector
import com.ixlalix.IdLog

class GrounzNewYork : MultiDexApplication() {
    private val TAG = javaClass.simpleName

    override fun onCreate() {
        super.onCreate()
        ForegroundDetector(this)

        IdLog.setLoggingLevel(Log.ERROR)

        // First start: builds newyork.db from the SQL asset, one statement per ";" line end, before
        // any screen or the widget reads it.
        val db = getDatabasePath(NEWYORK_DB)
        if (!db.exists()) {
            db.parentFile?.mkdirs()
            // The schema is built in a temp file and renamed only after every statement has run,
            // so an interrupted build leaves no newyork.db and the next start deletes the temp
            // file and tries again.
            val tmp = getDatabasePath(NEWYORK_DB + ".tmp")
            SQLiteDatabase.deleteDatabase(tmp)
            SQLiteDatabase.openOrCreateDatabase(tmp, null).use { sqlite ->
                assets.open("newyork.sql").bufferedReader().readText().split(";\n").filter { it.isNotBlank() }.forEach { sqlite.execSQL(it) }
            }
            tmp.renameTo(db)
        }
    }

    companion object {
        var dalTest = false
        var agency_with_coverage: ArrayList<HashMap<Any, Any>>? = null
        val NEWYORK_DB = "newyork.db"
        val NY_TIMEZONE = "America/New_York"

    }
}
