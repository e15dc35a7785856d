/*
 * Sends the station place requests to the backend. Each call queues work on ThreadPoolManager that
 * builds a map of string parameters, issues a GET through ConnectionUtil.httpConnection with empty
 * headers, and hands the response and the listener to ConnectionUtil.result.
 */
package com.wellaza.grounznewyork.stations.detail

import android.content.Context

import com.wellaza.grounznewyork.util.ConnectionUtil
import com.ixlalix.common.ThreadPoolManager

object NearbyPlaceService {
    /**
     * Registers a place by name, address, coordinates and place_id under the "places/add" path;
     * numbers are sent as their toString text, so 40.75 becomes "40.75".
     */
    fun add(context: Context, lang: String, name: String, address: String, lat: Double,
            lon: Double, place_id: String, listener: ConnectionUtil.OnServiceListener) {
        ThreadPoolManager.run {
            val headers = HashMap<String, String>()
            val params = HashMap<String, String>()
            params["lang"] = lang
            params["name"] = name
            params["address"] = address
            params["lat"] = lat.toString()
            params["lon"] = lon.toString()
            params["place_id"] = place_id

            ConnectionUtil.result(context, ConnectionUtil.httpConnection("places/add", headers, params, ConnectionUtil.GET), listener)
        }
    }

    /**
     * Coordinates are typed Any and sent through toString, so a Float from the fragment arrives as
     * its Float text.
     */
    fun places(context: Context, stop_id: String, stop_lat: Any, stop_lon: Any, lang: String,
               listener: ConnectionUtil.OnServiceListener) {
        ThreadPoolManager.run {
            val headers = HashMap<String, String>()
            val params = HashMap<String, String>()
            var sid = stop_id
            // Drop a trailing "S" or "N" from the stop id
            if (sid.endsWith("S") || sid.endsWith("N")) {
                // Only one trailing letter is removed: "101N" becomes "101", while "101X" is sent
                // unchanged.
                sid = sid.substring(0, sid.length - 1)
            }
            params["stop_id"] = sid
            params["stop_lat"] = stop_lat.toString()
            params["stop_lon"] = stop_lon.toString()
            params["lang"] = lang

            ConnectionUtil.result(context, ConnectionUtil.httpConnection("places", headers, params, ConnectionUtil.GET), listener)
        }
    }
}
