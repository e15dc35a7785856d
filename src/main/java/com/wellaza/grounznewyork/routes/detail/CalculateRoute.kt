/*
 * Plans transit trips over a route graph held in one shared finder, filled once from the
 * NEWYORK_DB tables of stops, walking directions and transfers, plus two fixed ferry links. Each
 * public search runs on a pool thread and asks the finder for routes at a departure time. Every
 * search ends with one callback on the UI thread through a CompletionHandler: complete for a
 * non-empty list, fail otherwise. A middle station splits a search in two: the first part's travel
 * time shifts the departure time of the second part, and the two results are merged into one route
 * map. The more-trips search repeats the reverse search, each time moving the departure time past
 * the last vehicle departure of the trip just found.
 */
package com.wellaza.grounznewyork.routes.detail

import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.IdRouteFinder.IdRouteFinder
import com.wellaza.grounznewyork.util.ArrayListUtil
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.Link
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Constructing an instance builds or resets the finder, but the finder lives in the companion, so
 * all instances search the same graph.
 */
class CalculateRoute() {
    companion object {
        private val TAG = "CalculateRoute"
        /**
         * Single graph shared by all instances and threads; it is created and loaded only on the
         * first initializePathFinder call, and every search path calls that method before using
         * it.
         */
        private lateinit var _finder: IdRouteFinder

        /**
         * Returns the next time after a leg's own departure at which a trip leaves the same stop,
         * so the more-trips search can step past the trip it just found. The map must hold a
         * numeric arrival_time and the code and direction keys.
         */
        private fun findSeekTime(seekMap: HashMap<Any, Any>): Number {

            // The later of arrival and departure time is the moment to search from; a leg without
            // departure_time uses its arrival alone.
            val seekTime = if (seekMap.containsKey("departure_time")) {
                max(
                                            (seekMap["arrival_time"] as Number).toLong(),
                        (seekMap["departure_time"] as Number).toLong()
                                        )
            } else {
                (seekMap["arrival_time"] as Number).toLong()
            }

            // The stop id is the code with the direction appended, e.g. code "123" and direction
            // "N" give "123N".
            val stopId = String.format("%s%s", seekMap["code"], seekMap["direction"])

            IdLog.d(TAG, "findSeekTime(${TimeUtil.getTimeText(seekTime)}, $stopId)")

            // A row qualifies when arrival_time+86400 lies in (seekTime, seekTime+3600] and its
            // day type is today's or ALL, and only one row per shape_id is kept, the one with the
            // smallest adjusted arrival. E.g. seekTime 120000 accepts stored arrivals from 33601
            // through 37200.
            var query = String.format(
                            Locale.getDefault(),
                "select trip_id,stop_sequence,min(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( case when(arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where stop_id = '%s' and ( (arrival_time+86400 > %d and  arrival_time+86400 <= %d+3600 and (day_type in ('%s','ALL')))) group by shape_id",
                seekTime - 86400L,
                seekTime - 86400L,
                seekTime + 86400L,
                seekTime + 86400L,
                stopId,
                seekTime,
                seekTime,
                _finder.weekDayString
            )

            // Above 169200 the same query is unioned for the next day's day type, and below 104400
            // (next branch) for the previous day's, each with the same time window.
            if (seekTime > 169200L) {
                query += String.format(
                                            Locale.getDefault(),
                                            " union select trip_id,stop_sequence,min(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( case when(arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where stop_id = '%s' and ( (arrival_time+86400 > %d and  arrival_time+86400 <= %d+3600 and (day_type in ('%s','ALL')))) group by shape_id",
                    seekTime - 86400L,
                    seekTime - 86400L,
                    seekTime + 86400L,
                    seekTime + 86400L,
                    stopId,
                    seekTime,
                    seekTime,
                    _finder.tommorowDayString
                )
            }

            if (seekTime < 104400L) {
                query += String.format(
                                            Locale.getDefault(),
                                            " union select trip_id,stop_sequence,min(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( case when(arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where stop_id = '%s' and ( (arrival_time+86400 > %d and  arrival_time+86400 <= %d+3600 and (day_type in ('%s','ALL')))) group by shape_id",
                    seekTime - 86400L,
                    seekTime - 86400L,
                    seekTime + 86400L,
                    seekTime + 86400L,
                    stopId,
                    seekTime,
                    seekTime,
                    _finder.beforeDayString
                )
            }

            // Sorting the whole union ascending makes the first row the earliest candidate across
            // all day types.
            query += " order by arrival_time asc"

            val rss: ArrayList<HashMap<Any, Any?>> = ArrayList()

            // The query fills rss with one map per row keyed by column name, as the arrival_time
            // lookup below relies on.
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, rss)

            // Adding one to the found arrival keeps the next search strictly after that trip, e.g.
            // a first row of 30000 returns 30001. With no row the time simply moves 600 later.
            return if (rss.isNotEmpty()) {
                (ArrayListUtil.getFirstObject(rss)!!["arrival_time"] as Int) + 1
            } else seekTime + 600

        }

