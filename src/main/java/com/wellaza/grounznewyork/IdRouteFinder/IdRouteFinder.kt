/*
 * Finds public transit routes between two stops over a graph of stop-to-stop links, either forward
 * from a departure time to the earliest arrival or backward from a deadline to the latest
 * departure. Static links and stops come in through addLink and addSpot. Each search reloads stop
 * adjacency from the neighbors table, links a virtual origin key to every stop at the starting
 * coordinates, and repeatedly expands the queued key with the best time. Expanding a key merges
 * its static links with train links that insertScheduleLink builds from stop_times for a one-hour
 * window, and each reached key keeps a label map of time, walking, penalty, stop count and route.
 * Times are seconds after midnight plus ONEDAY, so rows from the previous and next service day
 * share one scale, and reset clears the adjacency state at the start and end of each search.
 */
package com.wellaza.grounznewyork.IdRouteFinder

import android.os.Build
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.util.ArrayListUtil
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.Link
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap

/**
 * Instances come only from init in the companion object, because the constructor is private; one
 * instance holds the static graph across searches as well as the per-search state below.
 */
class IdRouteFinder private constructor() {
    /**
     * Static links, keyed first by source code and then by target code, each value being the link
     * map passed to addLink. neighborsOfSpot reads the values from here, so a code without an
     * entry gets no links at all, not even schedule ones.
     */
    private val spotLinks: HashMap<Any, Any?> = HashMap<Any, Any?>()
    /**
     * Every stop code from addSpot and from both ends of every link that passes the validity check
     * in addLink, duplicates included. Each search gives every entry an empty label in
     * distanceFromStart.
     */
    private val spots: ArrayList<String> = ArrayList<String>()
    private val trainLinks: HashMap<Any, Any?> = HashMap<Any, Any?>()
    /**
     * Maps each stop_id passed to addSpot to its full stop map.
     */
    private val stations: HashMap<Any, Any?> = HashMap<Any, Any?>()

    /**
     * From-stop to the list of to-stops read from the neighbors table. reset rebuilds it and
     * insertScheduleLink prunes it during a search; a key whose list is gone no longer gets the
     * self-link step after a train in calculateRouteKey.
     */
    private val allRoute: HashMap<Any, Any?> = HashMap<Any, Any?>()
    /**
     * From-stop to its list of route ids from the neighbors table. Two stops with equal lists
     * count as served by the same routes, which turns off the schedule query after a walk between
     * them; insertScheduleLink also removes ids from these lists.
     */
    private val stationForRoute: HashMap<Any, Any?> = HashMap<Any, Any?>()

    /**
     * The label of each key for the current search. An empty map means not yet reached; a filled
     * one holds the time under RESULT_FOR_DISTANCE plus walk, penalty, station, origin and route
     * fields.
     */
    private val distanceFromStart: HashMap<Any, Any?> = HashMap<Any, Any?>()
    /**
     * Holds the coordinates of both ends under fixed string keys and the best label found so far
     * under the list of target stop ids. ArrayList keys compare by content, so any list with the
     * same ids in the same order finds that label.
     */
    private val _endSpotDistance: HashMap<Any, Any?> = HashMap<Any, Any?>()
    /**
     * Walk patterns already expanded in the current search, one string per pattern; reset clears
     * it.
     */
    private val lastWalkArray: ArrayList<String> = ArrayList<String>()

    /**
     * Only startDate is set during a forward search and only endDate during a backward one, and
     * both are nulled when the search ends; the ferry lookups read whichever is set.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null

    /**
     * Day-type strings for the search date and for the day after and before it, written at the
     * start of each search and placed into the schedule SQL. Being lateinit, reading one before
     * the first search throws.
     */
    lateinit var weekDayString: String

    lateinit var tommorowDayString: String

    lateinit var beforeDayString: String

    /**
     * _onBoat lets boat links be used at all; _useBoat, set only when the end stop is in the ferry
     * range, takes 1500 off the best end time whenever the forward search prunes against it.
     */
    private var _onBoat: Boolean = false
    private var _useBoat: Boolean = false
    /**
     * count is only logged. endCount counts schedule queries that returned rows and is reset only
     * by routeFromSpot.
     */
    private var count: Int = 0
    private var endCount: Int = 0

