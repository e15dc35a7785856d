/*
 * Holds the views of one arrival row inflated from fragment_realtime_cell, looked up once so that
 * RealtimeAdapter can fill them without repeated findViewById calls. The factory inflates the
 * layout without attaching it to the parent, as RecyclerView expects. The init block gives both
 * buttons SVG icons made from two white styles at 0.6 and 0.8 opacity.
 */
package com.wellaza.grounznewyork.scheduled.realtime

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class RealtimeViewHolder(view: View): AbstractDraggableItemViewHolder(view) {
    internal var titleBar: RelativeLayout = view.findViewById(R.id.TitleBar)
    internal var title: TextView = view.findViewById(R.id.title)
    internal var lineMarksBox: LinearLayout = view.findViewById(R.id.LineMarks)
    internal var changeTimeBtn: FadeOutImageButton = view.findViewById(R.id.change_time_button)
    internal var widgetBtn: FadeOutImageButton = view.findViewById(R.id.widget_button)
    internal var bodyCell: RelativeLayout = view.findViewById(R.id.BodyCell)
    internal var lineMark: ImageView = view.findViewById(R.id.LineMark)
    internal var sign: ImageView = view.findViewById(R.id.SignMark)
    internal var headsignName: TextView = view.findViewById(R.id.BoundStationName)
    internal var arrivalTime: TextView = view.findViewById(R.id.ArrivalTime)
    internal var divider: RelativeLayout = view.findViewById(R.id.divider)

    companion object {
        fun newInstance(parent: ViewGroup): RealtimeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_realtime_cell, parent, false)
            // The root itself is not clickable; the adapter sets taps on bodyCell and the two
            // buttons.
            view.isClickable = false
            return RealtimeViewHolder(view)
        }
    }

    /**
     * This runs after the property initializers above, so the buttons are already found. Both
     * icons are sized to the top-bar icon dimension.
     */
    init {
        changeTimeBtn.setImageDrawable(SVGUtil.setSelectorForClick(itemView.context, R.raw.time_change, SVGStyle("#ffffff",0.6f), SVGStyle("#ffffff",0.8f),
                view.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))
        widgetBtn.setImageDrawable(SVGUtil.setSelectorForClick(itemView.context, R.raw.widget, SVGStyle("#ffffff",0.6f), SVGStyle("#ffffff",0.8f),
                view.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))
    }
}
