/*
 * Extends FromViewHolder with the to cell layout. The superclass init first finds the icon, texts
 * and option button in this layout, and then this init finds the summary texts. Four of those
 * texts start hidden, so a binder has to make each one visible to show it.
 */
package com.wellaza.grounznewyork.routes.detail.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.wellaza.grounznewyork.R

/**
 * The private constructor leaves newInstance as the only way to create a holder.
 */
class ToViewHolder private constructor(view: View) : FromViewHolder(view) {
    companion object{
        fun newInstance(parent: ViewGroup) = ToViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_to, parent, false))
    }

    var totalTime : TextView
    var totalSubwayStops : TextView
    var totalBusStops : TextView
    var totalWalkDistance : TextView
    var ferryDuration : TextView
    var googleDirectionMsg : TextView

    init {
        totalTime = view.findViewById(R.id.total_time) as TextView
        totalSubwayStops = view.findViewById(R.id.total_subway_stops) as TextView
        // Views are hidden only at creation, so a recycled holder keeps whatever visibility its
        // last bind left.
        totalSubwayStops.setVisibility(View.GONE)
        totalBusStops = view.findViewById(R.id.total_bus_stops) as TextView
        totalBusStops.setVisibility(View.GONE)
        totalWalkDistance = view.findViewById(R.id.total_walk_distance) as TextView
        totalWalkDistance.setVisibility(View.GONE)
        ferryDuration = view.findViewById(R.id.ferry_duration) as TextView
        ferryDuration.setVisibility(View.GONE)
        // totalTime and googleDirectionMsg keep the visibility set in the layout.
        googleDirectionMsg = view.findViewById(R.id.google_direction_message) as TextView
    }
}
