/*
 * Builds a list of upcoming arrivals for one or more stations by combining GTFS-realtime trip
 * updates with timetable rows from the local database, then hands the list to the callback.
 * Creating an instance starts all the work: on a worker thread, init derives the directional stop
 * ids and route ids from data, sends a timetable-only list with first = true, then fetches each
 * needed feed once. It turns the feed's stop time updates into "R" rows, adds "S" timetable rows
 * where the feed has none, sorts them, appends ferry departures and sends the second list. Parsed
 * feed messages sit in a companion-level map shared by every instance and guarded by synchronized
 * blocks.
 */
package com.wellaza.grounznewyork.scheduled.realtime

import android.content.Context
import android.os.Build
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.google.protobuf.ExtensionRegistry
import com.google.transit.realtime.GtfsRealtime
import com.google.transit.realtime.GtfsRealtimeNYCT
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs

/**
 * @description: MTA GTFS-realtime 피드와 로컬 시간표를 합쳐 도착 정보를 만드는 곳
 **/
class RealTimeConnector(private val context: Context, private val data: ArrayList<HashMap<Any, Any>>,
                        callback: onCallback) {

    /**
     * Stop ids with direction suffix as built in init. Every later filter compares feed and
     * timetable stop ids against this list, so it must be filled before any parsing.
     */
    private val stopIdStrings = ArrayList<String>()
    /**
     * Route ids gathered from the stations of every data item. Feed trips and vehicles whose route
     * is not here are ignored.
     */
    private val routeIdStrings = ArrayList<String>()
    /**
     * Timetable rows from LineUtil.initTimeTableArray. putStopTimeUpdate scans them to pick each
     * realtime row's sort_id and route_ids.
     */
    private var stops = ArrayList<HashMap<Any, Any>>()

    companion object {
        val TAG = RealTimeConnector::class.java.simpleName
        val REQUEST_URL = "https://api.mta.info/mta_esi.php?key=%s&feed_id=%s"
        // Shared by all connectors and keyed by feed URL. Each read and write goes through
        // synchronized(gtfsMap), since several worker threads may fetch at once.
        var gtfsMap = HashMap<String, GtfsRealtime.FeedMessage>()

        // Wraps a single item in a list. The constructor itself starts the background work, so the
        // new object does not need to be kept.
        fun getData(context: Context, item: HashMap<Any, Any>, callback: onCallback) {
            val data = ArrayList<HashMap<Any, Any>>()
            data.add(item)

            RealTimeConnector(context, data, callback)
        }

        /**
         * @param urlString 피드 주소
         */
        fun getGtfsRealTimeToTranslation(urlString: String): GtfsRealtime.FeedMessage? {
            // Returns the cached message for the URL when its header timestamp is within 30
            // seconds of the clock. Otherwise it downloads and parses the feed again and caches
            // the result. A failed download returns the cached copy, even a stale one, or null if
            // there is none.
            var gtfs: GtfsRealtime.FeedMessage? = null

            // 갖고 있고 30초 이내라면 재사용
            if (synchronized(gtfsMap) { gtfsMap.containsKey(urlString) }){
                gtfs = synchronized(gtfsMap) { gtfsMap.get(urlString) }
                gtfs?.let {
                    // Both values are in whole seconds. A feed stamped 1000 is reused at now =
                    // 1025 (difference 25) and refetched at now = 1031.
                    val nowTime = (System.currentTimeMillis()/1000).toDouble()
                    val mtaTime = it.header.timestamp.toDouble()
                    if (abs(nowTime - mtaTime) <= 30) {
                        IdLog.d(TAG, "있는거 사용: $urlString")
                    }else gtfs = null
                } ?: let { gtfs = null }
            }

            // 다시 받아야한다면
            gtfs?:let {
                try {
                    val url = URL(urlString)
                    val connection = url.openConnection() as HttpsURLConnection
                    connection.addRequestProperty("x-api-key", "YOUR_MTA_API_KEY")
                    val extensionRegistry = ExtensionRegistry.newInstance()
                    extensionRegistry.add(GtfsRealtimeNYCT.nyctFeedHeader)
                    extensionRegistry.add(GtfsRealtimeNYCT.nyctTripDescriptor)
                    extensionRegistry.add(GtfsRealtimeNYCT.nyctStopTimeUpdate)
                    // Without the registry, the NYCT extension fields on the header, trip
                    // descriptors and stop time updates would be kept only as unknown fields.
                    gtfs = GtfsRealtime.FeedMessage.parseFrom(connection.inputStream, extensionRegistry)
                    synchronized(gtfsMap) { gtfsMap.put(urlString, gtfs!!) }
                    IdLog.d(TAG, "새로 받음: $urlString")
                } catch (e: IOException) {
                    e.printStackTrace()
                    // InvalidProtocolBufferException is an IOException, so a parse failure also
                    // falls back to whatever message is cached for this URL.
                    synchronized(gtfsMap) {
                        if (gtfsMap.containsKey(urlString))
                            return gtfsMap.get(urlString)
                    }
                }
            }
            return gtfs
        }

        fun getFeedUrl(line: String): String {
            // Matching is case-insensitive, so "a" and "A" both map to the ACE feed. Routes
            // sharing a feed get the same URL, which lets init fetch it only once.
            return when (line.uppercase(Locale.US)) {
                "1","2","3","4","5","6" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs"
                "7" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-7"
                "A","C","E" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-ace"
                "B","D","F","M" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-bdfm"
                "G" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-g"
                "J","Z" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-jz"
                "L" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-l"
                "N","Q","R","W" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-nqrw"
                "SI","SIR" -> "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs-si"
                else -> ""
            }
        }
    }

    init {
        // The whole pipeline runs off the UI thread. Only the two callback.result calls are posted
        // back to it.
        ThreadPoolManager.run {
            val realtimeData = ArrayList<HashMap<Any, Any>>() // 실시간 데이터

            // 인포윈도우에 사용된 정류장들
            data.forEach {
                val stop_id = MapUtil.getString(it, "stop_id")
                // Ids that start with T or already end in S or N are kept as they are. Any other
                // id is expanded, so "G14" becomes "G14S" and "G14N".
                if (stop_id.startsWith("T") || stop_id.endsWith("S") || stop_id.endsWith("N"))
                    stopIdStrings.add(stop_id)
                else {
                    stopIdStrings.add("${stop_id}S")
                    stopIdStrings.add("${stop_id}N")
                }

                // 'stations' 이 없는 경우 (인덱스에서 들어오는 정보들)
                if (!it.containsKey("stations")) it.put("stations", LineUtil.getRouteIdSameStopId(stop_id))

                if (it.containsKey("stations")) {
                    val routeIds = StringBuilder()
                    val stationsArray = MapUtil.getArrayList(it, "stations")!!

                    // 같은 역이지만 노선 별로 운행 시간이 다를 수도 있기 때문에 다 받아옴.
                    stationsArray.forEach { station ->
                        val route_id = MapUtil.getString(station, "route_id")
                        // A route is appended, both to routeIdStrings and to this item's
                        // route_ids, only when it differs (ignoring case) from the last route
                        // appended across all items. For example, stations A, A, C give A,C.
                        if (routeIdStrings.isEmpty() || !routeIdStrings[routeIdStrings.size - 1].equals(route_id, true)) {
                            routeIdStrings.add(route_id)
                            if (routeIds.isNotEmpty()) routeIds.append(",")
                            routeIds.append(route_id)
                        }
                    }
                    // Stored as a comma-joined string. putStopTimeUpdate matches realtime routes
                    // against this string with contains.
                    it.put("route_ids", routeIds.toString())
                }
            }
            IdLog.d(TAG, "$stopIdStrings\n$routeIdStrings")
            // Must run after the loop above, because it reads routeIdStrings and the route_ids
            // just written into data.
            stops = LineUtil.initTimeTableArray(routeIdStrings, data)
            IdLog.d(TAG, "init $stops")

            // A list of its own takes putScheduled's empty branch, so the first callback, with
            // first = true, is sent before any feed is downloaded and its rows stay out of
            // realtimeData.
            val scheduledData = ArrayList<HashMap<Any, Any>>().putScheduled(TimeUtil.secondTime())
            UiThreadManager.runOnUiThread {
                callback.result(scheduledData, true)
            }

            // 각 정류장의 모든 노선으로 받아올 피드 주소를 중복 없이 모음
            val realUrlArray = ArrayList<String>()
            data.forEach {
                // Every route of each stop picks its feed. Routes with no known feed give "",
                // which isValidString filters out. Each URL is fetched once per run.
                MapUtil.getArrayList(it, "stations")!!.forEach { station ->
                    val route_id = MapUtil.getString(station, "route_id")
                    if (StringUtil.isValidString(getFeedUrl(route_id)) && !realUrlArray.contains(getFeedUrl(route_id)))
                        realUrlArray.add(getFeedUrl(route_id))
                }
            }
            // Feeds are fetched one after another on this thread. A null result from a failed
            // first download simply adds no rows.
            for (urlString in realUrlArray) {
                IdLog.d(TAG, urlString)
                getGtfsRealTimeToTranslation(urlString)?.let { realtimeData.addAll(it.putStopTimeUpdate()) }
            }

            // The return value can be ignored because putScheduled fills, sorts and returns the
            // receiver itself. If no feed gave rows, realtimeData takes the empty-list branch
            // instead.
            realtimeData.putScheduled(TimeUtil.secondTime())
            UiThreadManager.runOnUiThread {
                callback.result(realtimeData, false)
            }
        }
    }

    /**
     * @param stop_id G14S (유효)
     */
    private fun getSchedule(stop_id: String, route_id: String, nowTime: Int): ArrayList<HashMap<Any, Any>> {
        // SIR 은 SI 로 조회
        val newRouteId = if (route_id.equals("SIR", true)) "SI" else route_id

        // Looks up at most five timetable arrivals per query within the next hour. It also checks
        // the window shifted by one day, which matches trips of the previous service day stored
        // with times above 86400. Each returned row is then tagged with type "S", a direction and
        // display strings.
        val afterOneHour = nowTime + 3600 // 현재 시간보다 한시간 앞 시간

        val result = ArrayList<HashMap<Any, Any>>()
        // T rows are read per distinct stop_headsign, so each destination gets up to five arrivals
        // of its own.
        if (newRouteId.equals("T", true)) { // T 노선은 행선지별로 조회
            val subSubAllStopsList = ArrayList<HashMap<Any, Any>>()
            val subSubAllStopsQuery = "select stop_headsign from stop_times where stop_id = '$stop_id' group by stop_headsign"
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, subSubAllStopsQuery, subSubAllStopsList)
            subSubAllStopsList.forEach {
                val stop_headsign = it["stop_headsign"] as String
                val scheduledList = ArrayList<HashMap<Any, Any>>()
                // nowTime and afterOneHour fill both windows: [now, now+3600] and the same range
                // plus 86400.
                val query = ("select trip_id, arrival_time, stop_id, route_id from stop_times where stop_id = '%s' and stop_headsign = '%s' and " +
                        "((arrival_time between %d and %d) or " +
                        "(arrival_time between %d+86400 and %d+86400)) order by arrival_time asc limit 5").format(Locale.ENGLISH, stop_id,
                        stop_headsign, nowTime, afterOneHour, nowTime, afterOneHour)
                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, scheduledList)
                scheduledList.forEach {it.put("stop_headsign", stop_headsign)}
                result.addAll(scheduledList)
            }
        } else { // 그 외 일반 지하철
            // The plain window uses today's day_type, while the shifted window uses the day
            // before's day_type. This way, a late trip from the previous day still counts.
            // Positional %n$ arguments let nowTime be reused in both windows.
            val scheduledQuery = ("select a.trip_id, a.arrival_time, a.stop_id, a.route_id, b.trip_headsign" +
                    " from stop_times a inner join trips b on a.trip_id = b.trip_id " +
                    "where a.stop_id = '%1\$s' and a.route_id = '%2\$s' " +
                    "and ((day_type = '%4\$s' and arrival_time between %3\$d and %3\$d + 3600) or " +
                    "(day_type = '%5\$s' and arrival_time between %3\$d+86400 and %3\$d+86400+3600)) " +
                    "order by arrival_time asc limit 5").format(Locale.ENGLISH, stop_id, newRouteId,
                    nowTime, DateUtil.getWeekDayString(""), DateUtil.getBeforeWeekDayString(null))
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, scheduledQuery, result)
            IdLog.d(TAG, "getData Scheduled\n$scheduledQuery\n$result")
        }

        if (result.isNotEmpty()) {
            for (value in result) {
                if (stop_id.endsWith("S") || stop_id.endsWith("N"))
                    // The character after the first three gives the direction, so "G14S" yields
                    // "S".
                    value["direction"] = stop_id.substring(3)
                value["type"] = "S"
                val arrival_time = MapUtil.getInt(value, "arrival_time")
                value["arrival_time"] = arrival_time
                // A trip of the day before, past midnight, waits only the part beyond a day.
                val intervalTime = (arrival_time - nowTime) % 86400

                // For example, with nowTime = 300 and a previous-day row at 87300, (87300 - 300) %
                // 86400 = 600. That is more than 60, so it gets a countdown. An interval of 60
                // seconds or less shows the arriving-soon text.
                if (intervalTime > 60) {
                    value["timeString"] = TimeUtil.getTimeText(arrival_time)
                    value["onTime"] = TimeUtil.getTimeCountdown(context, intervalTime)
                } else {
                    value["timeString"] = context.getString(R.string.arriving_soon)
                    value["onTime"] = context.getString(R.string.arriving_soon)
                }
            }
        }

        return result
    }

    /**
     * @description gtfs 실시간 정보를 파싱 하는 곳
     */
    private fun GtfsRealtime.FeedMessage.putStopTimeUpdate(): ArrayList<HashMap<Any, Any>> {
        // Walks every trip update whose route is in routeIdStrings. For each watched stop the trip
        // has not yet passed, it emits an "R" row with countdown text, the stations of that stop
        // and the trip's remaining stops as flow. Vehicle positions are added at the end.
        val realtimeData = ArrayList<HashMap<Any, Any>>()
        val time = header.timestamp

        if (entityCount > 0) {
            for (i in 0 until entityCount) {
                val entity = getEntity(i)
                if (entity.hasTripUpdate()) {
                    val tripUpdate = entity.tripUpdate
                    if (tripUpdate.hasTrip()) {
                        val trip = tripUpdate.trip
                        val route_id = trip.routeId

                        // 인포윈도우에 있는 노선들과 파싱해서 넘어온 노선 비교
                        if (routeIdStrings.contains(route_id)) {
                            // SIR 일 때 trip_id 끝에서 방향(S/N) 구하기
                            val shuttle = if (route_id == "SIR") {
                                // Only SIR trips get a suffix, taken from a trip id ending in
                                // "..S" or "..N". That suffix is appended to each stop id before
                                // comparing it with stopIdStrings.
                                when {
                                    trip.tripId.endsWith("..S") -> "S"
                                    trip.tripId.endsWith("..N") -> "N"
                                    else -> ""
                                }
                            } else ""

                            val stopTimeUpdateCount = tripUpdate.stopTimeUpdateCount
                            if (stopTimeUpdateCount > 0) {
                                // 마지막 정류장 이름을 행선지로 사용
                                val headsign = LineUtil.getStopIdToStopName(tripUpdate.getStopTimeUpdate(tripUpdate.stopTimeUpdateCount - 1).stopId)

                                var index = 0
                                // The loop body runs at least once, which is why
                                // stopTimeUpdateCount > 0 is checked first. In a do-while,
                                // continue jumps to the condition, so index is advanced before
                                // each continue.
                                do {
                                    val stu = tripUpdate.getStopTimeUpdate(index)
                                    // 정류장을 지났는지 안지났는지 판단
                                    val stop_id = stu.stopId
                                    val newStopsId = "$stop_id$shuttle"

                                    // Stops that the info window does not show are skipped but
                                    // still walked past, since a later stop of the same trip may
                                    // be watched.
                                    if (!stopIdStrings.contains(newStopsId)) {
                                        index += 1
                                        continue
                                    }

                                    val arrival = if (stu.hasArrival()) stu.arrival.time else stu.departure.time
                                    // The arrival time, or the departure time when there is no
                                    // arrival, is compared with the feed's own timestamp rather
                                    // than the device clock.
                                    if (time >= arrival) { // 시간이 현재거 보다 작다 지났음
                                        index += 1
                                        continue
                                    }
                                    // 정류장을 지나지 않았을 때만 실행

                                    // 같은 정류장·노선 정보가 5개 이상이면 거른다.
                                    if (realtimeData.isLimit(newStopsId, route_id)) break

                                    val stopsScheduledMap = HashMap<Any, Any>()
                                    stopsScheduledMap["trip_id"] = trip.tripId
                                    stopsScheduledMap["route_id"] = route_id
                                    stopsScheduledMap["stop_id"] = newStopsId

                                    // 방향이 있다면 넣기!
                                    if (newStopsId.endsWith("S") || newStopsId.endsWith("N"))
                                        // Same rule as in getSchedule: the fourth character onward
                                        // is the direction.
                                        stopsScheduledMap["direction"] = newStopsId.substring(3)

                                    // Uses the raw feed stop id without the SIR suffix.
                                    // getStations matches it by prefix against the stop ids in
                                    // data.
                                    stopsScheduledMap["stations"] = getStations(stu.stopId) // stops_id 로 해야함.

                                    for (map in stops) {
                                        val routeIds = MapUtil.getString(map, "route_ids")

                                        // This is a substring test on the comma-joined route_ids,
                                        // with SIR looked up as SI. The loop does not break, so
                                        // the last matching timetable row decides sort_id.
                                        if (routeIds.contains(if (route_id == "SIR") "SI" else route_id)) {
                                            stopsScheduledMap["sort_id"] = map["route_id"]!!
                                            stopsScheduledMap["route_ids"] = routeIds
                                        }
                                    }

                                    stopsScheduledMap["start_date"] = trip.startDate
                                    stopsScheduledMap["type"] = "R"
                                    stopsScheduledMap["trip_headsign"] = headsign
                                    stopsScheduledMap["arrival_time"] = TimeUtil.changeMilliSecondToNormalSecond(arrival)
                                    // The countdown is measured from the feed timestamp, not from
                                    // the current time.
                                    val intervalTime = TimeUtil.changeMilliSecondToNormalSecond(arrival) - TimeUtil.changeMilliSecondToNormalSecond(time)

                                    if (intervalTime > 60) {
                                        stopsScheduledMap["timeString"] = TimeUtil.getTimeText(arrival)
                                        stopsScheduledMap["onTime"] = TimeUtil.getTimeCountdown(context, intervalTime)
                                    } else {
                                        stopsScheduledMap["timeString"] = context.getString(R.string.arriving_soon)
                                        stopsScheduledMap["onTime"] = context.getString(R.string.arriving_soon)
                                    }

                                    // 현재 정류장부터 마지막 정류장까지의 흐름
                                    val flow = ArrayList<HashMap<Any, Any>>()

                                    // flow starts at the current stop. stop_sequence is the
                                    // 1-based position, so for index 2 the first entry is update 2
                                    // with stop_sequence 3, and the list runs to the last update.
                                    var index2 = index
                                    if (index2 < tripUpdate.stopTimeUpdateCount) {
                                        do {
                                            index2 += 1
                                            val stopTimeUpdate = tripUpdate.getStopTimeUpdate(index2 - 1)
                                            val map = HashMap<Any, Any>()
                                            map["stop_id"] = stopTimeUpdate.stopId
                                            map["arrival_time"] = stopTimeUpdate.arrival.time
                                            map["stop_sequence"] = index2
                                            val day_type = DateUtil.getWeekDayString(tripUpdate.trip.startDate)
                                            map["day_type"] = day_type
                                            // The trip's start date in yyyyMMdd form is parsed to
                                            // tell whether the trip began on a Monday.
                                            map["monday"] = Calendar.getInstance().also { it.time = SimpleDateFormat("yyyyMMdd", Locale.US).parse(tripUpdate.trip.startDate)!! }[Calendar.DAY_OF_WEEK] == Calendar.MONDAY
                                            flow.add(map)

                                        } while (index2 < tripUpdate.stopTimeUpdateCount)
                                    }
                                    stopsScheduledMap["flow"] = flow

                                    realtimeData.add(stopsScheduledMap)
                                    index += 1
                                } while (index < stopTimeUpdateCount)
                            }
                        }
                    }
                }
            }
        }

        // Runs after all rows exist, because it attaches data to rows by trip_id.
        this.putVehicle(realtimeData)

        return realtimeData
    }

    /**
     * @description 차량 위치를 같은 trip_id 의 실시간 데이터에 넣음
     * @param data 넘어온 실시간 데이터
     */
    private fun GtfsRealtime.FeedMessage.putVehicle(data: ArrayList<HashMap<Any, Any>>) {
        // Only vehicles with a trip on a watched route are considered.
        for (gfs in entityList) {
            if (!gfs.hasVehicle()) continue
            val vehicle = gfs.vehicle
            if (!vehicle.hasTrip()) continue
            val trip = vehicle.trip
            if (!routeIdStrings.contains(trip.routeId)) continue

            for (map in data) {
                // Only the first row with the same trip_id gets the vehicle's current stop name
                // and start date. Other rows of that trip keep the values from the trip update.
                if (MapUtil.getString(map, "trip_id") == trip.tripId) {
                    if (vehicle.hasStopId()) map["vehiclePosition"] = LineUtil.getStopIdToStopName(vehicle.stopId)
                    map["start_date"] = vehicle.trip.startDate
                    break
                }
            }
        }
    }

    /**
     * With feed rows present, it adds timetable rows directly to the receiver for each stop and
     * route pair that has no feed row. With an empty receiver, all pairs are collected separately.
     * In both cases the list is passed to setAdapterInList, which merges it, sorts it and adds
     * ferries.
     */
    private fun ArrayList<HashMap<Any, Any>>.putScheduled(nowTime: Int): ArrayList<HashMap<Any, Any>> {
        val ferryData = ArrayList<HashMap<Any, Any>>()

        if (isNotEmpty()) {
            stopIdStrings.forEach { stop_id ->
                routeIdStrings.forEach { route_id ->
                    var isLimit = true
                    // A pair counts as covered when any row has exactly this stop_id and route_id,
                    // including the direction suffix.
                    for (value in this) {
                        val stop_id2 = value["stop_id"] as String?
                        val route_id2 = value["route_id"] as String?
                        if (stop_id == stop_id2 && route_id == route_id2) {
                            isLimit = false
                            break
                        }
                    }
                    // In this branch the T route is queried even for stops not starting with T.
                    if (isLimit) addAll(getSchedule(stop_id, route_id, nowTime))
                }
            }
        } else {
            stopIdStrings.forEach { stop_id ->
                routeIdStrings.forEach { route_id ->
                    if (route_id.equals("T", true) && !stop_id.startsWith("T")) return@forEach
                    // T timetables exist only for T stop ids, so a T route paired with any other
                    // stop is skipped.
                    ferryData.addAll(getSchedule(stop_id, route_id, nowTime))
                }
            }
        }

        // 기차만 따로 있기 때문에 기차만 따로 받아옴
        if (stopIdStrings.contains("H03N") || stopIdStrings.contains("H03S"))
            // These two stops get the T timetable for their undirected id on top of their ordinary
            // routes.
            ferryData.addAll(getSchedule("H03", "T", nowTime))
        if (stopIdStrings.contains("G06N") || stopIdStrings.contains("G06S"))
            ferryData.addAll(getSchedule("G06", "T", nowTime))

        // The receiver itself is returned after being changed in place.
        return this.setAdapterInList(ferryData, nowTime)
    }

    /**
     * 실시간 데이터에 없는 노선의 시간표만 추가
     */
    private fun addScheduledInRealtime(firstList: ArrayList<HashMap<Any, Any>>, secondList: ArrayList<HashMap<Any, Any>>) {
        // An empty first list takes every scheduled row.
        if (firstList.isEmpty()) {
            firstList.addAll(secondList) // 비어 있으면 전부 추가
        } else {
            // Checked against the feed's rows only, so every row of a route without them is added.
            val feedRows = ArrayList(firstList)
            // feedRows is a snapshot taken before any additions, so scheduled rows added here
            // never block later scheduled rows of the same route.
            secondList.forEach { scheduledRow ->
                var isAdd = true
                feedRows.forEach { feedRow ->
                    if (MapUtil.getString(scheduledRow, "route_id") == MapUtil.getString(feedRow, "route_id")) isAdd = false
                }
                if (isAdd) firstList.add(scheduledRow)
            }
        }
    }

    /**
     * Sorts by arrival_time first. It then re-sorts only the non-T rows by stop_id into the slots
     * that non-T rows held, so T rows keep their time-sorted positions. Ferry rows go at the end.
     */
    private fun ArrayList<HashMap<Any, Any>>.setAdapterInList(scheduledData: ArrayList<HashMap<Any, Any>>, nowTime: Int): ArrayList<HashMap<Any, Any>> {
        addScheduledInRealtime(this, scheduledData)
        sortWith(Comparator { o1, o2 ->
            val arrivalTime1 = MapUtil.getInt(o1, "arrival_time")
            val arrivalTime2 = MapUtil.getInt(o2, "arrival_time")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                arrivalTime1.compareTo(arrivalTime2)
            else
                arrivalTime1.compareTo(arrivalTime2)
        })

        // T 노선이 끼면 순서 유지
        val otherRows = ArrayList(filter { it["route_id"] != "T" })
        // Collections.sort is stable, so rows sharing a stop_id stay in arrival order from the
        // first sort.
        Collections.sort(otherRows) { o1, o2 ->
            o1["stop_id"].toString().compareTo(o2["stop_id"].toString())
        }
        var next = 0
        // For example, from [T@100, rowB@200, T@300, rowA@400], slots 1 and 3 receive rowA and
        // rowB in stop_id order, while both T rows stay put.
        for (i in indices) if (this[i]["route_id"] != "T") this[i] = otherRows[next++]

        // Ferry rows are appended after sorting and are not mixed into the arrival order.
        this.addAll(getFerriesScheduled(nowTime))

        return this
    }

    /**
     * @description ferry 스케쥴 불러오기
     */
    private fun getFerriesScheduled(nowTime: Int): ArrayList<HashMap<Any, Any>> {
        // exception for staten island
        var stop_id = stopIdStrings[0]
        // Reads stopIdStrings[0], so the list must not be empty. Ferries are looked up only when
        // that first id starts with 140, S31 or R27.
        val result = ArrayList<HashMap<Any, Any>>()
        if (stop_id.startsWith("140") || stop_id.startsWith("S31") || stop_id.startsWith("R27")) {
            val afterOneHour = TimeUtil.changeMilliSecondToNormalSecond(nowTime.toLong()) + 3600 // 현재 시간보다 한시간 앞 시간

            if (stop_id.startsWith("R27"))
                // R27 shares the ferry timetable of 140. Only the first three characters are used
                // in the query.
                stop_id = "140"

            // On Mondays only rows with monday = 0 are kept. Other days add no extra filter.
            val monday = if (DateUtil.getDayOfWeek(null).equals("monday", true)) " and monday = 0" else ""
            val query = String.format(Locale.ENGLISH, "select * from ferries where stop_id = '%s' and day_type = '%s'%s and departure_time between '%d' and '%d' limit 5",
                    stop_id.substring(0..2), DateUtil.getWeekDayString(""), monday, nowTime, afterOneHour)
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, result)

            for (value in result) {
                value["route_id"] = "ferry"
                value["sort_id"] = "ferry"
                if (stop_id.startsWith("S31"))
                    value["trip_headsign"] = context.getString(R.string.whitehall_terminal_ferry)
                else
                    value["trip_headsign"] = context.getString(R.string.staten_island_ferry)
                value["type"] = "S"
                // The departure time is copied into arrival_time so that ferry rows share the same
                // fields as the train rows.
                val departureTime = MapUtil.getInt(value, "departure_time")
                value["arrival_time"] = departureTime

                val intervalTime = departureTime - nowTime

                if (intervalTime > 60) {
                    value["timeString"] = TimeUtil.getTimeText(departureTime)
                    value["onTime"] = TimeUtil.getTimeCountdown(context, intervalTime)
                } else {
                    value["timeString"] = context.getString(R.string.arriving_soon)
                    value["onTime"] = context.getString(R.string.arriving_soon)
                }
            }
        }
        return result
    }

    /**
     * Returns the stations of the first data item whose stop_id is a prefix of the given id, so
     * "G14S" matches an item with "G14". An empty list is returned when nothing matches.
     */
    private fun getStations(stop_id: String): Any {
        data.forEach {
            if (stop_id.startsWith(it["stop_id"]!!.toString()))
                return it["stations"]!!
        }
        return ArrayList<Any>()
    }

    /**
     * 같은 정류장·노선 항목이 5개 이상이면 참
     */
    private fun ArrayList<HashMap<Any, Any>>.isLimit(stops_id: String, route_id: String): Boolean {
        // The first four matches only increase the counter, and the fifth returns true. This caps
        // each stop and route pair at five rows.
        var index = 0
        this.forEach {
            if (it["stop_id"] == stops_id && it["route_id"] == route_id) {
                if (index >= 4) return true
                index += 1
            }
        }
        return false
    }

    /**
     * result is posted on the UI thread twice per connector: first with the timetable-only list
     * and first = true, then with the merged list and first = false.
     */
    interface onCallback {
        fun result(results: ArrayList<HashMap<Any, Any>>, first: Boolean)
        fun fail(errorCode: Int)
    }
}
