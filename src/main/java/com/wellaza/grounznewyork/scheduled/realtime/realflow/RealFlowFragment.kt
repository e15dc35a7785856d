/*
 * Shows the ordered stops of one trip, with up to three later ferry departures appended when the
 * trip's last stop matches certain stop ids. onCreate reads the trip item and stop rows from the
 * arguments. Initialize sets the title, line image and headsign, then builds the rows on a pool
 * thread. It hands those rows to RealFlowAdapter on the UI thread. Rows come from the stop_times
 * table when the item's type is "S", and otherwise from the item's own "flow" list.
 */
package com.wellaza.grounznewyork.scheduled.realtime.realflow

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import java.util.Locale

class RealFlowFragment : GrounzFragment() {
    /**
     * Stop rows from the arguments; only the first row is read, and only for the title and
     * subtitle.
     */
    private var data: ArrayList<HashMap<Any, Any?>>? = null

    private lateinit var adapter: RealFlowAdapter

    var list: RecyclerView? = null

    /**
     * Trip being shown. Initialize requires it and reads trip_id, type, route_id and trip_headsign
     * from it, plus arrival_time or flow depending on type.
     */
    private var item: HashMap<Any, Any?>? = null

    companion object {

        val TAG = this.javaClass.simpleName

        fun newInstance(bundle: Bundle): RealFlowFragment {
            val fragment = RealFlowFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            if (containsKey("item")) {
                item = arguments?.getSerializable("item") as HashMap<Any, Any?>
            }
            if (containsKey("data")) {
                @Suppress("UNCHECKED_CAST")
                data = arguments?.getSerializable("data") as ArrayList<HashMap<Any, Any?>>
            }
        }

    }

