/*
 * A SwitchCompat whose thumb and track come from SVG resources sized by dimension resources, and
 * whose track tint follows the thumb. Every constructor calls init to build both drawables. onDraw
 * first lets SwitchCompat draw, then takes the thumb's left edge as a fraction of its travel
 * across the track. It tints the track by blending grey toward green by that fraction.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle

class SmoothSwitchCompat : SwitchCompat {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun init() {
        val viewWidth = resources.getDimensionPixelSize(R.dimen.slideselect_base_width)
        val viewHeight = resources.getDimensionPixelSize(R.dimen.slideselect_base_height)
        thumbDrawable = SVGUtil.getDrawableFromSVG(
            context,
            R.raw.slideselect_handle,
            resources.getDimensionPixelSize(R.dimen.slideselect_handle_size),
            resources.getDimensionPixelSize(R.dimen.slideselect_handle_size)
        )
        trackDrawable = SVGUtil.getDrawableFromSVG(context, R.raw.slideselect_base, viewWidth, viewHeight,SVGStyle("#C3C1BE",1f))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The thumb's travel range. With a 100 px track and a 40 px thumb, a thumb left of 30
        // gives 30 / 60 = 0.5, half way between the grey and the green.
        val thumbLengthWidth =
            trackDrawable.bounds.width() - thumbDrawable.bounds.width()
        val soFar = thumbDrawable.bounds.left.toFloat()
        var percentage = soFar / thumbLengthWidth

        // Clamped to 0..1 so blendARGB never gets a fraction outside its range.
        if (percentage > 1f) percentage = 1f
        else if (percentage < 0f) percentage = 0f
        trackDrawable.setColorFilter(ColorUtils.blendARGB(Color.parseColor("#ffa7a5a0"),Color.parseColor("#ff28DB67"),percentage), PorterDuff.Mode.SRC_IN)
    }
}
