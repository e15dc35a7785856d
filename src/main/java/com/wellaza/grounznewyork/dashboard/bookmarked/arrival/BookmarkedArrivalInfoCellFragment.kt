/*
 * Shows upcoming departures for one bookmarked stop, chosen by its index in the parent
 * BookmarkedArrivalInfoFragment list, in three fixed headsign and time rows. Each refresh runs
 * when the view is set up and whenever the page becomes visible. It first fills in station details
 * from the local database. Then, on a pool thread, it queries up to three timetable rows for the
 * next hour and publishes them through setNewData. For non-ferry stops, setRealTimeData then reads
 * a GTFS realtime feed, merges its trip updates with the timetable rows and publishes again. The
 * row list in scheduled is written by pool threads and read on the UI thread, so each publish
 * replaces the whole list instead of editing it.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.arrival

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.google.transit.realtime.GtfsRealtime
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.util.Locale
import kotlin.math.abs

class BookmarkedArrivalInfoCellFragment : GrounzFragment() {
    private lateinit var arrivalInfo: View
    private lateinit var noService: TextView
    private lateinit var stationName: TextView
    private lateinit var crossStreets: TextView
    private lateinit var distance: TextView
    private lateinit var lineMarks: LinearLayout

    /**
     * Three slots each; setNewData indexes 0 to 2, so the layout must supply exactly three
     * headsign and time pairs.
     */
    private lateinit var tripHeadsign: Array<TextView>
    private lateinit var arrivalTime: Array<TextView>

    /**
     * Index into the parent's bookmark list, read from the arguments written by newInstance.
     */
    private var position : Int = 0
    /**
     * Rows currently shown. Each map carries type ("S" for timetable, "R" for realtime),
     * trip_headsign, timeString and onTime, the columns returned by its query, and optionally
     * vehiclePosition.
     */
    var scheduled = arrayListOf<HashMap<Any, Any?>>()

    override val layoutResource: Int get() {
        return R.layout.fragment_bookmarked_arrival_info_cell
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without arguments, so instances must come from
        // newInstance.
        position = arguments!!.getInt(TAG_position)
    }

    companion object {
        val TAG = "BookmarkedArrivalInfoCellFragment"
        private const val TAG_position = "position"

        /**
         * Stores the position in the argument bundle, which Android keeps when it recreates the
         * fragment.
         */
        fun newInstance(position: Int): BookmarkedArrivalInfoCellFragment {
            val args = Bundle()
            args.putInt(TAG_position, position)
            val fragment = BookmarkedArrivalInfoCellFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun Initialize(view: View) {
        arrivalInfo = view.findViewById(R.id.arrival_info)

        stationName = view.findViewById(R.id.name)
        crossStreets = view.findViewById(R.id.sub_name)
        distance = view.findViewById(R.id.distance)
        lineMarks = view.findViewById(R.id.LineMarks)

        noService = view.findViewById(R.id.no_arrival)

        tripHeadsign = arrayOf(
            view.findViewById(R.id.trip_headsign_1),
            view.findViewById(R.id.trip_headsign_2),
            view.findViewById(R.id.trip_headsign_3)
        )
        arrivalTime = arrayOf(
            view.findViewById(R.id.arrival_time_1),
            view.findViewById(R.id.arrival_time_2),
            view.findViewById(R.id.arrival_time_3)
        )
        // Starts in the loading state; reset replaces it with rows, the no-service text, or the
        // error text if the bookmark is missing.
        arrivalInfo.visibility = View.GONE
        noService.visibility = View.VISIBLE
        noService.setTextColor(getColor(R.color.bookmarks_arrival_info_yes_service))
        noService.setText(R.string.loading)
        reset()
    }

    /**
     * When the page becomes visible the stop is refreshed; if this arrives before the view exists,
     * reset returns early and Initialize performs the first refresh.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            reset()
        }
    }

    fun reset() {
        // Both the parent (for the bookmark) and the view (for the widgets) are required; a call
        // before Initialize or after the view is destroyed does nothing.
        if (parentFragment == null || view == null) {
            return
        }
        IdLog.d(TAG, "position $position")
        // The cast throws if this fragment is hosted by any other parent type.
        val item = (parentFragment as BookmarkedArrivalInfoFragment).getItem(position)
        if (item != null) {
            val stopId = MapUtil.getString(item, "stop_id")
            if (!item.containsKey("stop_name") || !item.containsKey("pointx")) {
                // Direction suffixes (S/N) are not part of the stops table id
                val query = "select stop_name, cross_streets, pointx, pointy, stop_lat, stop_lon from stops where stop_id = '%s'".format(
                    if (stopId.endsWith("S") || stopId.endsWith("N")) stopId.substring(0, stopId.length - 1) else stopId
                )
                // The lookup writes its columns into the bookmark map itself, so later refreshes
                // skip it once stop_name and pointx are present. For example, stop id "R20N" is
                // looked up as "R20".
                DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, query, item)
            }
            // Two ferry terminal ids get fixed names with their labels swapped, so each shows the
            // other terminal as its subtitle.
            if (stopId == "140") {
                stationName.setText(R.string.whitehall_terminal_ferry)
                crossStreets.setText(R.string.staten_island_ferry)
            } else if (stopId == "S31") {
                stationName.setText(R.string.staten_island_ferry)
                crossStreets.setText(R.string.whitehall_terminal_ferry)
            } else {
                stationName.setText(MapUtil.getString(item, "stop_name"))
                // Directional ids show North or South in place of cross streets.
                if (stopId.endsWith("S") || stopId.endsWith("N")) {
                    crossStreets.setText(if (stopId.endsWith("S")) R.string.south else R.string.north)
                } else {
                    crossStreets.setText(MapUtil.getString(item, "cross_streets"))
                }
            }

            // Line marks and distance are drawn from the bookmark map, which the lookup above may
            // just have filled.
            LineUtil.setLineMarksAtStopId(requireContext(), lineMarks, item)
            distance.text = getDistance(
                MapUtil.getdouble(item, "stop_lat"), MapUtil.getdouble(
                    item, "stop_lon"
                )
            )
            // Database and time work runs off the UI thread; anything touching views goes through
            // setNewData or UiThreadManager.
            ThreadPoolManager.run {
                // The query appends into a new list, so rows from earlier refreshes do not stack
                // and the shared list is only replaced, never changed in place.
                val scheduled = arrayListOf<HashMap<Any, Any?>>()
                // The value of times is compared with the database's departure and arrival seconds
                // and shifted by 86400, so it must be on the same scale.
                val times = TimeUtil.secondTime()
                // The ferry branch covers stop "140" and any id starting with "S31"; it never
                // calls setRealTimeData.
                if (stopId == "140" || stopId.startsWith(
                        "S31")
                ) {
                    // On Mondays the extra condition drops rows whose monday flag is set.
                    val exceptMondayString = if (DateUtil.getWeekDayString("").equals("monday", true)) " and monday = 0" else ""
                    // Selects up to three departures within 3600 seconds of now for today's
                    // day_type; when times exceeds 84600 the window starts at 0. For example,
                    // times 85000 queries 0 to 3600, and a departure of 1200 is then below times,
                    // becomes 87400 and shows a 2400-second countdown.
                    val query = """
                    select *, (case stop_id when '140' then 'Staten Island Ferry' else 'Whitehall Terminal' end) as trip_headsign, 'ferry' as route_id from ferries where stop_id = '%1${'$'}s' and day_type = '%2${'$'}s'%3${'$'}s and departure_time between %4${'$'}d and %4${'$'}d + 3600 limit 3
                """.trimIndent().format(
                        Locale.getDefault(),
                        stopId,
                        DateUtil.getWeekDayString(""),
                        exceptMondayString,
                        if (times <= 84600) times else 0
                    )
                    DatabaseUtil.getInstance()
                        .query(GrounzNewYork.NEWYORK_DB, query, scheduled)
                    IdLog.d(TAG, "getData Scheduled\n$query\n$scheduled")
                    for (i in scheduled) {
                        i["type"] = "S"
                        // Ferry rows are timed by departure_time rather than arrival_time.
                        var arrivalSeconds = MapUtil.getInt(i, "departure_time");
                        // Departures earlier than now belong to the next day
                        if (times > arrivalSeconds) {
                            arrivalSeconds += 86400
                        }
                        // With times 36000, a departure of 36030 gives 30 and is shown as arriving
                        // soon, while 36500 gives 500 and is shown as clock time plus countdown.
                        val arrivalMinusNow = abs(arrivalSeconds - times)
                        if (arrivalMinusNow > 60) {
                            i["timeString"] = TimeUtil.getTimeText(arrivalSeconds)
                            i["onTime"] = TimeUtil.getTimeCountdown(
                                requireContext(),
                                arrivalMinusNow
                            )
                        } else {
                            i["timeString"] = getString(R.string.arriving_soon)
                            i["onTime"] = getString(R.string.arriving_soon)
                        }
                    }
                    // Published before setNewData posts its UI work, so the UI renders this new
                    // list.
                    this.scheduled = scheduled
                    setNewData()
                } else {
                    // These stops are queried without a day_type filter and ordered by
                    // stop_headsign first, and the first row's stop_headsign replaces the
                    // cross-streets label.
                    if (stopId == "H03" || stopId == "G06" || stopId.startsWith(
                            "T")
                    ) {
                        val query = """
                    select a.trip_id, a.arrival_time, a.stop_id, a.route_id, a.stop_headsign, b.trip_headsign from stop_times a inner join trips b on a.trip_id = b.trip_id where a.stop_id = '%1${'$'}s' and (arrival_time between %2${'$'}d and %2${'$'}d + 3600 or arrival_time between %2${'$'}d + 86400 and %2${'$'}d + 86400 + 3600) order by stop_headsign, arrival_time asc limit 3
                """.trimIndent().format(Locale.ENGLISH, stopId, times)
                        DatabaseUtil.getInstance()
                            .query(GrounzNewYork.NEWYORK_DB, query, scheduled)
                        IdLog.d(TAG, "getData Scheduled\n$query\n$scheduled")
                        if (scheduled.isNotEmpty()) {
                            UiThreadManager.runOnUiThread {
                                // Label updates must run on the UI thread because this code is on
                                // a pool thread.
                                crossStreets.setText(MapUtil.getString(scheduled[0], "stop_headsign"))
                            }
                        }
                    } else {
                        // Matches today's service in the next hour, or the previous day's service
                        // whose times run past 86400 into the same hour. Rows are sorted by
                        // arrival time, three at most.
                        val query = """
                    select a.trip_id, a.arrival_time, a.stop_id, a.route_id, b.trip_headsign from stop_times a inner join trips b on a.trip_id = b.trip_id where a.stop_id = '%1${'$'}s' and ((day_type = '%3${'$'}s' and arrival_time between %2${'$'}d and %2${'$'}d + 3600) or (day_type = '%4${'$'}s' and arrival_time between %2${'$'}d + 86400 and %2${'$'}d + 86400 + 3600)) order by arrival_time asc limit 3
                    """.trimIndent().format(
                            Locale.ENGLISH,
                            stopId,
                            times,
                            DateUtil.getWeekDayString(""),
                            DateUtil.getBeforeWeekDayString(null)
                        )
                        DatabaseUtil.getInstance()
                            .query(GrounzNewYork.NEWYORK_DB, query, scheduled)
                        IdLog.d(TAG, "getData Scheduled\n$query\n$scheduled")
                    }
                    // Same countdown rules as the ferry rows, but timed by arrival_time.
                    for (i in scheduled) {
                        i["type"] = "S"
                        var arrivalSeconds = MapUtil.getInt(i, "arrival_time")
                        // Arrivals earlier than now belong to the next day
                        if (arrivalSeconds < times) {
                            arrivalSeconds += 86400
                        }
                        val arrivalMinusNow = abs(arrivalSeconds - times)
                        if (arrivalMinusNow > 60) {
                            i["timeString"] = TimeUtil.getTimeText(arrivalSeconds)
                            i["onTime"] = TimeUtil.getTimeCountdown(
                                requireContext(),
                                arrivalMinusNow
                            )
                        } else {
                            i["timeString"] = getString(R.string.arriving_soon)
                            i["onTime"] = getString(R.string.arriving_soon)
                        }
                    }
                    this.scheduled = scheduled
                    // setNewData runs first, so timetable rows appear even if the realtime fetch
                    // fails or finds nothing. setRealTimeData then reads the this.scheduled list
                    // just published.
                    setNewData()
                    setRealTimeData()
                }
            }
        } else {
            // A bookmark missing at this position shows the error text instead of loading forever.
            arrivalInfo.visibility = View.GONE
            noService.visibility = View.VISIBLE
            noService.setText(R.string.error)
        }
    }
    /**
     * On a pool thread, fetches the feed for the first route serving the stop and builds one "R"
     * row per matching trip in the coming hour. It merges in timetable rows for routes that have
     * no realtime row and republishes only when the feed yields at least one row.
     */
    fun setRealTimeData() {
        if (parentFragment == null) {
            return
        }
        val item = (parentFragment as BookmarkedArrivalInfoFragment).getItem(position)
        if (item != null) {
            ThreadPoolManager.run {
                // Stations sharing this stop id are cached in the bookmark map under "stations",
                // so only the first call computes them.
                val stops: ArrayList<HashMap<Any, Any>> = if (!item.containsKey("stations")) {
                    LineUtil.getRouteIdSameStopId(MapUtil.getString(item, "stop_id")).also {
                        item["stations"] = it
                    }
                } else {
                    MapUtil.getArrayList(item, "stations")
                }
                if (stops.isNotEmpty()) {
                    // Only the first station's route chooses the feed URL; an invalid URL or a
                    // null feed leaves the displayed rows unchanged.
                    val url = RealTimeConnector.getFeedUrl(
                        MapUtil.getString(stops[0], "route_id")
                    )
                    if (StringUtil.isValidString(url)) {
                        val e = RealTimeConnector.getGtfsRealTimeToTranslation(url)
                        if (e != null) {
                            val realTimeInfo = ArrayList<HashMap<Any, Any?>>()
                            // All realtime times are measured against the feed header timestamp,
                            // not the device clock.
                            val feedTimestamp = e.header.timestamp
                            IdLog.d(TAG, "Timestamp: ${TimeUtil.getTimeText(feedTimestamp)}")
                            val entityCount = e.entityCount
                            var i = 0
                            // Entities are read in feed order, so a vehicle entity can only
                            // annotate trips whose trip update was read earlier in the feed or in
                            // the same entity.
                            if (entityCount > i) {
                                do {
                                    val entity = e.getEntity(i)
                                    if (entity.hasTripUpdate()) {
                                        val tripUpdate = entity.tripUpdate
                                        if (tripUpdate.hasTrip()) {
                                            val trip = tripUpdate.trip
                                            var routeId = trip.routeId
                                            // Trips on routes not found in the bookmark's
                                            // route_ids are skipped entirely.
                                            if (hasRouteId(item, routeId)) {
                                                val numStopUpdate = tripUpdate.stopTimeUpdateCount
                                                if (numStopUpdate > 0) {
                                                    var stu: GtfsRealtime.TripUpdate.StopTimeUpdate
                                                    var j = 0
                                                    // Scans the trip's stop updates for this stop;
                                                    // updates here whose time is not after the feed
                                                    // timestamp are passed over and the scan continues.
                                                    loopStu@ do {
                                                        val stopTimeUpdate = tripUpdate.getStopTimeUpdate(j)
                                                        stu = stopTimeUpdate
                                                        val stopId = stopTimeUpdate.stopId
                                                        if (hasStopId(item, stopId)) {
                                                            // Route "S" at an S-prefixed stop is shown as "SI"
                                                            if (stopId.startsWith("S") && routeId == "S") routeId =
                                                                "SI"
                                                            // Falls back to departure time when the update gives
                                                            // no arrival.
                                                            val arrivalTime = if (stu.hasArrival()) {
                                                                stu.arrival.time
                                                            } else {
                                                                stu.departure.time
                                                            }
                                                            // Only a time within 3600 of the feed timestamp
                                                            // becomes a row, but the first later time at this
                                                            // stop ends the scan either way, so each trip adds
                                                            // at most one row.
                                                            if (feedTimestamp < arrivalTime) {
                                                                if (arrivalTime <= (feedTimestamp + 3600)) {
                                                                    HashMap<Any, Any?>().also {
                                                                        it["type"] = "R"
                                                                        it["stop_id"] = stopId
                                                                        it["route_id"] = routeId
                                                                        it["trip_id"] = trip.tripId
                                                                        var milliToSecond = TimeUtil.changeMilliSecondToNormalSecond(arrivalTime)
                                                                        // Both times go through the same conversion, and a
                                                                        // converted arrival below the converted feed time is
                                                                        // moved forward 86400, as with the timetable rows.
                                                                        if (TimeUtil.changeMilliSecondToNormalSecond(feedTimestamp) > milliToSecond) {
                                                                            milliToSecond += 86400;
                                                                        }
                                                                        it["arrival_time"] = milliToSecond
                                                                        val arrivalMinusNow = abs(milliToSecond - TimeUtil.changeMilliSecondToNormalSecond(feedTimestamp))
                                                                        if (arrivalMinusNow > 60) {
                                                                            it["timeString"] = TimeUtil.getTimeText(arrivalTime)
                                                                            it["onTime"] = TimeUtil.getTimeCountdown(requireContext(), arrivalMinusNow)
                                                                        } else {
                                                                            it["timeString"] = getString(R.string.arriving_soon)
                                                                            it["onTime"] = getString(R.string.arriving_soon)
                                                                        }
                                                                        // The headsign lookup matches any trip_id containing
                                                                        // the feed's id, with single quotes doubled for SQL.
                                                                        // When nothing matches, the name of the trip's last
                                                                        // listed stop is used.
                                                                        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "select trip_headsign from trips where trip_id like '%%%s%%'".format(trip.tripId.replace("'", "''")), it)
                                                                        if (!it.containsKey("trip_headsign")) {
                                                                            it["trip_headsign"] = LineUtil.getStopIdToStopName(tripUpdate.getStopTimeUpdate(tripUpdate.stopTimeUpdateCount-1).stopId)
                                                                        }
                                                                        realTimeInfo.add(it)
                                                                    }
                                                                    break@loopStu
                                                                } else {
                                                                    break@loopStu
                                                                }
                                                            }
                                                        }
                                                        j++
                                                    } while (j < numStopUpdate)
                                                }
                                            }
                                        }
                                    }
                                    if (entity.hasVehicle()) {
                                        val vehicle = entity.vehicle
                                        if (vehicle.hasTrip()) {
                                            val trip = vehicle.trip
                                            // Only the first row with the same trip id gets the
                                            // vehicle's current stop name.
                                            inner@ for (i in realTimeInfo) {
                                                if (MapUtil.getString(i, "trip_id") == trip.tripId) {
                                                    if (vehicle.hasStopId()) {
                                                        i["vehiclePosition"] = LineUtil.getStopIdToStopName(vehicle.stopId)
                                                    }
                                                    break@inner
                                                }
                                            }
                                        }
                                    }
                                    i++
                                } while (i < entityCount)
                            }
                            // Timetable rows fill in routes that lack realtime data at this stop.
                            // A row is added when realtime holds at least one entry with the
                            // bookmark's exact stop_id and none of type R on its route. For
                            // example, with a realtime row for route "1" here, a timetable row for
                            // "2" is added and one for "1" is dropped. Ferry rows are never
                            // merged.
                            if (realTimeInfo.isNotEmpty()) {
                                for (schedule in scheduled) {
                                    if (MapUtil.getString(schedule, "route_id") == "ferry") continue
                                    var shouldBeAdded = false
                                    for (j in realTimeInfo) {
                                        if (MapUtil.getString(item, "stop_id") != MapUtil.getString(j, "stop_id")) continue
                                        if (MapUtil.getString(j, "type") == "R" && MapUtil.getString(j, "route_id") == MapUtil.getString(schedule, "route_id")) {
                                            shouldBeAdded = false
                                            break
                                        }
                                        shouldBeAdded = true
                                    }
                                    if (shouldBeAdded) realTimeInfo.add(schedule)
                                }
                                // Orders rows by arrival_time ascending; a pair where either row
                                // lacks arrival_time compares equal.
                                realTimeInfo.sortWith { a: HashMap<Any, Any?>, b: HashMap<Any, Any?> ->
                                    var comparison = 0
                                    if (a.containsKey("arrival_time") && b.containsKey(
                                            "arrival_time"
                                        )
                                    ) {
                                        comparison = MapUtil.getInteger(a, "arrival_time")!!.compareTo(
                                                MapUtil.getInt(b, "arrival_time"))
                                    }
                                    comparison
                                }
                                // The merged list is copied and swapped in whole, then
                                // republished; setNewData shows only its first three rows.
                                scheduled = ArrayList(realTimeInfo)
                                setNewData()
                                IdLog.d(TAG, "new Realtime")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts to the UI thread and renders the current scheduled list. Slots beyond its size are
     * hidden, so two rows fill slots 0 and 1 and hide slot 2. An empty list shows the no-service
     * message in the no-service colour.
     */
    fun setNewData() {
        UiThreadManager.runOnUiThread {
            if (scheduled.isNotEmpty()) {
                arrivalInfo.visibility = View.VISIBLE
                noService.visibility = View.GONE
                var i = 0
                do {
                    if (i < scheduled.size) {
                        tripHeadsign[i].visibility = View.VISIBLE
                        arrivalTime[i].visibility = View.VISIBLE
                        val item = scheduled[i]
                        tripHeadsign[i].text = MapUtil.getString(item, "trip_headsign")
                        // Realtime rows with a known vehicle position show it in parentheses after
                        // the time.
                        if (StringUtil.isValidString(MapUtil.getString(item, "vehiclePosition"))) {
                            arrivalTime[i].text = changeSizeForTake(String.format("%s (%s)", MapUtil.getString(item, "timeString"), MapUtil.getString(item, "vehiclePosition")), arrivalTime[i].textSize)
                        } else {
                            arrivalTime[i].text = MapUtil.getString(item, "timeString")
                        }
                    } else {
                        tripHeadsign[i].visibility = View.GONE
                        arrivalTime[i].visibility = View.GONE
                    }
                    i += 1
                } while (i <= 2)
            } else {
                arrivalInfo.visibility = View.GONE
                noService.visibility = View.VISIBLE
                noService.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))
                noService.setText(R.string.no_service_available_now)
            }
        }
    }

    /**
     * Shrinks the tail from " (" to the end to three quarters of the given size in pixels and sets
     * a light typeface; for example, textSize 40 gives 30 px. Text without " (" is returned
     * unstyled.
     */
    private fun changeSizeForTake(take: String, textSize: Float) : SpannableStringBuilder {
        val spannable = SpannableStringBuilder(take)
        if (" (" in take) {
            spannable.setSpan(AbsoluteSizeSpan((textSize * 0.75f).toInt(), false), take.indexOf(" ("), take.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(TypefaceSpan("sans-serif-light"), take.indexOf(" ("), take.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * Substring test against the bookmark's stop_id, so a feed id also matches when it forms only
     * part of that id.
     */
    private fun hasStopId(item: HashMap<Any, Any>, stop_id:String) : Boolean {
        return MapUtil.getString(item, "stop_id").contains(stop_id)
    }

    /**
     * Substring test against route_ids, so an id matches wherever it occurs in that string, even
     * inside a longer route id.
     */
    private fun hasRouteId(item: HashMap<Any, Any>, route_id:String) : Boolean {
        return MapUtil.getString(item, "route_ids").contains(route_id)
    }
}
