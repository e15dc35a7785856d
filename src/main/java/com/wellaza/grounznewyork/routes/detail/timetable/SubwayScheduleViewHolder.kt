/*
 * Caches the views of one subway schedule row so binding code can reach them without repeated
 * lookups, and gives every row's flow button its icon at construction. newInstance inflates the
 * row layout against the parent so it gets proper layout params, but does not attach it, since the
 * RecyclerView attaches the holder's view itself.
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
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.CountdownTextView
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class SubwayScheduleViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    /**
     * Each lookup is cast to a non-null type, so a layout that lacks one of these ids makes
     * construction of the holder throw.
     */
    internal var bodyCell: RelativeLayout = itemView.findViewById(R.id.BodyCell) as RelativeLayout
    internal var lineMark: ImageView = itemView.findViewById(R.id.LineMark) as ImageView
    internal var sign: ImageView = itemView.findViewById(R.id.SignMark) as ImageView
    internal var headsignName: TextView = itemView.findViewById(R.id.BoundStationName) as TextView
    internal var switcher: ViewSwitcher = itemView.findViewById(R.id.TimeSwitcher) as ViewSwitcher
    internal var arrivalTime: TextView = itemView.findViewById(R.id.ArrivalTime) as TextView
    internal var onTime: CountdownTextView = itemView.findViewById(R.id.OnTime) as CountdownTextView
    internal var viewFlowBtn: FadeOutImageButton = itemView.findViewById(R.id.view_flow_button) as FadeOutImageButton

    init {
        // The icon is rendered from the raw SVG at the top-bar icon size, with two SVGStyle colour
        // and alpha pairs, one at 0.4 alpha and one at full alpha, for the click states.
        viewFlowBtn.setImageDrawable(
                SVGUtil.setSelectorForClick(itemView.context, R.raw.show_flow,
                        SVGStyle("#000000", 0.4f),
                        SVGStyle("#0db2ef", 1f), itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar))
        )
    }

    companion object {

        fun newInstance(parent: ViewGroup): SubwayScheduleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_subway_schedule, parent, false)
            return SubwayScheduleViewHolder(view)
        }
    }
}
