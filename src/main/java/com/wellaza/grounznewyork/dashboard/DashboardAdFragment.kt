package com.wellaza.grounznewyork.dashboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment

class DashboardAdFragment : GrounzFragment() {
    companion object {
        val TAG = "DashboardAdFragment"

        fun newInstance(): DashboardAdFragment {
            return DashboardAdFragment()
        }
    }
    override val layoutResource: Int get() {
        return R.layout.fragment_dashboard_ad
    }
    override fun Initialize(view: View) {
        val imageView              = view.findViewById<View>(R.id.iden_logo_image) as ImageView
        imageView.setImageBitmap(SVGUtil.getBitmapFromSVG(requireContext(), R.raw.iden_logo, getDimen(R.dimen.iden_logo_width), getDimen(R.dimen.iden_logo_height)))

        // The listener sits on the root view, so the whole fragment acts as one tap target, not
        // only the logo.
        view.setOnClickListener {
            val uri = Uri.parse("market://details?id=com.wellaza.iden")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.wellaza.iden")))
            }
        }
    }
}
