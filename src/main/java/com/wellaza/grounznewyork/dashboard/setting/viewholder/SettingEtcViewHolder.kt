/*
 * Row holder for a draggable settings list whose rows show a bullet icon, a name, a unit label, a
 * switch and a divider. newInstance inflates the row layout unattached, and init resolves the
 * views once. Only one of the two lateinit switch fields is ever assigned, so binding code must
 * check the same API level before touching a switch. Reading the unassigned field throws
 * UninitializedPropertyAccessException.
 */
package com.wellaza.grounznewyork.dashboard.setting.viewholder

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.SmoothSwitch
import com.wellaza.grounznewyork.view.SmoothSwitchCompat
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class SettingEtcViewHolder(itemView: View) : AbstractDraggableItemViewHolder(itemView) {
    var cell: View
    var icon: ImageView
    var name: TextView
    var unit: TextView
    lateinit var aSwitch: SmoothSwitch
    lateinit var aSwitchCompat: SmoothSwitchCompat
    var divider: View

    companion object {
        fun newInstance(parent: ViewGroup): SettingEtcViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_setting_etc, parent, false)
            return SettingEtcViewHolder(itemView)
        }
    }

    init {
        cell = itemView.findViewById(R.id.cell)
        icon = itemView.findViewById(R.id.icon)
        // The bullet comes from an SVG rasterized at the check-size dimension rather than from a
        // drawable resource.
        icon.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.setting_bullet, itemView.resources.getDimensionPixelSize(R.dimen.check_size)))
        name = itemView.findViewById(R.id.name)
        unit = itemView.findViewById(R.id.unit)
        // Only one of the two switch types is present, depending on the API level
        if (21 <= Build.VERSION.SDK_INT)
            aSwitch = itemView.findViewById(R.id.settingSwitch)
        else
            aSwitchCompat = itemView.findViewById(R.id.settingSwitch)
        divider = itemView.findViewById(R.id.divider)
    }
}
