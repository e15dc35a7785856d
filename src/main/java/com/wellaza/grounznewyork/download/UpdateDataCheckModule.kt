/*
 * Fetches an update manifest chosen by the app's download version on a pool thread and caches its
 * sections in preference groups. Connect picks a test or live URL from the launching intent's
 * host, requests the JSON as a map, then stores the notice fields, the holiday day types, per-type
 * update details and ad URLs. For the update section it moves to the UI thread, compares the
 * stored new and old DB and SVG versions, and reports max_version through the callback when either
 * rose or test mode is on.
 */
package com.wellaza.grounznewyork.download

import android.content.Context
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.dashboard.DashboardUpdateDbFragment
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.PreferenceUtil
import org.json.JSONObject
import java.util.Locale

object UpdateDataCheckModule {
    private val TAG: String = "UpdateDataCheckModule"
    val GROUNZ_NY_DATA: String = "gorunzNyData"
    val NOTICE: String = "notice"
    val HOLIDAYS: String = "holidays"
    val UPDATE: String = "update"

    fun Connect(context: Context, callback: UpdateCheckCallback) {
        ThreadPoolManager.run {
            // The integer resource becomes the manifest file name, so a value of 12 requests
            // ".../12.json".
            val download_app_version: Int =
                context.getResources().getInteger(R.integer.download_app_version)

            var requestDataJsonUrl: String = ""
            // The cast throws ClassCastException unless Connect is given a MainActivity, and that
            // exception is raised on the pool thread.
            val activity: MainActivity = context as MainActivity
            val data = activity.getIntent()?.getData()

            // A launch URI whose host starts with "dalTest" switches to the test endpoint
            if (data != null && data.getHost()?.startsWith("dalTest") == true) {
                requestDataJsonUrl = String.format(
                    Locale.getDefault(),
                    "https://updates.example/test/update/android/%d.json",
                    download_app_version
                )
                // This global flag is read again in the UI-thread check below, where it forces the
                // callback whatever the versions are.
                GrounzNewYork.dalTest = true
            } else {
                requestDataJsonUrl = String.format(
                    Locale.getDefault(),
                    "https://updates.example/api/update/android/%d.json",
                    download_app_version
                )
                GrounzNewYork.dalTest = false
            }

            // A null result skips the notice, holiday and update sections, but the ad_urls lookup
            // below still runs with the null map.
            val oMap = ConnectionUtil.requestDataJson(requestDataJsonUrl)

            if (oMap != null) {
                val log = JSONObject(oMap as Map<*, *>).toString(3)
                IdLog.d(TAG, "success$log")

                if (oMap.containsKey(NOTICE)) {
                    // The !! throws if the notice entry is not a map; string concatenation stores
                    // the text "null" for a missing version or alarm_type.
                    var map = MapUtil.getMap(oMap, NOTICE)

                    PreferenceUtil.setString(
                        context,
                        NOTICE,
                        "version",
                        "" + map!!["version"]
                    )
                    PreferenceUtil.setString(
                        context,
                        NOTICE,
                        "alarm_type",
                        "" + map["alarm_type"].toString()
                    )
                    // The "as String?" casts pass null through for absent keys but throw
                    // ClassCastException for a non-string value.
                    PreferenceUtil.setString(
                        context, NOTICE, "expiry_date",
                        map["expiry_date"] as String?
                    )
                    PreferenceUtil.setString(
                        context, NOTICE, "title", map["title"] as String?
                    )
                    PreferenceUtil.setString(
                        context, NOTICE, "body", map["body"] as String?
                    )
                    PreferenceUtil.setString(
                        context, NOTICE, "create_date",
                        map["create_date"] as String?
                    )
                }
            }


            if (oMap != null) {
                if (oMap.containsKey(HOLIDAYS)) {
                    // Each holiday is stored with its selected_date as the key, so a repeated date
                    // keeps the last entry's day_type.
                    var holidaydata: ArrayList<HashMap<Any, Any>> = MapUtil.getArrayList(oMap, HOLIDAYS)!!

                    for (item in holidaydata) {
                        // day_type must arrive as a Long, so a JSON 2 is stored as "2"; a missing
                        // value makes the cast throw.
                        PreferenceUtil.setString(
                            context, HOLIDAYS, item["selected_date"] as String?,
                            (item["day_type"] as Long).toString()
                        )
                    }
                }
            }

            if (oMap != null) {
                if (oMap.containsKey(UPDATE)) {
                    IdLog.d(TAG, UPDATE)
                    val map: MutableMap<Any, Any> = MapUtil.getMap(oMap, UPDATE)!!
                    // The cast throws if max_version is missing or not an integer, which ends the
                    // task before any callback.
                    val max_version = map["max_version"] as Long
                    PreferenceUtil.setString(
                        context,
                        UPDATE,
                        "new_max_version",
                        "" + max_version
                    )

                    val nMap: ArrayList<HashMap<Any, Any>> =
                        MapUtil.getArrayList(map, "latest_updates")!!
                    // Each entry's update_type is appended to "update" to name its group, so a
                    // type "X" is written under "updateX".
                    for (val1 in nMap) {
                        val key: String = val1["update_type"].toString()

                        PreferenceUtil.setString(
                            context,
                            UPDATE + key,
                            "new_version",
                            val1["version"].toString()
                        )
                        PreferenceUtil.setString(
                            context,
                            UPDATE + key,
                            "file_size",
                            val1["file_size"].toString()
                        )
                        PreferenceUtil.setString(
                            context,
                            UPDATE + key,
                            "url",
                            val1["url"].toString()
                        )
                        PreferenceUtil.setString(
                            context,
                            UPDATE + key,
                            "footer",
                            val1["footer"].toString()
                        )
                    }
                    // These reads run after all writes above, and they see fresh versions only
                    // when DashboardUpdateDbFragment.UPDATE_DB and UPDATE_SVG equal "update" plus
                    // a server update_type.
                    UiThreadManager.runOnUiThread(Runnable {
                        // A missing value defaults to "0"; toLong throws on any non-numeric stored
                        // text.
                        val update_db_old_version: Long = PreferenceUtil.getString(
                            context,
                            DashboardUpdateDbFragment.UPDATE_DB,
                            "old_version", "0"
                        )!!.toLong()
                        val update_db_new_version: Long = PreferenceUtil.getString(
                            context,
                            DashboardUpdateDbFragment.UPDATE_DB,
                            "new_version", "0"
                        )!!.toLong()

                        val update_svg_old_version: Long = PreferenceUtil.getString(
                            context,
                            DashboardUpdateDbFragment.UPDATE_SVG,
                            "old_version", "0"
                        )!!.toLong()
                        val update_svg_new_version: Long = PreferenceUtil.getString(
                            context,
                            DashboardUpdateDbFragment.UPDATE_SVG,
                            "new_version", "0"
                        )!!.toLong()

                        IdLog.d(
                            TAG, "Update server check "
                                    + "NEWYORK_DB : new " + update_db_new_version + " old " + update_db_old_version + ", "
                                    + "SVG : new " + update_svg_new_version + " old " + update_svg_old_version
                        )
                        // With a DB new version of 5 and an old version of 4 the callback fires;
                        // when both pairs are equal and test mode is off, nothing is reported.
                        if (GrounzNewYork.dalTest || (update_db_new_version > update_db_old_version) || (update_svg_new_version > update_svg_old_version)) {
                            callback.success(max_version)
                        }
                    })
                }
            }

            //pick off ad_url
            val aos_url: java.util.ArrayList<HashMap<Any, Any>>? =
                MapUtil.getArrayList(oMap, "ad_urls")

            if (aos_url != null) {
                IdLog.d(TAG, "ad_url: $aos_url")
                for (map in aos_url) {
                    for (key in map.keys) {
                        // The !! throws if a value under a name is not a map.
                        val val1: MutableMap<*, *>? = MapUtil.getMap(map, key.toString())
                        val skey: String = key.toString()

                        PreferenceUtil.setString(
                            context, "ad_urls",
                            skey, val1!!["aos"].toString()
                        )
                    }
                }
            }
        }
    }

    /**
     * Connect reports only through success, on the UI thread, passing the manifest's max_version.
     */
    interface UpdateCheckCallback {
        fun success(max_version: Long)

        fun fail(errorCode: Int)
    }
}
