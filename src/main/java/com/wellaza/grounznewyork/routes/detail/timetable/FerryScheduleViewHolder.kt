/*
 * Holds the views of one ferry schedule row, looked up by id once when the holder is created.
 * newInstance inflates the row layout without attaching it and leaves attachment to the
 * RecyclerView. The constructor draws the rush-hour bullet from an SVG at the sizes given by the
 * rush_hour_bullet dimensions, so the adapter only has to toggle its visibility.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class FerryScheduleViewHolder(itemView: View): AbstractDraggableItemViewHolder(itemView) {
    internal var bodyCell: RelativeLayout
    internal var lineMark: ImageView
    internal var headsignName: TextView
    internal var switcher: ViewSwitcher
    internal var arrivalTime: TextView
    internal var rushHourBullet: ImageView

    init {
        bodyCell = itemView.findViewById(R.id.BodyCell) as RelativeLayout
        lineMark = itemView.findViewById(R.id.LineMark) as ImageView
        headsignName = itemView.findViewById(R.id.BoundStationName) as TextView
        switcher = itemView.findViewById(R.id.TimeSwitcher) as ViewSwitcher
        arrivalTime = itemView.findViewById(R.id.ArrivalTime) as TextView
        rushHourBullet = itemView.findViewById(R.id.rush_hour) as ImageView

        // The bitmap is built once per holder rather than on every bind.
        rushHourBullet.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.rush_hour_bullet,
                itemView.resources.getDimensionPixelSize(R.dimen.rush_hour_bullet_width),
                itemView.resources.getDimensionPixelSize(R.dimen.rush_hour_bullet_height)))
    }

    companion object {
        fun newInstance(parent: ViewGroup): FerryScheduleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_ferry_schedule, parent, false)

            return FerryScheduleViewHolder(view)
        }
    }
}
