/*
 * Callbacks through which a schedule list reports a tapped row map.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

interface OnTripListener {
    fun clickTrip(item: HashMap<Any, Any>)
    fun clickSchedule(item: HashMap<Any, Any>)
}
