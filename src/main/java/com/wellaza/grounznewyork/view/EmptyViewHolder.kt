/*
 * Provides a draggable RecyclerView view holder for rows that show the empty layout, created
 * through newInstance from the parent list.
 */
package com.wellaza.grounznewyork.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class EmptyViewHolder(itemView: View): AbstractDraggableItemViewHolder(itemView) {

    companion object {
        fun newInstance(parent: ViewGroup): EmptyViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself; the parent
            // only supplies layout params.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.empty, parent, false)
            val vh = EmptyViewHolder(itemView = itemView)
            return vh
        }
    }
}
