/*
 * Keeps the views of one route option row in the routes list. newInstance inflates the row layout
 * against the parent without attaching it, and the init block resolves each child view once, so
 * binding code can set them directly. Every looked-up id must exist in that layout, because the
 * fields are non-null.
 */
package com.wellaza.grounznewyork.routes.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class RoutesListCellViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {

    companion object{
        fun newInstance(parent: ViewGroup) : RoutesListCellViewHolder{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_routes_list_cell, parent, false)
            return RoutesListCellViewHolder(view)
        }
    }

    var cell: View
    var routeImage: ImageView
    var duration: TextView
    var arrivalTime: TextView
    var notice: TextView

    init {
        cell = itemView.findViewById(R.id.CELL)
        routeImage = itemView.findViewById(R.id.routes_image)
        duration = itemView.findViewById(R.id.duration)
        arrivalTime = itemView.findViewById(R.id.arrival_time)
        notice = itemView.findViewById(R.id.notice)
    }
}
