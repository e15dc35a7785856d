/*
 * Holds the views of one draggable station row in the bookmark list, built on the advrecyclerview
 * drag holder. The constructor resolves each child view once, including the box that holds line
 * marks, and renders the station bullet and the ordering handle from SVG resources at fixed pixel
 * sizes. Callers create it through newInstance, which inflates the same layout the route holder
 * uses.
 */
package com.wellaza.grounznewyork.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class StationViewHolder(view: View) : AbstractDraggableItemViewHolder(view) {
    var icon: ImageView
    var name: TextView
    var subName: TextView
    var distance : TextView
    var lineMarksBox: LinearLayout
    var cell: RelativeLayout
    /**
     * Here the handle is the RelativeLayout container rather than an ImageView as in the place
     * holder; its picture sits in the child handle_image.
     */
    var handle: RelativeLayout
    var divider: RelativeLayout? = null

    init {
        icon = view.findViewById<ImageView>(R.id.icon)
        name = view.findViewById<TextView>(R.id.name)
        subName = view.findViewById<TextView>(R.id.sub_name)
        distance = view.findViewById<TextView>(R.id.distance)
        lineMarksBox = view.findViewById<LinearLayout>(R.id.LineMarks)
        cell = view.findViewById<RelativeLayout>(R.id.FrontCell)
        handle = view.findViewById<RelativeLayout>(R.id.handle)
        // The cast throws if handle_image is missing or is not an ImageView.
        val handleImageView = view.findViewById<View>(R.id.handle_image) as ImageView
        handleImageView.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.ordering_handle, itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))

        val iconWidth = view.resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)
        icon.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.station_bullet_new, iconWidth))
    }

    companion object {

        fun newInstance(parent: ViewGroup): StationViewHolder {
            return StationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_station, parent, false))
        }
    }
}
