/*
 * Inflates the routes empty-header layout into a view holder built on the library's draggable item
 * holder; newInstance inflates with attachToRoot false so the list, not the inflater, attaches the
 * view.
 */
package com.wellaza.grounznewyork.routes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class EmptyHeaderViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {

    companion object {

        fun newInstance(parent: ViewGroup): EmptyHeaderViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.viewholder_routes_empty_header, parent, false)
            return EmptyHeaderViewHolder(v)
        }
    }
}
