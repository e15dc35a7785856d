/*
 * Measures and formats distances in meters from the device location stored in
 * MainActivity.myLocation. getDistance uses SphericalUtil, which returns meters, to measure to a
 * map item (via LocationUtil.getLatLng) or to a coordinate. getDistanceString turns meters into
 * text in the unit returned by LangUnitSelectDialog.getUnits.
 */
package com.wellaza.grounznewyork.util

import android.content.Context

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.dashboard.setting.lang.LangUnitSelectDialog
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import java.text.DecimalFormat

import kotlin.math.roundToLong

object DistanceUtil {
    fun getDistanceString(context: Context, distance: Double): String {
        val formatted: String
        val units = LangUnitSelectDialog.getUnits(
            context
        )
        // In miles: 50 m is about 0.03 mi, below 0.1, so it shows as feet, "164 ft". 5000 m shows
        // as "3.1 mi", and 20000 m is about 12.4 mi, which rounds to "12 mi".
        if (units == "mile") {
            val miles = distance * 0.0006213712f
            formatted = if (miles >= .1f) {
                if (miles > 10) {
                    DecimalFormat("#,##0 mi").format(miles.roundToLong())
                } else {
                    DecimalFormat("#,##0.0 mi").format(miles)
                }
            } else {
                val feet = 3.28084f * distance
                DecimalFormat("#,##0 ft").format(feet)
            }
        } else {
            // Any unit other than "mile" is metric. 1500 shows as "1.5 km", 20000 as "20 km", and
            // exactly 1000 stays "1,000 m" because the test is strictly greater than 1000.
            formatted = if (distance > 1000) {
                val km = distance / 1000f
                if (km > 10) {
                    DecimalFormat("#,##0 km").format(km.roundToLong())
                } else {
                    DecimalFormat("#,##0.0 km").format(km)
                }
            } else {
                DecimalFormat("#,##0 m").format(distance)
            }
        }
        return formatted
    }

    fun getDistance(item: HashMap<Any, Any>): Double {
        var distance = 0.0
        // With no known location this returns 0.0, which the result cannot tell apart from a real
        // zero distance.
        if (MainActivity.myLocation != null) {
            distance = SphericalUtil.computeDistanceBetween(
                LatLng(MainActivity.myLocation!!.latitude,
                    MainActivity.myLocation!!.longitude),
                LocationUtil.getLatLng(item)
            )
        }
        return distance
    }

    fun getDistance(latitude: Double, longitude: Double): Double {
        var distance = 0.0
        if (MainActivity.myLocation != null) {
            distance = SphericalUtil.computeDistanceBetween(
                LatLng(MainActivity.myLocation!!.latitude,
                    MainActivity.myLocation!!.longitude),
                LatLng(latitude, longitude)
            )
        }
        return distance
    }
}
