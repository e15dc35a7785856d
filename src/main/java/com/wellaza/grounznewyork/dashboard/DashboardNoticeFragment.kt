/*
 * Displays one static notice image, rasterized from an SVG raw resource at the
 * dashboard_notice_image_width and dashboard_notice_image_height dimensions, and adds no other
 * behavior.
 */
package com.wellaza.grounznewyork.dashboard

import android.view.View
import android.widget.ImageView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment

class DashboardNoticeFragment : GrounzFragment() {
    companion object {
        val TAG = "DashboardNoticeFragment"

        /**
         * The fragment is created with no arguments Bundle, since Initialize needs nothing beyond
         * the layout.
         */
        fun newInstance(): DashboardNoticeFragment {
            return DashboardNoticeFragment()
        }
    }
    override val layoutResource: Int get() {
        return R.layout.fragment_dashboard_notice
    }
    override fun Initialize(view: View) {
        val imageView              = view.findViewById<View>(R.id.notice_image) as ImageView
        imageView.setImageBitmap(SVGUtil.getBitmapFromSVG(requireContext(), R.raw.notice_image, getDimen(R.dimen.dashboard_notice_image_width), getDimen(R.dimen.dashboard_notice_image_height)))
    }
}
