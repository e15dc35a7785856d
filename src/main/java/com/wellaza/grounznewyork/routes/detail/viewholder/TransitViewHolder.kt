/*
 * Serves as the shared view holder for four kinds of route detail rows: transit, fold, step and
 * detail. Each factory inflates its own layout, but all of them go through the same constructor.
 * So every one of those layouts must contain the six ids looked up in init, because those fields
 * are non-null. Only the detail factory also fills busNameImage.
 */
package com.wellaza.grounznewyork.routes.detail.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class TransitViewHolder(view: View) : AbstractDraggableItemViewHolder(view) {

    companion object{
        fun newInstanceTransit(parent: ViewGroup) : TransitViewHolder{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_transit, parent, false)
            return TransitViewHolder(view)
        }

        fun newInstanceFold(parent: ViewGroup) : TransitViewHolder{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_fold, parent, false)
            return TransitViewHolder(view)
        }

        fun newInstanceStep(parent: ViewGroup) : TransitViewHolder{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_step, parent, false)
            return TransitViewHolder(view)
        }

        fun newInstanceDetail(parent: ViewGroup) : TransitViewHolder{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_detail, parent, false)
            val holder =  TransitViewHolder(view)
            // This is set after construction, so it sticks: the property's null initializer runs
            // inside the constructor and cannot overwrite a value assigned here. Holders from the
            // other three factories keep null, so callers must check for it.
            holder.busNameImage = holder.itemView.findViewById(R.id.bus_name_image)
            return holder
        }
    }

    var cell: View
    var lineMark: ImageView
    var name: TextView
    var time: TextView
    var divider: View
    var busNameImage: ImageView? = null
    var optionButton: FadeOutImageButton

    init {
        cell = view.findViewById(R.id.BodyCell)
        lineMark = view.findViewById(R.id.LineMark)
        name = view.findViewById(R.id.stop_name)
        time = view.findViewById(R.id.ScheduledTime)
        divider = view.findViewById(R.id.divider)
        optionButton = view.findViewById(R.id.OptionButton)
    }

}
