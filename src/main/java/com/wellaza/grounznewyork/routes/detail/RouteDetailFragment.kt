package com.wellaza.grounznewyork.routes.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.CalculateRoute as RouteCalculator
import com.wellaza.grounznewyork.routes.detail.timetable.TimeTableActivity
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Route detail of a route found by the local finder (CalculateRoute) between stops rows of the
 * app database. Rows are built by setList from the finder's distanceRoute links.
 */
class RouteDetailFragment : GrounzFragment(), GoogleDirectionResultAdapter.OnTimeTableListener {

    companion object {
        val TAG = "RouteDetailFragment"

        fun newInstance(from: HashMap<Any, Any?>, to: HashMap<Any, Any?>): RouteDetailFragment {
            val fragment = RouteDetailFragment()
            val bundle = Bundle()
            bundle.putSerializable("from", from)
            bundle.putSerializable("to", to)
            fragment.arguments = bundle
            return fragment
        }

        fun newInstance(from: HashMap<Any, Any?>, via: HashMap<Any, Any?>, to: HashMap<Any, Any?>): RouteDetailFragment {
            val fragment = newInstance(from, to)
            fragment.arguments!!.putSerializable("via", via)
            return fragment
        }
    }

    override val layoutResource = R.layout.fragment_route_detail

    lateinit var list: GrounzRecyclerView
    var adapter: RouteDetailAdapter? = null
    // The detail row of the ride whose timetable is open; while a route is found, the last row
    // that RouteDetailCompletionHandler keeps before it appends the new route. 0 means the whole
    // route is recalculated.
    var changeIndex = 0

