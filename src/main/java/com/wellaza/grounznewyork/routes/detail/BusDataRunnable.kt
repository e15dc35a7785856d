/*
 * Matches one bus leg of a directions result against the MTA Bus Time API and fills the leg's
 * display maps with the scheduled trip that fits it. run() looks up the agency id by name in a
 * coverage list cached in GrounzNewYork.agency_with_coverage, finds the route id, and picks the
 * route stops whose name matches the boarding stop. It then reads each such stop's schedules for
 * the departure date and the days on either side. For a departure within 180 seconds of
 * departureTime, it loads the trip's stop sequence, finds the boarding and alighting stops by
 * name, and writes times, stop ids, following trips and intermediate stops into item, endItem and
 * foldItem. Requests run on the calling thread, the adapter refresh is posted to the UI thread,
 * and the first accepted trip ends the run.
 */
package com.wellaza.grounznewyork.routes.detail

import android.location.Location
import android.util.Log
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.routes.detail.GoogleDirectionResultFragment.Companion.TAG
import com.wellaza.grounznewyork.routes.detail.GoogleDirectionResultFragment.Companion.serviceKey
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.ixlalix.IdLog
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.StringUtil
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Collections
import kotlin.math.abs

/**
 * line must hold an "agencies" list whose names are compared with the coverage list.
 * transitDetails must hold departure_time.value, which is used in seconds. departureTime is the
 * target time that schedule times are measured against. item, endItem and foldItem are the
 * caller's maps for the boarding stop, the alighting stop and the folded intermediate stops, and
 * are changed in place. fragment supplies the context for logging and the adapter that is
 * refreshed.
 */
