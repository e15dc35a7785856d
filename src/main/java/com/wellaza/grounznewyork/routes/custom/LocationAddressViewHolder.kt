/*
 * Holds the views of one place row (cell, name, address, distance and divider) so an adapter can
 * fill them without repeated lookups. newInstance inflates the row layout, and the init block
 * resolves each view once when the holder is built.
 */
package com.wellaza.grounznewyork.routes.custom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class LocationAddressViewHolder(itemView : View) : AbstractDraggableItemViewHolder(itemView)
{

    var cell : View
    var nameTextView: TextView
    var addressTextView: TextView
    var distanceTextView: TextView
    var divider: View

    init
    {
        cell = itemView.findViewById<View>(R.id.CELL)
        nameTextView = itemView.findViewById<TextView>(R.id.NAME)
        addressTextView = itemView.findViewById<TextView>(R.id.ADDRESS)
        distanceTextView = itemView.findViewById<TextView>(R.id.DISTANCE)
        divider = itemView.findViewById<View>(R.id.DIVIDER)
    }

    companion object {
        fun newInstance(parent: ViewGroup): LocationAddressViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Passing false keeps the row unattached, so the RecyclerView adds it itself while the
            // parent still supplies layout params.
            val view = inflater.inflate(R.layout.viewholder_location_address, parent, false)
            return LocationAddressViewHolder(view)
        }
    }
}
