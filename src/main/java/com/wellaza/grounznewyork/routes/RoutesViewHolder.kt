/*
 * Holds the views of one route row, showing from, via and to stops, for a RecyclerView whose rows
 * can be dragged to reorder. Construction finds every child view once and draws the handle and
 * stop bullets from SVG resources as bitmaps sized by dimension resources. newInstance inflates
 * the row layout and wraps it in a holder.
 */
package com.wellaza.grounznewyork.routes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

/**
 * The draggable base class from advrecyclerview keeps the drag state that the list's drag support
 * reads.
 */
open class RoutesViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    var cell: View
    var viaCell: View
    var handle: ImageView

    var fromStopName: TextView
    var fromStopSubName: TextView
    var viaStopName: TextView
    var viaStopSubName: TextView
    var toStopName: TextView
    var toStopSubName: TextView

    init {
        cell = itemView.findViewById(R.id.BodyCell)
        viaCell = itemView.findViewById(R.id.via_cell)
        handle = itemView.findViewById(R.id.handle)

        // The handle uses the top-bar icon size, not the bullet size used for the stop markers
        // below.
        handle.setImageBitmap(
            SVGUtil.getBitmapFromSVG(
                itemView.context,
                R.raw.ordering_handle,
                itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))

        // The icons stay local because they are set only here and never changed afterwards.
        val fromIcon: ImageView = itemView.findViewById(R.id.from_icon)
        val viaIcon: ImageView = itemView.findViewById(R.id.via_icon)
        val toIcon: ImageView = itemView.findViewById(R.id.to_icon)

        fromIcon.setImageBitmap(
            SVGUtil.getBitmapFromSVG(
                itemView.context,
                R.raw.from_bullet,
                itemView.resources.getDimensionPixelSize(R.dimen.from_bullet_size)))

        // Via and to bullets also use from_bullet_size, so all three stop markers are the same
        // size.
        viaIcon.setImageBitmap(
            SVGUtil.getBitmapFromSVG(
                itemView.context,
                R.raw.via_bullet,
                itemView.resources.getDimensionPixelSize(R.dimen.from_bullet_size)))

        toIcon.setImageBitmap(
            SVGUtil.getBitmapFromSVG(
                itemView.context,
                R.raw.to_bullet,
                itemView.resources.getDimensionPixelSize(R.dimen.from_bullet_size)))

        fromStopName = itemView.findViewById(R.id.from_stop_name)
        fromStopSubName = itemView.findViewById(R.id.from_stop_sub_name)
        viaStopName = itemView.findViewById(R.id.via_stop_name)
        viaStopSubName = itemView.findViewById(R.id.via_stop_sub_name)
        toStopName = itemView.findViewById(R.id.to_stop_name)
        toStopSubName = itemView.findViewById(R.id.to_stop_sub_name)

    }

    companion object {
        fun newInstance(parent: ViewGroup): RoutesViewHolder {
            // attachToRoot is false because RecyclerView adds the row itself; passing parent still
            // lets the layout's params resolve against it.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_routes, parent, false)
            return RoutesViewHolder(v)
        }
    }
}
