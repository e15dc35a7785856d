/*
 * Holds the views of the folding cell layout and tiles two of its image views with saw-tooth SVG
 * patterns once, at creation. Since the constructor is private, holders can be created only
 * through newInstance. After that, an adapter changes only the exposed views on each bind.
 */
package com.wellaza.grounznewyork.routes.detail.viewholder

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class FoldingViewHolder private constructor(view: View) : AbstractDraggableItemViewHolder(view) {

    companion object{
        fun newInstance(parent: ViewGroup) = FoldingViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.fragment_route_detail_cell_folding, parent, false))
    }

    var bodyCell : View
    var saw1: ImageView
    var saw2: ImageView
    var routeProcess : ImageView
    var goneText : TextView

    /**
     * View 속성을 초기화한다.
     */
    init {
        // View 초기화
        bodyCell = view.findViewById<View>(R.id.GonePathCell)
        saw1 = view.findViewById<View>(R.id.saw1) as ImageView
        saw2 = view.findViewById<View>(R.id.saw2) as ImageView
        routeProcess = view.findViewById<View>(R.id.RouteProcessArrow) as ImageView
        goneText = view.findViewById<View>(R.id.GoneText) as TextView

        // The pixel size of one tile comes from dimension resources, so it matches the screen
        // density, and both saw views share the same size.
        val sawWidth = view.resources.getDimensionPixelSize(R.dimen.saw_width)
        val sawHeight = view.resources.getDimensionPixelSize(R.dimen.saw_height)

        // 배경 그림을 톱니바퀴 타일을 적용한다.
        if(Build.VERSION.SDK_INT >= 16)
        {
            // saw1 takes the bottom-facing raw resource and saw2 the top-facing one. itemView is
            // the constructor's view, so its context is the same one used above.
            saw1.background = SVGUtil.getBackgroundTilePattern(itemView.context,  R.raw.saw_bottomward, sawWidth, sawHeight)
            saw2.background = SVGUtil.getBackgroundTilePattern(itemView.context,  R.raw.saw_topward, sawWidth, sawHeight)
        }
        else
        {
            saw1.setBackgroundDrawable(SVGUtil.getBackgroundTilePattern(itemView.context, R.raw.saw_bottomward, sawWidth, sawHeight))
            saw2.setBackgroundDrawable(SVGUtil.getBackgroundTilePattern(itemView.context, R.raw.saw_topward, sawWidth, sawHeight))
        }
        
    }


}
