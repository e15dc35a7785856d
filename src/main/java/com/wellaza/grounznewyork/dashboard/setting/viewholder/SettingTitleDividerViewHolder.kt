/*
 * Holder for a section-title row in the draggable settings list, exposing the title text and a
 * sort button. newInstance inflates the row layout without attaching it to the parent, because the
 * RecyclerView attaches rows itself. The init block resolves both views once, so binding code can
 * use the fields directly.
 */
package com.wellaza.grounznewyork.dashboard.setting.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class SettingTitleDividerViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    var title: TextView
    var sortBtn: ImageButton

    companion object {
        fun newInstance(parent: ViewGroup): SettingTitleDividerViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_setting_title_divider, parent, false)
            return SettingTitleDividerViewHolder(itemView)
        }
    }

    init {
        title = itemView.findViewById(R.id.title)
        sortBtn = itemView.findViewById(R.id.sortButton)
    }
}
