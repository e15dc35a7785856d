/*
 * Loads the subway timetable between a departure and an arrival stop from the New York database on
 * a background thread. It then reorders the rows so the list starts at the next departure and
 * shows them through SubwayScheduleAdapter. As the adapter's OnTripListener, it handles taps: a
 * row returns the chosen trip to the host activity as a "change_schedule" result, while the flow
 * button opens RealFlowActivity. Initialize creates the adapter that the background job later
 * fills on the UI thread.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.scheduled.realtime.realflow.RealFlowActivity
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import java.io.Serializable
import java.util.Collections
import java.util.Locale

class SubwayScheduleFragment : GrounzFragment(), OnTripListener {
    companion object {
        private val TAG: String = SubwayScheduleFragment::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }

        fun newInstance(extras: Bundle) : SubwayScheduleFragment {
            val fragment = SubwayScheduleFragment()

            fragment.arguments = extras
            return fragment
        }
    }



    /**
     * Set in Initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter : SubwayScheduleAdapter

    override fun Initialize(view: View) {
        val extras = arguments

        val lineMarkSize = resources.getDimensionPixelSize(R.dimen.linemark_small_size)

        // Both bullets are scaled to the small line-mark size; the !! makes Initialize throw if
        // SVGUtil returns null.
        val realtimeSign = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.realtime_bullet, lineMarkSize)!!
        val scheduledSign = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.scheduled_bullet, lineMarkSize)!!

        recyclerView = view.findViewById<GrounzRecyclerView>(R.id.resultList)

        adapter = SubwayScheduleAdapter(requireContext(), realtimeSign, scheduledSign, this)
        recyclerView.adapter = adapter

        view.findViewById<ImageView>(R.id.LineMarks1).setImageBitmap(realtimeSign)
        view.findViewById<ImageView>(R.id.LineMarks2).setImageBitmap(scheduledSign)

        // The dialog is closed in the UI-thread block once the rows are set.
        DialogManager.showProgressDialog(activity, null, getString(R.string.loading), true)
        ThreadPoolManager.run {
            val result = ArrayList<HashMap<Any, Any>>()
            // Both queries self-join stop_times on trip_id, keeping a row only when the same trip
            // stops at the departure stop before the arrival stop. Rows are sorted by the
            // departure-stop arrival_time. With a trip_id argument, the day type comes from that
            // trip's stop_times; otherwise the dayType argument is used.
            val query = if (extras!!.containsKey("trip_id"))
                java.lang.String.format(Locale.ENGLISH, "SELECT A.*, B.stop_sequence, (select trip_headsign from trips where trip_id = A.trip_id) as trip_headsign, 'S' as type FROM stop_times A  inner join stop_times B on A.trip_id = B.trip_id where A.stop_id = '%1\$s' and B.stop_id = '%2\$s' and A.stop_sequence < B.stop_sequence and A.day_type = (select day_type from stop_times where trip_id = '%3\$s') order by A.arrival_time asc", escapeSqlValue(extras.getString("departure_stop_id")), escapeSqlValue(extras.getString("arrival_stop_id")), escapeSqlValue(extras.getString("trip_id")))
            else
                java.lang.String.format(Locale.ENGLISH, "SELECT A.*, B.stop_sequence, (select trip_headsign from trips where trip_id = A.trip_id) as trip_headsign, 'S' as type FROM stop_times A  inner join stop_times B on A.trip_id = B.trip_id where A.stop_id = '%1\$s' and B.stop_id = '%2\$s' and A.stop_sequence < B.stop_sequence and A.day_type = '%3\$s' order by A.arrival_time asc", escapeSqlValue(extras.getString("departure_stop_id")), escapeSqlValue(extras.getString("arrival_stop_id")), escapeSqlValue(extras.getString("dayType")))
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, result)

            // Example: sorted times [300, 420, 540, 660] with arrivalTime 500 find i = 2. Rotating
            // by -2 gives [540, 660, 300, 420], so later departures come first and earlier ones
            // wrap to the end. If arrivalTime is missing it defaults to 0, i is 0 and the order
            // stays sorted. An empty result skips the loop.
            val arrivalTime = extras.getInt("arrival_time", 0)
            for(i in 0..result.size - 1) {
                val item = result[i]

                if(MapUtil.getInt(item, "arrival_time") >= arrivalTime) {
                    Collections.rotate(result, -1 * i)
                    break
                }
            }

            // The debug dump joins times with tabs and flushes every ten entries, so 23 rows print
            // as lines of 10, 10 and 3.
            if(IdLog.getLoggingLevel() <= android.util.Log.DEBUG) {
                IdLog.d(TAG, "getData next trip ${TimeUtil.getTimeText(arrivalTime)}(${arrivalTime})\n${query}\nresult: ")

                var log = StringBuilder()
                for ((index, item) in result.withIndex()) {
                    if(log.length > 0) log.append("\t")
                    log.append(TimeUtil.getTimeText(MapUtil.getInt(item, "arrival_time")))
                    log.append("(")
                    log.append(MapUtil.getInt(item, "arrival_time"))
                    log.append(")")

                    if((index + 1) % 10 == 0 || (index + 1) == result.size) {
                        IdLog.d(TAG, "\t" + log)
                        if ((index + 1) != result.size)
                            log = StringBuilder()
                    }
                }
            }

            // Items are replaced and the adapter refreshed inside the UI-thread post.
            UiThreadManager.runOnUiThread {
                adapter.items = result
                adapter.notifyDataSetChanged()

                DialogManager.closeAllProgressDialog()
            }
        }
    }

    /**
     * Builds the result from the tapped row plus the stop and location arguments, then finishes
     * the host activity; it does nothing once the fragment is detached.
     */
    override fun clickSchedule(item: HashMap<Any, Any>) {
        if(activity != null) {
            val result = Intent()
            result.action = "change_schedule"
            result.putExtra("schedule_type", "SUBWAY")

            var stopId = MapUtil.getString(item, "stop_id")
            // A trailing N or S is removed, so "127N" is sent as "127"; other ids pass unchanged.
            if (stopId.endsWith("N") || stopId.endsWith("S"))
                stopId = stopId.substring(0, stopId.length - 1)

            result.putExtra("stop_id", stopId)
            result.putExtra("route_id", MapUtil.getString(item, "route_id"))
            result.putExtra("arrival_time", MapUtil.getInt(item, "arrival_time"))
            result.putExtra("trip_id", MapUtil.getString(item, "trip_id"))
            arguments?.let {
                if(it.containsKey("departure_stop_id"))
                    result.putExtra("departure_stop_id", it.getString("departure_stop_id"))

                if(it.containsKey("arrival_stop_id"))
                    result.putExtra("arrival_stop_id", it.getString("arrival_stop_id"))

                // lon is copied whenever lat is present; Bundle.getDouble gives 0.0 if lon itself
                // was not supplied.
                if(it.containsKey("lat")){
                    result.putExtra("lat", it.getDouble("lat"))
                    result.putExtra("lon", it.getDouble("lon"))
                }
            }

            activity!!.setResult(Activity.RESULT_OK, result)
            activity!!.finish()

            if(activity != null)
                (activity as GrounzActivity).setCloseActivityBackAnimation()
        }
    }

    override fun clickTrip(item: HashMap<Any, Any>) {
        val intent = Intent(context, RealFlowActivity::class.java)
        // HashMap is Serializable, so the whole row travels as one "item" extra.
        intent.putExtra("item", item as Serializable)
        startActivity(intent)

        if(activity != null)
            (activity as GrounzActivity).setStartActivityBackAnimation()
    }

    /**
     * Rewrites ArrayList.toString into a quoted list: ["A", "B"] prints as [A, B] and becomes
     * ('A','B').
     */
    private fun ArrayToStringForSqlQuery(array: ArrayList<String>) : String {
        return array.toString().replace("[", "('").replace("]", "')").replace(", ", "','")
    }

    // Doubles single quotes so a value can't break out of its SQL string literal
    private fun escapeSqlValue(value: String?): String? = value?.replace("'", "''")

    /**
     * Initialize looks up resultList, LineMarks1 and LineMarks2 in this layout, so they must exist
     * there.
     */
    override val layoutResource: Int get() {
        return R.layout.fragment_subway_schedule
    }
}
