/*
 * Row holder for a draggable list of dashboard settings, built on the advrecyclerview draggable
 * base class. newInstance inflates the row layout without attaching it, because the RecyclerView
 * attaches rows itself. The init block then looks up each child view once, so an adapter can bind
 * to the fields directly.
 */
package com.wellaza.grounznewyork.dashboard.setting.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class SettingDashboardViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    var cell: View
    var checkBox: ImageView
    var name: TextView
    var handle: ImageView
    var divider: View

    companion object {
        fun newInstance(parent: ViewGroup): SettingDashboardViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_setting_dashboard, parent, false)
            return SettingDashboardViewHolder(itemView)
        }
    }

    init {
        cell = itemView.findViewById(R.id.cell)
        checkBox = itemView.findViewById(R.id.checkbox)
        name = itemView.findViewById(R.id.name)
        handle = itemView.findViewById(R.id.handle)
        divider = itemView.findViewById(R.id.divider)
        // The ordering-handle SVG is rasterized at the top-bar icon size once per holder, not on
        // every bind.
        handle.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.ordering_handle, itemView.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))
    }
}
