/*
 * Provides the draggable list holder for the station detail header, built on an empty layout and
 * forced to the fixed header height dimension. The nullable view fields start null, and this class
 * assigns none of them, so code using them must handle null.
 */
package com.wellaza.grounznewyork.stations.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutButton
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class StationDetailHeaderViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {

    var viewOnMapBtn: FadeOutButton? = null
    var subwayMapBtn: FadeOutButton? = null
    var routeBtn: FadeOutButton? = null
    var realtimeBtn: FadeOutButton? = null
    var scheduledBtn: FadeOutButton? = null
    var nearbyBtn: FadeOutButton? = null
    var cursor: View? = null
    var stationName: TextView? = null
    var subName: TextView? = null
    var distance: TextView? = null
    var lineMarksBox: LinearLayout? = null
    var divider: View? = null

    init {
        // The height is overwritten after inflation, so the row keeps the header dimension
        // whatever the empty layout declares.
        itemView.layoutParams.height = itemView.resources
                .getDimensionPixelSize(R.dimen.station_detail_header_height)
    }

    companion object {
        fun newInstance(parent: ViewGroup): StationDetailHeaderViewHolder {
            // Inflating against the parent supplies the layout params that init resizes, while
            // attachToRoot is false because the RecyclerView attaches holder views itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.empty, parent, false)

            return StationDetailHeaderViewHolder(view)
        }
    }
}
