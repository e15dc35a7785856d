/*
 * Shows a floating panel of six buttons over a touchable image, placed beside the touched point
 * with a pointer image aimed at it. Initialize draws the SVG icons, sends every click to
 * MainActivity and reads the sizes the placement math needs, so it must run before show.
 * onActivityCreated parks the view off-screen at alpha 0. show treats alpha 0 as hidden and jumps
 * into place before fading in; otherwise it animates from where it is. Near an edge, placement
 * clamps the panel and asks the ViewTouchImage to shift by the shortfall. hide fades out, parks
 * the view off-screen and empties items.
 */
package com.wellaza.grounznewyork

import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.ViewTouchImage
import com.caverock.androidsvg.SVGStyle

class StationToolFragment : GrounzFragment() {
    private var topward: ImageView? = null
    private var bottomward: ImageView? = null

    /**
     * show stores the caller's list itself, not a copy, so the clear in hide also empties the
     * caller's list.
     */
    var items: ArrayList<HashMap<Any, Any>> = ArrayList<HashMap<Any, Any>>()
    private var cornCenter: Int = 0
    private var cornMargin: Int = 0
    /**
     * Panel height plus two corn heights. It is the amount the panel is lifted when the touch is
     * in the lower half.
     */
    private var totalHeight: Int = 0
    private var ScreenTopMargin: Int = 0

    lateinit var realtimeButton: FadeOutButton
    lateinit var nearbyButton: FadeOutButton
    lateinit var mapButton: FadeOutButton
    lateinit var fromButton: FadeOutButton
    lateinit var viaButton: FadeOutButton
    lateinit var toButton: FadeOutButton

    companion object {
        val TAG = "StationToolFragment"
        private val animDuration = 300
    }

