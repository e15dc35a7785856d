/*
 * Defines the key names and type tags for link maps, plus factory functions that each build a new
 * HashMap for one edge from a stop (code) to another (next_code). Walk, ferry and transfer links
 * copy fields from a source record map. Station and train links are built from given stop codes,
 * and initWithTrainRevd turns an existing train link around.
 */
package com.wellaza.grounznewyork.util

object Link {

    val TAG = "Link"

    const val kLinkTypeRevStation = "RevStation"
    const val kLinkTypeStation = "Station"
    const val kLinkTypeTransfer = "transfer"
    const val kLinkTypeTrain = "train"
    const val kLinkTypeBoat = "boat"
    const val kLinkTypeWalk = "walk"

    const val LinkKeyTime = "arrival_time"
    const val LinkKeysSequence = "stop_sequence"
    const val LinkKeyCode = "code"
    const val LinkKeyNextCode = "next_code"
    const val LinkKeyType = "type"
    const val LinkKeyMeter = "meter"
    const val LinkKeyPenalty = "penalty"
    const val LinkKeyDistance = "distance"
    const val LinkKeyDuration = "duration"
    const val LinkKeyRouteId = "route_id"

    // Values copied from the source maps may be missing, so they are stored without null checks
    fun initWithWalk(aWalkMap: Map<*, *>) : HashMap<Any, Any> {
        val map = HashMap<Any, Any>(10)
        val entries = map as MutableMap<Any, Any?>
        entries.put(LinkKeyCode, aWalkMap["from_stop_id"])
        entries.put(LinkKeyNextCode, aWalkMap["to_stop_id"])
        entries.put(LinkKeyType, kLinkTypeWalk)
        entries.put(LinkKeyDistance, aWalkMap["distance"])
        entries.put(LinkKeyDuration, aWalkMap["duration"])
        // Only walk links get penalty 300 here; train links from initWithTrainSpot get 1, and the
        // other factories set no penalty.
        entries.put(LinkKeyPenalty, 300)
        return map
    }

    fun initWithFerry(aBoatMap: Map<*, *>) : HashMap<Any, Any> {
        val map = HashMap<Any, Any>(10)
        val entries = map as MutableMap<Any, Any?>
        entries.put(LinkKeyCode, aBoatMap["from_stop_id"])
        entries.put(LinkKeyNextCode, aBoatMap["to_stop_id"])
        entries.put(LinkKeyType, kLinkTypeBoat)
        entries.put(LinkKeyDistance, aBoatMap["distance"])
        return map
    }

    fun initWithTransferFrom(aMap: Map<*, *>) : HashMap<Any, Any> {
        val map = HashMap<Any, Any>(10)
        val entries = map as MutableMap<Any, Any?>
        entries.put(LinkKeyCode, aMap["from_stop_id"])
        entries.put(LinkKeyNextCode, aMap["to_stop_id"])
        entries.put(LinkKeyType, kLinkTypeTransfer)
        // The minimum transfer time is stored under the distance key, so transfer links carry no
        // separate duration entry.
        entries.put(LinkKeyDistance, aMap["min_transfer_time"])
        return map
    }

    /**
     * All inputs are non-null, so this one puts straight into the map without the cast; it stores
     * an arrival time but no distance.
     */
    fun initWithSpot(aSpot : String, toSpot : String, time : Int) : HashMap<Any, Any>{
        val map = HashMap<Any, Any>(10)
        map.put(LinkKeyCode, aSpot)
        map.put(LinkKeyNextCode, toSpot)
        map.put(LinkKeyType, kLinkTypeStation)
        map.put(LinkKeyTime, time)
        return map
    }

    fun initWithTrainSpot(aSpot : String, aToMap : HashMap<Any, Any>) : HashMap<Any, Any>{
        val map = HashMap<Any, Any>(10)
        val entries = map as MutableMap<Any, Any?>
        entries.put(LinkKeyCode, aSpot)
        // The destination code, stop sequence and arrival time all come from the target stop's
        // map, read with this object's own key constants.
        entries.put(LinkKeyNextCode, aToMap[LinkKeyCode])
        entries.put(LinkKeyType, kLinkTypeTrain)
        entries.put(LinkKeysSequence, aToMap[LinkKeysSequence])
        entries.put(LinkKeyTime, aToMap[LinkKeyTime])
        entries.put(LinkKeyPenalty, 1)
        return map
    }

    fun initWithTrainRevd(aTrainMap : HashMap<Any, Any>) : HashMap<Any, Any>{
        val map = HashMap<Any, Any>(aTrainMap)
        val entries = map as MutableMap<Any, Any?>
        entries.put(LinkKeyType, kLinkTypeTrain)
        // Both swapped values are read from aTrainMap, not from the copy, so the order of these
        // two puts does not matter; all other entries are copied unchanged.
        entries.put(LinkKeyNextCode, aTrainMap[LinkKeyCode])
        entries.put(LinkKeyCode, aTrainMap[LinkKeyNextCode])
        return map
    }

    val HUMAN_SPEED = 40.6F

}
