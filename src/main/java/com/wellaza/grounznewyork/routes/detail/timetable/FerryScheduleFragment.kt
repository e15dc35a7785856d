/*
 * Loads the ferry departures for one stop and day type from the bundled database, reorders them
 * around the current time and hands them to FerryScheduleAdapter. Initialize builds the adapter,
 * then runs the query on a worker thread and posts the finished list back to the UI thread.
 * Tapping a current or later row calls clickSchedule, which returns the chosen stop and time to
 * the calling activity as its result and closes that activity.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import java.util.Collections

internal class FerryScheduleFragment: GrounzFragment(), OnTripListener {

    companion object {
        val TAG: String = "FerryScheduleFragment"

        fun newInstance(bundle: Bundle): FerryScheduleFragment {
            val fragment = FerryScheduleFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_bus_schedule
    }

    override fun clickTrip(item: HashMap<Any, Any>) {
    }

    /**
     * The result intent carries the stop_id, and it carries the row's departure_time under the
     * arrival_time key. lat and lon are copied only when the arguments hold a lat key.
     */
    override fun clickSchedule(item: HashMap<Any, Any>) {
        if(activity != null) {
            val intent = Intent()
            intent.action = "change_schedule"
            intent.putExtra("schedule_type", "FERRY")
            intent.putExtra("stop_id", MapUtil.getString(item, "stop_id"))
            intent.putExtra("arrival_time", MapUtil.getInt(item, "departure_time"))
            if(arguments != null) {
                if (arguments!!.containsKey("lat")) {
                    intent.putExtra("lat", arguments!!.getDouble("lat"))
                    intent.putExtra("lon", arguments!!.getDouble("lon"))
                }
            }
            activity!!.setResult(Activity.RESULT_OK, intent)
            activity!!.finish()

            if(activity != null) {
                (activity as GrounzActivity).setCloseActivityBackAnimation()
            }
        }
    }

    private var adapter: FerryScheduleAdapter? = null

    override fun Initialize(view: View) {
        val extras = arguments ?: return

        // The departure time arrives as a string of seconds and is parsed with toInt, so a
        // non-numeric value throws here.
        val currentDepartureTime = extras.getString("departure_time", "0").toInt()

        recyclerView = view.findViewById(R.id.list)
        adapter = FerryScheduleAdapter(requireContext(), currentDepartureTime, this@FerryScheduleFragment)
        recyclerView.adapter = adapter

        ThreadPoolManager.run {
            val datas: ArrayList<HashMap<Any, Any>> = ArrayList()
            var sqlQuery: String

            // On Mondays the query gains an extra monday = 0 condition, and on other days it adds
            // nothing.
            val addWhere = if(DateUtil.getDayOfWeek(null).equals("monday", true)) {
                " and monday = 0"
            } else {
                ""
            }
            // Above 86400 the current time lies past midnight, so every fetched departure_time is
            // raised by 86400 to compare on the same scale. Quotes in dayType and stop_id are
            // doubled so they stay inside the SQL literals.
            sqlQuery = if(currentDepartureTime > 86400) {
                String.format("select *, (departure_time+86400) as departure_time from ferries where day_type = '%1\$s' and stop_id = '%2\$s'%3\$s " +
                        " order by departure_time asc",
                        extras.getString("dayType")?.replace("'", "''"), extras.getString("stop_id")?.replace("'", "''"), addWhere)
            } else {
                String.format("select * from ferries where day_type = '%1\$s' and stop_id = '%2\$s'%3\$s " +
                        " order by departure_time asc",
                        extras.getString("dayType")?.replace("'", "''"), extras.getString("stop_id")?.replace("'", "''"), addWhere)
            }

            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sqlQuery, datas)

            val results = StringBuilder()
            datas.forEach {
                if(results.isNotEmpty()) {
                    results.append(", ")
                }
                results.append(TimeUtil.getTimeText(MapUtil.getInt(it, "departure_time")))
                results.append("(")
                results.append(MapUtil.getInt(it, "departure_time"))
                results.append(")")
            }

            IdLog.d(TAG, "getData ferry schedule ${TimeUtil.getTimeText(currentDepartureTime)}(${currentDepartureTime})" +
                    "\n$sqlQuery" +
                    "\nresults: $results")

            // Departures more than two hours ago move to the next day; the list then starts at the first remaining one
            for(i in 0 until datas.size) {
                // With now at 36000 the cutoff is 28800. Rows 21600, 25200 and 30000 become
                // 108000, 111600 and 30000, and rotating by -2 yields 30000, 108000, 111600. If no
                // row reaches the cutoff, every row is shifted but the order is kept.
                if(MapUtil.getInt(datas[i], "departure_time") >= currentDepartureTime - 2 * 60 * 60) {
                    Collections.rotate(datas, -i)
                    break
                }
                else {
                    datas[i]["departure_time"] = MapUtil.getInt(datas[i], "departure_time") + 86400
                }
            }

            // Drop departures four hours or more ahead
            for(i in 0 until datas.size) {
                // The list is in ascending order at this point, so the first row at or past the
                // limit ends it. With now at 36000 the limit is 50400, so 108000 and every later
                // row are cleared.
                if(MapUtil.getInt(datas[i], "departure_time") >= currentDepartureTime + 4 * 60 * 60) {
                    datas.subList(i, datas.size).clear()
                    break
                }
            }

            // The items are set and refreshed on the UI thread.
            UiThreadManager.runOnUiThread {
                adapter!!.items = datas
                adapter!!.notifyDataSetChanged()
            }
        }
    }
}
