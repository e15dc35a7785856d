/*
 * Holds the views of one draggable arrival-info row and looks each one up by id when the holder is
 * built. On creation it renders the ordering-handle SVG into a bitmap sized to the top-bar icon
 * dimension. The adapter then shows or hides that handle depending on its mode.
 */
package com.wellaza.grounznewyork.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class ArrivalInfoViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    var cell: View = itemView.findViewById(R.id.BodyCell)
    var placeType: ImageView = itemView.findViewById(R.id.place_type)
    var name: TextView = itemView.findViewById(R.id.name)
    var direction: TextView = itemView.findViewById(R.id.direction)
    var lineMarks: LinearLayout = itemView.findViewById(R.id.LineMarks)
    var time: TextView = itemView.findViewById(R.id.ScheduledTime)

    var handle: ImageView = itemView.findViewById(R.id.handle)

    companion object {
        fun newInstance(parent: ViewGroup): ArrivalInfoViewHolder {
            // Passing false for attachToRoot lets the RecyclerView attach the row itself, while
            // the parent still supplies layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_arrival_info, parent, false /* attachToRoot */)
            return ArrivalInfoViewHolder(view)
        }
    }

    init {
        val context = itemView.context
        handle.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.ordering_handle, itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))
    }
}
