/*
 * Builds the header row of the routes list and sets up its refresh button and title once per
 * holder. The refresh icon is rendered from an SVG resource into a white bitmap, sized by a
 * dimension resource.
 */
package com.wellaza.grounznewyork.routes.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RoutesViewHolder
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle

class RouteListHeaderViewHolder(itemView: View) : RoutesViewHolder(itemView) {

    companion object{
        fun newInstance(parent: ViewGroup) : RouteListHeaderViewHolder{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_routes_header, parent, false)
            return RouteListHeaderViewHolder(view)
        }
    }

    /**
     * This is initialized at its declaration, which runs before the init block below, so the icon
     * can already be set there.
     */
    var refreshBtn: FadeOutImageButton = itemView.findViewById(R.id.refresh_button)
    var title : TextView

    init {
        refreshBtn.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.middle_refresh, SVGStyle("#ffffff", 1f), itemView.resources.getDimensionPixelSize(R.dimen.middle_refresh_size)))

        val divider = itemView.findViewById<View>(R.id.divider)
        // The divider is set to GONE rather than INVISIBLE, so it also gives up its space. No
        // reference to it is kept.
        divider.visibility = View.GONE

        title = itemView.findViewById(R.id.title)
    }
}
