/*
 * Turns one Google Directions route, optionally with a second route from a via point, into the
 * rows of GoogleDirectionResultAdapter, then adds timetable, bus, ferry and delay data to those
 * rows. onCreate reads the maps from the arguments, and Initialize builds the rows through
 * modificationSteps. It then runs setTotalTimeInformation, setSubwayData, setBusData and
 * setDelayAlert, and the last two do their work on pool threads. All of these methods edit
 * adapter.items and the row maps in place. changeIndex and requestTime carry state from a
 * timetable pick (openTimeTable, then onActivityResult, then changeSchedule) or a time change into
 * the new ConnectionUtil.getDirection request, whose GoogleDirectionResultListener writes into the
 * same items list.
 */
package com.wellaza.grounznewyork.routes.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.timetable.TimeTableActivity
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.FoldingItemAnimator
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.google.transit.realtime.GtfsRealtime
import com.google.transit.realtime.GtfsRealtimeNYCT
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import java.net.URLEncoder
import java.util.Collections
import java.util.Date
import kotlin.math.abs

/**
 * RouteDetailActivity's google_route mode: one Google Directions route (and its via-to second
 * route) shown as the rows of GoogleDirectionResultAdapter.
 */
class GoogleDirectionResultFragment : GrounzFragment(), GoogleDirectionResultAdapter.OnTimeTableListener,
    GoogleDirectionResultAdapter.OnRoute, OnItemEventListener {

    companion object {
        val TAG = "GoogleDirectionResultFragment"
        // MTA Bus Time key, a placeholder like the keys in BuildConfig.
        val serviceKey = "YOUR_MTA_BUS_TIME_KEY"
        /**
         * Request codes that onActivityResult uses to tell the timetable result apart from the
         * walk view result.
         */
        private const val REQUEST_TIME_TABLE = 4
        private const val REQUEST_WALK_VIEW = 5

        /**
         * The maps travel as Serializable in the Bundle. secondRoute is left out when it is null,
         * so onCreate then reads null for it.
         */
        fun newInstance(item: HashMap<*, *>, route: HashMap<*, *>, secondRoute: HashMap<*, *>? = null): GoogleDirectionResultFragment {
            val bundle = Bundle()
            bundle.putSerializable("item", item)
            bundle.putSerializable("route", route)
            if (secondRoute != null) bundle.putSerializable("secondRoute", secondRoute)
            val fragment = GoogleDirectionResultFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    // The plain list layout (a single GrounzRecyclerView with id list).
    override val layoutResource = R.layout.fragment_bus_schedule

    /**
     * Holds the from, to and optional via maps. Both replanning paths read it, and changeSchedule
     * takes its "to" and "via" from here.
     */
    lateinit var item: HashMap<Any, Any>
    /**
     * Only legs[0] of this route is read. route() returns it once firstRoute is null.
     */
    var route: HashMap<Any, Any>? = null
    /**
     * The route from via to to. Initialize uses it only when item has a via.
     */
    var secondRoute: HashMap<Any, Any>? = null
    // The plan the rows begin with, whose departure the adapter reads for the boarding time after
    // the first walk; a timetable pick replaces route with the plan from the ride's arrival stop.
    private var firstRoute: HashMap<Any, Any>? = null
    /**
     * Its items list is the row model that every method here edits.
     */
    lateinit var adapter: GoogleDirectionResultAdapter
    // Items index of the row whose schedule is being changed; the listener keeps rows up to the
    // first "end" at or after it.
    var changeIndex = 0
    // Epoch seconds of the last request, used for legs that carry no times (walk only).
    private var requestTime = 0L

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the arguments written by newInstance; without them the !! throws.
        item = arguments!!.getSerializable("item") as HashMap<Any, Any>
        route = arguments!!.getSerializable("route") as HashMap<Any, Any>?
        secondRoute = arguments!!.getSerializable("secondRoute") as HashMap<Any, Any>?
    }

    override fun Initialize(view: View) {
        recyclerView = view.findViewById(R.id.list)
        recyclerView.itemAnimator = FoldingItemAnimator()
        // The adapter gets the recycler view lazily through the last lambda, and this fragment
        // serves as all three of its listeners.
        adapter = GoogleDirectionResultAdapter(requireContext(), this, this, item, this) { recyclerView }
        recyclerView.adapter = adapter

        // Set before modificationSteps, which falls back to it when a leg has no departure time.
        requestTime = System.currentTimeMillis() / 1000
        // from and to must be present (the !! throws otherwise); via may be null.
        val from = MapUtil.getMap(item, "from")!!
        val via = MapUtil.getMap(item, "via")
        val to = MapUtil.getMap(item, "to")!!
        val leg = MapUtil.getArrayList(route, "legs")[0]
        // A copy, because modificationSteps clears and refills the list it gets. Without the copy,
        // the route map's own steps would be replaced by rows.
        val steps = ArrayList(MapUtil.getArrayList(leg, "steps"))
        // With a via, the first leg ends at the via row, so the via row receives the first leg's
        // arrival_time_value.
        modificationSteps(steps, from, via ?: to, leg)
        if (via != null && secondRoute != null) {
            val leg2 = MapUtil.getArrayList(secondRoute, "legs")[0]
            val steps2 = ArrayList(MapUtil.getArrayList(leg2, "steps"))
            modificationSteps(steps2, via, to, leg2)
            // The via row sits between the two legs' rows. A leading "place" row of the second leg
            // is dropped so it does not repeat the via.
            steps.add(via)
            if (steps2.isNotEmpty() && MapUtil.getString(steps2[0], "travel_mode") == "place") steps2.removeAt(0)
            steps.addAll(steps2)
        }
        steps.add(to)
        // A leading "place" row is removed before the check below, so the first real step decides
        // whether a Start walk row is needed.
        if (MapUtil.getString(steps[0], "travel_mode") == "place") steps.removeAt(0)
        // The rows must open with a WALKING row. If the route starts straight on a transit ride,
        // an empty walk row is inserted, for example [start, detail, fold, end] becomes [WALKING,
        // start, detail, fold, end].
        if (MapUtil.getString(steps[0], "travel_mode") != "WALKING") {
            val t = HashMap<Any, Any>()
            t["travel_mode"] = "WALKING"
            // The Start row's time choice opens at the route's departure.
            MapUtil.getMap(leg, "departure_time")?.let { t["time"] = it }
            steps.add(0, t)
        }
        adapter.items.clear()
        // Row 0 is always the from map, and later code reads its departure_time_value.
        adapter.items.add(from)
        adapter.items.addAll(steps)
        adapter.notifyDataSetChanged()
        // Totals are first computed from Google's times. setSubwayData computes them again once
        // local stop times are filled in.
        setTotalTimeInformation()
        setSubwayData()
        setBusData()
        setDelayAlert()
    }

    /**
     * Turns one leg's Google steps into the adapter's rows, in place: WALKING steps stay, each
     * TRANSIT step becomes start, detail, fold and end rows, and two transit steps in a row get a
     * bare WALKING (transfer) row between them. from gets departure_time_value and to
     * arrival_time_value (seconds of the day).
     */
    fun modificationSteps(steps: ArrayList<HashMap<Any, Any>>, from: HashMap<Any, Any>?, to: HashMap<Any, Any>?, leg: HashMap<Any, Any>) {
        // Both values are epoch seconds taken from the leg's time maps.
        var departure = MapUtil.getlong(MapUtil.getMap(leg, "departure_time"), "value")
        var arrival = MapUtil.getlong(MapUtil.getMap(leg, "arrival_time"), "value")
        if (departure <= 0) departure = if (requestTime > 0) requestTime else System.currentTimeMillis() / 1000
        // For example, departure 1000 and a duration value of 600 give arrival 1600.
        if (arrival <= 0) arrival = departure + MapUtil.getInt(MapUtil.getMap(leg, "duration"), "value")
        from?.put("departure_time_value", TimeUtil.changeMilliSecondToNormalSecond(departure))
        to?.put("arrival_time_value", TimeUtil.changeMilliSecondToNormalSecond(arrival))

        val rows = ArrayList<HashMap<Any, Any>>()
        for (step in steps) {
            if (MapUtil.getString(step, "travel_mode") != "TRANSIT") {
                rows.add(step)
                continue
            }
            // Two transit steps in a row become, for example, A-start A-detail A-fold A-end
            // WALKING B-start and so on, so every change of vehicle has a transfer row.
            if (rows.isNotEmpty() && MapUtil.getString(rows[rows.size - 1], "travel_mode") == "TRANSIT") {
                val transfer = HashMap<Any, Any>()
                transfer["travel_mode"] = "WALKING"
                rows.add(transfer)
            }
            // A step without transit_details still yields four rows. All four rows share this same
            // details map by reference.
            val details = MapUtil.getMap(step, "transit_details") ?: HashMap()
            val line = MapUtil.getMap(details, "line")
            val vehicleType = MapUtil.getString(MapUtil.getMap(line, "vehicle"), "type")
            // Later code relies on this order and finds the fold row at detail+1 and the end row
            // at detail+2.
            for (type in arrayOf("start", "detail", "fold", "end")) {
                val row = HashMap<Any, Any>()
                row["travel_mode"] = "TRANSIT"
                row["type"] = type
                row["vehicle_type"] = vehicleType
                row["transit_details"] = details
                row["direction"] = MapUtil.getString(details, "headsign")
                // Each of these three keys is copied only when the step has it.
                step["duration"]?.let { row["duration"] = it }
                step["distance"]?.let { row["distance"] = it }
                step["html_instructions"]?.let { row["html_instructions"] = it }
                // The subway start row draws its line marks from route_ids.
                if (type == "start") row["route_ids"] = routeIdOf(line)
                rows.add(row)
            }
        }
        // The first walk row gets the leg's departure map, which the Start row's time choice opens
        // with.
        if (rows.isNotEmpty() && MapUtil.getString(rows[0], "travel_mode") == "WALKING") {
            MapUtil.getMap(leg, "departure_time")?.let { rows[0]["time"] = it }
        }
        // The size check means a single walk row gets only the departure map, not the arrival map
        // as well.
        if (rows.size > 1 && MapUtil.getString(rows[rows.size - 1], "travel_mode") == "WALKING") {
            MapUtil.getMap(leg, "arrival_time")?.let { rows[rows.size - 1]["time"] = it }
        }
        // Replaced in place so the caller's list now holds the rows.
        steps.clear()
        steps.addAll(rows)
    }

    /**
     * Returns the line's short name, except that "SIR" becomes "SI".
     */
    private fun routeIdOf(line: Map<*, *>?): String {
        val shortName = MapUtil.getString(line, "short_name")
        return if (shortName == "SIR") "SI" else shortName
    }

    /** Seconds of the day a transit row leaves (detail) or arrives (end). */
    private fun rowTime(row: Map<*, *>, timeKey: String): Int {
        // A time changed by a timetable pick comes first, then local stop times, then Google's
        // time map under timeKey. Both keys beginning with arrival_ also hold the boarding time on
        // a detail row.
        return if (row.containsKey("arrival_time_add_offset")) MapUtil.getInt(row, "arrival_time_add_offset")
        else if (row.containsKey("arrival_time_value")) MapUtil.getInt(row, "arrival_time_value")
        else TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(MapUtil.getMap(MapUtil.getMap(row, "transit_details"), timeKey), "value"))
    }

    /**
     * The arrival row follows the last transit arrival plus the walks after it; the top bar shows
     * departure and arrival.
     */
    fun setTotalTimeInformation() {
        val items = adapter.items
        // With fewer than two rows there is no arrival to work out.
        if (items.size < 2) return
        val last = items[items.size - 1]
        var walk = 0
        // Walks back from the row before the last one. It adds up walk durations and skips "place"
        // rows, and it stops at the first end row or any other row. For example, an end row at
        // 30000 followed by walks of 300 and 120 gives an arrival of 30420.
        for (i in items.size - 2 downTo 0) {
            val row = items[i]
            if (MapUtil.getString(row, "travel_mode") == "WALKING") {
                walk += MapUtil.getInt(MapUtil.getMap(row, "duration"), "value")
            } else if (MapUtil.getString(row, "type") == "end") {
                // When the end row has only Google's time, the arrival_time_value set by
                // modificationSteps is kept.
                if (row.containsKey("arrival_time_add_offset") || row.containsKey("arrival_time_value")) {
                    last["arrival_time_value"] = rowTime(row, "arrival_time") + walk
                    adapter.notifyItemChanged(items.size)
                }
                break
            } else if (MapUtil.getString(row, "travel_mode") != "place") break
        }
        // Returns when the fragment has no activity or the activity has no top fragment.
        val topFragment = (activity as GrounzActivity?)?.topFragment ?: return
        topFragment.setSubTitle(String.format("%s - %s", TimeUtil.getTimeText(MapUtil.getInt(items[0], "departure_time_value")),
            TimeUtil.getTimeText(MapUtil.getInt(last, "arrival_time_value"))))
    }

    /**
     * Subway legs: the route_id, the trip taken (trip_id, stop ids, times), the following trips
     * (nextTrips) and the stops in between (step_data) from newyork.db.
     */
    fun setSubwayData() {
        val items = adapter.items
        // Stops two short of the end so that the fold row (i+1) and end row (i+2) exist.
        for (i in 0 until items.size - 2) {
            val detail = items[i]
            // Rows that already have nextTrips are skipped, so calling this again after replanning
            // fills only the new rows.
            if (MapUtil.getString(detail, "type") != "detail" || detail.containsKey("nextTrips")) continue
            val vehicleType = MapUtil.getString(detail, "vehicle_type")
            if (vehicleType == "FERRY") {
                // A ferry failure is logged and does not stop the other legs.
                try { setFerryData(detail) } catch (e: Exception) { IdLog.e(TAG, "setFerryData: $e") }
                continue
            }
            if (vehicleType != "SUBWAY" && vehicleType != "TRAM") continue
            val fold = items[i + 1]
            val end = items[i + 2]
            val details = MapUtil.getMap(detail, "transit_details")
            // TRAM rows use route id "T". Every other row uses the line's short name.
            val routeId = if (vehicleType == "TRAM") "T" else routeIdOf(MapUtil.getMap(details, "line"))
            detail["route_id"] = routeId
            end["route_id"] = routeId
            try {
                val departureName = MapUtil.getString(MapUtil.getMap(details, "departure_stop"), "name")
                val arrivalName = MapUtil.getString(MapUtil.getMap(details, "arrival_stop"), "name")
                val departureStation = NameUtil.GoogleSubwayDataToStopId(departureName, routeId)
                val arrivalStation = NameUtil.GoogleSubwayDataToStopId(arrivalName, routeId)
                // When either stop cannot be matched to a stop id, the leg keeps its Google data.
                if (departureStation.isEmpty() || arrivalStation.isEmpty()) continue
                val departureEpoch = MapUtil.getlong(MapUtil.getMap(details, "departure_time"), "value")
                // The day type comes from the date of Google's departure, so a plan for another
                // day reads that day's timetable.
                val dayType = DateUtil.getWeekDayString(Date(departureEpoch * 1000))
                val departureSecond = TimeUtil.changeMilliSecondToNormalSecond(departureEpoch)

                // Rows at the arrival station by trip, so only trips that reach it later are kept.
                val arrivals = HashMap<String, HashMap<Any, Any?>>()
                for (row in NameUtil.getTrips(arrivalName, routeId, dayType)) {
                    if (MapUtil.getString(row, "stop_id").startsWith(arrivalStation)) arrivals[MapUtil.getString(row, "trip_id")] = row
                }
                val trips = ArrayList<HashMap<Any, Any>>()
                for (row in NameUtil.getTrips(departureName, routeId, dayType)) {
                    if (!MapUtil.getString(row, "stop_id").startsWith(departureStation)) continue
                    val arrivalRow = arrivals[MapUtil.getString(row, "trip_id")] ?: continue
                    // Keeping only trips whose arrival stop_sequence is higher drops trips that
                    // run the other way or reach the arrival stop first.
                    if (MapUtil.getInt(arrivalRow, "stop_sequence") <= MapUtil.getInt(row, "stop_sequence")) continue
                    @Suppress("UNCHECKED_CAST")
                    trips.add(row as HashMap<Any, Any>)
                }
                if (trips.isEmpty()) continue
                trips.sortBy { MapUtil.getInt(it, "arrival_time") }
                // The first trip leaving a minute before Google's departure or later is taken.
                var index = trips.indexOfFirst { MapUtil.getInt(it, "arrival_time") >= departureSecond - 60 }
                // When no trip is late enough, the list starts again from the earliest one.
                if (index < 0) index = 0
                // Rotates the list so the chosen trip comes first and the earlier trips move to
                // the end, keeping the rest of the list in order.
                Collections.rotate(trips, -index)
                val trip = trips[0]
                val tripId = MapUtil.getString(trip, "trip_id")
                // This row is always present, because trips only holds trips that have an entry in
                // arrivals.
                val arrivalRow = arrivals[tripId]!!
                detail["nextTrips"] = trips
                detail["trip_id"] = tripId
                fold["trip_id"] = tripId
                detail["stop_id"] = MapUtil.getString(trip, "stop_id")
                end["stop_id"] = MapUtil.getString(arrivalRow, "stop_id")
                // On the detail row this is the boarding time, and rowTime reads it there.
                detail["arrival_time_value"] = MapUtil.getInt(trip, "arrival_time")
                end["arrival_time_value"] = MapUtil.getInt(arrivalRow, "arrival_time")
                // The suffix of the departure stop id sets the direction text on the start row
                // (i-1), which comes right before the detail row.
                val direction = if (MapUtil.getString(trip, "stop_id").endsWith("N")) "Uptown" else if (MapUtil.getString(trip, "stop_id").endsWith("S")) "Downtown" else ""
                if (direction.isNotEmpty()) items[i - 1]["direction"] = direction
                // The stops passed on the way, shown when the fold row is opened.
                fold["step_data"] = tripSteps(tripId, MapUtil.getInt(trip, "stop_sequence"), MapUtil.getInt(arrivalRow, "stop_sequence"), vehicleType)
            } catch (e: Exception) {
                IdLog.e(TAG, "setSubwayData: $e")
            }
        }
        adapter.notifyDataSetChanged()
        setTotalTimeInformation()
    }

    /** The stops of a trip strictly between two stop sequences, as step rows. */
    private fun tripSteps(tripId: String, fromSequence: Int, toSequence: Int, vehicleType: String): ArrayList<HashMap<Any, Any>> {
        // Stop ids and sequences are bound as arguments. The LEFT JOIN keeps stops that have no
        // name row. Both ends are left out because they are shown as the detail and end rows.
        val list = queryRows("SELECT a.stop_id, a.arrival_time, b.stop_name FROM stop_times a LEFT JOIN stops b ON a.stop_id = b.stop_id WHERE a.trip_id = ? AND a.stop_sequence > ? AND a.stop_sequence < ? ORDER BY a.stop_sequence",
            arrayOf(tripId, fromSequence.toString(), toSequence.toString()))
        for (row in list) {
            row["travel_mode"] = "TRANSIT"
            row["type"] = "step"
            row["vehicle_type"] = vehicleType
        }
        return list
    }

    /** Rows of newyork.db for a query whose values are passed as arguments. */
    private fun queryRows(sql: String, args: Array<String>): ArrayList<HashMap<Any, Any>> =
        ArrayList<HashMap<Any, Any>>().also { DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, args, it) }

    /** Ferry legs: the terminal's stop id and its departures from the ferries table. */
    private fun setFerryData(detail: HashMap<Any, Any>) {
        val details = MapUtil.getMap(detail, "transit_details")
        val stopId = if (MapUtil.getString(MapUtil.getMap(details, "departure_stop"), "name").contains("Whitehall")) "140" else "S31"
        val departureEpoch = MapUtil.getlong(MapUtil.getMap(details, "departure_time"), "value")
        val departureSecond = TimeUtil.changeMilliSecondToNormalSecond(departureEpoch)
        // Departures are sorted by time, so the same one-minute rule and wrap-around as for the
        // subway choose the first departure.
        val trips = queryRows("SELECT * FROM ferries WHERE stop_id = ? AND day_type = ? ORDER BY departure_time",
            arrayOf(stopId, DateUtil.getWeekDayString(Date(departureEpoch * 1000))))
        // stop_id is set even when no departures are found, and openTimeTable passes it on.
        detail["stop_id"] = stopId
        if (trips.isEmpty()) return
        var index = trips.indexOfFirst { MapUtil.getInt(it, "departure_time") >= departureSecond - 60 }
        if (index < 0) index = 0
        Collections.rotate(trips, -index)
        detail["nextTrips"] = trips
    }

    /**
     * The bus stop's schedule (Bus Time) from the trip BusDataRunnable matched on: the rows of
     * the bus timetable (tripHeadsign, departureTime in ms, tripId, route_id, stop_id).
     */
    private fun setBusNextTrips(detail: HashMap<Any, Any>) {
        // Runs on the worker thread after BusDataRunnable, which fills stop_id. Without a stop id
        // nothing is requested.
        val stopId = MapUtil.getString(detail, "stop_id")
        if (stopId.isEmpty()) return
        val departureEpoch = MapUtil.getlong(MapUtil.getMap(MapUtil.getMap(detail, "transit_details"), "departure_time"), "value")
        val departureSecond = TimeUtil.changeMilliSecondToNormalSecond(departureEpoch)
        // The positional format puts the key first, then the encoded stop id, then the date.
        // URLEncoder turns spaces into "+", so each "+" is replaced with "%20" for the path.
        val url = String.format("https://bustime.mta.info/api/where/schedule-for-stop/%2\$s.xml?key=%1\$s&date=%3\$s",
            serviceKey, URLEncoder.encode(stopId, "UTF-8").replace("+", "%20"), TimeUtil.getDate(departureEpoch))
        // When there is no response, the row keeps no nextTrips.
        val dataXml = ConnectionUtil.requestDataXml(url) ?: return
        for (stopRoute in MapUtil.getArrayList(MapUtil.getMap(dataXml, "entry"), "stopRouteSchedules")) {
            for (direction in MapUtil.getArrayList(stopRoute, "stopRouteDirectionSchedules")) {
                val times = MapUtil.getArrayList(direction, "scheduleStopTimes")
                // departureTime is in ms. The first scheduled time within 180 s of Google's
                // departure is matched, so for example 28950 against 28800 (150 s apart) matches.
                val index = times.indexOfFirst {
                    abs(TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(it, "departureTime") / 1000) - departureSecond) <= 180
                }
                if (index < 0) continue
                // A copy of the times from the match to the end. The maps in it are the parsed
                // ones and get the extra keys below.
                val trips = ArrayList(times.subList(index, times.size))
                for (trip in trips) {
                    trip["tripHeadsign"] = MapUtil.getString(direction, "tripHeadsign")
                    trip["route_id"] = MapUtil.getString(stopRoute, "routeId")
                    trip["stop_id"] = stopId
                }
                detail["nextTrips"] = trips
                // This code runs on a pool thread, so the refresh is posted to the UI thread.
                UiThreadManager.runOnUiThread { adapter.notifyDataSetChanged() }
                // Only the first direction with a match is used.
                return
            }
        }
    }

    /** Bus legs: BusDataRunnable fills the boarding, alighting and fold rows from Bus Time. */
    fun setBusData() {
        val items = adapter.items
        for (i in 0 until items.size - 2) {
            val detail = items[i]
            if (MapUtil.getString(detail, "type") != "detail" || MapUtil.getString(detail, "vehicle_type") != "BUS") continue
            // The flag is set before the null checks, so a row is asked for at most once, even if
            // it has no line.
            if (detail.containsKey("bus_requested")) continue
            detail["bus_requested"] = true
            val details = MapUtil.getMap(detail, "transit_details") ?: continue
            val line = MapUtil.getMap(details, "line") ?: continue
            // The runnable gets the detail row, the end row (i+2) and the fold row (i+1) to fill.
            val runnable = BusDataRunnable(line, MapUtil.getString(line, "short_name"),
                MapUtil.getString(MapUtil.getMap(details, "departure_stop"), "name"), details,
                TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(MapUtil.getMap(details, "departure_time"), "value")),
                "BUS", MapUtil.getString(MapUtil.getMap(details, "arrival_stop"), "name"),
                detail, this, items[i + 2], items[i + 1])
            // Network work runs on the pool. setBusNextTrips must follow run(), which supplies the
            // stop_id it needs.
            ThreadPoolManager.run {
                try {
                    runnable.run()
                    setBusNextTrips(detail)
                } catch (e: Exception) {
                    IdLog.e(TAG, "setBusData: $e")
                }
            }
        }
    }

    /**
     * Asks the realtime feed of each subway line on the route and puts "Delayed Train" text on the
     * fold rows whose trip has an alert.
     */
    fun setDelayAlert() {
        val urls = ArrayList<String>()
        for (row in adapter.items) {
            if (MapUtil.getString(row, "type") != "detail") continue
            val type = MapUtil.getString(row, "vehicle_type")
            val line = MapUtil.getMap(MapUtil.getMap(row, "transit_details"), "line")
            // Only subway, tram, and heavy-rail lines that have a short name are checked.
            if (type != "SUBWAY" && !(type == "HEAVY_RAIL" && line != null && line.containsKey("short_name")) && type != "TRAM") continue
            // route_id is set by setSubwayData. Rows that lack it still go through getFeedUrl, and
            // an empty url is skipped.
            val url = RealTimeConnector.getFeedUrl(MapUtil.getString(row, "route_id"))
            // Each feed is asked once even when several legs share it.
            if (url.isNotEmpty() && !urls.contains(url)) urls.add(url)
        }
        // The worker threads go through a snapshot list of the same row maps. Alerts therefore
        // land on the live rows while the iteration is unaffected by later changes to
        // adapter.items.
        val rows = ArrayList(adapter.items)
        for (url in urls) {
            ThreadPoolManager.run {
                // A null feed ends only that feed's task.
                val feed: GtfsRealtime.FeedMessage = RealTimeConnector.getGtfsRealTimeToTranslation(url) ?: return@run
                var changed = false
                for (entity in feed.entityList) {
                    if (!entity.hasAlert()) continue
                    for (row in rows) {
                        if (MapUtil.getString(row, "type") != "fold") continue
                        val tripId = MapUtil.getString(row, "trip_id")
                        if (tripId.isEmpty()) continue
                        for (informedEntity in entity.alert.informedEntityList) {
                            val tripDescriptor = informedEntity.trip
                            val feedTripId = tripDescriptor.tripId
                            // A row matches when its trip_id contains the feed's trip id.
                            if (feedTripId.isEmpty() || !tripId.contains(feedTripId)) continue
                            val trainId = tripDescriptor.getExtension(GtfsRealtimeNYCT.nyctTripDescriptor).trainId
                            val alert = MapUtil.getString(row, "alert")
                            // One "Delayed Train" entry is added per train id, and a train already
                            // listed on the row is not added again.
                            if (alert.isEmpty()) row["alert"] = "Delayed Train\n$trainId"
                            else if (!alert.contains(trainId)) row["alert"] = "$alert\n\nDelayed Train\n$trainId"
                            changed = true
                        }
                    }
                }
                if (changed) UiThreadManager.runOnUiThread { adapter.notifyDataSetChanged() }
            }
        }
    }

    /**
     * Plans the whole route again for the given time (epoch seconds, or SelectTimeDialog.NOW_TIME
     * for now); only the departure row is kept.
     */
    fun changeTime(seconds: Long, isDeparture: Boolean) {
        // A seconds value that is not positive means now. The original seconds value is still what
        // gets passed to getDirection below.
        requestTime = if (seconds > 0) seconds else System.currentTimeMillis() / 1000
        val from = adapter.items[0]
        adapter.items.clear()
        adapter.items.add(from)
        // With only the from row left, changeIndex is 1, so the listener adds the new plan after
        // from.
        changeIndex = adapter.items.size
        // Clearing this makes route() return route again.
        firstRoute = null
        adapter.notifyDataSetChanged()
        // A shallow copy, so the request's map is separate from item.
        val newItem = HashMap(item)
        // Transit rows of the old plan are not kept, so subway and bus data are asked again.
        DialogManager.showProgressDialog(activity, null, getString(R.string.loading), true)
        ConnectionUtil.getDirection(requireContext(), newItem, false, seconds, isDeparture,
            GoogleDirectionResultListener(newItem, this, adapter.items))
    }

    override fun openTimeTable(type: String, item: HashMap<Any, Any>, position: Int) {
        // Stored so changeSchedule knows which leg the timetable result replaces.
        changeIndex = position
        val details = MapUtil.getMap(item, "transit_details")
        val line = MapUtil.getMap(details, "line")
        // lat and lon come from the ride's arrival stop.
        val location = MapUtil.getMap(MapUtil.getMap(details, "arrival_stop"), "location")
        val departureEpoch = MapUtil.getlong(MapUtil.getMap(details, "departure_time"), "value")
        val intent = Intent(context, TimeTableActivity::class.java)
        intent.action = type
        intent.putExtra("title", if (MapUtil.getString(line, "short_name").isNotEmpty()) MapUtil.getString(line, "short_name") else MapUtil.getString(line, "name"))
        intent.putExtra("dayType", DateUtil.getWeekDayString(Date(departureEpoch * 1000)))
        intent.putExtra("lat", MapUtil.getdouble(location, "lat"))
        intent.putExtra("lon", MapUtil.getdouble(location, "lng"))
        when (type) {
            "SUBWAY" -> {
                // The end row sits two rows after the detail row. A missing row gives an empty
                // stop id.
                val end = adapter.items.getOrNull(position + 2)
                intent.putExtra("departure_stop_id", MapUtil.getString(item, "stop_id"))
                intent.putExtra("arrival_stop_id", MapUtil.getString(end, "stop_id"))
                intent.putExtra("trip_id", MapUtil.getString(item, "trip_id"))
                // This extra is named arrival_time but carries the boarding time on the detail
                // row.
                intent.putExtra("arrival_time", rowTime(item, "departure_time"))
            }
            "BUS" -> {
                intent.putExtra("image", item["image"] as Bitmap?)
                intent.putExtra("trips", MapUtil.getArrayList(item, "nextTrips"))
                // An empty map is sent when there is no end row.
                intent.putExtra("endItem", adapter.items.getOrNull(position + 2) ?: HashMap<Any, Any>())
            }
            "FERRY" -> {
                intent.putExtra("stop_id", MapUtil.getString(item, "stop_id"))
                intent.putExtra("departure_time", rowTime(item, "departure_time").toString())
            }
        }
        startActivityForResult(intent, REQUEST_TIME_TABLE)
        (activity as GrounzActivity?)?.setStartActivityBackAnimation()
    }

    override fun openSelectTime(time: String, epochSeconds: Long, is_departure_time: Boolean) {
        val dialog = SelectTimeDialog.newInstance(time, epochSeconds, is_departure_time)
        // Set as the target fragment so the dialog can reach this fragment.
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, SelectTimeDialog.TAG)
    }

    override fun clickWalkView(item: HashMap<Any, Any>) {
        val intent = Intent(context, RouteWalkViewActivity::class.java)
        intent.putExtra("item", item)
        startActivityForResult(intent, REQUEST_WALK_VIEW)
        (activity as GrounzActivity?)?.setStartActivityBackAnimation()
    }

    /**
     * After a timetable pick, firstRoute keeps the plan the rows began with.
     */
    override fun route(): HashMap<Any, Any>? = firstRoute ?: route

    override fun secondRoute(): HashMap<Any, Any>? = secondRoute

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or one without data is ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // Only a result with the "change_schedule" action changes the route.
            REQUEST_TIME_TABLE -> if (data.action == "change_schedule") changeSchedule(data)
            // The walk view's picks (a route end, the subway map, a station) go up to the screen
            // that opened the route.
            REQUEST_WALK_VIEW -> activity?.let {
                it.setResult(Activity.RESULT_OK, data)
                it.finish()
            }
        }
    }

    /**
     * A trip picked in the timetable replaces the leg at changeIndex; the rest of the route is
     * planned again from that leg's arrival stop at its new arrival time.
     */
    private fun changeSchedule(data: Intent) {
        val items = adapter.items
        // When changeIndex points past the list, nothing changes.
        val detail = items.getOrNull(changeIndex) ?: return
        var endIndex = changeIndex
        // Finds the first end row at or after changeIndex. When there is none, the pick is
        // ignored.
        while (endIndex < items.size && MapUtil.getString(items[endIndex], "type") != "end") endIndex++
        if (endIndex >= items.size) return
        val end = items[endIndex]
        // Expanded stops may sit between the fold row and the end row.
        val fold = (changeIndex until endIndex).map { items[it] }.lastOrNull { MapUtil.getString(it, "type") == "fold" } ?: items[endIndex - 1]

        // A bus pick arrives in ms and is converted to seconds of the day by TimeUtil. Other picks
        // already arrive as seconds of the day.
        val newDeparture = if (data.getStringExtra("schedule_type") == "BUS")
            TimeUtil.changeMilliSecondToNormalSecond(data.getLongExtra("arrival_time", 0))
        else data.getIntExtra("arrival_time", 0)
        // For example, an old boarding time of 28800 and a pick of 29400 give a delta of 600, so
        // an end time of 30000 becomes 30600 and every passed stop moves 600 later.
        val delta = newDeparture - rowTime(detail, "departure_time")
        // Captured only on the first pick, so later picks keep the first plan.
        if (firstRoute == null) firstRoute = route
        // A pick on the first ride moves the departure that its boarding row and the Start row
        // read, less the walk.
        if ((0 until changeIndex).none { MapUtil.getString(items[it], "type") == "end" }) {
            val leg = MapUtil.getArrayList(firstRoute, "legs")[0]
            val departure = MapUtil.getlong(MapUtil.getMap(leg, "departure_time"), "value")
            // The rows go walk, start, detail, so changeIndex-2 is the walk to the first boarding
            // stop.
            val walk = MapUtil.getInt(MapUtil.getMap(items[changeIndex - 2], "duration"), "value")
            val start = newDeparture - walk
            // floorMod keeps the start within 0..86399, so a start of -60 becomes 86340.
            items[0]["departure_time_value"] = Math.floorMod(start, 86400)
            // Wraps the difference into -43200..43199 so a change past midnight moves by minutes,
            // not a day. For example, start 60 against an old departure of 86340 gives
            // 60-86340+43200 = -43080, floorMod gives 43320, and minus 43200 that is +120.
            val shift = Math.floorMod(start - TimeUtil.changeMilliSecondToNormalSecond(departure) + 43200, 86400) - 43200
            val picked = hashMapOf<Any, Any>("value" to departure + shift, "text" to TimeUtil.getTimeText(departure + shift))
            leg["departure_time"] = picked
            // The Start row's time choice reads the next row's time map.
            items[1]["time"] = picked
        }
        // Computed before the offsets are removed, because rowTime reads arrival_time_add_offset
        // first. This way both detail and end are measured against the same earlier times.
        val newArrival = rowTime(end, "arrival_time") + delta
        for (row in arrayOf(detail, end)) row.remove("arrival_time_add_offset")
        detail["arrival_time_value"] = newDeparture
        end["arrival_time_value"] = newArrival
        for (step in MapUtil.getArrayList(fold, "step_data")) {
            // Takes the first time key the step has, since local stops and bus stops use different
            // keys.
            val time = if (step.containsKey("arrival_time_add_offset")) MapUtil.getInt(step, "arrival_time_add_offset")
            else if (step.containsKey("arrival_time_value")) MapUtil.getInt(step, "arrival_time_value")
            else if (step.containsKey("arrivalTime")) MapUtil.getInt(step, "arrivalTime")
            else MapUtil.getInt(step, "arrival_time")
            step["arrival_time_add_offset"] = time + delta
        }
        val tripId = data.getStringExtra("trip_id")
        if (tripId != null) {
            detail["trip_id"] = tripId
            fold["trip_id"] = tripId
        }
        // The next trips begin with the picked one; a ferry's departures have no trip id and are
        // found by their time.
        val nextTrips = MapUtil.getArrayList(detail, "nextTrips")
        // Subway trips use the trip_id key and bus trips use tripId.
        val index = if (tripId != null) nextTrips.indexOfFirst { MapUtil.getString(it, "trip_id") == tripId || MapUtil.getString(it, "tripId") == tripId }
            else if (data.getStringExtra("schedule_type") == "FERRY") nextTrips.indexOfFirst { MapUtil.getInt(it, "departure_time") == newDeparture % 86400 }
            else -1
        // The list is rotated only when the picked trip is not already first.
        if (index > 0) Collections.rotate(nextTrips, -index)

        // The rest is planned from the arrival stop; a via point not yet passed stays on the way.
        val details = MapUtil.getMap(end, "transit_details")
        val arrivalStop = MapUtil.getMap(details, "arrival_stop")
        val from = HashMap<Any, Any>()
        from["travel_mode"] = "from"
        from["name"] = MapUtil.getString(arrivalStop, "name")
        // The timetable's own coordinates, when sent, take the place of the Google stop location.
        from["lat"] = if (data.hasExtra("lat")) data.getDoubleExtra("lat", 0.0) else MapUtil.getdouble(MapUtil.getMap(arrivalStop, "location"), "lat")
        from["lon"] = if (data.hasExtra("lon")) data.getDoubleExtra("lon", 0.0) else MapUtil.getdouble(MapUtil.getMap(arrivalStop, "location"), "lng")
        val newItem = HashMap<Any, Any>()
        newItem["from"] = from
        var viaPassed = false
        // The via counts as passed when a via row appears at or before the row after the end row.
        for (i in 0..endIndex + 1) if (i < items.size && MapUtil.getString(items[i], "travel_mode") == "via") viaPassed = true
        if (!viaPassed && item.containsKey("via")) newItem["via"] = item["via"]!!
        newItem["to"] = item["to"]!!
        // The listener keeps rows up to and including this end row and adds the new plan after it.
        changeIndex = endIndex
        // The rest is asked on the plan's own day.
        requestTime += newArrival - TimeUtil.changeMilliSecondToNormalSecond(requestTime)
        adapter.notifyDataSetChanged()
        DialogManager.showProgressDialog(activity, null, getString(R.string.loading), true)
        // The rest of the route is asked as a departure at the new arrival time.
        ConnectionUtil.getDirection(requireContext(), newItem, false, requestTime, true,
            GoogleDirectionResultListener(newItem, this, adapter.items))
    }

    override fun delete(item: HashMap<Any, Any>, position: Int) {
    }

    override fun deleteAll() {
    }

    override fun refresh() {
        // Plans the whole route again as a departure now.
        changeTime(SelectTimeDialog.NOW_TIME.toLong(), true)
    }

    override fun distance(item: HashMap<Any, Any>): String {
        return ""
    }

    override fun click(item: HashMap<Any, Any>, position: Int) {
    }

    override fun addVia(): Boolean {
        return false
    }
}