        /**
         * A route counts as usable only when at least one leg has type "Station"; an empty route
         * gives false.
         */
        private fun isPerfect(route: ArrayList<HashMap<Any, Any>>): Boolean {
            for (item in route) {
                if (item["type"] == "Station") {
                    return true
                }
            }
            return false
        }

        /**
         * 시스템 초기화
         */
        fun initializePathFinder() {

            // The graph is built only once; later calls skip all loading and go straight to reset.
            if (!::_finder.isInitialized) {
                _finder = IdRouteFinder.init()

                val rss = ArrayList<HashMap<Any, Any?>>()

                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB
                    , "select * from stops"
                    , rss)

                // Only stops with a non-empty parent_station become spots; each kept row is passed
                // whole to addSpot.
                for (map in rss) {

                    val parentId = map["parent_station"] as String?

                    if (parentId.isNullOrEmpty()) {
                        continue
                    }

                    _finder.addSpot(map)

                }

                // Links are loaded after all spots exist: walking first, then transfers, then the
                // ferry pair.
                addWalking()
                addTransfer()
                addFerry()
            }

            // Runs on every call, including the first, so each search starts from a freshly reset
            // finder.
            _finder.reset()
        }

        /**
         * Adds one walking link per directions row; the pair 112 and A09 is left out in both
         * directions.
         */
        private fun addWalking() {

            var query = "Select from_stop_id, to_stop_id, distance, duration from directions"
            query += " where not (from_stop_id = '112' and to_stop_id = 'A09') and not (from_stop_id = 'A09' and to_stop_id = '112')"

            val rss = ArrayList<HashMap<Any, Any?>>()

            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, rss)

            for (map in rss) {
                _finder.addLink(Link.initWithWalk(map))
            }
        }

        /**
         * Adds one transfer link per transfers row, with the same 112/A09 pair excluded in both
         * directions.
         */
        private fun addTransfer() {
            var query = "Select from_stop_id, to_stop_id, min_transfer_time from transfers"
            query += " where not (from_stop_id = '112' and to_stop_id = 'A09') and not (from_stop_id = 'A09' and to_stop_id = '112')"

            val rss = ArrayList<HashMap<Any, Any?>>()

            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, rss)

            // Only the first row from 140 to R27 gets its min_transfer_time replaced with 137, and
            // this happens before the links are built. Without such a row nothing changes.
            val filteredList = rss.filterTo(ArrayList()) { anItem ->
                (anItem["from_stop_id"] == "140" && anItem["to_stop_id"] == "R27")
            }

            if (filteredList.isNotEmpty()) {
                ArrayListUtil.getFirstObject(filteredList)!!["min_transfer_time"] = 137
            }

            for (item in rss) {
                _finder.addLink(Link.initWithTransferFrom(item))
            }
        }

        /**
         * The WFR/SFR ferry is added as two one-way links, each with distance 1500, one for each
         * direction of travel.
         */
        private fun addFerry() {

            var ferryMap = HashMap<Any, Any?>(10)

            ferryMap["from_stop_id"] = "WFR"
            ferryMap["to_stop_id"] = "SFR"
            ferryMap["distance"] = 25 * 60

            _finder.addLink(Link.initWithFerry(ferryMap))

            ferryMap = HashMap(10)

            ferryMap["from_stop_id"] = "SFR"
            ferryMap["to_stop_id"] = "WFR"
            ferryMap["distance"] = 25 * 60

            _finder.addLink(Link.initWithFerry(ferryMap))
        }

        /**
         * Via 경로와 목적지 경로를 합쳐준다.
         */
        fun summaryRoute(
            viaRoute: HashMap<Any, Any?>,
            endRoute: HashMap<Any, Any?>
        ): HashMap<Any, Any?> {

            val summaryMap = HashMap<Any, Any?>(10)

            // distanceResult is taken from endRoute only and is not summed; a missing key stores
            // null.
            summaryMap["distanceResult"] = endRoute["distanceResult"]

            // Via legs come first and end legs after, in a new list, so addAll leaves both input
            // lists unchanged.
            val distanceRoute = ArrayList<HashMap<Any, Any>>(MapUtil.getArrayList(viaRoute, "distanceRoute"))

            distanceRoute.addAll(MapUtil.getArrayList(endRoute, "distanceRoute"))

            summaryMap["distanceRoute"] = distanceRoute

            // Each of the three counters is summed with a missing or null value counted as 0, e.g.
            // 3 and an absent value give 3.
            summaryMap["distanceStation"] = (viaRoute["distanceStation"] as Int? ?: 0) +
                    (endRoute["distanceStation"] as Int? ?: 0)

            summaryMap["distanceWalk"] = (viaRoute["distanceWalk"] as Int? ?: 0) +
                    (endRoute["distanceWalk"] as Int? ?: 0)

            summaryMap["distanceOnlyMove"] = (viaRoute["distanceOnlyMove"] as Int? ?: 0) +
                    (endRoute["distanceOnlyMove"] as Int? ?: 0)

            return summaryMap
        }

        /**
         * Mirror of summaryRoute for reverse searches: startRoute legs come first, the via legs
         * follow, and distanceResult is taken from startRoute alone.
         */
        fun reverseSummaryRoute(viaRoute: HashMap<Any, Any?>, startRoute: HashMap<Any, Any?>): HashMap<Any, Any?> {

            val summaryMap = HashMap<Any, Any?>(10)

            summaryMap["distanceResult"] = startRoute["distanceResult"]

            val distanceRoute = ArrayList<HashMap<Any, Any>>(MapUtil.getArrayList(startRoute, "distanceRoute"))
            distanceRoute.addAll(MapUtil.getArrayList(viaRoute, "distanceRoute"))

            summaryMap["distanceRoute"] = distanceRoute

            // Counters are summed the same way, with missing values counted as 0.
            summaryMap["distanceStation"] = (viaRoute["distanceStation"] as Int? ?: 0)+
                    (startRoute["distanceStation"] as Int? ?: 0)

            summaryMap["distanceWalk"] = (viaRoute["distanceWalk"] as Int? ?: 0)+
                    (startRoute["distanceWalk"] as Int? ?: 0)

            summaryMap["distanceOnlyMove"] = (viaRoute["distanceOnlyMove"] as Int? ?: 0)+
                    (startRoute["distanceOnlyMove"] as Int? ?: 0)

            return summaryMap
        }
    }

    init {
        initializePathFinder()
    }

    /**
     * Forward search from a departure time. A null date means the next whole minute, and a null
     * middle station gives a direct search.
     */
    fun calculateRoute(aStartStation: HashMap<Any, Any?>,
                       aMidStation: HashMap<Any, Any?>?,
                       anEndStation: HashMap<Any, Any?>,
                       date: Date?,
                       handler: CompletionHandler) {
        // The search runs on a pool thread, and the handler is called on the UI thread.
        ThreadPoolManager.run {
            processing(aStartStation, aMidStation, anEndStation, date, handler)
        }
    }

    /**
     * Searches start to middle and then middle to end, or start to end directly, and always ends
     * by posting exactly one handler call to the UI thread.
     */
    private fun processing(aStartStation: HashMap<Any, Any?>,
                           aMidStation: HashMap<Any, Any?>?,
                           anEndStation: HashMap<Any, Any?>,
                           aStartTime: Date?,
                           handler: CompletionHandler) {

        // Without a middle station the second search starts at the start station, so it covers the
        // whole trip.
        val viaStation = aMidStation ?: aStartStation
        val endStation = anEndStation

        var depTime = aStartTime

        IdLog.d(TAG, "START CalculateRoute")

        initializePathFinder()

        // The default time rounds the system clock up to the next whole minute: 10:15:20 becomes
        // 10:16:00, while 10:15:00 stays.
        if (depTime == null) {
            val calc = DateUtil.getSystemCalendar()
            calc.add(MINUTE, if(calc.get(SECOND) > 0) 1 else 0 )
            calc.set(SECOND, 0)
            depTime = calc.time
        }

        val routeArray = ArrayList<HashMap<Any, Any?>>()

        try {

            var viaFirstRoute: HashMap<Any, Any?>? = null
            var containVia = false
            if(aMidStation != null) {
                // containVia is false because this first part is a standalone search.
                viaFirstRoute = _finder.routeFromSpot(aStartStation, aMidStation, depTime, false)

                if (viaFirstRoute == null) {
                    // A return inside try still runs finally, so an unroutable first part ends in
                    // handler.fail with the empty list.
                    return
                }

                // The first part's elapsed time is distanceResult minus the arrival_time of its
                // first leg that has one; without such a leg the baseline stays 0.
                val currentDistance = (viaFirstRoute["distanceResult"] as Number).toInt()

                IdLog.d(TAG, "viaRoute: $viaFirstRoute")

                var lastSequencedDistance = 0

                val distanceRoute = MapUtil.getArrayList(viaFirstRoute as HashMap<Any, Any>, "distanceRoute")

                // Only the first leg carrying arrival_time sets the baseline; later timed legs are
                // ignored.
                for (item in distanceRoute) {
                    if (item.containsKey("arrival_time")) {
                        lastSequencedDistance = MapUtil.getInt(
                            item, "arrival_time")
                        break
                    }
                }

                // The shift is applied in the GrounzNewYork.NY_TIMEZONE calendar, so hour and
                // minute move in that zone.
                val calc = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE))

                calc.time = depTime

                // Seconds are truncated to whole minutes and split into hours and minutes: a
                // difference of 4500 gives mm 75, hh 1, min 15.
                val mm = (currentDistance - lastSequencedDistance) / 60
                val hh = mm / 60
                val min = mm % 60

                IdLog.d(TAG, String.format(Locale.getDefault(), "via time %d:%d", hh, min))

                // The departure moves forward by that time plus one extra minute. The lenient
                // Calendar carries the overflow, so 10:50 plus 0:51 becomes 11:41.
                calc[HOUR_OF_DAY] += hh
                calc[MINUTE] += min + 1

                depTime = Date(calc.timeInMillis)

                containVia = true
            }
            // containVia is true only when a first part was found, telling the finder that this
            // search continues a via route.
            var endFirstRoute = _finder.routeFromSpot(viaStation, endStation, depTime, containVia);

            if (viaFirstRoute != null) {
                // endFirstRoute!! throws if the second part is null; the catch logs it and the
                // handler gets fail.
                endFirstRoute = CalculateRoute.summaryRoute(viaFirstRoute, endFirstRoute!!)
            }

            // At most one route is added, so complete always receives a single-element list here.
            endFirstRoute?.let { routeArray.add(it) }
        } catch (e: Exception) {
            IdLog.e(TAG, "CalculateRoute error", e)
        } finally {
            // Because this is posted from finally, success, an early return and a caught exception
            // all end in exactly one handler call on the UI thread.
            UiThreadManager.runOnUiThread {
                if (routeArray.isNotEmpty()) {
                    IdLog.d(TAG, "END CalculateRoute: ${routeArray.size}, $routeArray")
                    handler.complete(routeArray)
                } else {
                    IdLog.e(TAG, "END CalculateRoute fail")
                    handler.fail()
                }
            }
        }
    }

    /**
     * Reverse search with the same threading and handler contract as calculateRoute.
     */
    fun reverseCalculateRoute(aStartStation: HashMap<Any, Any?>,
                              aMidStation: HashMap<Any, Any?>?,
                              anEndStation: HashMap<Any, Any?>,
                              date: Date?,
                              handler: CompletionHandler) {
        ThreadPoolManager.run {
            reverseProcessing(aStartStation, aMidStation, anEndStation, date, handler)
        }
    }

    /**
     * aMidStation이 존재하는 경유역 루틴을 구한다.
     */
    private fun reverseProcessing(aStartStation: HashMap<Any, Any?>,
                           aMidStation: HashMap<Any, Any?>?,
                           anEndStation: HashMap<Any, Any?>,
                           aStartTime: Date?,
                           handler: CompletionHandler) {

        // Without a middle station the single search runs from the start station to the end
        // station.
        val viaStation = aMidStation ?: anEndStation
        val startStation = aStartStation

        var depTime = aStartTime

        IdLog.d(TAG, "START CalculateRoute Reverse")
        initializePathFinder()

        if (depTime == null) {
            // The same rounding to the next whole minute, but read from a calendar in the
            // NY_TIMEZONE zone rather than DateUtil's system calendar.
            val calc = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE))
            calc.add(MINUTE, if(calc[SECOND] > 0) 1 else 0 )
            calc.set(SECOND, 0)
            depTime = calc.time
        }

        val routeArray = ArrayList<HashMap<Any, Any?>>()

        try {
            var viaFirstRoute: HashMap<Any, Any?>? = null
            var containVia = false

            if(aMidStation != null) {
                // The part after the middle station is searched first, anchored at depTime.
                viaFirstRoute = _finder.reverseRouteFromSpot(aMidStation, anEndStation, depTime, false)

                if (viaFirstRoute == null) {
                    return
                }

                val currentDistance = MapUtil.getInt(viaFirstRoute as HashMap<Any, Any>, "distanceResult")

                val distanceRoute = MapUtil.getArrayList(viaFirstRoute as HashMap<Any, Any>, "distanceRoute")

                val item = ArrayListUtil.getLastObject(distanceRoute)

                // Here the baseline is the last leg's arrival_time, unlike the forward search,
                // which takes the first timed leg.
                val lastSequencedDistance = MapUtil.getInt(item as HashMap<Any, Any>?, "arrival_time")

                val calc = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE))

                calc.time = depTime

                // Kotlin division truncates toward zero: restSeconds -4500 gives mm -75, hh -1,
                // min -15. So 10:00 becomes 08:44 after the extra minute.
                val restSeconds = currentDistance - lastSequencedDistance

                val mm = restSeconds / 60

                val hh = mm / 60

                val min = mm % 60

                IdLog.d(TAG, String.format(Locale.getDefault(), "via time %d:%d", hh, min))

                // restSeconds is negative here (departure at the via stop less the arrival time),
                // so the time moves back by the via part's travel time plus one minute.
                calc[HOUR_OF_DAY] += hh
                calc[MINUTE] += min - 1

                depTime = Date(calc.timeInMillis)

                containVia = true
            }

            // The second search covers the start to the middle station, using the moved-back time.
            var endFirstRoute = _finder.reverseRouteFromSpot(startStation, viaStation, depTime, containVia)

            if (viaFirstRoute != null) {
                // A null start part throws here and leads to fail, just as in the forward search.
                endFirstRoute = CalculateRoute.reverseSummaryRoute(viaFirstRoute, endFirstRoute!!)
            }

            endFirstRoute?.let { routeArray.add(it) }
        } catch (e: Exception) {
            // The exception is only printed, and finally still reports fail when nothing was
            // added.
            e.printStackTrace()
        } finally {
            UiThreadManager.runOnUiThread {
                if (routeArray.isNotEmpty()) {
                    IdLog.d(TAG, "END CalculateRoute: ${routeArray.size}, $routeArray")
                    handler.complete(routeArray)
                } else {
                    IdLog.d(TAG, "END CalculateRoute fail")
                    handler.fail()
                }
            }
        }
    }

    /**
     * Needs a non-null date; the searching is done by moreTripsProcessing on a pool thread.
     */
    fun calculateMoreTrips(
                           aStartStation: HashMap<Any, Any?>,
                           aMidStation: HashMap<Any, Any?>?,
                           anEndStation: HashMap<Any, Any?>,
                           date: Date,
                           handler: CompletionHandler
    ) {
        ThreadPoolManager.run {
            moreTripsProcessing(aStartStation, aMidStation, anEndStation, date, handler)
        }
    }

    /**
     * Collects up to five successive trips from repeated reverse searches, moving depTime forward
     * after each kept trip.
     */
    private fun moreTripsProcessing(aStartStation: HashMap<Any, Any?>,
                                    aMidStation: HashMap<Any, Any?>?,
                                    anEndStation: HashMap<Any, Any?>,
                                    aStartTime: Date,
                                    handler: CompletionHandler) {

        val viaStation = aMidStation
        // For each round, endStation is switched to the middle station when there is a via part,
        // then set back to anEndStation at the end of the round.
        var endStation = anEndStation

        var depTime = aStartTime

        IdLog.d(TAG, "START CalculateRoute MoreTrips")

        if (depTime == null) {
            val calc = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE))
            calc.add(MINUTE, if(calc[SECOND] > 0) 1 else 0 )
            calc.set(SECOND, 0)
            depTime = calc.time
        }

        IdLog.d(TAG, depTime.toString())

        val routeArray = ArrayList<HashMap<Any, Any?>>(10)

        try {
            val startTime: Long = System.currentTimeMillis()
            var safeCount = 0

            // The loop stops at five routes or ten attempts. It also stops once more than 10000 ms
            // have passed since it began, a check made before each attempt.
            while (routeArray.size < 5 && safeCount < 10) {
                ++safeCount

                if(startTime - System.currentTimeMillis() < -10000) {
                    break
                }

                var viaFirstRoute: HashMap<Any, Any?>? = null
                var containVia = false

                if(aMidStation != null) {
                    viaFirstRoute = _finder.reverseRouteFromSpot(aMidStation, endStation, depTime, false)

                    if (viaFirstRoute == null) {
                        // This return leaves the loop entirely; finally still delivers any routes
                        // collected in earlier rounds.
                        return
                    }

                    val currentDistance = MapUtil.getInt(viaFirstRoute as HashMap<Any, Any>, "distanceResult")

                    val distanceRoute = MapUtil.getArrayList(viaFirstRoute as HashMap<Any, Any>, "distanceRoute")

                    val item = ArrayListUtil.getLastObject(distanceRoute)

                    val lastSequencedDistance = MapUtil.getInt(item as HashMap<Any, Any>?, "arrival_time")

                    val calc = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE))

                    calc.time = depTime

                    // The same backward shift as in reverseProcessing: the via travel time plus
                    // one minute is taken off depTime.
                    val restSeconds = currentDistance - lastSequencedDistance

                    val mm = restSeconds / 60

                    val hh = mm / 60

                    val min = mm % 60

                    calc[HOUR_OF_DAY] += hh
                    calc[MINUTE] += min - 1

                    depTime = Date(calc.timeInMillis)

                    endStation = viaStation

                    containVia = true
                }

                // containVia is true only when a via part was found in this round.
                var endFirstRoute = _finder.reverseRouteFromSpot(aStartStation, endStation, depTime, containVia)

                if (viaFirstRoute != null) {
                    endFirstRoute = CalculateRoute.reverseSummaryRoute(viaFirstRoute, endFirstRoute!!)
                }

                // A null route adds nothing and leaves depTime unchanged; the attempt still counts
                // toward the limit of ten.
                if (endFirstRoute != null) {
                    var isAdd: Boolean

                    // After the first route, a new one is kept only if its distanceResult is
                    // strictly greater than the last kept one: 30000 after 29000 is added, but an
                    // equal 29000 is not.
                    if (routeArray.size > 0) {
                        isAdd = (endFirstRoute["distanceResult"] as Number).toInt() >
                                (ArrayListUtil.getLastObject(routeArray)!!["distanceResult"] as Number).toInt()
                    } else {
                        isAdd = true
                    }

                    // A kept route also needs a "Station" leg; a rejected route instead pushes
                    // depTime 600 seconds ahead in the branch below.
                    if (isAdd && isPerfect(MapUtil.getArrayList(endFirstRoute, "distanceRoute"))) {

                        routeArray.add(endFirstRoute)

                        // With more than one leg, the next search time comes from the last train
                        // or boat leg; with a single leg, depTime moves 600 seconds.
                        if (MapUtil.getArrayList(endFirstRoute, "distanceRoute").size > 1) {
                            var startTime = 0L
                            var seekTime = 0

                            var arrayList = MapUtil.getArrayList(endFirstRoute, "distanceRoute")

                            // Walks the legs backward from the end, adding transfer distance and
                            // walk duration until it reaches the last train or boat leg. That
                            // leg's next departure from findSeekTime is then added to the sum.
                            for (i in arrayList.size - 1 downTo 0) {

                                val route = arrayList[i]

                                if (route["type"] == "train" || route["type"] == "boat" ) {
                                    // Example: legs train, transfer 120, walk 300 give a seekTime
                                    // of 420, so startTime is findSeekTime of the train leg plus
                                    // 420.
                                    startTime = (findSeekTime(route).toInt() + seekTime).toLong()
                                    IdLog.d(TAG, "startTime:" + startTime.toInt())
                                    break
                                } else {
                                    if (route["type"] == "transfer") {
                                        seekTime += (route["distance"] as Number).toInt()
                                    }

                                    if (route["type"] == "walk") {
                                        seekTime += (route["duration"] as Number).toInt()
                                    }
                                    IdLog.d(TAG, "seekTime:$seekTime")

                                }
                            }

                            val calc = DateUtil.getSystemCalendar()

                            calc.time = depTime

                            IdLog.d(TAG, "현재시간1-1 $depTime")

                            // Folds the value into one day by removing whole 86400-second days:
                            // 115200 becomes 28800.
                            while (startTime > 86400) {
                                startTime -= 86400
                            }

                            // Hour and minute come from the folded seconds and 100 seconds are
                            // added, keeping depTime's date and seconds: 28800 gives 08:00, then
                            // 08:01:40 when seconds were 0.
                            calc[HOUR_OF_DAY] = (startTime / 60f / 60f).toInt()
                            calc[MINUTE] = (startTime / 60f % 60f).toInt()
                            calc.add(SECOND, 100)

                            depTime = calc.time

                            IdLog.d(TAG, "현재시간1-2 $depTime")
                        } else {
                            val calc = DateUtil.getSystemCalendar()
                            calc.time = depTime
                            // Adds 600 seconds through the lenient calendar, e.g. 23:55 becomes
                            // 00:05 on the next day.
                            calc[SECOND] += 10 * 60

                            depTime = calc.time

                            IdLog.d(TAG, "현재시간2 $depTime")
                        }

                    } else {
                        val calc = DateUtil.getSystemCalendar()
                        calc.time = depTime
                        calc[SECOND] += 10 * 60
                        depTime = calc.time
                        IdLog.d(TAG, "현재시간3 $depTime")
                    }
                }

                // Restores the real end station so that the next round's via search targets it
                // again.
                endStation = anEndStation
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            UiThreadManager.runOnUiThread {
                if (routeArray.isNotEmpty()) {
                    IdLog.d(TAG, "END CalculateRoute ${routeArray.size} $routeArray")
                    handler.complete(routeArray)
                } else {
                    IdLog.d(TAG, "END CalculateRoute fail")
                    handler.fail()
                }
            }
        }
    }

    /**
     * Sums the Float "distance" of each map that has that key; maps without it add nothing, and an
     * empty list gives 0.
     */
    public fun length(routeArray: ArrayList<HashMap<Any, Any?>>): Float {

        var length = 0f

        for (item in routeArray) {
            if (item.containsKey("distance")) {
                length += (item["distance"] as Float)
            }
        }

        return length
    }

    /**
     * Callbacks for all three searches, always invoked on the UI thread: complete gets a non-empty
     * list of route maps, and fail is called when none was found.
     */
    interface CompletionHandler {
        fun complete(routes: ArrayList<HashMap<Any, Any?>>)
        fun fail()
    }
}
