/*
 * Shows the remaining stops of one bus trip, from the rider's stop onward. onCreate fills the
 * header from the intent's trip map and bus bitmap and opens a progress dialog. On a pool thread
 * it then fetches the route's stops and the trip's schedule from the MTA Bus Time API, names each
 * scheduled stop and hands the trimmed list to the adapter on the UI thread.
 */
package com.wellaza.grounznewyork.routes.detail.timetable.flow

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.GoogleDirectionResultFragment
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class BusTripFlowActivity : GrounzActivity() {
    companion object {
        val TAG = "BusTripFlowActivity"
    }

    private var recyclerView: RecyclerView? = null
    private var adapter: BusTripFlowAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_trip_flow)
        topFragment = supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment?
        topFragment!!.setBackButton()

        recyclerView = findViewById<View>(R.id.BodyList) as RecyclerView
        adapter = BusTripFlowAdapter(this)
        recyclerView!!.setAdapter(adapter)
        // The item and busImage extras are both required; if either is missing, its non-null cast
        // throws.
        val item = intent.getSerializableExtra("item") as HashMap<Any, Any?>
        IdLog.d(TAG, "bus trip data: $item")

        var lineMark = findViewById<ImageView>(R.id.LineMark)
        lineMark.setImageBitmap(intent.getParcelableExtra<Parcelable>("busImage") as Bitmap)
        var headsignText = findViewById<TextView>(R.id.headsignText)
        headsignText.setText(MapUtil.getString(item, "tripHeadsign"))

        DialogManager.showProgressDialog(this, null, getString(R.string.loading), true)
        ThreadPoolManager.run {
            try {
                // Positional specifiers put the second argument, the encoded route id, in the path
                // and the first, the service key, in the query. URLEncoder turns spaces into plus
                // signs, which are swapped for %20 because the id sits in a path segment, so "A B"
                // becomes "A%20B".
                val routeStopsUrl = String.format("https://bustime.mta.info/api/where/stops-for-route/%2\$s.xml?key=%1\$s",
                                GoogleDirectionResultFragment.Companion.serviceKey,
                                URLEncoder.encode(MapUtil.getString(item, "route_id"), "UTF-8").replace("+", "%20"))
                val routeStopsData = ConnectionUtil.requestDataXml(routeStopsUrl)
                val routeStopsList = MapUtil.getArrayList(routeStopsData, "stops")

                val tripDetailUrl = String.format("https://bustime.mta.info/api/where/trip-details/%2\$s.xml?key=%1\$s",
                        GoogleDirectionResultFragment.Companion.serviceKey,
                        URLEncoder.encode(MapUtil.getString(item, "tripId"), "UTF-8").replace("+", "%20"))
                val tripDetailData = ConnectionUtil.requestDataXml(tripDetailUrl)
                val tripStopTimeList = MapUtil.getArrayList(MapUtil.getMap(MapUtil.getMap(MapUtil.getMap(tripDetailData, "entry"), "schedule"), "stopTimes"), "tripStopTime")
                // Each stop time takes the capitalized name of the first route stop with the same
                // id; a stop time with no match gets no name key.
                for(time in tripStopTimeList) {
                    for(s in routeStopsList) {
                        if(MapUtil.getString(time, "stopId") == MapUtil.getString(s, "id")) {
                            time["name"] = NameUtil.capitalize(MapUtil.getString(s, "name"))
                            break
                        }
                    }
                }

                // The first stop time whose stopId equals the item's stop_id, ignoring case,
                // starts the shown list. With five stop times and a match at index 2, rows 2 to 4
                // are shown. With no match, the adapter's items are left as they were.
                for(i in 0..tripStopTimeList.size-1) {
                    if(MapUtil.getString(item, "stop_id").equals(MapUtil.getString(tripStopTimeList[i], "stopId"), true)) {
                        val newItems = ArrayList(tripStopTimeList.subList(i, tripStopTimeList.size))
                        UiThreadManager.runOnUiThread(Runnable { adapter!!.items = newItems })
                        break
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } finally {
                // Runs after success or any failure, so the list is refreshed and the dialog
                // closed even when a request throws.
                UiThreadManager.runOnUiThread(Runnable {
                    adapter!!.notifyDataSetChanged()
                    DialogManager.closeProgressDialog()
                })
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setCloseActivityBackAnimation()
    }
}
