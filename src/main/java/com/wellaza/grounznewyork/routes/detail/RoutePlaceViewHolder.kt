/*
 * Holds the views of one place row in a draggable RecyclerView list. The cell, line mark, stop
 * name, scheduled time and divider are found once in init, so binding code can set them directly.
 * newInstance inflates the row layout without attaching it to the parent, as RecyclerView expects.
 */
package com.wellaza.grounznewyork.routes.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class RoutePlaceViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    var cell: View
    var lineMark: ImageView
    var name: TextView
    var time: TextView
    var divider: View

    init {
        cell = itemView.findViewById(R.id.BodyCell)
        lineMark = itemView.findViewById(R.id.LineMark)
        name = itemView.findViewById(R.id.stop_name)
        time = itemView.findViewById(R.id.ScheduledTime)
        divider = itemView.findViewById(R.id.divider)
    }

    companion object {
        fun newInstance(parent: ViewGroup): RoutePlaceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_place, parent, false)
            return RoutePlaceViewHolder(view)
        }
    }
}
