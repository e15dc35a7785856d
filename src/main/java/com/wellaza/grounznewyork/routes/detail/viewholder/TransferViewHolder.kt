/*
 * Holds the views of the transfer cell layout: a body cell, an image, type and time texts, a
 * divider, and a fade-out map button whose SVG background is set once, at creation. Since the
 * constructor is private, holders can be created only through newInstance.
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
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class TransferViewHolder private constructor(view: View) : AbstractDraggableItemViewHolder(view) {

    companion object{
        fun newInstance(parent: ViewGroup) = TransferViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_transfer, parent, false))
    }

    var bodyCell : View
    var walkMan : ImageView
    var typeText : TextView
    var divider : View
    var onTime : TextView
    var walkMapViewButton : FadeOutButton

    /**
     * View 속성을 초기화한다.
     */
    init {

        // View 초기화
        bodyCell = view.findViewById(R.id.TransferCell)
        // These calls use generic findViewById with the type inferred from the property, so no
        // explicit cast is written.
        walkMan = view.findViewById(R.id.WalkMan)
        typeText = view.findViewById<View>(R.id.TypeName) as TextView
        onTime = view.findViewById<View>(R.id.OnTime) as TextView
        walkMapViewButton = view.findViewById(R.id.OptionButton)
        divider = view.findViewById(R.id.divider)
        // A dimension resource gives the button's square size, so it scales with screen density.
        val squareButtonSize= view.resources.getDimensionPixelSize(R.dimen.route_map_size)
        // Unlike FromViewHolder's time button, the pressed state here uses a fixed SVGStyle built
        // from a color string and 1.0f instead of a PressedStyle.
        BackgroundUtil.setButtonBackground(walkMapViewButton, R.raw.route_map,
            GrounzTopFragment.ReleaseStyle(0.7f),
            SVGStyle("#5AEAFF", 1.0f), squareButtonSize)
    }
}
