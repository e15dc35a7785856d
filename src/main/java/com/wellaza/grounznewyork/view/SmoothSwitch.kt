/*
 * Shows a Switch with SVG thumb and track artwork sized from dimension resources. Each constructor
 * calls init to load them. On every draw, onDraw reads the bounds the superclass gave the
 * drawables and tints the track by the thumb position.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.Switch
import androidx.core.graphics.ColorUtils
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle

class SmoothSwitch : Switch {
    constructor(context: Context) : super(context) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun init() {
        val switchWidth : Int   = resources.getDimensionPixelSize(R.dimen.slideselect_base_width)
        val switchHeight : Int  = resources.getDimensionPixelSize(R.dimen.slideselect_base_height)

        thumbDrawable = SVGUtil.getDrawableFromSVG(context, (R.raw.slideselect_handle), resources.getDimensionPixelSize(R.dimen.slideselect_handle_size), resources.getDimensionPixelSize(R.dimen.slideselect_handle_size))
        // Only the track gets a grey style, and onDraw replaces its colour with a filter.
        trackDrawable = SVGUtil.getDrawableFromSVG(context, (R.raw.slideselect_base), switchWidth, switchHeight, SVGStyle("#a7a5a0", 1F))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Blends the track from grey to green as the thumb moves towards the on position
        val trackWidth: Int = trackDrawable.bounds.width() - (thumbDrawable.bounds.width())
        val currentX: Int   = thumbDrawable.bounds.left

        // Clamped to 0..1. For example, a thumb at 30 px on an 80 px track with a 40 px thumb
        // gives 30/40 = 0.75 of the way to green.
        var ratio: Float    = currentX / trackWidth.toFloat()
        ratio = if (ratio > 1F) 1F
                else if (ratio < 0F) 0F else ratio

        trackDrawable.setColorFilter(ColorUtils.blendARGB(Color.parseColor("#ffa7a5a0"), Color.parseColor("#ff28DB67"), ratio), PorterDuff.Mode.SRC_IN)
    }
}
