/*
 * Supplies fixed map geometry for the New York area and small helpers around it. getBounds builds
 * on getNewYorkBounds, returning either the whole city box or a small box around the user.
 * cutAddress shortens address strings, and getLatLng reads a coordinate out of any of three map
 * shapes via MapUtil. The object keeps no state between calls.
 */
package com.wellaza.grounznewyork.util

import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.ixlalix.IdLog

object LocationUtil{
    val TAG = "LocationUtil"

    /**
     * Returns a new Location on each call, tagged with the GPS provider, so a caller can change it
     * without affecting other callers.
     */
    fun getNewYorkCityhall() : Location {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 40.7127837
        location.longitude = -74.0059413
        location.altitude = 10.44002914;
        return location
    }

    // Bounds spanned by the outline points of the city area
    fun getNewYorkBounds() : LatLngBounds {
        val builder = LatLngBounds.Builder()
        builder.include(LatLng(40.491501, -74.249612))
        builder.include(LatLng(40.528313, -74.125169))
        builder.include(LatLng(40.575106, -74.038102))
        builder.include(LatLng(40.536347, -73.941921))
        builder.include(LatLng(40.586947, -73.731807))
        builder.include(LatLng(40.748402, -73.687175))
        builder.include(LatLng(40.813394, -73.771633))
        builder.include(LatLng(40.880399, -73.7579))
        builder.include(LatLng(40.909120, -73.846168))
        builder.include(LatLng(40.925254, -73.915278))
        builder.include(LatLng(40.756204, -74.016078))
        builder.include(LatLng(40.687512, -74.034618))
        builder.include(LatLng(40.651256, -74.080377))
        builder.include(LatLng(40.647088, -74.097887))
        builder.include(LatLng(40.647088, -74.112306))
        builder.include(LatLng(40.643181, -74.125353))
        builder.include(LatLng(40.642946, -74.139160))
        builder.include(LatLng(40.646428, -74.159789))
        builder.include(LatLng(40.645698, -74.185643))
        builder.include(LatLng(40.630888, -74.202219))
        builder.include(LatLng(40.616202, -74.202558))
        builder.include(LatLng(40.605766, -74.203859))
        builder.include(LatLng(40.599495, -74.199164))
        builder.include(LatLng(40.588928, -74.206510))
        builder.include(LatLng(40.557247, -74.217093))
        builder.include(LatLng(40.558429, -74.230581))
        builder.include(LatLng(40.544031, -74.250814))
        builder.include(LatLng(40.520653, -74.247062))
        builder.include(LatLng(40.513381, -74.255971))
        builder.include(LatLng(40.502329, -74.259441))
        return builder.build();
    }

    fun getBounds(currentLocation : Location) : LatLngBounds{
        var resultBounds : LatLngBounds
        val latitude = currentLocation.latitude
        val longitude = currentLocation.longitude
        resultBounds = getNewYorkBounds()
        // Inside the city box the result becomes a square of plus or minus 0.05731981 degrees
        // around the point, e.g. latitude 40.75 gives 40.69268019 to 40.80731981; outside it the
        // whole city box is returned.
        if(resultBounds.contains(LatLng(latitude, longitude))) {
            val builder = LatLngBounds.Builder()
            builder.include(LatLng(latitude - 0.05731981, longitude - 0.05731981))
            builder.include(LatLng(latitude + 0.05731981, longitude + 0.05731981))
            IdLog.d(TAG, "in New York OK!")
            resultBounds = builder.build()
        }
        return resultBounds
    }

    fun cutAddress(address : String) : String{
        val returnAddress : String;
        // The cut falls at the last "NY", so "12 Main St, Brooklyn, NY 11201" becomes "12 Main St,
        // Brooklyn," because trim removes only whitespace and control characters; the trailing
        // comma is dropped only in the branch without "NY".
        if(address.contains("NY")){
            var lastIndex = address.lastIndexOf("NY")
            var substr = address.substring(0, lastIndex)
            return substr.trim { it <= ' ' }
        }else if(address.endsWith(",")){
            returnAddress = address.substring(0, address.length -1);
        }else{
            // Addresses matching neither case, including the empty string, come back unchanged.
            returnAddress = address
        }
        return returnAddress;
    }

    /**
     * Shapes are checked in order: nested geometry then location with lat and lng, then flat
     * stop_lat and stop_lon, then flat lat and lon; a map with geometry is never read by the later
     * branches.
     */
    fun getLatLng(item : HashMap<Any, Any>) : LatLng {
        val latLng : LatLng
        if (item.containsKey("geometry")) {
            val map = MapUtil.getMap(MapUtil.getMap(item, "geometry"), "location")
            // The !! throws a NullPointerException when the geometry or location lookup yields
            // null.
            val location = HashMap<Any, Any>(map!!)
            latLng = LatLng(MapUtil.getdouble(location, "lat"), MapUtil.getdouble(location, "lng"))
        }else if(item.containsKey("stop_lat")){
            latLng = LatLng(MapUtil.getdouble(item, "stop_lat"), MapUtil.getdouble(item, "stop_lon"))
        } else {
            latLng = LatLng(MapUtil.getdouble(item, "lat"), MapUtil.getdouble(item, "lon"))
        }
        return latLng
    }
}