    private var from = HashMap<Any, Any?>()
    private var to = HashMap<Any, Any?>()
    private var via: HashMap<Any, Any?>? = null
    // The handler drops the "from" row of a new route, so this row stays at the top and setList
    // refreshes it when the whole route is recalculated.
    private val fromRow = HashMap<Any, Any>()
    private var date: Date? = null
    private var isDeparture = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            from = it.getSerializable("from") as HashMap<Any, Any?>
            to = it.getSerializable("to") as HashMap<Any, Any?>
            via = it.getSerializable("via") as HashMap<Any, Any?>?
        }
    }

    override fun Initialize(view: View) {
        list = view.findViewById(R.id.route_detail_list)
        adapter = RouteDetailAdapter(requireContext(), this, this)
        list.adapter = adapter
        view.findViewById<View>(R.id.route_detail_more_trips).setOnClickListener { openMoreTrips() }

        CalculateRoute(null, true)
    }

    fun getFromMap(): HashMap<Any, Any?> = from

    fun getToMap(): HashMap<Any, Any?> = to

    // An empty map hides the via stop in the header.
    fun getViaMap(): HashMap<Any, Any?> = via ?: HashMap()

    /**
     * Recalculates the whole route leaving at date (arriving by date when isDeparture is false); a
     * null date means now.
     */
    fun CalculateRoute(date: Date?, isDeparture: Boolean) {
        this.date = date
        this.isDeparture = isDeparture
        changeIndex = 0
        adapter!!.setCalculating(true)
        adapter!!.items.clear()
        fromRow["type"] = "from"
        adapter!!.items.add(fromRow)
        adapter!!.notifyDataSetChanged()

        DialogManager.showProgressDialog(activity, null, getString(R.string.loading), true)
        val handler = RouteDetailCompletionHandler(this)
        if (isDeparture) RouteCalculator().calculateRoute(from, via, to, date, handler)
        else RouteCalculator().reverseCalculateRoute(from, via, to, date, handler)
    }

    /**
     * Turns the finder's links (Station, train, boat, walk, transfer) into the adapter's rows:
     * from, start/detail/end for each ride, walk, transfer, via and to. Times are the finder's
     * seconds (since midnight plus one day).
     */
    fun setList(route: ArrayList<HashMap<Any, Any>>): ArrayList<HashMap<Any, Any>> {
        val context = requireContext()
        // The arrive-by search (its Station link comes last) keeps each leg's end under code and
        // its start under next_code.
        val reversed = route.size > 1 && route.last()["type"] == "Station" && route.first()["type"] != "Station"
        val iconSize = getDimen(R.dimen.from_bullet_size)
        val rows = ArrayList<HashMap<Any, Any>>()

        // The start time is the first ride's boarding time less the walks before it, or the
        // first Station link's time when there is no ride.
        var time = 0
        var before = 0
        for (link in route) {
            val type = MapUtil.getString(link, "type")
            if (type == "train" || (type == "boat" && link.containsKey("departure_time"))) {
                time = board(link, 0) - before
                break
            }
            before += legDuration(link)
        }
        if (time == 0) {
            time = route.firstOrNull { it.containsKey("arrival_time") }?.let { MapUtil.getInt(it, "arrival_time") } ?: 0
        }

        val first = hashMapOf<Any, Any>("type" to "from", "time" to TimeUtil.getTimeText(time), "arrival_time" to time, "departure_time" to time)
        rows.add(first)
        if (changeIndex == 0) fromRow.putAll(first)

        for ((index, leg) in route.withIndex()) {
            val link = if (!reversed || leg["type"] == "Station") leg else HashMap(leg).also { it["code"] = leg["next_code"]!!; it["next_code"] = leg["code"]!! }
            val type = MapUtil.getString(link, "type")
            when (type) {
                "Station", "RevStation" -> {
                    // A pseudo start link inside the route marks the via stop of a joined route.
                    if (index > 0 && index < route.size - 1) {
                        if (isDeparture) time = Math.max(time, MapUtil.getInt(link, "arrival_time"))
                        rows.add(hashMapOf("type" to "via", "time" to TimeUtil.getTimeText(time), "arrival_time" to time, "departure_time" to time))
                    }
                }
                "walk", "transfer" -> {
                    val duration = legDuration(link)
                    val row = copy(link)
                    row["duration"] = duration
                    row["time"] = TimeUtil.getTimeText(time + duration)
                    if (type == "walk") {
                        row["icon"] = SVGUtil.getBitmapFromSVG(context, R.raw.walk_bullet, iconSize)!!
                        row["take"] = getString(R.string.walk_string, "(" + TimeUtil.getDurationSecond(context, duration) + ")")
                    } else {
                        row["icon"] = SVGUtil.getBitmapFromSVG(context, R.raw.transfer_bullet, iconSize)!!
                        row["take"] = getString(R.string.transfer_string, "(" + TimeUtil.getDurationSecond(context, duration) + ")")
                    }
                    rows.add(row)
                    time += duration
                }
                "train", "boat" -> {
                    val boardTime = board(link, time)
                    val alightTime = if (type == "train") Math.max(MapUtil.getInt(link, "arrival_time"), MapUtil.getInt(link, "departure_time"))
                            else boardTime + MapUtil.getInt(link, "distance")
                    val vehicleType = if (type == "train") "train" else "boat"
                    val routeId = MapUtil.getString(link, "route_id")
                    val code = MapUtil.getString(link, "code")
                    val nextCode = MapUtil.getString(link, "next_code")

                    val start = copy(link)
                    start["type"] = "start"
                    start["vehicle_type"] = vehicleType
                    start["stop_id"] = code
                    start["time"] = TimeUtil.getTimeText(boardTime)
                    if (type == "train") {
                        LineUtil.normalLineImage[routeId.lowercase(Locale.ROOT)]?.let { start["icon"] = it }
                        start["stop_name"] = LineUtil.getStopIdToStopName(code)
                    } else {
                        start["departure_time"] = boardTime
                        start["icon"] = SVGUtil.getBitmapFromSVG(context, R.raw.line_ferry, iconSize)!!
                        start["stop_name"] = getString(if (code == "WFR") R.string.whitehall_terminal else R.string.st_george_terminal)
                    }
                    rows.add(start)

                    // The detail row carries the timetable button (nextTrips).
                    val detail = HashMap(start)
                    detail["type"] = "detail"
                    detail.remove("icon")
                    detail["stop_name"] = if (type == "train") String.format(Locale.US, "%s (%d stops)", routeId, MapUtil.getInt(link, "steps"))
                            else getString(R.string.ferry_string, getString(if (code == "WFR") R.string.st_george_terminal else R.string.whitehall_terminal))
                    detail["nextTrips"] = arrayListOf(copy(link))
                    rows.add(detail)

                    val end = HashMap(start)
                    end["type"] = "end"
                    end.remove("icon")
                    end["code"] = nextCode
                    end["stop_id"] = nextCode
                    end["time"] = TimeUtil.getTimeText(alightTime)
                    end["stop_name"] = if (type == "train") LineUtil.getStopIdToStopName(nextCode)
                            else getString(if (code == "WFR") R.string.st_george_terminal else R.string.whitehall_terminal)
                    rows.add(end)

                    time = alightTime
                }
            }
        }

        rows.add(hashMapOf("type" to "to", "time" to TimeUtil.getTimeText(time), "destinationTime" to time,
                "stop_name" to MapUtil.getString(to, "stop_name")))
        return rows
    }

    /**
     * Shows the route's times in the top bar and stops the refresh animation.
     */
    fun setTotalTimeInformation() {
        adapter?.setCalculating(false)
        val items = adapter?.items ?: return
        val last = items.lastOrNull { MapUtil.getString(it, "type") == "to" }
        val topFragment = (activity as GrounzActivity?)?.topFragment ?: return
        if (last == null || items.isEmpty()) {
            topFragment.setSubTitle("")
            return
        }
        val start = MapUtil.getInt(items[0], "arrival_time")
        val end = MapUtil.getInt(last, "destinationTime")
        topFragment.setSubTitle(String.format("%s - %s (%s)", TimeUtil.getTimeText(start), TimeUtil.getTimeText(end),
                TimeUtil.getDurationSecond(requireContext(), Math.abs(end - start))))
    }

    override fun openTimeTable(type: String, item: HashMap<Any, Any>, position: Int) {
        changeIndex = position
        val intent = Intent(activity, TimeTableActivity::class.java)
        val direction = MapUtil.getString(item, "direction")
        if (type == "boat") {
            intent.action = "FERRY"
            intent.putExtra("stop_id", if (MapUtil.getString(item, "code") == "WFR") "140" else "S31")
            intent.putExtra("departure_time", MapUtil.getInt(item, "departure_time").toString())
            intent.putExtra("dayType", DateUtil.getWeekDayString(date ?: Date()))
        } else {
            intent.action = "SUBWAY"
            intent.putExtra("departure_stop_id", MapUtil.getString(item, "code") + direction)
            intent.putExtra("arrival_stop_id", MapUtil.getString(item, "next_code") + direction)
            intent.putExtra("trip_id", MapUtil.getString(item, "trip_id"))
            intent.putExtra("arrival_time", Math.min(MapUtil.getInt(item, "arrival_time"), MapUtil.getInt(item, "departure_time")) % 86400)
        }
        intent.putExtra("title", MapUtil.getString(getRowBefore(position), "stop_name"))
        startActivityForResult(intent, GrounzActivity.REQUEST_TIME_TABLE_ACTIVITY)
        (activity as GrounzActivity).setStartActivityBackAnimation()
    }

    override fun openSelectTime(time: String, epochSeconds: Long, is_departure_time: Boolean) {
        val dialog = SelectTimeDialog.newInstance(time, epochSeconds, is_departure_time)
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, SelectTimeDialog.TAG)
    }

    /**
     * More trips after this one, over the same stops.
     */
    fun openMoreTrips() {
        val intent = Intent(activity, MoreTripsActivity::class.java)
        intent.putExtra("from", from)
        intent.putExtra("to", to)
        via?.let { intent.putExtra("via", it) }
        // More trips are arrive-by searches, from the shown route's arrival on.
        val at = adapter!!.items.lastOrNull { MapUtil.getString(it, "type") == "to" }?.let { dayAt(MapUtil.getInt(it, "destinationTime")) }
        intent.putExtra("date", (at ?: date ?: Date()).time)
        intent.putExtra("is_departure_time", isDeparture)
        startActivityForResult(intent, 5)
        (activity as GrounzActivity).setStartActivityBackAnimation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && data?.action == "change_schedule") changeSchedule(data)
        // A trip chosen in more trips ({"route": a CalculateRoute result}) replaces the rows.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("route")) {
            val route = data.getSerializableExtra("route") as HashMap<Any, Any>
            changeIndex = 0
            val rows = setList(MapUtil.getArrayList(route, "distanceRoute"))
            rows.removeAt(0)
            adapter!!.items.clear()
            adapter!!.items.add(fromRow)
            adapter!!.items.addAll(rows)
            adapter!!.notifyDataSetChanged()
            setTotalTimeInformation()
        }
    }

    /**
     * A trip picked in the timetable replaces the ride whose detail row is at changeIndex; the rest
     * of the route is found again from the ride's arrival stop at its new arrival time.
     */
    private fun changeSchedule(data: Intent) {
        val items = adapter!!.items
        val detail = items.getOrNull(changeIndex) ?: return
        val endIndex = (changeIndex until items.size).firstOrNull { MapUtil.getString(items[it], "type") == "end" } ?: return
        val boat = MapUtil.getString(detail, "vehicle_type") == "boat"
        val board = if (boat) MapUtil.getInt(detail, "departure_time") else Math.min(MapUtil.getInt(detail, "arrival_time"), MapUtil.getInt(detail, "departure_time"))
        // The timetable gives seconds since midnight, the route's times are a day or more on: the
        // shift is taken within half a day either way, so a pick past midnight moves forward.
        val delta = Math.floorMod(data.getIntExtra("arrival_time", 0) - board + 43200, 86400) - 43200
        // Before the route's first ride, its start moves with the ride.
        val first = items.subList(0, changeIndex - 1).none { MapUtil.getString(it, "type") == "start" }
        for (row in items.subList(if (first) 0 else changeIndex - 1, endIndex + 1)) {
            for (key in arrayOf("arrival_time", "departure_time")) if (row.containsKey(key)) row[key] = MapUtil.getInt(row, key) + delta
            data.getStringExtra("trip_id")?.let { if (row.containsKey("trip_id")) row["trip_id"] = it }
        }
        val arrival = if (boat) board + delta + MapUtil.getInt(detail, "distance") else Math.max(MapUtil.getInt(detail, "arrival_time"), MapUtil.getInt(detail, "departure_time"))
        var time = if (first) MapUtil.getInt(items[0], "arrival_time") else board + delta
        for (index in (if (first) 0 else changeIndex - 1) until changeIndex) {
            time += items[index]["duration"] as Int? ?: 0
            items[index]["time"] = TimeUtil.getTimeText(time)
        }
        detail["time"] = TimeUtil.getTimeText(board + delta)
        items[endIndex]["time"] = TimeUtil.getTimeText(arrival)

        // After a ferry, the walk from its pier stays and the rest starts at the station it
        // reaches, when it gets there; a pier with no walk after it belongs to its terminal.
        val pierWalk = items.getOrNull(endIndex + 1)?.takeIf { boat && MapUtil.getString(it, "type") == "walk" }
        val ready = arrival + (pierWalk?.let { MapUtil.getInt(it, "duration") } ?: 0)
        pierWalk?.set("time", TimeUtil.getTimeText(ready))
        val code = pierWalk?.let { MapUtil.getString(it, "next_code") }
            ?: MapUtil.getString(items[endIndex], "code").let { if (it == "WFR") "140" else if (it == "SFR") "S31" else it }
        val stop = HashMap<Any, Any?>()
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "select * from stops where stop_id = ?", arrayOf(code), stop)
        val viaLeft = items.subList(endIndex, items.size).any { MapUtil.getString(it, "type") == "via" }
        changeIndex = if (pierWalk != null) endIndex + 1 else endIndex
        adapter!!.setCalculating(true)
        adapter!!.notifyDataSetChanged()
        DialogManager.showProgressDialog(activity, null, getString(R.string.loading), true)
        RouteCalculator().calculateRoute(stop, if (viaLeft) via else null, to, dayAt(ready), RouteDetailCompletionHandler(this))
    }

    /** The route's day (today when it has none) at a time of the route, in its seconds. */
    private fun dayAt(seconds: Int): Date {
        val calc = DateUtil.getSystemCalendar()
        calc.time = date ?: Date()
        calc[Calendar.HOUR_OF_DAY] = seconds % 86400 / 3600
        calc[Calendar.MINUTE] = seconds / 60 % 60
        calc[Calendar.SECOND] = seconds % 60
        calc.add(Calendar.DATE, seconds / 86400 - 1)
        return calc.time
    }

    // The adapter passes data positions; the start row precedes the detail row.
    private fun getRowBefore(position: Int): HashMap<Any, Any>? = adapter!!.items.getOrNull(position - 1)

    private fun board(link: HashMap<Any, Any>, time: Int): Int =
            if (MapUtil.getString(link, "type") == "train") Math.min(MapUtil.getInt(link, "arrival_time"), MapUtil.getInt(link, "departure_time"))
            else if (link.containsKey("departure_time")) MapUtil.getInt(link, "departure_time") else time

    // Walks take their duration; transfers keep their minimum transfer time under distance.
    private fun legDuration(link: HashMap<Any, Any>): Int = when (MapUtil.getString(link, "type")) {
        "walk" -> MapUtil.getInt(link, "duration")
        "transfer" -> MapUtil.getInt(link, "distance")
        else -> 0
    }

    private fun copy(link: HashMap<Any, Any>): HashMap<Any, Any> {
        val row = HashMap<Any, Any>()
        for ((key, value) in link) if (value != null) row[key] = value
        return row
    }
}