    /**
     * When data is present, the hosting activity must be a GrounzActivity whose topFragment is
     * already set.
     */
    override fun Initialize(view: View) {
        val context: Context = requireActivity()
        adapter = RealFlowAdapter(context)
        list = view.findViewById(R.id.list)
        list!!.adapter = adapter

        val lineMark = view.findViewById<ImageView>(R.id.LineMark)
        val headSign = view.findViewById<TextView>(R.id.headsignText)
        data?.run {
            // When data is present it must be non-empty, because get(0) throws on an empty list.
            if (get(0).containsKey("stop_name")) {
                (context as GrounzActivity).topFragment!!.setTitle(get(0)["stop_name"] as String)
            }
            // Without cross_streets, the subtitle is set to an empty string.
            if (get(0).containsKey("cross_streets")) {
                (context as GrounzActivity).topFragment!!.setSubTitle(get(0)["cross_streets"] as String)
            } else {
                (context as GrounzActivity).topFragment!!.setSubTitle("")
            }
        }

        // route_id is lowercased with Locale.US before the image lookup, and a missing route_id
        // throws on the !! operator.
        lineMark.setImageBitmap(LineUtil.normalLineImage[MapUtil.getString(item, "route_id")!!.lowercase(Locale.US)])

        headSign.text = MapUtil.getString(item, "trip_headsign")

        // Rows are loaded only while the RecyclerView has no children yet.
        if (list?.childCount == 0) {
            ThreadPoolManager.run {
                // This local list shadows the list field, so every later use in this block means
                // the rows being built.
                var list = ArrayList<HashMap<Any, Any>>()

                val tripId = item!!["trip_id"].toString()
                IdLog.d(TAG, tripId)
                if (item!!["type"] == "S") {
                    // Only stops at or after the item's arrival_time are queried, in ascending
                    // order. For example, an arrival_time of 30000 returns the stops from 30000
                    // onward.
                    val time = item!!["arrival_time"] as Int
                    val query = String.format(
                        Locale.ENGLISH,
                        "select * from stop_times where trip_id = '%1\$s' and arrival_time >= %2\$d order by arrival_time asc",
                        tripId, time
                    )

                    DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, list)
                    IdLog.d(TAG, "$query:$list")
                } else {
                    // Other types copy the item's prebuilt flow list, which must be present.
                    list.addAll(MapUtil.getArrayList(item, "flow")!!)
                }

                // When no rows are found, the adapter is left untouched.
                if (list.isNotEmpty()) {
                    val routeId = MapUtil.getString((item!!), "route_id")
                    for (map in list) {
                        //등차의 route_id 삽입
                        map["route_id"] = routeId
                        // Every trip row is tagged TRAIN so the adapter picks the train layout.
                        map["viewType"] = RealFlowAdapter.TRAIN
                        if (!map.containsKey("monday")) {
                            // Rows without a "monday" flag get true only when today is a Monday.
                            map["monday"] = DateUtil.getDayOfWeek(null) == "monday"
                        }
                    }

                    // The ferry lookup depends only on the trip's last stop.
                    val lastItem = list.last()
                    IdLog.d(TAG, "last item : $lastItem")
                    // Only the first three characters of stop_id are compared, so stop_id must be
                    // at least three characters long.
                    val stopId = lastItem["stop_id"]!!.toString().substring(0, 3)
                    // stop 142 is handled as ferry stop 140
                    val ferryId = if (stopId == "142") "140" else stopId
                    if (ferryId == "140" || ferryId == "S31") {
                        val dayType = lastItem["day_type"]!!.toString()
                        // arrival_time is either an Int, as from stop_times, or a Long, which is
                        // converted by TimeUtil.changeMilliSecondToNormalSecond before it is
                        // compared with departure_time.
                        val departureTime = if (lastItem["arrival_time"] is Int) {
                            lastItem["arrival_time"] as Int
                        } else {
                            TimeUtil.changeMilliSecondToNormalSecond(list.last()["arrival_time"] as Long)
                        }
                        // The query fetches up to three ferries on the same day_type that depart
                        // strictly after departureTime. When the last row's monday flag is true,
                        // it keeps only rows with monday = 0.
                        val query = String.format(
                            Locale.ENGLISH,
                            "select * from ferries where stop_id = '%s' and day_type = '%s' and departure_time > %d %s order by departure_time asc limit 3",
                            ferryId,
                            dayType,
                            departureTime,
                            if (lastItem["monday"] as Boolean) "and monday = 0" else ""
                        )
                        val ferries = ArrayList<HashMap<Any, Any?>>()
                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, ferries)
                        IdLog.d(TAG, "add ferry information\n${query}\n$ferries")

                        if (ferries.isNotEmpty()) {
                            // Each departure time is followed by one space, so three ferries give
                            // three time texts, each with a trailing space.
                            val scheduleBuilder = StringBuilder()
                            for (ferry in ferries) {
                                scheduleBuilder.append("${TimeUtil.getTimeText(ferry["departure_time"] as Int)} ")
                            }
                            // The first row is the earliest departure, because the query orders by
                            // departure_time ascending.
                            val firstTime = ferries[0]["departure_time"] as Int

                            val ferryMap = HashMap<Any, Any>()
                            ferryMap["departure_time"] = TimeUtil.getTimeText(firstTime)
                            ferryMap["scheduled"] = scheduleBuilder.toString()
                            ferryMap["name"] = if (ferryId == "140") {
                                resources.getString(R.string.whitehall_terminal_ferry)
                            } else {
                                resources.getString(R.string.staten_island_ferry)
                            }
                            ferryMap["viewType"] = RealFlowAdapter.FERRY
                            ferryMap["is_transfer_to_airport"] = false

                            // The ferry row is appended after all trip rows, so it always displays
                            // last.
                            list.add(ferryMap)
                        }
                    }

                    // Items are set and the change notification runs on the UI thread.
                    UiThreadManager.runOnUiThread {
                        adapter.apply { items = list }
                        // notifyDataSetChanged redraws every row, because the whole item list is
                        // replaced at once.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * This layout must contain the list, LineMark and headsignText views that Initialize looks up.
     */
    override val layoutResource: Int
        get() = R.layout.fragment_real_flow
}
