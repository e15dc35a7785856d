/*
 * Shows the from, optional via and to stops of the route held by MainActivity's touchImage in a
 * bottom panel, and slides that panel in and out. Initialize styles the close and goto buttons and
 * binds the three lateinit text views, so it must run before setData. setData fills the texts,
 * picks a two- or three-line panel height, then asks for showRouteView on the UI thread.
 * showRouteView and hideRouteView toggle the activity's search button in opposite directions.
 */
package com.wellaza.grounznewyork.routes

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.BackgroundUtil
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.ixlalix.IdLog
import com.ixlalix.common.UiThreadManager

class RouteBottomFragment : GrounzFragment() {

    private lateinit var fromText: TextView
    private lateinit var viaText: TextView
    private lateinit var toText: TextView

    override val layoutResource: Int
        get() = R.layout.route_bottom_information_view

    override fun Initialize(view: View) {

        // One pixel size is shared by both buttons so their icons match.
        val size = resources.getDimensionPixelSize(R.dimen.route_bottom_information_view_button_size)

        val closeButton = view.findViewById<FadeOutImageButton>(R.id.closeButton)
        BackgroundUtil.setButtonBackground(closeButton, R.raw.small_close,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(), size)

        val gotoButton = view.findViewById<ImageView>(R.id.GotoButton)
        gotoButton.setImageDrawable(
                SVGUtil.setSelectorForClick(requireContext(), R.raw.small_goto,
                        GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle(),
                        size
                )
        )

        fromText = view.findViewById(R.id.FromText)
        viaText = view.findViewById(R.id.ViaText)
        toText = view.findViewById(R.id.ToText)
    }


    fun setData() {
        val touchImage = (requireActivity() as MainActivity).touchImage
        // touchImage must be non-null here or the !! throws; each line formats a stop name into
        // its string resource and is styled by setFontFamily.
        var text = String.format(resources.getString(R.string.from_string), touchImage!!.getStopName("from"))
        fromText.setText(setFontFamily(text), TextView.BufferType.SPANNABLE)

        val height: Int
        // The via row and the three-line height are used only when the route has a via stop;
        // otherwise the row is GONE so it takes no space.
        if (touchImage.isVia) {
            viaText.visibility = View.VISIBLE
            text = String.format(resources.getString(R.string.via_string), touchImage.getStopName("via"))
            viaText.setText(setFontFamily(text), TextView.BufferType.SPANNABLE)
            height = resources.getDimensionPixelSize(R.dimen.route_bottom_information_view_height_3line)
            IdLog.d(TAG, "From: ${touchImage.getStopItem("from")!!["stop_id"]}, Via: ${touchImage.getStopItem("via")!!["stop_id"]}, To: ${touchImage.getStopItem("to")!!["stop_id"]}")
        } else {
            viaText.visibility = View.GONE
            height = resources.getDimensionPixelSize(R.dimen.route_bottom_information_view_height_2line)
            IdLog.d(TAG, "From: ${touchImage.getStopItem("from")!!["stop_id"]}, To: ${touchImage.getStopItem("to")!!["stop_id"]}")
        }
        text = String.format(resources.getString(R.string.to_string), touchImage.getStopName("to"))
        toText.setText(setFontFamily(text), TextView.BufferType.SPANNABLE)

        // Needs the fragment's view to exist; the new height is written into its existing layout
        // params.
        view!!.layoutParams.height = height

        UiThreadManager.runOnUiThread { this.showRouteView() }
    }

    private fun setFontFamily(take: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(take)
        // Splits at the first colon: for "From: Times Sq", end is 5, so "From:" gets the medium
        // face and first color and the rest the regular face and second color; with no colon, end
        // is 0 and the whole string takes the second style.
        val end = take.indexOf(":") + 1
        builder.setSpan(TypefaceSpan("sans-serif-medium"), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(0xB2BCBCBC.toInt()), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(TypefaceSpan("sans-serif"), end, take.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(0xB2FFFFFF.toInt()), end, take.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun showRouteView() {
        val touchImage = (requireActivity() as MainActivity).touchImage
        // Sets y so the panel's bottom meets touchImage's height: with 1600 and a 300-pixel panel,
        // it animates to 1300.
        view!!.animate().y((touchImage!!.height - view!!.height).toFloat())
        (requireActivity() as MainActivity).hideSearchBtn()
    }


    fun hideRouteView() {
        val touchImage = (requireActivity() as MainActivity).touchImage
        // Animating y to touchImage's full height puts the panel's top where showRouteView puts
        // its bottom.
        view!!.animate().y(touchImage!!.height.toFloat())
        (requireActivity() as MainActivity).showSearchBtn()
    }

    companion object {

        val TAG: String = RouteBottomFragment::class.java.simpleName
    }
}
