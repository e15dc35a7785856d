/*
 * Runs a top bar with a title, an optional subtitle and a left button whose icon and click action
 * the host picks. onCreate caches the icon pixel size that every button setter passes to SVGUtil.
 * Initialize binds the text views and buttons into lateinit fields, so the title and subtitle
 * setters must not run before it. Each title change goes through refreshTitleTextSize. The
 * companion styles give the released and pressed looks shared by the button icons.
 */
package com.wellaza.grounznewyork.view

import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.IdLog
import com.ixlalix.util.DeviceUtil
import com.ixlalix.util.StringUtil

class GrounzTopFragment : GrounzFragment() {

    companion object {
        private val TAG = GrounzTopFragment::class.java.simpleName
        fun getTAG() : String {
            return TAG
        }

        /**
         * JvmOverloads lets Java callers omit alpha; released icons default to white at 0.4 alpha,
         * while pressed ones default to green at 0.8.
         */
        @JvmOverloads
        fun ReleaseStyle(alpha : Float = 0.4F) : SVGStyle {
            return SVGStyle("#ffffff", alpha)
        }

        @JvmOverloads
        fun PressedStyle(alpha: Float = 0.8F) : SVGStyle {
            return SVGStyle("#c0f354", alpha)
        }
    }

    lateinit var leftButton : FadeOutImageButton
    lateinit var rightButton : FadeOutImageButton

    lateinit var titleText  : TextView
    lateinit var subText    : TextView

    internal var size : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        size = resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)
    }

    override fun Initialize(view: View) {
        titleText = view.findViewById(R.id.station_name)

        subText = view.findViewById(R.id.station_sub_name)
        // The subtitle starts hidden, and setSubTitle with a valid string is the only path here
        // that shows it.
        subText.visibility = View.GONE

        leftButton = view.findViewById(R.id.LEFT_BUTTON)
        rightButton = view.findViewById(R.id.RIGHT_BUTTON)
    }

    fun setBackButton() {
        // Looks the button up through the fragment view instead of leftButton, so the view must
        // exist. A tap forwards a back press to the activity.
        view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).let {
            it.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.top_back_icon, ReleaseStyle(), PressedStyle(), size))
        }
        view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).apply {
            setOnClickListener {
                activity!!.onBackPressed()
            }
        }
    }

    fun setCloseButton() {
        // Uses the same icon swap with the close icon, but a tap finishes the whole activity.
        view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).let {
            it.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.top_close_icon, ReleaseStyle(), PressedStyle(), size))
        }
        view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).apply {
            setOnClickListener {
                activity!!.finish()
            }
        }
    }

    fun setCloseButton(listener : View.OnClickListener) {
        view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).let {
            it.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.top_close_icon, ReleaseStyle(), PressedStyle(), size))
        }
        view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).apply {
            setOnClickListener(listener)
        }
    }

    fun setTitle(string : String) {
        titleText.text = string

        refreshTitleTextSize()
    }

    fun setTitle(i : Int) {
        titleText.setText(i)

        refreshTitleTextSize()
    }

    // Shrinks the title on phones in portrait when it is wider than the space between the bar buttons
    fun refreshTitleTextSize() {
        val defaultTextSize = getDimen(R.dimen.title_text_size).toFloat()
        // Free width is the screen width minus the margin dimension on each side. For example, a
        // 1080 px screen with a 148 px margin leaves 784 px.
        val titleMaxWidth   = (resources.displayMetrics.widthPixels - getDimen(R.dimen.margin_148px) * 2).toFloat()

        val textBounds: Rect = Rect()
        // Measures at the default size on a copy of the paint, so a size shrunk by an earlier call
        // does not skew the width.
        Paint(titleText.paint).apply { textSize = defaultTextSize }.getTextBounds(titleText.text.toString(), 0, titleText.text.length, textBounds)

        IdLog.d(TAG, "max width: $titleMaxWidth px, text width: ${textBounds.width()} px")
        if (textBounds.width() > titleMaxWidth && !context!!.let { DeviceUtil.isTablet(it) } && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            IdLog.d(TAG, "text size: ${(textBounds.width() / titleMaxWidth) * defaultTextSize}, ${titleMaxWidth / textBounds.width()}")
            // Scales linearly: a 1000 px title with 784 px free and a 60 px default gets 60 ×
            // 0.784 ≈ 47 px.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * (titleMaxWidth / textBounds.width()))
        } else {
            IdLog.d(TAG, "text size: $defaultTextSize")
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
        }
    }

    fun setSubTitle(string : String) {
        if (StringUtil.isValidString(string)) {
            subText.text = string
            subText.visibility = View.VISIBLE
        } else {
            subText.text = null
            subText.visibility = View.GONE
        }
    }

    fun setSubTitle(i : Int) {
        // Sets the text only and leaves visibility as is, so a hidden subtitle stays hidden.
        subText.setText(i)
    }

    fun setTopEmptySpace(enable : Boolean) {
        view?.let {
            // Top padding is the platform status bar height, looked up by name. Side and bottom
            // padding are reset to zero either way.
            val top = if (enable) resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android")) else 0

            it.setPadding(0, top, 0, 0)
        }
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_top_view
    }
}
