/*
 * Holds the views of one bookmarked route row; unlike the place and station holders it extends the
 * plain RecyclerView.ViewHolder, so this row has no drag support. The bullet icon is drawn once
 * from an SVG in the constructor, and newInstance inflates the row.
 */
package com.wellaza.grounznewyork.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil

class RouteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var icon: ImageView
    var stopName: TextView
    var lineMarksBox: LinearLayout
    var frontCell: RelativeLayout
    /**
     * Neither distance nor divider is looked up in init; both stay null until assigned from
     * outside.
     */
    var distance : TextView? = null
    var divider: RelativeLayout? = null

    init {
        icon = view.findViewById<ImageView>(R.id.icon)
        stopName = view.findViewById<TextView>(R.id.stop_name)
        lineMarksBox = view.findViewById<LinearLayout>(R.id.LineMarks)
        frontCell = view.findViewById<RelativeLayout>(R.id.FrontCell)

        val iconWidth = view.resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)

        icon.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.bookmark_bullet, iconWidth))
    }

    companion object {

        fun newInstance(parent: ViewGroup): RouteViewHolder {
            // Reuses the station row layout, so every id looked up in init, such as stop_name,
            // must exist in viewholder_station.
            return RouteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewholder_station, parent, false))
        }
    }
}