internal class BusDataRunnable(
    private val line: HashMap<*, *>,
    private val routeShortName: String,
    private val departureStopName: String,
    private val transitDetails: HashMap<*, *>,
    private val departureTime: Int,
    private val transitType: String,
    private val arrivalStopName: String,
    private val item: HashMap<Any, Any>,
    private val fragment: GoogleDirectionResultFragment,
    private val endItem: HashMap<Any, Any>,
    private val foldItem: HashMap<Any, Any>
) : Runnable {
    /**
     * Every request goes through ConnectionUtil.requestDataXml and blocks, so this must not run on
     * the UI thread. Nested loops go agency, then route, then matching stop, then date, then route
     * schedule, then direction, then scheduled time. A missing response skips only the loop level
     * it belongs to, and the first accepted trip returns from the whole method.
     */
    override fun run() {
        // mta의 bustime api를 이용하려면 해당 지역의 회사명과 id의 목록을 알아야 되는데 이는 아래의 url로 조회한다
        if (GrounzNewYork.agency_with_coverage == null) {
            // The coverage list is fetched only while the shared field is null, so later runs
            // reuse it without another request.
            val url = String.format(
                "https://bustime.mta.info/api/where/agencies-with-coverage.xml?key=%1\$s",
                serviceKey
            )
            val dataXml = ConnectionUtil.requestDataXml(url)
            // Each coverage entry wraps an "agency" map with "name" and "id"; only those two keys
            // are read below.
            GrounzNewYork.agency_with_coverage =
                MapUtil.getArrayList(dataXml, "agency-with-coverage")
        }
        // These are the agency names from the directions leg. They are only used to pick which
        // coverage entries' ids are tried.
        val agencies = MapUtil.getArrayList(line, "agencies")
        // With the safe call, a null list after the fetch means no agency is tried and run() ends
        // without changing any map.
        GrounzNewYork.agency_with_coverage?.forEach { coverage ->
            val agency = MapUtil.getMap(coverage, "agency")
            for (agency2 in agencies) {
                // This is an exact, case-sensitive string comparison. A coverage agency goes on
                // only when its name equals one of the leg's agency names.
                if (MapUtil.getString(agency, "name") != MapUtil.getString(agency2, "name")) {
                    continue
                }
                try {
                    IdLog.d(TAG, "해당 노선 아이디를 조회")
                    // URLEncoder encodes for forms, so a space becomes '+'. The '+' is swapped for
                    // %20 because the value sits in a URL path, so "MTA NYCT" is sent as
                    // "MTA%20NYCT". The same is done for every id placed in a path below.
                    val id = MapUtil.getString(agency, "id")
                    val url1 = String.format(
                            "https://bustime.mta.info/api/where/route-ids-for-agency/%2\$s.xml?key=%1\$s",
                            serviceKey, URLEncoder.encode(id, "UTF-8").replace("+", "%20")
                    )
                    // A failed request moves on to the next agency name. So does a response
                    // without a list.
                    val dataXml1 = ConnectionUtil.requestDataXml(url1) ?: continue
                    if (MapUtil.getMap(dataXml1, "list") == null) continue
                    // The list's "string" entries are full route ids, each in the form agency id,
                    // underscore, route name.
                    val routeList = MapUtil.getStringArray(MapUtil.getMap(dataXml1, "list"), "string")!!
                    for (route in routeList) {
                        // '-'가 포함된 노선명은 앞부분에 '+'를 붙인 이름으로 비교한다
                        val serviceName =
                                if (routeShortName.contains("-")) routeShortName.substring(
                                        0,
                                        routeShortName.indexOf("-")
                                ) + "+" else routeShortName
                        // The id built here is compared without case. For agency id "MTA NYCT" and
                        // routeShortName "M15", the target is "MTA NYCT_M15". For "M15-SBS", the
                        // part before the dash gets a '+' and the target becomes "MTA NYCT_M15+".
                        if (route.equals("${id}_${serviceName}", ignoreCase = true)) {
                            IdLog.i(TAG, route)
                            IdLog.d(TAG, "해당 노선의 경로 조회")
                            // stops-for-route is asked for without polylines. Only the
                            // "references" stops are read from the answer.
                            var url2 = String.format(
                                    "https://bustime.mta.info/api/where/stops-for-route/%2\$s.xml?key=%1\$s&includePolylines=false&version=2",
                                    serviceKey,
                                    URLEncoder.encode(route, "UTF-8").replace("+", "%20")
                            )
                            // A failed request breaks out of the route loop, so the search goes on
                            // with the next matching agency name.
                            val dataXml2 = ConnectionUtil.requestDataXml(url2) ?: break
                            val references = MapUtil.getMap(dataXml2, "references")
                            // Each stop map supplies "id" and "name". The id becomes
                            // departureStopId, which is the key for the schedule request.
                            val stops =
                                    MapUtil.getArrayList(references, "stops") as ArrayList<HashMap<*, *>>
                            IdLog.d(TAG, "departure_stop_name: $departureStopName")
                            // More than one stop can pass the name test, for example both sides of
                            // a street. Each one that passes is tried in turn until a trip is
                            // accepted.
                            for (stop in stops) {
                                val departureStopId = MapUtil.getString(stop, "id")
                                val stopName =
                                        NameUtil.capitalize(MapUtil.getString(stop, "name"))
                                // stopName is capitalized the same way as the trip stop names set
                                // below. That keeps the later name comparison consistent.
                                var isSame = stopName.equals(departureStopName, ignoreCase = true)
                                if (!isSame
                                ) {
                                    // Co-op City/212 St -> 212 St/Co-op City
                                    if (departureStopName.contains("/")) {
                                        // Only the first two parts of the split are swapped.
                                        // "A/B/C" is compared as "B/A", and trailing empty parts
                                        // are dropped before indexing.
                                        val strings =
                                                departureStopName.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                                                .toTypedArray()
                                        isSame =
                                                stopName.equals(strings[1] + "/" + strings[0], ignoreCase = true)
                                    }
                                }
                                // A stop that still does not match is only logged at debug level
                                // before the loop moves on.
                                if (!isSame) {
                                    IdLog.d(TAG, "id: $departureStopId, name: $stopName")
                                    continue
                                }
                                IdLog.i(TAG, "id: $departureStopId, name: $stopName")
                                // 출발 시각 기준 당일, 전날, 다음날의 시간표를 차례로 조회한다
                                val startTime = MapUtil.getlong(
                                        MapUtil.getMap(
                                                transitDetails,
                                                "departure_time"
                                        ), "value"
                                )
                                // The values are seconds: the same-day time, then one day of 86400
                                // seconds earlier, then one later. For a start S, the dates tried
                                // are those of S, S-86400 and S+86400. A same-day trip is found
                                // first because the method returns on the first accepted trip.
                                val intervals = longArrayOf(
                                        startTime,
                                        startTime - 24 * 60 * 60,
                                        startTime + 24 * 60 * 60
                                )
                                for (startTime2 in intervals) {
                                    IdLog.d(TAG, "해당 정류장의 시간표 조회")
                                    // The date parameter is whatever TimeUtil.getDate produces for
                                    // each of the three instants. The stop id is encoded the same
                                    // way as the route id.
                                    var url3 = String.format(
                                            "https://bustime.mta.info/api/where/schedule-for-stop/%2\$s.xml?key=%1\$s&date=%3\$s",
                                            serviceKey,
                                            URLEncoder.encode(departureStopId, "UTF-8").replace(
                                                    "+",
                                                    "%20"
                                            ),
                                            TimeUtil.getDate(startTime2)
                                    )
                                    // A failed schedule request skips only this date, and the next
                                    // one in intervals is tried.
                                    val dataXml3 = ConnectionUtil.requestDataXml(url3) ?: continue
                                    val entry1 = MapUtil.getMap(dataXml3, "entry")
                                    val schedules =
                                            MapUtil.getArrayList(entry1, "stopRouteSchedules") as ArrayList<HashMap<*, *>>
                                    // routeId is only logged. Entries of every route listed for
                                    // this stop go through the same time and name checks that
                                    // follow.
                                    for (stopRoute in schedules) {
                                        val routeId = MapUtil.getString(stopRoute, "routeId")
                                        IdLog.i(TAG, routeId)
                                        val directionSchedules = MapUtil.getArrayList(
                                                stopRoute,
                                                "stopRouteDirectionSchedules"
                                        ) as ArrayList<HashMap<*, *>>
                                        // Each direction carries its own tripHeadsign and
                                        // scheduleStopTimes. The headsign is later copied onto the
                                        // following-trip list.
                                        for (direction in directionSchedules) {
                                            IdLog.i(
                                                    TAG,
                                                    MapUtil.getString(direction, "tripHeadsign")
                                            )
                                            val times = MapUtil.getArrayList(
                                                    direction,
                                                    "scheduleStopTimes"
                                            ) as ArrayList<HashMap<Any, Any?>>
                                            // times is also the source list for nextTrips. The
                                            // index of the chosen entry decides where that list is
                                            // rotated.
                                            for (scheduleStopTime in times) {
                                                // 조회하고자 하는 출발시간과 3분 이내로만 조회가 되게 한다.
                                                val departureMillis = MapUtil.getlong(
                                                        scheduleStopTime,
                                                        "departureTime"
                                                )
                                                // The schedule's departureTime is divided by 1000
                                                // and passed to TimeUtil. The result is then
                                                // compared with the constructor's departureTime.
                                                val interval =
                                                        TimeUtil.changeMilliSecondToNormalSecond(departureMillis / 1000)
                                                // The window includes 180. With departureTime 30000,
                                                // an interval of 30150 differs by 150 and is kept.
                                                // An interval of 30200 differs by 200 and is
                                                // skipped. An interval of 29820 differs by exactly
                                                // 180 and is kept.
                                                if (abs(interval - departureTime) > 180) {
                                                    IdLog.d(
                                                            TAG,
                                                            "tripId: " + MapUtil.getString(
                                                                    scheduleStopTime,
                                                                    "tripId"
                                                            ) + "\t\t" + TimeUtil.getTimeText(interval) + "(" + interval + ")"
                                                    )
                                                    continue
                                                }
                                                IdLog.i(
                                                        TAG,
                                                        "tripId: " + MapUtil.getString(
                                                                scheduleStopTime,
                                                                "tripId"
                                                        ) + "\t\t" + TimeUtil.getTimeText(interval) + "(" + interval + ")"
                                                )
                                                IdLog.d(TAG, "해당시간, 해당노선의 운행경로")
                                                // The trip id from the chosen schedule entry fetches
                                                // that trip's full ordered stop sequence.
                                                val url4 = String.format(
                                                        "https://bustime.mta.info/api/where/trip-details/%2\$s.xml?key=%1\$s",
                                                        serviceKey, URLEncoder.encode(
                                                        MapUtil.getString(
                                                                scheduleStopTime,
                                                                "tripId"
                                                        ), "UTF-8"
                                                ).replace("+", "%20")
                                                )
                                                // A failed trip request skips only this scheduled
                                                // time.
                                                val dataXml4 = ConnectionUtil.requestDataXml(url4) ?: continue
                                                val refs = MapUtil.getMap(dataXml4, "references")
                                                // These reference stops supply names and
                                                // coordinates. The trip's stopTimes hold only stop
                                                // ids and times.
                                                val stopsArray =
                                                        MapUtil.getArrayList(refs, "stops") as ArrayList<HashMap<*, *>>
                                                val scheduleMap = MapUtil.getMap(
                                                        MapUtil.getMap(dataXml4, "entry"),
                                                        "schedule"
                                                )
                                                val stopTimes =
                                                        MapUtil.getMap(
                                                                scheduleMap,
                                                                "stopTimes"
                                                        )
                                                // The entries are mutable maps. Keys added to them
                                                // below stay visible to anything that later holds
                                                // these same maps, including foldItem's step_data.
                                                val tripStopTimes =
                                                        MapUtil.getArrayList(
                                                                stopTimes,
                                                                "tripStopTime"
                                                        ) as ArrayList<HashMap<Any, Any?>>
                                                // Each trip stop is tagged as a transit step of the
                                                // leg's vehicle type. This gives the maps the shape
                                                // the caller's step rows read once they are put into
                                                // step_data.
                                                for (stopTime in tripStopTimes) {
                                                    stopTime["travel_mode"] = "TRANSIT"
                                                    stopTime["type"] = "step"
                                                    stopTime["vehicle_type"] = transitType
                                                    // This is a linear search over the reference stops.
                                                    // The first id match supplies the data, and a trip
                                                    // stop with no matching reference gets no name, lat
                                                    // or lon key.
                                                    for (map in stopsArray) {
                                                        if (MapUtil.getString(
                                                                        stopTime,
                                                                        "stopId"
                                                                ) == MapUtil.getString(
                                                                        map,
                                                                        "id"
                                                                )
                                                        ) {
                                                            // The name is capitalized with NameUtil, as stopName
                                                            // is, so the case-insensitive comparison with
                                                            // stopName below compares like with like.
                                                            stopTime["name"] =
                                                                    NameUtil.capitalize(
                                                                            MapUtil.getString(
                                                                                    map,
                                                                                    "name"
                                                                            )
                                                                    )
                                                            // The raw lat and lon values are copied as they are
                                                            // in the reference map, with no conversion.
                                                            stopTime["lat"] = map["lat"]
                                                            stopTime["lon"] = map["lon"]
                                                            break
                                                        }
                                                    }
                                                }
                                                // 시작역 기억
                                                var pos = 0
                                                // This defaults to the last index, and the same
                                                // value is put back when no arrival matched. Such a
                                                // trip is still rejected by the both-found check.
                                                var arrivalPos = tripStopTimes.size - 1
                                                // A trip is used only when both flags end up true.
                                                // Departure alone is not enough.
                                                var departureFound = false
                                                var arrivalFound = false
                                                // The scan goes from the first stop onward and looks
                                                // for the boarding stop name.
                                                while (pos < tripStopTimes.size) {
                                                    val name =
                                                            MapUtil.getString(
                                                                    tripStopTimes[pos],
                                                                    "name"
                                                            )
                                                    // Only the first stop with the departure name is
                                                    // tried. The break after the arrival search ends
                                                    // the scan whether or not an arrival was found.
                                                    if (name.equals(
                                                                    stopName,
                                                                    ignoreCase = true
                                                            )
                                                    ) {
                                                        departureFound = true
                                                        val beginStop =
                                                                Location("gps")
                                                        beginStop.latitude =
                                                                MapUtil.getdouble(
                                                                        MapUtil.getMap(
                                                                                MapUtil.getMap(
                                                                                        transitDetails,
                                                                                        "arrival_stop"
                                                                                ),
                                                                                "location"
                                                                        ),
                                                                        "lat"
                                                                )
                                                        beginStop.longitude =
                                                                MapUtil.getdouble(
                                                                        MapUtil.getMap(
                                                                                MapUtil.getMap(
                                                                                        transitDetails,
                                                                                        "arrival_stop"
                                                                                ),
                                                                                "location"
                                                                        ),
                                                                        "lng"
                                                                )
                                                        IdLog.d(
                                                                TAG,
                                                                "arrival_stop_name: $arrivalStopName"
                                                        )
                                                        // arrivalPos is saved before the inner search so it
                                                        // can be restored when no arrival is found.
                                                        var j = pos + 1
                                                        val startJ = arrivalPos
                                                        // The search starts after pos, so an arrival name
                                                        // equal to the departure name matches a later stop
                                                        // only.
                                                        while (j < tripStopTimes.size) {
                                                            // The arrival leg name is tried as given and also in
                                                            // the form NameUtil.changeNameBusStop returns for
                                                            // it. Either one matching without case ends the
                                                            // search at the first such stop after pos.
                                                            if (MapUtil.getString(
                                                                            tripStopTimes[j],
                                                                            "name"
                                                                    ).equals(arrivalStopName, ignoreCase = true)
                                                                    || MapUtil.getString(
                                                                            tripStopTimes[j],
                                                                            "name"
                                                                    ).equals(
                                                                            NameUtil.changeNameBusStop(arrivalStopName),
                                                                            ignoreCase = true
                                                                    )
                                                            ) {
                                                                IdLog.i(
                                                                        TAG,
                                                                        "id: " + MapUtil.getString(
                                                                                tripStopTimes[j],
                                                                                "stopId"
                                                                        ) + ", name: " + MapUtil.getString(
                                                                                tripStopTimes[j],
                                                                                "name"
                                                                        )
                                                                )
                                                                // From here on, pos marks the boarding stop and
                                                                // arrivalPos the alighting stop in tripStopTimes.
                                                                arrivalPos = j
                                                                arrivalFound = true
                                                                break
                                                            } else {
                                                                IdLog.d(
                                                                        TAG,
                                                                        "id: " + MapUtil.getString(
                                                                                tripStopTimes[j],
                                                                                "stopId"
                                                                        ) + ", name: " + MapUtil.getString(
                                                                                tripStopTimes[j],
                                                                                "name"
                                                                        )
                                                                )
                                                            }
                                                            ++j
                                                        }
                                                        if (!arrivalFound) {
                                                            arrivalPos = startJ
                                                        }
                                                        break
                                                    }
                                                    ++pos
                                                }
                                                // When neither position fits, the method falls to
                                                // the debug dump in the else branch and goes on to
                                                // the next scheduled time.
                                                if (departureFound && arrivalFound) {
                                                    // The copy is rotated left by the index of the
                                                    // chosen entry, so that entry comes first and
                                                    // earlier ones wrap to the end. For times [a, b, c,
                                                    // d] with c chosen, the index is 2 and the result is
                                                    // [c, d, a, b].
                                                    val arrivals =
                                                            ArrayList(times)
                                                    // rotate left를 해준다
                                                    Collections.rotate(
                                                            arrivals,
                                                            -times.indexOf(scheduleStopTime)
                                                    )
                                                    val tripHeadsign =
                                                            NameUtil.capitalize(
                                                                    MapUtil.getString(
                                                                            direction,
                                                                            "tripHeadsign"
                                                                    )
                                                            )
                                                    // ArrayList's copy constructor copies references,
                                                    // not maps. So tripHeadsign, stop_id and route_id
                                                    // are also written onto the entries of times itself.
                                                    arrivals.forEach { map ->
                                                        map["tripHeadsign"] =
                                                                tripHeadsign // 어디행인지 알 수 있게
                                                        map["stop_id"] =
                                                                departureStopId
                                                        map["route_id"] = route
                                                    }
                                                    // nextTrips is set as soon as both stops are found,
                                                    // before the time check below.
                                                    item["nextTrips"] = arrivals
                                                    // The boarding stop's scheduled arrival is used here
                                                    // as the comparison time.
                                                    var getDataTime =
                                                            MapUtil.getInt(
                                                                    tripStopTimes[pos],
                                                                    "arrivalTime"
                                                            )
                                                    // Schedule times past midnight run beyond 86400
                                                    // seconds. One day is taken off only for this
                                                    // comparison. For example, 91800 (25:30) becomes
                                                    // 5400 (01:30), while the stored arrivalTime values
                                                    // stay unchanged.
                                                    if (getDataTime > 24 * 60 * 60) {
                                                        getDataTime -= 24 * 60 * 60
                                                    }
                                                    IdLog.d(
                                                            TAG,
                                                            "original time: " + TimeUtil.getTimeText(
                                                                    departureTime
                                                            ) + "(" + departureTime + ")" + ", getData time: " + TimeUtil.getTimeText(
                                                                    getDataTime
                                                            ) + "(" + getDataTime + ")"
                                                    )
                                                    // When the schedule is earlier than the target, the
                                                    // whole trip is shifted later by the gap. Offsets
                                                    // are added to the unreduced arrivalTime.
                                                    if (getDataTime < departureTime) { // 검색된 시간이 원 시간보다 이전인 경우
                                                        // 이제 뒤로 offset을 붙여서 원래 계산에 맞게 시간 맞추자
                                                        val offset =
                                                                abs(departureTime - getDataTime)
                                                        // Every stop of the trip gets the same shift. With
                                                        // departureTime 30000 and a boarding arrival of
                                                        // 29900, the offset is 100, so the boarding stop
                                                        // reads 30000 and a stop at 30500 reads 30600.
                                                        for (tripStopTime in tripStopTimes) {
                                                            tripStopTime["arrival_time_add_offset"] =
                                                                    MapUtil.getInt(
                                                                            tripStopTime,
                                                                            "arrivalTime"
                                                                    ) + offset
                                                        }
                                                        IdLog.d(
                                                                TAG,
                                                                "add offset: " + TimeUtil.getDurationSecond(
                                                                        fragment.requireContext(),
                                                                        offset
                                                                ) + "(" + offset + ")"
                                                        )
                                                    }
                                                    // This listing is built only at debug level or
                                                    // lower. It covers pos to arrivalPos inclusive and
                                                    // shows the shifted time for a stop when one was
                                                    // stored.
                                                    if (IdLog.getLoggingLevel() <= Log.DEBUG) {
                                                        // 이제 tripStopTimes에서 pos 변수는 출발역이 된다
                                                        var arrivalInfo = ""
                                                        for (index in pos..arrivalPos) {
                                                            val arrivalTime =
                                                                    tripStopTimes[index]
                                                            if (StringUtil.isValidString(
                                                                            arrivalInfo
                                                                    )
                                                            ) arrivalInfo += "\n"
                                                            // When an offset was added, the shifted time is
                                                            // shown; otherwise the raw arrivalTime is shown.
                                                            arrivalInfo += (if (arrivalTime.containsKey("arrival_time_add_offset")) index.toString(
                                                            ) + ". " + TimeUtil.getTimeText(
                                                                    MapUtil.getInt(
                                                                            arrivalTime,
                                                                            "arrival_time_add_offset"
                                                                    )
                                                            ) + "(" + MapUtil.getInt(
                                                                    arrivalTime,
                                                                    "arrival_time_add_offset"
                                                            ) + ")" + " " + MapUtil.getString(
                                                                    arrivalTime,
                                                                    "name"
                                                            ) else index.toString() + ". " + TimeUtil.getTimeText(
                                                                    MapUtil.getInt(
                                                                            arrivalTime,
                                                                            "arrivalTime"
                                                                    )
                                                            ) + "(" + MapUtil.getInt(
                                                                    arrivalTime,
                                                                    "arrivalTime"
                                                            ) + ") " + MapUtil.getString(
                                                                    arrivalTime,
                                                                    "name"
                                                            ))
                                                        }
                                                        IdLog.d(TAG, arrivalInfo)
                                                    }
                                                    // The offset branch puts the boarding stop at
                                                    // departureTime, or departureTime+86400 if its
                                                    // arrivalTime was past midnight. Without an offset,
                                                    // getDataTime was not below departureTime, and
                                                    // arrivalTime is at least getDataTime. For example,
                                                    // with departureTime 30000 and arrivalTime 29900,
                                                    // the shifted value is 30000, which passes.
                                                    if ((tripStopTimes[pos].containsKey("arrival_time_add_offset") && MapUtil.getInt(
                                                                    tripStopTimes[pos],
                                                                    "arrival_time_add_offset"
                                                            ) >= departureTime) || MapUtil.getInt(
                                                                    tripStopTimes[pos],
                                                                    "arrivalTime"
                                                            ) >= departureTime
                                                    ) {
                                                        // When the key is absent, a value already in item
                                                        // from before is left in place. The same holds for
                                                        // endItem below.
                                                        if (tripStopTimes[pos].containsKey("arrival_time_add_offset")) item["arrival_time_add_offset"] =
                                                                MapUtil.getInt(
                                                                        tripStopTimes[pos],
                                                                        "arrival_time_add_offset"
                                                                )
                                                        // The boarding stop stores departureTime, while the
                                                        // alighting stop stores arrivalTime.
                                                        item["arrival_time_value"] =
                                                                MapUtil.getInt(
                                                                        tripStopTimes[pos],
                                                                        "departureTime"
                                                                )
                                                        // stop_id is the trip-detail stopId of the boarding
                                                        // stop. It is separate from the stop_id written onto
                                                        // the nextTrips entries.
                                                        item["stop_id"] = MapUtil.getString(
                                                                tripStopTimes[pos], "stopId")
                                                        // The alighting values come from arrivalPos the same
                                                        // way the boarding values come from pos.
                                                        if (tripStopTimes[arrivalPos].containsKey("arrival_time_add_offset")) endItem["arrival_time_add_offset"] =
                                                                MapUtil.getInt(
                                                                        tripStopTimes[arrivalPos],
                                                                        "arrival_time_add_offset"
                                                                )
                                                        // This is the raw scheduled arrivalTime, with no
                                                        // midnight reduction, so it can exceed 86400.
                                                        endItem["arrival_time_value"] =
                                                                MapUtil.getInt(
                                                                        tripStopTimes[arrivalPos],
                                                                        "arrivalTime"
                                                                )
                                                        endItem["stop_id"] = MapUtil.getString(
                                                                tripStopTimes[arrivalPos], "stopId")
                                                        // subList's end index is exclusive, so both ends are
                                                        // left out. With pos 3 and arrivalPos 7, step_data
                                                        // holds the stops at indices 4, 5 and 6. Adjacent
                                                        // stops give an empty list.
                                                        ArrayList(
                                                                tripStopTimes.subList(
                                                                        pos + 1,
                                                                        arrivalPos
                                                                )
                                                        ).also { foldItem["step_data"] = it }

                                                        // UI처리하자
                                                        UiThreadManager.runOnUiThread {
                                                            // The item maps were changed on the worker thread.
                                                            // The refresh and the total-time update are posted
                                                            // so that they run on the UI thread.
                                                            fragment.adapter.notifyDataSetChanged()
                                                            fragment.setTotalTimeInformation()
                                                        }
                                                        // The return ends run() entirely, so no later time,
                                                        // direction, date, stop, route or agency is tried
                                                        // once a trip is written.
                                                        return
                                                    }
                                                } else {
                                                    // For a trip without both stop names, the whole stop
                                                    // sequence is logged at debug level. This shows
                                                    // which names were compared.
                                                    if (IdLog.getLoggingLevel() <= Log.DEBUG) {
                                                        var arrivalInfo = ""
                                                        // All stops are listed with their raw arrivalTime,
                                                        // since no offset is set on this path.
                                                        for (index in tripStopTimes.indices) {
                                                            val arrivalTime =
                                                                    tripStopTimes[index]
                                                            if (StringUtil.isValidString(
                                                                            arrivalInfo
                                                                    )
                                                            ) arrivalInfo += "\n"
                                                            arrivalInfo += index.toString() + ". " + TimeUtil.getTimeText(
                                                                    MapUtil.getInt(
                                                                            arrivalTime, "arrivalTime"
                                                                    )
                                                                    ) + "(" + MapUtil.getInt(arrivalTime, "arrivalTime") + ") " + MapUtil.getString(arrivalTime, "name")
                                                        }
                                                        IdLog.d(TAG, arrivalInfo)
                                                    }
                                                }
                                            } // 어디행, 종점 시간표
                                        } // 특정 버스의 경로별 노선
                                    } // 특정 버스의 시간표
                                } // 조회시간 변경
                            }
                            // Only the first route id equal to the built target is processed. When
                            // it yields no accepted trip, the search moves on to the next matching
                            // agency rather than to other routes.
                            break
                        } else {
                            IdLog.d(TAG, route)
                        }
                    }
                } catch (e: UnsupportedEncodingException) {
                    // An encoding failure is printed and ends work for this agency name only. The
                    // agency loop then continues with the next name.
                    e.printStackTrace()
                }
            }
        }
    }
}