    /**
     * Rebuilds allRoute and stationForRoute from the neighbors table and empties the walk
     * patterns. insertScheduleLink prunes both maps in place during a search, so this runs before
     * a search to start from the full table and after it to undo the pruning.
     */
    fun reset() {
        allRoute.clear()
        stationForRoute.clear()
        val neighbors = arrayListOf<HashMap<Any, Any?>>()
        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, "SELECT * FROM neighbors", neighbors)
        for (neighbor in neighbors) {
            val fromStopID = neighbor["from_stop_id"] as String
            val toStopID = neighbor["to_stop_id"] as String
            // The first row for a from-stop creates its list and later rows append to it, in the
            // order the query returns them.
            if (allRoute[fromStopID] == null) {
                val array = arrayListOf<String>()
                array.add(toStopID)
                allRoute[fromStopID] = array
            } else {
                (allRoute[fromStopID] as ArrayList<String>).add(toStopID)
            }
            // Splits the comma list of route ids and drops trailing empty pieces, so "1,2," gives
            // [1, 2] and "1" gives [1]. Each row replaces the list for its from-stop, so the last
            // row read for a stop decides its route ids.
            val routeIds = neighbor["route_ids"] as String
            val array = arrayListOf<String>()
            if (routeIds.contains(",")) {
                for (rids in routeIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    array.add(rids)
                }
            } else {
                array.add(routeIds)
            }
            stationForRoute[fromStopID] = array
        }
        lastWalkArray.clear()
    }

    /**
     * Registers the stop id so the next search gives it a label; the stop map itself goes into
     * stations.
     */
    fun addSpot(aSpot: HashMap<Any, Any?>) {
        spots.add(aSpot["stop_id"] as String)

        stations[aSpot["stop_id"] as String] = aSpot
    }

    /**
     * Adds one static link from code to next_code. A link whose code or next_code fails
     * StringUtil.isValidString is dropped before anything is stored, and a second link for a pair
     * already present leaves the first one in place. Both searches also call this for the
     * temporary links out of the origin key.
     */
    fun addLink(aLink: HashMap<Any, Any>) {
        val fromCode = aLink["code"] as String
        val toCode = aLink["next_code"] as String

        if (!StringUtil.isValidString(fromCode) || !StringUtil.isValidString(toCode)) {
            return
        }
        // Both codes go into spots even when the pair already has a link, so repeated links add
        // repeated entries there.
        spots.add(fromCode)
        spots.add(toCode)
        if (spotLinks[fromCode] == null) {
            val linkTo = HashMap<Any, Any?>()
            linkTo[toCode] = aLink
            spotLinks[fromCode] = linkTo
        } else {
            val item = (spotLinks[fromCode] as HashMap<Any, Any?>)[toCode]
            if (item == null) {
                (spotLinks[fromCode] as HashMap<Any, Any?>)[toCode] = aLink
            } else if (item is HashMap<*, *>) {
                // an existing link is kept
            } else if (item is ArrayList<*>) {
                // an existing link list is kept
            }
        }
    }

    /**
     * Forward search. Returns the best label for reaching any stop at the end coordinates after
     * leaving at startTime, or null when either end has no stops or no end stop is reached. The
     * label's RESULT_FOR_DISTANCE is the arrival on the shifted scale, and its ROUTE_FOR_DISTANCE
     * lists links in travel order, starting with the link out of the origin key.
     */
    @Throws(Exception::class)
    fun routeFromSpot(
        startSpot: HashMap<Any, Any?>,
        endSpot: HashMap<Any, Any?>,
        startTime: Date,
        via: Boolean
    ): HashMap<Any, Any?>? {
        IdLog.d(TAG, "start ${startSpot["stop_id"]} end ${endSpot["stop_id"]}")

        // The virtual origin key; insertScheduleLink returns null for both values, so expanding
        // the origin never runs a schedule query.
        val myString: String = if (via) {
            "via"
        } else {
            "my"
        }

        // endCount restarts for this search. The labels are rebuilt from spots, while spots and
        // spotLinks themselves carry over from earlier calls.
        endCount = 0
        reset()
        distanceFromStart.clear()
        for (spot in spots) {
            addDistanceFrom(spot)
        }

        if (startDate != null) {
            startDate = null
        }

        if (endDate != null) {
            endDate = null
        }

        // The clone keeps later changes to the caller's Date out of the search; only startDate is
        // set from here until the search ends.
        startDate = startTime.clone() as Date

        // All three day types are read by insertScheduleLink; the ferry lookup in distanceFromSpot
        // derives its own day type from startDate.
        weekDayString = DateUtil.getWeekDayString(startDate!!)

        tommorowDayString = DateUtil.getNextWeekDayString(startDate!!)
        beforeDayString = DateUtil.getBeforeWeekDayString(startDate!!)
        _onBoat = false
        _useBoat = false
        // An id made of S and a number from 9 to 31 at either end allows boat links, e.g. "S12"
        // parses to 12; such an end stop also sets _useBoat. Any id starting with S must parse as
        // a number after the S, or toInt throws.
        if (startSpot["stop_id"].toString().startsWith("S")) {
            if (startSpot["stop_id"].toString().substring(1).toInt() in 9..31) {
                _onBoat = true
            }
        }
        if (endSpot["stop_id"].toString().startsWith("S")) {
            if (endSpot["stop_id"].toString().substring(1).toInt() in 9..31) {
                _onBoat = true
                _useBoat = true
            }
        }

        // Seconds after midnight plus ONEDAY: 08:30:00 gives 30600 + 86400 = 117000. The origin
        // links are built from this value, while the origin's own label and queue entry start at
        // 0.
        val startTimeInt = dateToInteger(startDate) + IdRouteFinder.ONEDAY
        var unUsedSpots = HashMap<String, Int>()
        unUsedSpots[myString] = 0
        // Every stop sharing the start's pointx and pointy counts as a start stop, and each gets
        // its own link from the origin key.
        val startArray = valueForKeyPath(filteredArrayUsingPredicate(startSpot), "stop_id")
        for (sid in startArray) {
            addLink(Link.initWithSpot(myString, sid, startTimeInt))
        }

        // End stops are found the same way; this list is also the key under which the best end
        // label is stored and looked up.
        val endArray = valueForKeyPath(filteredArrayUsingPredicate(endSpot), "stop_id")

        // With no start or no end stop there is nothing to search, so the origin links are dropped
        // and null is returned.
        if (startArray.isEmpty() || endArray.isEmpty()) {
            unUsedSpots.clear()
            spotLinks.remove(myString)
            return null
        }

        // The coordinates of both ends go into _endSpotDistance under fixed keys, and the best
        // label is later stored beside them under endArray. Both stop maps must hold stop_lat and
        // stop_lon.
        _endSpotDistance.clear()
        _endSpotDistance["end_lat"] = endSpot["stop_lat"]!!
        _endSpotDistance["end_lon"] = endSpot["stop_lon"]!!
        _endSpotDistance["start_lat"] = startSpot["stop_lat"]!!
        _endSpotDistance["start_lon"] = startSpot["stop_lon"]!!

        // The origin label: time 0, no walk, no penalty, no stations, empty route. ORIGIN_DATA 0
        // means no train has been boarded yet, and calculateRouteKey fills it in on the first
        // train.
        val firstData = HashMap<Any, Any?>()
        firstData[IdRouteFinder.STATION_FOR_DISTANCE] = 0
        firstData[IdRouteFinder.WALK_FOR_DISTANCE] = 0
        firstData[IdRouteFinder.ROUTE_FOR_DISTANCE] = ArrayList<HashMap<Any, Any?>>()
        firstData[IdRouteFinder.RESULT_FOR_DISTANCE] = 0
        firstData[IdRouteFinder.WALK_PENALTY] = 0
        firstData[IdRouteFinder.ORIGIN_DATA] = 0
        firstData[IdRouteFinder.METER_FOR_START] = 0
        firstData[IdRouteFinder.METER_FOR_ORIGIN] = 0

        distanceFromStart[myString] = firstData

        // Main loop: take the queued key with the smallest time and expand it, until the queue is
        // empty. Keys later than the best end label are pruned in calculateRouteKey without adding
        // new ones.
        while (unUsedSpots.isNotEmpty()) {
            val aKeyOfDistance = keyOfSmallestRouteValueWithInUnusedKeys(unUsedSpots) ?: break
            calculateRouteKey(aKeyOfDistance, startArray, endArray, unUsedSpots, myString)
        }

        // Removes the temporary origin key from spots and its links from spotLinks.
        spots.remove(myString)
        spotLinks.remove(myString)
        unUsedSpots.clear()

        if (startDate != null) {
            startDate = null
        }
        if (endDate != null) {
            endDate = null
        }

        IdLog.d(TAG, "final count: $count, endCount: $endCount")
        IdLog.d(TAG, "_endSpotDistance size: ${_endSpotDistance.size}")
        IdLog.d(TAG, "endArray: $endArray")
        IdLog.d(TAG, "_endSpotDistance: ${_endSpotDistance.keys}")

        // Undoes the pruning of allRoute and stationForRoute. The returned label map outlives
        // distanceFromStart.clear(), and because end labels are never queued, their route list is
        // still in place.
        reset()
        distanceFromStart.clear()

        return _endSpotDistance[endArray] as HashMap<Any, Any?>?
    }

    /**
     * Linear scan for the queued key with the smallest time. On ties the first key in HashMap
     * iteration order wins, and an empty map gives null, which ends the main loop.
     */
    private fun keyOfSmallestRouteValueWithInUnusedKeys(unusedSpots: HashMap<String, Int>): String? {
        var aKey: String? = null
        var aValue: Int? = null
        for (aSpot in unusedSpots) {
            val distance = aSpot.value
            if (aValue != null) {
                if (aValue > distance) {
                    aKey = aSpot.key
                    aValue = distance
                }
            } else {
                aKey = aSpot.key
                aValue = distance
            }
        }
        return aKey
    }

    /**
     * An empty map marks a known key as not yet reached; calculateRouteKey treats it like a
     * missing label.
     */
    private fun addDistanceFrom(spotKey: String) {
        distanceFromStart[spotKey] = HashMap<Any, Any?>()
    }

    /**
     * Keeps the best end label: the stored one stays only when its time is strictly earlier than
     * the new one. With 120000 stored, a new 119500 or 120000 replaces it and a new 121000 does
     * not.
     */
    private fun setFindItem(findItem: HashMap<Any, Any?>, key: ArrayList<String>) {
        if (_endSpotDistance[key] == null) {
            _endSpotDistance[key] = findItem
        } else {
            val endItem = _endSpotDistance[key] as HashMap<Any, Any?>
            val endResult = endItem[IdRouteFinder.RESULT_FOR_DISTANCE] as Int
            if (endResult < (findItem[IdRouteFinder.RESULT_FOR_DISTANCE] as Int)) {
                return
            } else {
                _endSpotDistance[key] = findItem
            }
        }
    }

    /**
     * Expands one popped key. It reads the key's label, stops early if the best end label is
     * already earlier, decides whether to run the schedule query, then relaxes every outgoing
     * link. Each target gets a new label, an improved one, or nothing; improved targets are queued
     * by time, while targets among the end stops go to setFindItem.
     */
    @Throws(Exception::class)
    private fun calculateRouteKey(
        keyOfSmallestDist: String,
        startSpot: ArrayList<String>,
        endSpot: ArrayList<String>,
        unusedSpots: HashMap<String, Int>,
        myString: String
    ) {
        // Missing fields read as 0. The route list must be present: every label written in this
        // method carries one, and it is only removed after the key has been expanded.
        val findItem = distanceFromStart[keyOfSmallestDist] as HashMap<Any, Any?>
        val walkDist = findItem[IdRouteFinder.WALK_FOR_DISTANCE] as Int? ?: 0
        val stationDist = findItem[IdRouteFinder.STATION_FOR_DISTANCE] as Int? ?: 0
        var distResult = findItem[IdRouteFinder.RESULT_FOR_DISTANCE] as Int? ?: 0
        val walkPenalty = findItem[IdRouteFinder.WALK_PENALTY] as Int? ?: 0
        val originTime = findItem[IdRouteFinder.ORIGIN_DATA] as Int? ?: 0
        val distRoute = findItem[IdRouteFinder.ROUTE_FOR_DISTANCE] as ArrayList<HashMap<Any, Any?>>
        // A copy, so the self link appended below does not change the route stored in the label.
        val theCurrentRoute: ArrayList<HashMap<Any, Any?>> = ArrayList(distRoute)

        // Removing the key first means only a later improvement can put it back in the queue.
        unusedSpots.remove(keyOfSmallestDist)

        // Prunes the whole key when its time is already past the best end time. Under _useBoat the
        // bound is 1500 lower, so with an end time of 120000 any key after 118500 is pruned.
        if (_endSpotDistance[endSpot] != null) {
            val endSpotRoute = _endSpotDistance[endSpot] as HashMap<Any, Any?>
            val endSpotResult = endSpotRoute[IdRouteFinder.RESULT_FOR_DISTANCE] as Int

            val endSpotDistResult = if (_useBoat) {
                endSpotResult - 1500
            } else {
                endSpotResult
            }

            if (endSpotDistResult < distResult) {
                return
            }
        }

        // Routes are in travel order, so the last link is the one that reached this key; it is
        // null only for the origin.
        val last = distRoute.lastOrNull()

        // justMakeRoute decides whether insertScheduleLink runs for this key.
        var justMakeRoute = true
        var indexForKey = keyOfSmallestDist

        // After a walk between two stops whose route-id lists are equal by content, the schedule
        // query is skipped for this key.
        if (last != null) {
            if (last["type"] == "walk") {
                val stationOrigin = stationForRoute[last["code"]]
                val stationTo = stationForRoute[last["next_code"]]
                if (stationOrigin != null && stationTo != null) {
                    if (stationOrigin == stationTo) {
                        justMakeRoute = false
                    }
                }
            }
        }

        var newTrainRoute: HashMap<Any, Any?>? = null

        // After a train, the key's self link from spotLinks is appended to the route and
        // distResult is moved through it by distanceFromSpot. Every branch of the count test
        // leaves justMakeRoute true, since allRoute[indexForKey] is non-null inside this block.
        // spotLinks must hold the key with a link to itself, or the casts throw.
        if (last != null && last["type"] == "train" && justMakeRoute && allRoute[indexForKey] != null) {
            val countOfRoute = allRoute[indexForKey] as ArrayList<String>
            if (countOfRoute.count() < 3 && stationForRoute[indexForKey] != null) {
                justMakeRoute = true
            } else if (countOfRoute.count() < 3 && stationForRoute[indexForKey] == null && allRoute[indexForKey] == null) {
                justMakeRoute = false
            } else {
                justMakeRoute = true
            }
            if (last["type"] == "train" && justMakeRoute) {
                val trainLinks = (spotLinks[indexForKey] as HashMap<Any, Any?>)
                newTrainRoute = trainLinks[indexForKey] as HashMap<Any, Any?>
                theCurrentRoute.add(newTrainRoute)
                distResult = distanceFromSpot(newTrainRoute, distResult)
            }
        }

        if (last != null && last["type"] != "train" && justMakeRoute && allRoute[indexForKey] != null) {
            val trainLinks = (allRoute[keyOfSmallestDist] as ArrayList<String>)
            for (trainID in trainLinks) {
                val trainRoute = distanceFromStart[trainID] as HashMap<Any, Any?>
                val routeResult = trainRoute[IdRouteFinder.RESULT_FOR_DISTANCE] as Int?
                if (routeResult != null) {
                    if (distResult < routeResult) {

                    } else if (distResult > routeResult) {

                    }
                }
            }
        }

        // Walk patterns are keyed by the from code plus the first character of the to code, so a
        // walk from A27 to W12 gives "A27W". The second time a pattern shows up in a search, the
        // key is expanded with its static links only.
        if (last != null && last["type"] == "walk" && justMakeRoute) {
            val fromKey = last["code"]!!
            val toKey = last["next_code"]!!

            val string = "$fromKey${toKey.toString().substring(0, 1)}"

            if (!lastWalkArray.contains(string)) {
                lastWalkArray.add(string)
            } else {
                justMakeRoute = false
            }
        }

        // Schedule train links come first, then static links; distResult sets the start of the
        // schedule window.
        val itemsFromSpot = neighborsOfSpot(keyOfSmallestDist, distResult, unusedSpots, justMakeRoute)

        for (item in itemsFromSpot) {
            val distanceArray: ArrayList<HashMap<Any, Any?>>
            val toCode: String

            // A single link is copied, so the write distanceFromSpot makes for a boat changes only
            // this search's copy, not the map in spotLinks. A list of links is used as it is.
            if (item is HashMap<*, *>) {
                distanceArray = ArrayList<HashMap<Any, Any?>>()
                val neighbor = item as HashMap<Any, Any?>
                distanceArray.add(HashMap(neighbor))
                toCode = neighbor["next_code"] as String
            } else {
                distanceArray = item as ArrayList<HashMap<Any, Any?>>
                toCode = distanceArray.first()["next_code"] as String
            }

            // When one target has several links, the first step out of the origin drops transfers
            // and any later step drops walks.
            if (distanceArray.size > 1) {
                if (theCurrentRoute.size == 1) {
                    distanceArray.removeAll { it["type"] == "transfer" }
                } else {
                    distanceArray.removeAll { it["type"] == "walk" }
                }
            }

            for (link in distanceArray) {
                // Each link starts from the popped key's time and route.
                var distance = distResult
                var linkRoute: List<HashMap<Any, Any?>> = theCurrentRoute
                // A non-train link cancels the self link appended above, for this link alone. Its
                // distance comes off the start time, so the self link only counts when the search
                // continues by train.
                if (link["type"] != "train") {
                    if (newTrainRoute != null) {
                        distance -= newTrainRoute["distance"] as Int
                        linkRoute = theCurrentRoute.dropLast(1)
                    }
                }

                // Boat links are skipped unless one end is in the ferry range.
                if (_onBoat == false) {
                    if (link["type"] == "boat") {
                        continue
                    }
                }
                // The route this link would extend; for a non-train link after a train it no
                // longer holds the self link.
                val tempRoute = ArrayList<HashMap<Any, Any?>>(linkRoute)
                val distanceForAlt = distance
                // The time after taking the link. A link that lands earlier than the time it
                // starts from is dropped, such as a train whose time at next_code is before
                // distResult.
                distance = distanceFromSpot(link, distance)

                if (distanceForAlt > distance) continue

                // Zero-length transfers are dropped.
                if (link["type"] == "transfer" && link["distance"] as Int == 0) continue

                // Only targets whose code starts with S are pruned against the best end time, with
                // the same 1500 allowance under _useBoat; other targets pass even when later.
                if (_endSpotDistance[endSpot] != null) {
                    val endSpotRoute = _endSpotDistance[endSpot] as HashMap<Any, Any?>
                    val endSpotResult = endSpotRoute[IdRouteFinder.RESULT_FOR_DISTANCE] as Int

                    var endSpotDistResult = if (_useBoat) {
                        endSpotResult - 1500
                    } else {
                        endSpotResult
                    }

                    if (!toCode.startsWith("W")) {
                        if (toCode.startsWith("S") && endSpotDistResult < distance) {
                            continue
                        }
                    }
                }

                // Two trains in a row on the same trip_id are skipped; the schedule query already
                // links the boarding stop directly to every later stop of a trip.
                if (last != null) {
                    if (last["type"] == "train" && link["type"] == "train") {
                        if (last["trip_id"] == link["trip_id"]) {
                            continue
                        }
                    }
                }

                var newKey: String = toCode

                // A missing or empty label means this target is reached for the first time in this
                // search.
                val existingSpot = distanceFromStart[newKey] as HashMap<Any, Any?>?

                if (existingSpot == null || existingSpot.isEmpty()) {
                    var justGoAhead = HashMap<Any, Any?>()
                    // Station count grows by the train's steps, except for links taken straight
                    // from the origin key, where last is null.
                    var alternativeDistStationDistance = stationDist
                    if (last != null) {
                        if (link["type"] == "train") {
                            alternativeDistStationDistance += link["steps"] as Int
                        }
                    }
                    // ORIGIN_DATA is fixed by the first train of the route: its arrival_time,
                    // which for schedule links is the time at sourceSpot, minus the distance of
                    // every route link after the origin link. With route [origin, walk of 300] and
                    // boarding at 118000 it is 117700. Once non-zero it is carried over unchanged.
                    // Every link after the origin link must hold an Int distance.
                    var alternativeOriginTime = originTime
                    if (alternativeOriginTime == 0 && link["type"] == "train") {
                        if (!theCurrentRoute.isEmpty()) {
                            alternativeOriginTime = link["arrival_time"] as Int
                            for (index in theCurrentRoute.lastIndex downTo 1) {
                                alternativeOriginTime -= theCurrentRoute[index]["distance"] as Int
                            }
                        }
                    }

                    // Outside the ferry terminals, a walk directly after a walk or a transfer is
                    // dropped, and each walk adds its duration to the walk total and 300 to the
                    // penalty. A transfer directly after a transfer is dropped as well.
                    var alternativeDistWalkDistance = walkDist
                    var alternativeWalkPenalty = walkPenalty
                    if (link["next_code"] == "WFR" || link["next_code"] == "SFR") {
                        // ferry terminal links add no walk penalty
                    } else {
                        if (link["type"] == "walk") {
                            if (last != null) {
                                if (last["type"] == "walk" || last["type"] == "transfer") {
                                    continue
                                }
                            }
                            alternativeDistWalkDistance += link["duration"] as Int
                            alternativeWalkPenalty += 300
                        }
                        if (link["type"] == "transfer" && last != null) {
                            if (last["type"] == "transfer") {
                                continue
                            }
                        }
                    }

                    // Two boat links in a row are dropped, terminals included.
                    if (link["type"] == "boat" && last != null) {
                        if (last["type"] == "boat") {
                            continue
                        }
                    }

                    // Each label gets its own list, so labels never share a route list.
                    val routeWithLink = ArrayList<HashMap<Any, Any?>>(tempRoute)
                    routeWithLink.add(link)
                    justGoAhead[IdRouteFinder.ROUTE_FOR_DISTANCE] = routeWithLink

                    justGoAhead[IdRouteFinder.WALK_FOR_DISTANCE] = alternativeDistWalkDistance
                    justGoAhead[IdRouteFinder.RESULT_FOR_DISTANCE] = distance
                    justGoAhead[IdRouteFinder.STATION_FOR_DISTANCE] = alternativeDistStationDistance
                    justGoAhead[IdRouteFinder.WALK_PENALTY] = alternativeWalkPenalty
                    justGoAhead[IdRouteFinder.ORIGIN_DATA] = alternativeOriginTime

                    // Stored before the end check, so an end stop also has its label in
                    // distanceFromStart.
                    distanceFromStart[newKey] = justGoAhead

                    // An end stop goes to setFindItem and is never queued, so end stops are not
                    // expanded; any other target is queued with its time.
                    if (endSpot.contains(link["next_code"])) {
                        setFindItem(justGoAhead, endSpot)
                    } else {
                        unusedSpots[newKey] = distance
                    }

                } else {
                    // The stored label is replaced only by a path that is no later in raw time
                    // and, with walk penalties added, no worse.
                    val destinationSpot: HashMap<Any, Any?> = existingSpot
                    val existingResult = destinationSpot[IdRouteFinder.RESULT_FOR_DISTANCE] as Int
                    if (existingResult < distance) continue

                    // A missing stored penalty reads as 0.
                    val existingWalkPenalty = destinationSpot[IdRouteFinder.WALK_PENALTY] as Int? ?: 0

                    var alternativeDistWalkDistance = walkDist
                    var alternativeWalkPenalty = walkPenalty

                    if (link["next_code"] == "WFR" || link["next_code"] == "SFR") {
                        // ferry terminal links add no walk penalty
                    } else {
                        if (link["type"] == "walk") {
                            if (last != null) {
                                if (last["type"] == "walk" || last["type"] == "transfer") {
                                    continue
                                }
                            }
                            alternativeDistWalkDistance += link["duration"] as Int
                            alternativeWalkPenalty += 300
                        }
                        if (link["type"] == "transfer" && last != null) {
                            if (last["type"] == "transfer") {
                                continue
                            }
                        }
                    }

                    // Penalty-weighted times: a stored 120000 + 600 = 120600 loses to 119900 + 300
                    // = 120200, while 119900 + 900 = 120800 is skipped here.
                    val resultDist = existingResult + existingWalkPenalty
                    val distResultWP = distance + alternativeWalkPenalty

                    if (resultDist < distResultWP) continue

                    var alternativeDistStationDistance = stationDist
                    if (last != null) {
                        if (link["type"] == "train") {
                            alternativeDistStationDistance += link["steps"] as Int
                        }
                    }

                    if (link["type"] == "boat" && last != null) {
                        if (last["type"] == "boat") {
                            continue
                        }
                    }

                    // Same origin rule as for a new label.
                    var alternativeOriginTime = originTime
                    if (alternativeOriginTime == 0 && link["type"] == "train") {
                        if (!theCurrentRoute.isEmpty()) {
                            alternativeOriginTime = link["arrival_time"] as Int
                            for (index in theCurrentRoute.lastIndex downTo 1) {
                                alternativeOriginTime -= theCurrentRoute[index]["distance"] as Int
                            }
                        }
                    }

                    // Past the checks above resultDist is at least distResultWP, so the first
                    // branch means equal weighted times, and it can replace only when raw times
                    // are equal too. Then a later ORIGIN_DATA wins; with equal walk and penalty,
                    // fewer stations win; with less stored walk, equal stations and a stored route
                    // with more links than the new one win; more stored walk loses. Equal weighted
                    // but different raw times keep the stored label.
                    var isBestAlternative = false

                    if (resultDist <= distResultWP) {
                        if (distance == existingResult && resultDist == distResultWP) {
                            if ((destinationSpot[IdRouteFinder.ORIGIN_DATA] as Int) < alternativeOriginTime) {
                                isBestAlternative = true
                            }

                            val resultWalk = destinationSpot[IdRouteFinder.WALK_FOR_DISTANCE] as Int

                            if (resultWalk <= alternativeDistWalkDistance) {
                                if (resultWalk == alternativeDistWalkDistance) {
                                    if (alternativeWalkPenalty == existingWalkPenalty) {
                                        val resultStation = destinationSpot[IdRouteFinder.STATION_FOR_DISTANCE] as Int
                                        if (resultStation > alternativeDistStationDistance) {
                                            isBestAlternative = true
                                        }
                                    }
                                } else {
                                    val resultStation = destinationSpot[IdRouteFinder.STATION_FOR_DISTANCE] as Int
                                    if (resultStation == alternativeDistStationDistance) {
                                        val resultRoute = destinationSpot[IdRouteFinder.ROUTE_FOR_DISTANCE] as ArrayList<*>
                                        if (resultRoute.size > tempRoute.size + 1) {
                                            isBestAlternative = true
                                        }
                                    }
                                }
                            } else {
                                isBestAlternative = true
                            }
                        }
                    } else {
                        isBestAlternative = true
                    }

                    // The stored map is updated in place, so if it is already the best end label,
                    // that entry changes with it and setFindItem finds equal times and stores it
                    // again. Any other key is queued again with its new time.
                    if (isBestAlternative) {
                        destinationSpot[IdRouteFinder.WALK_FOR_DISTANCE] = alternativeDistWalkDistance
                        destinationSpot[IdRouteFinder.STATION_FOR_DISTANCE] = alternativeDistStationDistance
                        destinationSpot[IdRouteFinder.RESULT_FOR_DISTANCE] = distance
                        destinationSpot[IdRouteFinder.WALK_PENALTY] = alternativeWalkPenalty
                        val originForDistance: Int = alternativeOriginTime
                        destinationSpot[IdRouteFinder.ORIGIN_DATA] = originForDistance

                        val routeWithLink = ArrayList<HashMap<Any, Any?>>(tempRoute)
                        routeWithLink.add(link)
                        destinationSpot[IdRouteFinder.ROUTE_FOR_DISTANCE] = routeWithLink

                        distanceFromStart[newKey] = destinationSpot

                        if (endSpot.contains(link["next_code"])) {
                            setFindItem(destinationSpot, endSpot)
                        } else {
                            unusedSpots[newKey] = distance
                        }
                    }
                }
            }
        }
        // After expansion the label drops its route; only an improvement gives it a new one, and
        // that improvement also queues the key again.
        findItem.remove(IdRouteFinder.ROUTE_FOR_DISTANCE)
    }

    /**
     * Schedule links first, then the key's static links. A key without static links returns an
     * empty list at once, so it gets no schedule links either. Static links are sorted by
     * arrival_time ascending; a link without one has a null sort key and comes first.
     */
    private fun neighborsOfSpot(
        aSpot: String,
        date: Int,
        unusedSpots: HashMap<String, Int>,
        _needUseDb: Boolean
    ): ArrayList<Any> {

        val neighborsItem: HashMap<Any, Any> =
            spotLinks[aSpot] as HashMap<Any, Any>? ?: return ArrayList()
        var neighbors: ArrayList<HashMap<Any, Any?>>? = null
        if (_needUseDb) {
            neighbors = insertScheduleLink(aSpot, date, true)
        }

        var sortedNeighbors: ArrayList<Any> = ArrayList<Any>(neighborsItem.values)
        sortedNeighbors.sortBy { (it as HashMap<*, *>)["arrival_time"] as Int? }
        if (neighbors != null) {
            val arrayWithNumbers = ArrayList<Any>(neighbors)
            arrayWithNumbers.addAll(sortedNeighbors)
            sortedNeighbors = arrayWithNumbers
        }
        return sortedNeighbors
    }

    /**
     * The time after following a link in the forward search. A train returns departure_time, which
     * insertScheduleLink fills with the time at next_code; a link with arrival_time returns that
     * value; a boat waits for the next ferry; other links add their distance to prevDistance. A
     * null link gives -1.
     */
    private fun distanceFromSpot(graphLink: HashMap<Any, Any?>?, prevDistance: Int): Int {
        var distanceForAlt = -1
        if (graphLink != null) {
            if (graphLink["type"] == "train") {
                distanceForAlt = graphLink["departure_time"] as Int
            } else {
                if (graphLink["arrival_time"] == null) {
                    var aD = 0
                    if (graphLink["type"] == "boat") {
                        var startTime: Int = prevDistance
                        // Which ferry stop is queried depends on whether the link leaves from WFR.
                        var node = if ("WFR" == graphLink["code"] as String) {
                            "140"
                        } else {
                            "S31"
                        }
                        var weekDay = DateUtil.getWeekDayString(startDate!!)
                        var fromBefore = false
                        // Past 171000, which is 84600 seconds after the shifted midnight, the day
                        // type of the day before is used and the time moves back one day; the day
                        // is added back to the result.
                        if (prevDistance > 171000) {
                            weekDay = DateUtil.getBeforeWeekDayString(startDate!!)
                            fromBefore = true
                            startTime = prevDistance - IdRouteFinder.ONEDAY
                        }
                        // The earliest departure strictly after startTime for that day type, both
                        // on the shifted scale. On a Monday by the system calendar, weekday rows
                        // with monday = 1 are left out.
                        var sql =
                            "select stop_id, departure_time+86400 as departure_time,day_type from ferries where (stop_id = '${node}') and (departure_time+86400 > ${startTime} and (day_type = '${weekDay}') ) ${if (DateUtil
                                .getSystemCalendar()[Calendar.DAY_OF_WEEK] == Calendar.MONDAY && weekDay == "WKD") "and monday != 1" else ""} order by departure_time asc limit 1"
                        var results = HashMap<Any, Any?>()
                        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, results)
                        // Found: the link copy records the departure, and the result is departure
                        // plus crossing distance, e.g. 117600 + 1500 = 119100. Not found: the boat
                        // counts like any other link, prevDistance plus its distance.
                        if (!results.isEmpty()) {
                            graphLink["departure_time"] = results["departure_time"]!!
                            aD = results["departure_time"] as Int
                            aD += graphLink["distance"] as Int
                            aD += if (fromBefore) IdRouteFinder.ONEDAY else 0
                            distanceForAlt = aD
                            return distanceForAlt
                        } else {
                            aD = graphLink["distance"] as Int
                        }
                    } else {
                        val fromCode = graphLink["code"] as String
                        val toCode = graphLink["next_code"] as String
                        aD = graphLink["distance"] as Int
                    }
                    distanceForAlt = prevDistance + aD
                } else {
                    // A link with a fixed arrival_time returns it whatever prevDistance is; in the
                    // per-link loop the check after the call drops it when that lies before
                    // prevDistance.
                    distanceForAlt = graphLink["arrival_time"] as Int + 0
                }
            }
        }

        return distanceForAlt
    }

    /**
     * Clears the static graph. stations, allRoute and stationForRoute are kept; reset rebuilds the
     * latter two.
     */
    fun removeAll() {
        spotLinks.clear()
        trainLinks.clear()
        spots.clear()
    }

    /**
     * Counts stored links, one per source-target pair.
     */
    fun linkCount(): Int {
        var count = 0
        for (spot in spotLinks) {
            count += (spot.value as HashMap<*, *>).size
        }
        return count
    }

    /**
     * Backward search. Returns the best label for leaving any stop at the start coordinates and
     * still reaching the end by endTime, or null when either end has no stops or no start stop is
     * reached. Labels hold the latest time one can be at a key, and routes are built by
     * prepending, so they read in travel order and end with the link into the origin key at the
     * end stops.
     */
    @Throws(Exception::class)
    fun reverseRouteFromSpot(
        startSpot: HashMap<Any, Any?>,
        endSpot: HashMap<Any, Any?>,
        endTime: Date,
        via: Boolean
    ): HashMap<Any, Any?>? {
        IdLog.d(TAG, String.format("reverse start %s end %s", startSpot["stop_id"], endSpot["stop_id"]))

        // Same virtual origin key as the forward search.
        val myString = if (via) {
            "via"
        } else {
            "my"
        }

        // Unlike the forward search, endCount is not reset here.
        reset()
        distanceFromStart.clear()
        for (spot in spots) {
            addDistanceFrom(spot)
        }

        if (startDate != null) {
            startDate = null
        }
        if (endDate != null) {
            endDate = null
        }

        // Only endDate is set during this search; reverseDistanceFromSpot falls back to it for
        // ferry lookups because startDate is null.
        endDate = endTime.clone() as Date

        weekDayString = DateUtil.getWeekDayString(endDate!!)
        tommorowDayString = DateUtil.getNextWeekDayString(endDate!!)
        beforeDayString = DateUtil.getBeforeWeekDayString(endDate!!)

        _onBoat = false
        _useBoat = false
        if (startSpot["stop_id"]!!.toString().startsWith("S")) {
            if (startSpot["stop_id"]!!.toString().substring(1).toInt() in 9..31) {
                _onBoat = true
            }
        }
        if (endSpot["stop_id"]!!.toString().startsWith("S")) {
            if (endSpot["stop_id"]!!.toString().substring(1).toInt() in 9..31) {
                _onBoat = true
                _useBoat = true
            }
        }

        // The deadline on the shifted scale: 18:00:00 gives 64800 + 86400 = 151200. It seeds both
        // the origin's queue entry and its label time.
        val endTimeInt = dateToInteger(endDate) + ONEDAY
        var unUsedSpots = HashMap<String, Int>()
        unUsedSpots[myString] = endTimeInt

        // Origin links go to the stops at the end coordinates, and the best label will be stored
        // under startArray.
        val endArray = valueForKeyPath(filteredArrayUsingPredicate(endSpot), "stop_id")

        for (sid in endArray) {
            addLink(Link.initWithSpot(myString, sid, endTimeInt))
        }

        val startArray = valueForKeyPath(filteredArrayUsingPredicate(startSpot), "stop_id")

        if (startArray.isEmpty() || endArray.isEmpty()) {
            unUsedSpots.clear()
            spotLinks.remove(myString)
            return null
        }

        // Same coordinate entries as the forward search; the best label joins them under
        // startArray.
        _endSpotDistance.clear()
        _endSpotDistance["start_lat"] = startSpot["stop_lat"]!!
        _endSpotDistance["start_lon"] = startSpot["stop_lon"]!!
        _endSpotDistance["end_lat"] = endSpot["stop_lat"]!!
        _endSpotDistance["end_lon"] = endSpot["stop_lon"]!!

        // No WALK_PENALTY or ORIGIN_DATA here; the penalty reads as 0 when the origin is expanded.
        val firstData = HashMap<Any, Any?>()
        firstData[IdRouteFinder.STATION_FOR_DISTANCE] = 0
        firstData[IdRouteFinder.WALK_FOR_DISTANCE] = 0
        firstData[IdRouteFinder.ROUTE_FOR_DISTANCE] = ArrayList<HashMap<Any, Any?>>()
        firstData[IdRouteFinder.RESULT_FOR_DISTANCE] = endTimeInt
        firstData[IdRouteFinder.METER_FOR_START] = 0
        firstData[IdRouteFinder.METER_FOR_ORIGIN] = 0

        distanceFromStart[myString] = firstData

        // Takes the latest queued time each round; a null or empty key ends the loop.
        while (unUsedSpots.isNotEmpty()) {
            val aKeyOfDistance = reverseKeyOfSmallestRouteValueWithInUnusedKeys(unUsedSpots)

            if (aKeyOfDistance.isNullOrEmpty()) {
                break
            }

            reverseCalculateRouteKey(aKeyOfDistance, startArray, endArray, unUsedSpots, myString)
        }

        spots.remove(myString)
        spotLinks.remove(myString)
        unUsedSpots.clear()

        if (startDate != null) {
            startDate = null
        }
        if (endDate != null) {
            endDate = null
        }
        IdLog.d(TAG, "_endSpotDistance: ${_endSpotDistance.size}")

        IdLog.d(TAG, "${_endSpotDistance[endSpot]}")

        // Same cleanup as the forward search; the result is looked up by startArray.
        reset()
        distanceFromStart.clear()

        return _endSpotDistance[startArray] as HashMap<Any, Any?>?
    }

    // the backward search expands the latest time first
    private fun reverseKeyOfSmallestRouteValueWithInUnusedKeys(unusedSpots: HashMap<String, Int>): String? {
        // On ties the first key in iteration order wins; an empty map gives null.
        var aKey: String? = null
        var aValue: Int? = null
        for (aSpot in unusedSpots) {
            val distance = aSpot.value
            if (Build.VERSION.SDK_INT >= 19) {
                if (aValue != null) {
                    if (aValue < distance) {
                        aKey = aSpot.key
                        aValue = distance
                    }
                } else {
                    aKey = aSpot.key
                    aValue = distance
                }
            } else {
                if (aValue != null) {
                    if (aValue < distance) {
                        aKey = aSpot.key
                        aValue = distance
                    }
                } else {
                    aKey = aSpot.key
                    aValue = distance
                }
            }
        }
        return aKey
    }

    /**
     * Backward counterpart of calculateRouteKey: links move time earlier, the latest label wins,
     * and links are prepended to routes. Targets among the start stops go to setReverseFindItem
     * instead of the queue, and no walk penalty is weighed when comparing with a stored label.
     */
    @Throws(Exception::class)
    private fun reverseCalculateRouteKey(
        keyOfSmallestDist: String,
        startSpot: ArrayList<String>,
        endSpot: ArrayList<String>,
        unusedSpots: HashMap<String, Int>,
        myString: String
    ) {
        var iterate = distanceFromStart[keyOfSmallestDist] as HashMap<Any, Any?>
        var distWalk = iterate[IdRouteFinder.WALK_FOR_DISTANCE] as Int? ?: 0
        var distStation = iterate[IdRouteFinder.STATION_FOR_DISTANCE] as Int? ?: 0
        var distResult = iterate[IdRouteFinder.RESULT_FOR_DISTANCE] as Int? ?: 0
        val walkPenalty = iterate[IdRouteFinder.WALK_PENALTY] as Int? ?: 0
        var distRoute = iterate[IdRouteFinder.ROUTE_FOR_DISTANCE] as ArrayList<HashMap<Any, Any?>>
        var theCurrentRoute = ArrayList(distRoute)
        unusedSpots.remove(keyOfSmallestDist)

        // Once a start label exists, a key whose time is already earlier than it is not expanded;
        // this is the mirror of the forward pruning, without the boat allowance.
        if (_endSpotDistance[startSpot] != null) {
            var endSpotRoute = _endSpotDistance[startSpot] as HashMap<Any, Any?>
            if (endSpotRoute[IdRouteFinder.RESULT_FOR_DISTANCE] as Int > distResult) {
                return
            }
        }

        // Routes are prepended, so the first link is the one that reached this key from the
        // deadline side.
        var last = distRoute.firstOrNull()

        var justMakeRoute = true
        var indexForKey = keyOfSmallestDist

        if (last != null) {
            if (last["type"] == "walk") {
                val stationOrigin = stationForRoute[last["code"]]
                val stationTo = stationForRoute[last["next_code"]]
                if (stationOrigin != null && stationTo != null) {
                    if (stationOrigin == stationTo) {
                        justMakeRoute = false
                    }
                }
            }
        }

        var newTrainRoute: HashMap<Any, Any?>? = null
        // Same self-link step as the forward search, prepended here and applied through
        // reverseDistanceFromSpot.
        if (last != null && last["type"] == "train" && justMakeRoute && allRoute[indexForKey] != null) {
            val countOfRoute = allRoute[indexForKey] as ArrayList<String>
            if (countOfRoute.count() < 3 && stationForRoute[indexForKey] != null) {
                justMakeRoute = true
            } else if (countOfRoute.count() < 3 && stationForRoute[indexForKey] == null && allRoute[indexForKey] == null) {
                justMakeRoute = false
            } else {
                justMakeRoute = true
            }
            if (last["type"] == "train" && justMakeRoute) {
                val trainLinks = (spotLinks[indexForKey] as HashMap<Any, Any?>)
                newTrainRoute = trainLinks[indexForKey] as HashMap<Any, Any?>
                theCurrentRoute.add(0, newTrainRoute)
                distResult = reverseDistanceFromSpot(newTrainRoute, distResult)
            }
        }

        if (last != null && last["type"] != "train" && justMakeRoute) {
            val trainLinks = allRoute[indexForKey] as ArrayList<String>?
            if (trainLinks != null) {
                for (trainID in trainLinks) {
                    var trainRoute = distanceFromStart[trainID] as HashMap<Any, Any?>
                    var routeResult = trainRoute[IdRouteFinder.RESULT_FOR_DISTANCE] as Int?
                }
            }
        }
        // Same walk patterns as the forward search, kept in lastWalkArray.
        if (last != null && last["type"] == "walk" && justMakeRoute) {
            val fromKey = last["code"]!!.toString()
            val toKey = last["next_code"]!!.toString()

            val string = String.format("%s%s", fromKey, toKey.substring(0, 1))

            if (!lastWalkArray.contains(string)) {
                lastWalkArray.add(string)
            } else {
                justMakeRoute = false
            }
        }
        var toCode: String

        // Schedule links for the hour up to distResult come first.
        var itemsFromSpot = reverseNeighborsOfSpot(keyOfSmallestDist, distResult, unusedSpots, justMakeRoute)

        for (item in itemsFromSpot) {
            var distanceArray = ArrayList<HashMap<Any, Any?>>()
            if (item is HashMap<*, *>) {
                var neighbor = item as HashMap<Any, Any?>
                distanceArray.add(HashMap(neighbor))
                toCode = neighbor["next_code"] as String
            } else {
                distanceArray = item as ArrayList<HashMap<Any, Any?>>
                toCode = distanceArray.first()["next_code"] as String
            }

            // Same filter as the forward search for several links to one target.
            if (distanceArray.size > 1) {
                if (theCurrentRoute.size == 1) {
                    ArrayListUtil.removeObjectsInArray(distanceArray, "type", "transfer")
                } else {
                    ArrayListUtil.removeObjectsInArray(distanceArray, "type", "walk")
                }
            }

            for (link in distanceArray) {
                var distance = distResult
                var linkRoute: List<HashMap<Any, Any?>> = theCurrentRoute
                // A non-train link cancels the prepended self link, for this link alone, and adds
                // its distance back.
                if (link["type"] != "train") {
                    if (newTrainRoute != null) {
                        distance += newTrainRoute["distance"] as Int
                        linkRoute = theCurrentRoute.drop(1)
                    }
                }

                // A link that would move the time later is dropped.
                var distanceForAlt = distance
                var tempRoute = ArrayList<HashMap<Any, Any?>>(linkRoute)

                distance = reverseDistanceFromSpot(link, distance)

                if (distanceForAlt < distance) continue

                if (link["type"] == "transfer" && link["distance"] as Int == 0) continue

                // Boat links are skipped unless one end is in the ferry range.
                if (_onBoat == false) {
                    if (link["type"] == "boat") {
                        continue
                    }
                }

                if (_endSpotDistance[endSpot] != null) {
                    val endSpotRoute = _endSpotDistance[endSpot] as HashMap<Any, Any?>
                    if (endSpotRoute[IdRouteFinder.RESULT_FOR_DISTANCE] as Int > distance) continue
                }

                // The first link of tempRoute; when a non-train link has cancelled the self link,
                // this is the link after it.
                var lastRoute = tempRoute.firstOrNull()

                if (lastRoute != null) {
                    if (lastRoute["type"] == "train" && link["type"] == "train") {
                        if (lastRoute["trip_id"] == link["trip_id"]) {
                            continue
                        }
                    }
                }

                var newKey: String = toCode

                val existingSpot = distanceFromStart[newKey] as HashMap<Any, Any?>?

                if (existingSpot == null || existingSpot.isEmpty()) {
                    // Station, walk, transfer and boat rules match the forward search.
                    var alternativeDistStationDistance = distStation
                    if (lastRoute != null) {
                        if (link["type"] == "train") {
                            alternativeDistStationDistance += link["steps"] as Int
                        }
                    }
                    var alternativeDistWalkDistance = distWalk
                    var alternativeWalkPenalty = walkPenalty

                    if (link["next_code"] == "WFR" || link["next_code"] == "SFR") {
                        // ferry terminal links add no walk penalty
                    } else {
                        if (link["type"] == "walk") {
                            if (lastRoute != null) {
                                if (lastRoute["type"] == "walk" || lastRoute["type"] == "transfer") {
                                    continue
                                }
                            }
                            alternativeDistWalkDistance += link["duration"] as Int
                            alternativeWalkPenalty += 300
                        }
                        if (link["type"] == "transfer" && lastRoute != null) {
                            if (lastRoute["type"] == "transfer") {
                                continue
                            }
                        }
                    }

                    // Writes the computed time into this search's copy of the boat link.
                    if (link["type"] == "boat") {
                        if (lastRoute != null && lastRoute["type"] == "boat") {
                            continue
                        }
                        link["arrival_time"] = distance
                    }

                    var justGoAhead = HashMap<Any, Any?>()

                    val routeWithLink = ArrayList<HashMap<Any, Any?>>(tempRoute)
                    routeWithLink.add(0, link)
                    justGoAhead[IdRouteFinder.ROUTE_FOR_DISTANCE] = routeWithLink
                    justGoAhead[IdRouteFinder.WALK_FOR_DISTANCE] = alternativeDistWalkDistance
                    justGoAhead[IdRouteFinder.RESULT_FOR_DISTANCE] = distance
                    justGoAhead[IdRouteFinder.STATION_FOR_DISTANCE] = alternativeDistStationDistance
                    justGoAhead[IdRouteFinder.WALK_PENALTY] = alternativeWalkPenalty

                    distanceFromStart[newKey] = justGoAhead

                    // Start stops go to setReverseFindItem and are never queued; others are queued
                    // with their time.
                    if (startSpot.contains(link["next_code"])) {
                        setReverseFindItem(justGoAhead, startSpot)
                    } else {
                        unusedSpots[newKey] = distance
                    }

                } else {
                    // Only a time at least as late as the stored one is considered; a strictly
                    // earlier one leaves the stored label alone.
                    val destinationSpot: HashMap<Any, Any?> = existingSpot

                    val existingResult = destinationSpot[IdRouteFinder.RESULT_FOR_DISTANCE] as Int

                    if (existingResult <= distance) {
                        val existingWalk = destinationSpot[IdRouteFinder.WALK_FOR_DISTANCE] as Int? ?: 0
                        val existingStation = destinationSpot[IdRouteFinder.STATION_FOR_DISTANCE] as Int? ?: 0
                        val existingRoute = destinationSpot[IdRouteFinder.ROUTE_FOR_DISTANCE] as ArrayList<*>?
                        val existingWalkPenalty = destinationSpot[IdRouteFinder.WALK_PENALTY] as Int?

                        var alternativeDistStationDistance = distStation
                        if (lastRoute != null) {
                            if (link["type"] == "train") {
                                alternativeDistStationDistance += link["steps"] as Int
                            }
                        }
                        var alternativeDistWalkDistance = distWalk
                        var alternativeWalkPenalty = walkPenalty

                        if (link["next_code"] == "WFR" || link["next_code"] == "SFR") {
                            // ferry terminal links add no walk penalty
                        } else {
                            if (link["type"] == "walk") {
                                if (lastRoute != null) {
                                    if (lastRoute["type"] == "walk" || lastRoute["type"] == "transfer") {
                                        continue
                                    }
                                }
                                alternativeDistWalkDistance += link["duration"] as Int
                                alternativeWalkPenalty += 300
                            }
                            if (link["type"] == "transfer" && lastRoute != null) {
                                if (lastRoute["type"] == "transfer") {
                                    continue
                                }
                            }
                        }

                        if (link["type"] == "boat") {
                            if (lastRoute != null && lastRoute["type"] == "boat") {
                                continue
                            }
                            link["arrival_time"] = distance
                        }

                        var isBestAlternative = false

                        // Equal times: less walking wins; otherwise, when the stored walk equals
                        // the popped key's walk total, an equal penalty and fewer stations win;
                        // otherwise equal stations and a stored route with more links than the new
                        // one win. A strictly later time always wins. The stored label must hold
                        // WALK_PENALTY, which every label written here does.
                        if (existingResult >= distance) {
                            if (distance == existingResult) {
                                if (existingWalk > alternativeDistWalkDistance) {
                                    isBestAlternative = true
                                } else if (existingWalk == distWalk) {
                                    if (alternativeWalkPenalty == existingWalkPenalty!! && existingStation > alternativeDistStationDistance) {
                                        isBestAlternative = true
                                    }
                                } else if (existingStation == alternativeDistStationDistance) {
                                    if (existingRoute!!.size > tempRoute.size + 1) {
                                        isBestAlternative = true
                                    }
                                }
                            }
                        } else {
                            isBestAlternative = true
                        }

                        // In-place update, as in the forward search; the key is queued again with
                        // its new time.
                        if (isBestAlternative) {
                            destinationSpot[IdRouteFinder.WALK_FOR_DISTANCE] = alternativeDistWalkDistance
                            destinationSpot[IdRouteFinder.STATION_FOR_DISTANCE] = alternativeDistStationDistance
                            destinationSpot[IdRouteFinder.RESULT_FOR_DISTANCE] = distance
                            val routeWithLink = ArrayList<HashMap<Any, Any?>>(tempRoute)
                            routeWithLink.add(0, link)
                            destinationSpot[IdRouteFinder.ROUTE_FOR_DISTANCE] = routeWithLink
                            destinationSpot[IdRouteFinder.WALK_PENALTY] = alternativeWalkPenalty

                            distanceFromStart[newKey] = destinationSpot

                            if (startSpot.contains(link["next_code"])) {
                                setReverseFindItem(destinationSpot, startSpot)
                            } else {
                                unusedSpots[newKey] = distance
                            }
                        }
                    }
                }
            }
        }

        // Drops the expanded label's route, as in the forward search.
        iterate.remove(IdRouteFinder.ROUTE_FOR_DISTANCE)
    }

    /**
     * Keeps the latest start label: the stored one stays only if strictly later. With 110000
     * stored, a new 110000 or 110500 replaces it and a new 109000 does not.
     */
    private fun setReverseFindItem(findItem: HashMap<Any, Any?>, key: ArrayList<String>) {
        if (_endSpotDistance[key] == null) {
            _endSpotDistance[key] = findItem
        } else {
            val endItem = _endSpotDistance[key] as HashMap<Any, Any?>
            val endResult = endItem[IdRouteFinder.RESULT_FOR_DISTANCE] as Int
            if (endResult > (findItem[IdRouteFinder.RESULT_FOR_DISTANCE] as Int)) {
                return
            } else {
                _endSpotDistance[key] = findItem
            }
        }
    }

    /**
     * Schedule links first, then static links sorted by distance ascending. Empty when the key has
     * no static links.
     */
    private fun reverseNeighborsOfSpot(
        aSpot: String,
        date: Int,
        unusedSpots: HashMap<String, Int>,
        _needUseDb: Boolean
    ): ArrayList<Any> {
        val neighborsItem = spotLinks.get(aSpot) as HashMap<Any, Any>? ?: return ArrayList()
        var neighbors: ArrayList<HashMap<Any, Any?>>? = null
        if (_needUseDb) {
            neighbors = insertScheduleLink(aSpot, date, false)
        }

        var sortedNeighbors: ArrayList<Any> = ArrayList<Any>(neighborsItem.values)
        Collections.sort(sortedNeighbors) { o1, o2 ->
            val a = (o1 as HashMap<*, *>)["distance"]
            val b = (o2 as HashMap<*, *>)["distance"]
            // isOrderCorrect stays 0 when either distance is missing, so such links compare equal
            // to every other link.
            var isOrderCorrect = 0
            if (a != null && b != null) {
                a as Int
                b as Int
                isOrderCorrect = if (a < b) {
                    -1
                } else if (a > b) {
                    1
                } else {
                    0
                }
            }
            isOrderCorrect
        }
        if (neighbors != null) {
            val arrayWithNumbers = ArrayList<Any>()
            for (n in neighbors) {
                arrayWithNumbers.add(n)
            }
            arrayWithNumbers.addAll(sortedNeighbors)
            sortedNeighbors = arrayWithNumbers
        }
        return sortedNeighbors
    }

    /**
     * The time one must be at a link's source to reach its target by distanceForAlt. Trains return
     * departure_time, which the backward schedule query fills with the time at next_code; a link
     * with arrival_time returns it minus the link's penalty; other links subtract distance and
     * penalty, e.g. 120000 - 900 - 60 = 119040. A null link gives -1.
     */
    private fun reverseDistanceFromSpot(graphLink: HashMap<Any, Any?>?, distanceForAlt: Int): Int {
        if (graphLink != null) {
            if (graphLink["type"] == "train") {
                return graphLink["departure_time"] as Int
            } else {
                var penalty = 0
                if (graphLink["penalty"] != null) {
                    penalty = graphLink["penalty"] as Int
                }

                if (graphLink["arrival_time"] == null) {
                    if (graphLink["type"] == "boat") {
                        var start: Date?
                        var aD = 0
                        var node: String

                        // The backward choice of ferry stop: a link from SFR queries "140" and any
                        // other boat link "S31".
                        if ("SFR" == graphLink["code"] as String) {
                            node = "140"
                        } else {
                            node = "S31"
                        }

                        // startDate is null during a backward search, so the end date decides the
                        // day type.
                        if (startDate != null) {
                            start = startDate!!.clone() as Date
                        } else {
                            start = endDate!!.clone() as Date
                        }

                        var weekDay = DateUtil.getWeekDayString(start)
                        var fromBefore = false
                        var startTime: Int = distanceForAlt
                        // Same before-day rule as the forward ferry lookup.
                        if (distanceForAlt > 171000) {
                            weekDay = DateUtil.getBeforeWeekDayString(start)
                            fromBefore = true
                            startTime = distanceForAlt - IdRouteFinder.ONEDAY
                        }
                        // Finds the latest ferry from the node departing before startTime - 1500
                        // (the crossing) on the shifted scale, so that it arrives in time. It
                        // follows the same before-day and Monday rules as distanceFromSpot. The
                        // time at the node is that departure minus the penalty.
                        var sql =
                            "select stop_id,departure_time+86400 as departure_time,day_type from ferries where (stop_id = '${node}') and (departure_time+86400 < ${startTime}-1500 and (day_type = '${weekDay}') ) ${if (DateUtil.getSystemCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && weekDay == "WKD") "and monday != 1" else ""} order by departure_time desc limit 1"
                        var results = HashMap<Any, Any?>()
                        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, results)
                        // Found: the result is the departure minus the penalty, plus a day when
                        // the before-day rule applied. Not found: distance and penalty are
                        // subtracted from distanceForAlt.
                        if (!results.isEmpty()) {
                            graphLink["departure_time"] = results["departure_time"]!!
                            aD = results["departure_time"] as Int
                            aD -= penalty
                            aD += if (fromBefore) IdRouteFinder.ONEDAY else 0
                        } else {
                            val tID = graphLink["code"] as String
                            val arrID = graphLink["next_code"] as String
                            // no penalty when the link starts or ends at a ferry terminal
                            var linkPenalty = penalty
                            // The terminal checks here ignore case.
                            if (tID.equals("WFR", true) || tID.equals("SFR", true)) {
                                linkPenalty = 0
                            }
                            if (arrID.equals("WFR", true) || arrID.equals("SFR", true)) {
                                linkPenalty = 0
                            }
                            aD = distanceForAlt - (graphLink["distance"] as Int) - linkPenalty
                        }

                        return aD
                    } else {
                        return distanceForAlt - (graphLink["distance"] as Int) - penalty
                    }
                } else {
                    return graphLink["arrival_time"] as Int - penalty
                }
            }
        }
        return -1
    }

    /**
     * Seconds after midnight of the date, read through the calendar from
     * DateUtil.getSystemCalendar: 08:30:15 gives 28800 + 1800 + 15 = 30615. With null the calendar
     * keeps whatever time it came with.
     */
    private fun dateToInteger(startDate: Date?): Int {
        var theDateAsInt: Int = 0

        val calendar = DateUtil.getSystemCalendar()

        if (startDate != null) {
            calendar.time = startDate
        }

        theDateAsInt = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 +
                calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)

        return theDateAsInt
    }

    /**
     * Builds train links out of sourceSpot from stop_times and prunes allRoute and stationForRoute
     * around them. Forward (_asc) takes rows at sourceSpot in [time, time+3600] and every later
     * stop of their trips; backward takes rows in [time-3600, time] and every earlier stop. Each
     * link carries next_code, the time there as departure_time, the time at sourceSpot as
     * arrival_time, steps, trip_id, route_id, code and type. Returns null for WFR, SFR, my and
     * via, or when no row is found.
     */
    fun insertScheduleLink(sourceSpot: String, time: Int, _asc: Boolean): ArrayList<HashMap<Any, Any?>>? {
        var filter = ""

        when (sourceSpot) {
            "WFR", "SFR", "my", "via" -> {
                return null
            }
        }

        var res = ArrayList<HashMap<Any, Any?>>()

        if (_asc) {
            // searchStart and searchEnd are one day before and after time; rows whose shifted time
            // falls in an hour at either of them are the next-day and previous-day rows, and both
            // CASE expressions shift them by that test.
            val searchStart = time - IdRouteFinder.ONEDAY
            val searchEnd = time + IdRouteFinder.ONEDAY
            val userStart = time
            val userEnd = time

            // these stations are not grouped by shape
            if (sourceSpot != "G06" && sourceSpot != "H03" && !sourceSpot.startsWith("T")) {
                // Main query: rows at sourceSpot and at sourceSpot with S or N appended whose time
                // plus 86400 lies in [time, time+3600], for the search day type or ALL, earliest
                // per shape_id. Such rows fall to the last CASE branch and get the plain 86400
                // shift.
                filter = String.format(
                    "select trip_id,stop_sequence," +
                            "min(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( " +
                            "case when(arrival_time+86400 >= %d and  " +
                            "arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 " +
                            "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                            "stop_id in  ('%s' , '%s' ,'%s') and " +
                            "( (arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600 " +
                            "and (day_type in ('%s','ALL')))) group by shape_id",
                    searchStart,
                    searchStart,
                    searchEnd,
                    searchEnd,
                    sourceSpot + "S",
                    sourceSpot + "N",
                    sourceSpot.toString(),
                    time,
                    time,
                    weekDayString
                )

                // Late in the day, with time above 169200 (82800 after the shifted midnight),
                // early rows of the next day are added: with time 170000, rows stored at 0 to 800
                // match [83600, 87200] once 86400 is added, and are shifted by 172800, so 600
                // becomes 173400.
                if (userStart > 169200) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "min(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 >= %d and  " +
                                "arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600 " +
                                "and (day_type in ('%s','ALL')))) group by shape_id",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchStart,
                        searchStart,
                        tommorowDayString
                    )
                }

                // Early in the day, with time below 104400 (18000 after the shifted midnight),
                // rows of the previous day stored past 86400 are added unshifted: with time 90000,
                // searchEnd 176400 matches rows stored at 90000 to 93600, which already sit in the
                // window.
                if (userEnd < 104400) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "min(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 >= %d and  " +
                                "arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600 " +
                                "and (day_type in ('%s','ALL')))) group by shape_id ",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchEnd,
                        searchEnd,
                        beforeDayString
                    )
                }
            } else {
                // Here every matching row is kept instead of the earliest per shape; the day
                // unions follow the same rules.
                filter = String.format(
                    "select trip_id,stop_sequence," +
                            "(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( " +
                            "case when(arrival_time+86400 >= %d and  " +
                            "arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 " +
                            "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                            "stop_id in  ('%s' , '%s' ,'%s') and " +
                            "( (arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600 " +
                            "and (day_type in ('%s','ALL'))))",
                    searchStart,
                    searchStart,
                    searchEnd,
                    searchEnd,
                    sourceSpot + "S",
                    sourceSpot + "N",
                    sourceSpot.toString(),
                    time,
                    time,
                    weekDayString
                )

                if (userStart > 169200) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 >= %d and  " +
                                "arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600 " +
                                "and (day_type in ('%s','ALL'))))",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchStart,
                        searchStart,
                        tommorowDayString
                    )
                }

                if (userEnd < 104400) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "(case when(arrival_time+86400 >= %d and arrival_time+86400 <= %d+3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 >= %d and  " +
                                "arrival_time+86400 <= %d+3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 >= %d and  arrival_time+86400 <= %d+3600 " +
                                "and (day_type in ('%s','ALL'))))",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchEnd,
                        searchEnd,
                        beforeDayString
                    )
                }
            }

            filter = filter + " order by arrival_time asc"
            // Outer query: for each trip found, every stop later in sequence, one row per stop id
            // with the earliest time there. Its CASE tests b.search_time against the same ranges,
            // so each stop gets the same shift as its boarding row; steps counts stops ridden,
            // next_code is the first three characters of the stop id and direction the fourth.
            filter = String.format(
                "SELECT substr(a.stop_id,1,3) as next_code,substr(a.stop_id,4,1) as direction," +
                        "min(case when(b.search_time >= %d and b.search_time <= %d+3600) then a.arrival_time+86400+86400 else ( " +
                        "case when(b.search_time>= %d and  b.search_time <= %d+3600) then a.arrival_time else a.arrival_time+86400 " +
                        "end  ) end ) as departure_time,(a.stop_sequence-b.stop_sequence) as steps,a.trip_id as trip_id, " +
                        "b.arrival_time as arrival_time, a.route_id as route_id FROM stop_times a inner join (%s) b ON a.trip_id = b.trip_id  " +
                        "where a.trip_id = b.trip_id  and (a.stop_sequence-b.stop_sequence)>0 group by a.stop_id",
                searchStart,
                searchStart,
                searchEnd,
                searchEnd,
                filter
            )

            var _res = ArrayList<HashMap<Any, Any?>>()
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, filter, _res)

            // Marks each row as a train link out of sourceSpot.
            for (result in _res) {
                result["code"] = sourceSpot
                result["type"] = "train"
            }
            res.addAll(_res)

        } else {
            // Backward mirror: windows reach back an hour from time, max keeps the latest row per
            // shape, and the outer query takes stops earlier in sequence with the latest time
            // there, steps being b minus a.
            val searchStart = time - IdRouteFinder.ONEDAY
            val searchEnd = time + IdRouteFinder.ONEDAY
            val userStart = time
            val userEnd = time

            // these stations are not grouped by shape
            if (sourceSpot != "G06" && sourceSpot != "H03" && !sourceSpot.startsWith("T")) {
                filter = String.format(
                    "select trip_id,stop_sequence," +
                            "max(case when(arrival_time+86400 <= %d and arrival_time+86400 >= %d-3600) then arrival_time+86400+86400 else ( " +
                            "case when(arrival_time+86400 <= %d and  " +
                            "arrival_time+86400 >= %d-3600) then arrival_time else arrival_time+86400 " +
                            "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                            "stop_id in  ('%s' , '%s' ,'%s') and " +
                            "( (arrival_time+86400 <= %d and  arrival_time+86400 >= %d-3600 " +
                            "and (day_type in ('%s','ALL')))) group by shape_id",
                    searchStart,
                    searchStart,
                    searchEnd,
                    searchEnd,
                    sourceSpot + "S",
                    sourceSpot + "N",
                    sourceSpot.toString(),
                    time,
                    time,
                    weekDayString
                )

                // The day unions here use windows [searchStart-3600, searchStart] and
                // [searchEnd-3600, searchEnd], in the same next-day and previous-day roles as the
                // forward branch.
                if (userStart > 169200) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "max(case when(arrival_time+86400 <= %d and arrival_time+86400 >= %d-3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 <= %d and  " +
                                "arrival_time+86400 >= %d-3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 <= %d and  arrival_time+86400 >= %d-3600 " +
                                "and (day_type in ('%s','ALL')))) group by shape_id",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchStart,
                        searchStart,
                        tommorowDayString
                    )
                }

                if (userEnd < 104400) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "max(case when(arrival_time+86400 <= %d and arrival_time+86400 >= %d-3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 <= %d and  " +
                                "arrival_time+86400 >= %d-3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 <= %d and  arrival_time+86400 >= %d-3600 " +
                                "and (day_type in ('%s','ALL')))) group by shape_id",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchEnd,
                        searchEnd,
                        beforeDayString
                    )
                }
            } else {
                filter = String.format(
                    "select trip_id,stop_sequence," +
                            "(case when(arrival_time+86400 <= %d and arrival_time+86400 >= %d-3600) then arrival_time+86400+86400 else ( " +
                            "case when(arrival_time+86400 <= %d and  " +
                            "arrival_time+86400 >= %d-3600) then arrival_time else arrival_time+86400 " +
                            "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                            "stop_id in  ('%s' , '%s' ,'%s') and " +
                            "( (arrival_time+86400 <= %d and  arrival_time+86400 >= %d-3600 " +
                            "and (day_type in ('%s','ALL'))))",
                    searchStart,
                    searchStart,
                    searchEnd,
                    searchEnd,
                    sourceSpot + "S",
                    sourceSpot + "N",
                    sourceSpot.toString(),
                    time,
                    time,
                    weekDayString
                )

                if (userStart > 169200) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "(case when(arrival_time+86400 <= %d and arrival_time+86400 >= %d-3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 <= %d and  " +
                                "arrival_time+86400 >= %d-3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 <= %d and  arrival_time+86400 >= %d-3600 " +
                                "and (day_type in ('%s','ALL'))))",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchStart,
                        searchStart,
                        tommorowDayString
                    )
                }

                if (userEnd < 104400) {
                    filter = filter + String.format(
                        " union select trip_id,stop_sequence," +
                                "(case when(arrival_time+86400 <= %d and arrival_time+86400 >= %d-3600) then arrival_time+86400+86400 else ( " +
                                "case when(arrival_time+86400 <= %d and  " +
                                "arrival_time+86400 >= %d-3600) then arrival_time else arrival_time+86400 " +
                                "end  ) end ) as arrival_time,(arrival_time+86400) as search_time,substr(stop_id,1,3) as stop_id from stop_times where " +
                                "stop_id in  ('%s' , '%s' ,'%s') and " +
                                "( (arrival_time+86400 <= %d and  arrival_time+86400 >= %d-3600 " +
                                "and (day_type in ('%s','ALL'))))",
                        searchStart,
                        searchStart,
                        searchEnd,
                        searchEnd,
                        sourceSpot + "S",
                        sourceSpot + "N",
                        sourceSpot.toString(),
                        searchEnd,
                        searchEnd,
                        beforeDayString
                    )
                }
            }

            filter = filter + " order by arrival_time desc"
            filter = String.format(
                "SELECT substr(a.stop_id,1,3) as next_code,substr(a.stop_id,4,1) as direction," +
                        "max(case when(b.search_time <= %d and b.search_time >= %d-3600) then a.arrival_time+86400+86400 else ( " +
                        "case when(b.search_time<= %d and  b.search_time >= %d-3600) then a.arrival_time else a.arrival_time+86400 " +
                        "end  ) end ) as departure_time,(b.stop_sequence-a.stop_sequence) as steps,a.trip_id as trip_id, " +
                        "b.arrival_time as arrival_time, a.route_id as route_id FROM stop_times a inner join (%s) b ON a.trip_id = b.trip_id  " +
                        "where a.trip_id = b.trip_id  and (b.stop_sequence-a.stop_sequence)>0 group by a.stop_id",
                searchStart,
                searchStart,
                searchEnd,
                searchEnd,
                filter
            )

            var _res = ArrayList<HashMap<Any, Any?>>()
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, filter, _res)
            for (i in _res.indices) {
                var x = _res[i]
                x["code"] = sourceSpot
                x["type"] = "train"
            }
            res.addAll(_res)
        }

        // Every stop reached plus sourceSpot forms one set, and each member's allRoute list loses
        // all members of the set; emptied entries are removed. Reaching B and C from A takes A, B
        // and C out of each of their lists. A key whose entry is gone skips the self-link step
        // after a train until reset.
        var needRemove = valueForKeyPath(res, "next_code")
        needRemove.add(sourceSpot)

        for (removeThis in needRemove) {
            val needToDeactivate = allRoute[removeThis] as ArrayList<String>? ?: continue

            for (i in 0..needRemove.size - 1) {
                needToDeactivate.remove(needRemove[i])
            }

            if (needToDeactivate.isEmpty()) {
                allRoute.remove(removeThis)
            }
        }

        // The route ids of sourceSpot are copied first: sourceSpot is itself in needRemove, so its
        // own list is emptied by this loop, and the copy keeps the loop from iterating over the
        // list it changes. Every stop in the set loses those route ids, and emptied entries are
        // dropped, which changes the equal-lists walk check for them.
        val mustHaveStation = ArrayList<String>((stationForRoute[sourceSpot] as ArrayList<String>?) ?: ArrayList())

        if (mustHaveStation.size > 0) {
            for (nodeCode in needRemove) {
                val willDeactivate = stationForRoute[nodeCode] as ArrayList<String>? ?: continue

                for (needRemoveStation in mustHaveStation) {
                    if (willDeactivate.contains(needRemoveStation)) {
                        willDeactivate.remove(needRemoveStation)
                    }
                }
                if (willDeactivate.isEmpty()) {
                    stationForRoute.remove(nodeCode)
                }
            }
        }

        // endCount counts only queries that returned rows.
        if (res.size > 0) {
            endCount = endCount + 1
            return res
        } else {
            return null
        }
    }

    /**
     * Collects element[key] from each map in list order; every element must hold a String there,
     * or the cast throws.
     */
    private fun valueForKeyPath(array: ArrayList<HashMap<Any, Any?>>, key: String): ArrayList<String> {
        var result = ArrayList<String>()
        for (element in array) {
            result.add(element[key] as String)
        }
        return result
    }

    /**
     * All stops at exactly the same pointx and pointy as stopItem, which includes stopItem's own
     * row when it is in the table, with stop '112' left out. The coordinates are written into the
     * SQL text as they are.
     */
    private fun filteredArrayUsingPredicate(stopItem: HashMap<Any, Any?>): ArrayList<HashMap<Any, Any?>> {
        val array = ArrayList<HashMap<Any, Any?>>()

        val stopItemPointX = stopItem["pointx"]
        val stopItemPointY = stopItem["pointy"]

        val sql = "select * from stops where pointx = $stopItemPointX and pointy = $stopItemPointY"

        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, "${sql} and stop_id != '112'", array)

        return array
    }

    companion object {
        private val TAG: String = "IdRouteFinder"

        fun getTAG(): String = TAG

        /**
         * Returns a new instance on every call; the private constructor leaves this as the only
         * way to get one.
         */
        fun init(): IdRouteFinder {
            val _shared = IdRouteFinder()

            return _shared
        }

        /**
         * The shift added to times so that rows of the previous, current and next service day sit
         * on one ordered scale.
         */
        const val ONEDAY: Int = 86400

        /**
         * Keys of a label map: RESULT_FOR_DISTANCE is the time on the shifted scale, WALK_PENALTY
         * adds 300 per walk, WALK_FOR_DISTANCE sums walk durations, STATION_FOR_DISTANCE sums
         * train steps, ROUTE_FOR_DISTANCE is the link list, and ORIGIN_DATA, forward only, is the
         * leave time derived from the first train.
         */
        const val RESULT_FOR_DISTANCE = "distanceResult"
        const val WALK_PENALTY = "walkpenalty"
        const val WALK_FOR_DISTANCE = "distanceWalk"
        const val STATION_FOR_DISTANCE = "distanceStation"
        const val ROUTE_FOR_DISTANCE = "distanceRoute"
        const val ORIGIN_DATA = "distanceOrigin"
        const val FULL_DISTANCE = "distanceOnlyMove"
        const val TIME_FOR_DISTANCE = "distanceTime"
        /**
         * Set to 0 only in the origin labels.
         */
        const val METER_FOR_START = "meterForStart"
        const val METER_FOR_ORIGIN = "meterForOrigin"

        const val DISTANCE_RATIO = 2f
    }
}
