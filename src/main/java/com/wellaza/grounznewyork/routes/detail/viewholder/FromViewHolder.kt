/*
 * Holds the views of the from cell layout: an icon, status and time texts, and a fade-out option
 * button whose SVG background is styled once, at creation. The class is open and its constructor
 * is public so ToViewHolder can reuse this lookup and button setup for its own layout.
 */
package com.wellaza.grounznewyork.routes.detail.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.BackgroundUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

open class FromViewHolder(view: View) : AbstractDraggableItemViewHolder(view) {

    companion object{
        fun newInstance(parent: ViewGroup): FromViewHolder {
            return FromViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_from, parent, false))
        }
    }

    var icon: ImageView
    var type : TextView
    var time : TextView
    var timeSelectButton: FadeOutButton

    init {
        // Each lookup casts to a concrete type, so a missing id or a different view type in the
        // layout throws at construction.
        icon = view.findViewById(R.id.Bullet) as ImageView
        type = view.findViewById<View>(R.id.StatusText) as TextView
        time = view.findViewById<View>(R.id.TimeText) as TextView

        // Selection Button 을 설정한다.
        timeSelectButton = view.findViewById<View>(R.id.OptionButton) as FadeOutButton
        // Styles the button from the route_time raw SVG with release style 0.4 and pressed style
        // 0.6, sized by a dimension resource. A subclass layout must therefore also hold an
        // OptionButton that is a FadeOutButton.
        BackgroundUtil.setButtonBackground(timeSelectButton, R.raw.route_time,
            GrounzTopFragment.ReleaseStyle(0.4f),
            GrounzTopFragment.PressedStyle(0.6f),
            view.resources.getDimensionPixelSize(R.dimen.route_time_size))
    }
}
