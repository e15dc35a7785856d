/*
 * Holds the views of one bus schedule row. They are looked up once, when the row is inflated, so
 * the adapter can set them on each bind.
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

class BusScheduleViewHolder(itemView: View): AbstractDraggableItemViewHolder(itemView) {

    internal var bodyCell: RelativeLayout
    internal var lineMark: ImageView
    internal var headsignName: TextView
    internal var switcher: ViewSwitcher
    internal var arrivalTime: TextView
    internal var onTime: CountdownTextView
    internal var viewFlowBtn: FadeOutImageButton

    /**
     * Each lookup is cast to the widget type the adapter expects, so the layout must define every
     * id with a matching view class.
     */
    init{
        bodyCell = itemView.findViewById(R.id.BodyCell) as RelativeLayout
        lineMark = itemView.findViewById(R.id.LineMark) as ImageView
        headsignName = itemView.findViewById(R.id.BoundStationName) as TextView
        switcher = itemView.findViewById(R.id.TimeSwitcher) as ViewSwitcher
        arrivalTime = itemView.findViewById(R.id.ArrivalTime) as TextView
        onTime = itemView.findViewById(R.id.OnTime) as CountdownTextView
        viewFlowBtn = itemView.findViewById(R.id.view_flow_button) as FadeOutImageButton
        // The flow button's drawable is built from the show_flow raw SVG with two styles and is
        // sized to the top-bar icon dimension.
        viewFlowBtn.setImageDrawable(SVGUtil.setSelectorForClick(itemView.context, R.raw.show_flow, SVGStyle("#000000", .4F),
            SVGStyle("#0db2ef", 1F), itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))
    }

    companion object{
        /**
         * Inflates viewholder_bus_schedule with attachToRoot false, because the RecyclerView
         * attaches the row itself while the parent still supplies the layout parameters.
         */
        fun newInstance(parent: ViewGroup): BusScheduleViewHolder{
            return BusScheduleViewHolder(LayoutInflater.from(
                parent.context
            ).inflate(R.layout.viewholder_bus_schedule, parent, false))
        }
    }
}
