/*
 * Fades dashboard pages as the ViewPager scrolls. A page at position 0 is opaque, its alpha falls
 * linearly to 0 at position -1 or 1, and it stays at 0 beyond that range.
 */
package com.wellaza.grounznewyork.dashboard

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.wellaza.grounznewyork.R

class DashboardPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position < -1) page.alpha = 0F else if (position <= 0F) {
            page.alpha = 1 + position
            // The shift per page is twice the offset width minus the divider width, scaled by
            // -position. For example, with a 20px offset and a 4px divider, a page at -0.5 moves
            // by 18px.
            page.translationX =  (page.resources.getDimensionPixelSize(R.dimen.dashboard_offset_width)*2 - page.resources.getDimensionPixelSize(R.dimen.dashboard_cell_divider_width)) * -position
        } else if (position <= 1F) {
            page.alpha = 1 - position
            page.translationX = (page.resources.getDimensionPixelSize(R.dimen.dashboard_offset_width)*2 - page.resources.getDimensionPixelSize(R.dimen.dashboard_cell_divider_width)) * -position
        } else page.alpha = 0F
    }
}
