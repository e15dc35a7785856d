/*
 * Holds the loading row for a draggable RecyclerView list.
 */
package com.wellaza.grounznewyork.view

import android.view.LayoutInflater
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import android.view.View

class LoadingViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {

    companion object {
        fun newInstance(parent: ViewGroup): LoadingViewHolder {
            // Inflates with attachToRoot false, because the RecyclerView attaches the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_loading, parent, false)

            return LoadingViewHolder(view)
        }
    }

}