    override val layoutResource: Int
        get() = R.layout.station_tool

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read in onCreate, before Initialize, because every placement call clamps the pointer to
        // at least this distance from the panel's side.
        cornMargin = getDimen(R.dimen.station_tool_radius)

    }

    override fun Initialize(view: View) {
        topward = view.findViewById(R.id.CornTopward)
        bottomward = view.findViewById(R.id.CornBottomward)

        val corn_width = resources.getDimensionPixelSize(R.dimen.corn_width)
        val corn_height = resources.getDimensionPixelSize(R.dimen.corn_height)

        topward!!.setImageBitmap(SVGUtil.getBitmapFromSVG(requireContext(), R.raw.corn_topward, corn_width, corn_height))
        bottomward!!.setImageBitmap(SVGUtil.getBitmapFromSVG(requireContext(), R.raw.corn_bottomward, corn_width, corn_height))
        // Half the pointer width. Subtracting it from a touch x centres the pointer image on that
        // x.
        cornCenter = getDimen(R.dimen.corn_width) / 2

        realtimeButton = view.findViewById<View>(R.id.timetable_button) as FadeOutButton
        nearbyButton = view.findViewById<View>(R.id.nearby_button) as FadeOutButton
        mapButton = view.findViewById<View>(R.id.map_button) as FadeOutButton

        fromButton = view.findViewById<View>(R.id.from_button) as FadeOutButton
        viaButton = view.findViewById<View>(R.id.via_button) as FadeOutButton
        toButton = view.findViewById<View>(R.id.to_button) as FadeOutButton

        var colorFg = SVGStyle("#ffffff", 1f)
        var colorBg = SVGStyle("#91FF30", 1f)
        val drawableSize = resources.getDimensionPixelSize(R.dimen.station_tool_icon_size)
        val Margin = resources.getDimensionPixelSize(R.dimen.station_tool_icon_margin_top_up)

        realtimeButton.setCompoundDrawableTop(
            SVGUtil.setSelectorForClick(requireContext(), R.raw.tool_timetable, colorFg, colorBg, drawableSize),
            drawableSize, drawableSize, Margin
        )//상

        nearbyButton.setCompoundDrawableTop(SVGUtil.setSelectorForClick(requireContext(), R.raw.tool_nearby, colorFg, colorBg, drawableSize), drawableSize, drawableSize, Margin)//상
        mapButton.setCompoundDrawableTop(SVGUtil.setSelectorForClick(requireContext(), R.raw.tool_map, colorFg, colorBg, drawableSize), drawableSize, drawableSize, Margin)//상

        for (button in arrayOf(realtimeButton, nearbyButton, mapButton))
            button.compoundDrawablePadding = getDimen(R.dimen.station_tool_icon_text_padding)

        // The lower row of route buttons reuses the same icon size but draws with the foreground's
        // second value lowered from 1 to 0.7 and a different background colour.
        colorFg = SVGStyle("#ffffff", 0.7f)
        colorBg = SVGStyle("#A1E817", 1f)
        val Margin2 = resources.getDimensionPixelSize(R.dimen.station_tool_icon_margin_top_down)

        fromButton.setCompoundDrawableTop(
            SVGUtil.setSelectorForClick(requireContext(), R.raw.tool_from, colorFg, colorBg, drawableSize),
            drawableSize, drawableSize, Margin2
        )//상
        viaButton.setCompoundDrawableTop(SVGUtil.setSelectorForClick(requireContext(), R.raw.tool_via, colorFg, colorBg, drawableSize), drawableSize, drawableSize, Margin2)//상
        toButton.setCompoundDrawableTop(SVGUtil.setSelectorForClick(requireContext(), R.raw.tool_to, colorFg, colorBg, drawableSize), drawableSize, drawableSize, Margin2)//상

        for (button in arrayOf(fromButton, viaButton, toButton))
            button.compoundDrawablePadding = getDimen(R.dimen.station_tool_icon_text_padding_down)

        // All six buttons share the hosting activity as listener, so this fragment works only
        // inside MainActivity. Any other host makes the cast throw.
        realtimeButton.setOnClickListener(requireActivity() as MainActivity?)
        nearbyButton.setOnClickListener(requireActivity() as MainActivity?)
        mapButton.setOnClickListener(requireActivity() as MainActivity?)

        fromButton.setOnClickListener(requireActivity() as MainActivity?)
        viaButton.setOnClickListener(requireActivity() as MainActivity?)
        toButton.setOnClickListener(requireActivity() as MainActivity?)

        // Example: a 120 px panel with 20 px corn images gives 160. Setting the panel this far
        // above the point leaves room for the downward pointer under it.
        totalHeight = getDimen(R.dimen.station_tool_height) + 2 * corn_height
        ScreenTopMargin = getDimen(R.dimen.screen_top_margin)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Alpha 0 is the flag show() reads to choose first placement. The off-screen position
        // keeps the invisible buttons from taking taps.
        view!!.alpha = 0f
        view!!.x = (-getDimen(R.dimen.station_tool_width)).toFloat()
        view!!.y = (-getDimen(R.dimen.station_tool_height)).toFloat()

    }

    fun show(screenPoint: PointF, touchImage: ViewTouchImage, data: ArrayList<HashMap<Any, Any>>, bigMargin: Boolean) {
        items = data
        // Cancels a moveOffScreen still pending from a recent hide. Without this, the delayed
        // runnable would yank the panel away while it fades back in.
        view!!.removeCallbacks(moveOffScreen)

        // Only a fully hidden panel jumps into place. A panel that is visible or still fading out
        // is animated to the new point instead.
        if (view!!.alpha == 0f) {
            setFirstPosition(screenPoint, touchImage, bigMargin)
            view!!.animate().alpha(1f).duration = animDuration.toLong()
        } else {
            view!!.animate().alpha(1f).duration = animDuration.toLong()
            setMovePosition(screenPoint, touchImage, bigMargin)
        }

    }

    /**
     * The delayed run can land after the fragment's view is gone, so it does nothing when view is
     * null.
     */
    private val moveOffScreen = Runnable {
        val v = view ?: return@Runnable
        v.x = (-getDimen(R.dimen.station_tool_width)).toFloat()
        v.y = (-getDimen(R.dimen.station_tool_height)).toFloat()
    }

    fun hide() {
        view!!.animate().alpha(0f).duration = animDuration.toLong()
        // The move waits the same 300 ms as the fade, so the panel leaves the screen only once it
        // is invisible.
        view!!.postDelayed(moveOffScreen, animDuration.toLong())

        items.clear()
    }

    /**
     * The x is relative to the panel. A touch at or below half the image height (integer half, so
     * 1001 gives 500) shows the bottomward image, because the panel then sits above the point.
     * Otherwise the topward image shows.
     */
    fun setCorn(screenPointX: Float, screenPointY: Float, TargetHeight: Int) {
        topward!!.x = screenPointX
        bottomward!!.x = screenPointX

        if (screenPointY >= TargetHeight / 2) {
            topward!!.alpha = 0f
            bottomward!!.alpha = 1f
        } else {
            topward!!.alpha = 1f
            bottomward!!.alpha = 0f
        }
    }

    fun setMoveCorn(screenPointX: Float, screenPointY: Float, TargetHeight: Int) {
        if (screenPointY >= TargetHeight / 2) {
            topward!!.animate().x(screenPointX).alpha(0f)
            bottomward!!.animate().x(screenPointX).alpha(1f)
        } else {
            topward!!.animate().x(screenPointX).alpha(1f)
            bottomward!!.animate().x(screenPointX).alpha(0f)
        }
    }

    /**
     * Places the panel at once. Horizontally there are three cases. Example with a 1080 px image,
     * a 600 px panel and a 40 px margin: x below 340 pins the panel at 40, x above 740 pins it at
     * 440, and in between the panel is centred on x.
     */
    fun setFirstPosition(screenP: PointF, touchImage: ViewTouchImage, bigMargin: Boolean) {
        var BoxOutMargin: Float
        val mTotalWidth = resources.getDimension(R.dimen.station_tool_width)
        val mFixMargin = resources.getDimension(R.dimen.station_tool_out_margin)

        var Station_x: Float
        var Corn_x: Float
        val Target_w = touchImage.width
        val Target_h = touchImage.height

        if (bigMargin)
            // With bigMargin the margin is half the spare width, so both edge cases put the panel
            // in the centre. For 1080 and 600 that is 240, and the middle case is then reached
            // only at x equal to 540.
            BoxOutMargin = (Target_w / 2 - mTotalWidth / 2)
        else
            BoxOutMargin = mFixMargin

        val screenPointX = screenP.x
        val screenPointY = screenP.y


        //모달 x축 기준 , 터치 위치 x 지점으로부터 일정거리 이상 벗어났을때
        if (screenPointX < BoxOutMargin + mTotalWidth / 2) {//터치 화면 +넓이의 절반만큼
            Corn_x = screenPointX - BoxOutMargin - cornCenter//코너 모서리 중심 x축 지점 ,
            // When the point is closer to the edge than the pointer can reach, the pointer stops
            // at cornMargin and the image is shifted right by the gap. Example: cornMargin 16,
            // margin 40, cornCenter 20 and x 50 give a shift of 26.
            if (screenPointX < cornMargin + BoxOutMargin + cornCenter) {//모서리 x 중점에 margin 만큼 route 끝날지점 고정
                Corn_x = cornMargin.toFloat()
                touchImage.setMoveXpoint((cornMargin + BoxOutMargin + cornCenter - screenPointX))
            }

            Station_x = BoxOutMargin
        } else if (screenPointX > Target_w - BoxOutMargin - mTotalWidth / 2) {
            Station_x = Target_w - BoxOutMargin - mTotalWidth
            Corn_x = screenPointX - Station_x - cornCenter
            // Mirror of the left clamp. The pointer stops cornMargin plus a full pointer width
            // from the panel's right side, and the image is shifted left by a negative amount.
            if (screenPointX > Target_w - BoxOutMargin - cornMargin - cornCenter) {
                Corn_x = mTotalWidth - cornMargin - cornCenter * 2

                touchImage.setMoveXpoint(-(cornMargin + BoxOutMargin + cornCenter - (Target_w - screenPointX)))
            }
        } else {
            Station_x = screenPointX - mTotalWidth / 2
            // In the middle case the pointer sits at the panel's centre, using the measured width
            // of the topward view.
            Corn_x = mTotalWidth / 2 - topward!!.width / 2
        }


        setCorn(Corn_x, screenPointY, Target_h)


        // Used only for the vertical clamp. It is computed in integer pixels before conversion.
        // Example: height 1920, top margin 80, panel 300 and corn 20 give 920 minus 160, which is
        // 760. Without bigMargin, the horizontal fixed margin is reused vertically.
        if (bigMargin)
            BoxOutMargin = (((Target_h - ScreenTopMargin) / 2 - (getDimen(R.dimen.station_tool_height) + getDimen(R.dimen.corn_height)) / 2)).toFloat()

        var Station_y: Float
        val height = Target_h
        // A point above the top margin or within the margin of the bottom is clamped, and the
        // image is moved down or up by the same amount so the point stays beside the panel.
        if (screenPointY < ScreenTopMargin) {
            touchImage.setMoveYpoint(ScreenTopMargin - screenPointY + BoxOutMargin)
            Station_y = (ScreenTopMargin + BoxOutMargin)
        } else if (screenPointY > height - BoxOutMargin) {
            touchImage.setMoveYpoint(-(screenPointY - height + BoxOutMargin))
            Station_y = (height - BoxOutMargin)
        } else
            Station_y = screenPointY.toFloat()

        if (Station_y >= height / 2) {
            Station_y -= totalHeight
        }

        view!!.x = Station_x
        // Rounds y to a whole pixel before setting it.
        view!!.y = Math.rint(Station_y.toDouble()).toFloat()
    }

    /**
     * Same placement as setFirstPosition, but it animates there. The bigMargin horizontal margin
     * comes from the display width, not the image width, and the vertical margin is not
     * recomputed, so the horizontal value also clamps y.
     */
    fun setMovePosition(screenP: PointF, touchImage: ViewTouchImage, bigMargin: Boolean) {
        var BoxOutMargin: Float

        val mTotalWidth = resources.getDimension(R.dimen.station_tool_width)
        val mFixMargin = resources.getDimension(R.dimen.station_tool_out_margin)

        if (bigMargin)
            BoxOutMargin = (resources.displayMetrics.widthPixels / 2 - mTotalWidth / 2)
        else
            BoxOutMargin = mFixMargin

        val screenPointX = screenP.x
        val screenPointY = screenP.y
        val Target_w = touchImage.width
        val Target_h = touchImage.height

        //모달 x축 기준 , 터치 위치 x 지점으로부터 일정거리 이상 벗어났을때

        var Station_x: Float
        var Corn_x: Float


        if (screenPointX < BoxOutMargin + mTotalWidth / 2) {
            Corn_x = screenPointX - BoxOutMargin - cornCenter

            if (screenPointX < cornMargin + BoxOutMargin + cornCenter) {
                Corn_x = cornMargin.toFloat()
                touchImage.setMoveXpoint((cornMargin + BoxOutMargin + cornCenter - screenPointX))
            }
            Station_x = BoxOutMargin
        } else if (screenPointX > Target_w - BoxOutMargin - mTotalWidth / 2) {
            Station_x = Target_w - BoxOutMargin - mTotalWidth

            Corn_x = screenPointX - Station_x - cornCenter
            if (screenPointX > Target_w - BoxOutMargin - cornMargin - cornCenter) {
                Corn_x = mTotalWidth - cornMargin - cornCenter * 2

                touchImage.setMoveXpoint(-(cornMargin + BoxOutMargin + cornCenter - (Target_w - screenPointX)))
            }
        } else {
            Station_x = screenPointX - mTotalWidth / 2
            Corn_x = mTotalWidth / 2 - topward!!.width / 2
        }

        setMoveCorn(Corn_x, screenPointY, Target_h)

        var Station_y: Float
        val height = Target_h
        if (screenPointY < ScreenTopMargin) {
            touchImage.setMoveYpoint(ScreenTopMargin - screenPointY + BoxOutMargin)
            Station_y = (ScreenTopMargin + BoxOutMargin)
        } else if (screenPointY > height - BoxOutMargin) {
            touchImage.setMoveYpoint(-(screenPointY - height + BoxOutMargin))
            Station_y = (height - BoxOutMargin)
        } else
            Station_y = screenPointY.toFloat()

        if (Station_y >= height / 2) {
            Station_y -= totalHeight.toFloat()
        }

        // x is truncated toward zero and y is rounded to the nearest pixel before the animation
        // starts.
        view!!.animate().x(Station_x.toInt().toFloat()).y(Math.round(Station_y).toFloat())
    }
}
