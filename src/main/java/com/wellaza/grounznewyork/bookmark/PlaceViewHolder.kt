/*
 * Holds the views of one draggable place row in the bookmark list, built on the advrecyclerview
 * drag holder. The constructor finds each child view once and draws the fixed bullet and
 * ordering-handle images from SVG resources, so binding an item only has to set text.
 */
package com.wellaza.grounznewyork.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class PlaceViewHolder(view: View) : AbstractDraggableItemViewHolder(view) {
    var icon: ImageView
    var name: TextView
    var subName: TextView
    var distance: TextView
    var cell: RelativeLayout
    var handle: ImageView
    /**
     * Not looked up in init, so it stays null until something outside assigns it.
     */
    var divider: RelativeLayout? = null

    init {
        icon = view.findViewById<ImageView>(R.id.icon)
        name = view.findViewById<TextView>(R.id.name)
        subName = view.findViewById<TextView>(R.id.sub_name)
        distance = view.findViewById<TextView>(R.id.distance)
        cell = view.findViewById<RelativeLayout>(R.id.FrontCell)
        handle = itemView.findViewById<ImageView>(R.id.handle)
        // The handle bitmap uses the top-bar icon dimension rather than the list icon dimension,
        // so the two images are sized independently.
        handle.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.ordering_handle, itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))

        val iconWidth = view.resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)
        icon.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.place_bullet_new, iconWidth))
    }

    companion object {

        /**
         * Inflates with attachToRoot false because RecyclerView attaches the row to its parent
         * itself.
         */
        fun newInstance(parent: ViewGroup): PlaceViewHolder {
            return PlaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_place, parent, false))
        }
    }
}
