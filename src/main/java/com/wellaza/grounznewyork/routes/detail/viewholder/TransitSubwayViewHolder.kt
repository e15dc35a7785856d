/*
 * Holds the views of one subway step row in a route's detail list, so an adapter can fill them
 * without repeated lookups. The constructor is private, so newInstance is the only way to create
 * one: it inflates the layout, and the init block then resolves every child view once.
 */
package com.wellaza.grounznewyork.routes.detail.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class TransitSubwayViewHolder private constructor(view: View) : AbstractDraggableItemViewHolder(view) {

    var cell: View
    var placeType: ImageView
    var name: TextView
    var subName: TextView
    var lineMarks: LinearLayout
    var time: TextView
    var divider: View

    companion object{
        fun newInstance(parent: ViewGroup) : TransitSubwayViewHolder{
            // Passing parent with attachToRoot false gives the row the parent's layout params but
            // leaves attaching it to the RecyclerView.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_transit_subway, parent, false)
            return TransitSubwayViewHolder(view)
        }
    }

    init {
        cell = view.findViewById(R.id.BodyCell)
        placeType = view.findViewById(R.id.place_type)
        name = view.findViewById(R.id.name)
        subName = view.findViewById(R.id.sub_name)
        lineMarks = view.findViewById(R.id.LineMarks)
        time = view.findViewById(R.id.ScheduledTime)
        divider = itemView.findViewById(R.id.divider)
    }

}
