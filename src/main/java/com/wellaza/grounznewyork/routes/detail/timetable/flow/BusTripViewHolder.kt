/*
 * Caches the views of one row inflated from the bus flow cell layout, so a RecyclerView adapter
 * can fill them on each bind without looking them up again.
 */
package com.wellaza.grounznewyork.routes.detail.timetable.flow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class BusTripViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {

    companion object{
        /**
         * Inflates with attachToRoot false, so the parent's layout params are applied but the
         * RecyclerView adds the row to its parent itself.
         */
        fun newInstance(parent: ViewGroup) = BusTripViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_bus_flow_cell, parent, false))
    }

    /**
     * Every lookup runs once, when the holder is created, so a layout that lacks any of these ids
     * fails here rather than at bind time.
     */
    var cell: View = itemView.findViewById<View>(R.id.CELL)
    var time: TextView = itemView.findViewById<TextView>(R.id.ScheduledTime)
    var stationBullet: ImageView = itemView.findViewById<ImageView>(R.id.bullet) as ImageView
    var stationLineImage: ImageView = itemView.findViewById<ImageView>(R.id.lineImage) as ImageView
    var name: TextView = itemView.findViewById<TextView>(R.id.stop_name)
    var dotLine: ImageView = itemView.findViewById<ImageView>(R.id.dash_bullet) as ImageView

}
