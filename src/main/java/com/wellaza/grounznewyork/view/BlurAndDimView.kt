/*
 * Draws a blurred bitmap stretched into the view's bounds, with blur strength following a scroll
 * offset. setImage crops the bitmap's top-left corner to the view size divided by downSampling. It
 * keeps that crop unblurred and stores a lightly blurred copy for onDraw, and handleScroll
 * re-blurs the same crop. Because setImage reads width and height, the view must be laid out
 * before it is called.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.ixlalix.util.Blur

class BlurAndDimView: View {
    private var image: Bitmap? = null
    private var cropped: Bitmap? = null
    private var rectSrc: Rect? = null
    private var rectDst: Rect? = null
    private var bitmapPaint: Paint? = null

    constructor(context: Context) : this(context, null) {
        postConstruct()
    }
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        postConstruct()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        postConstruct()
    }

    private fun postConstruct() {
        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        if (image != null) {
            canvas.drawBitmap(image!!, rectSrc, rectDst!!, bitmapPaint)
        }
    }

    /**
     * Each call blurs from the unblurred crop, so blur never accumulates. The radius is the offset
     * times 25, e.g. 0.4 gives 10, and negative offsets are ignored.
     */
    fun handleScroll(xOffset: Float) {
        if (image != null && xOffset >= 0) {
            image = Blur.fastblur(context, cropped, xOffset * 25)
            invalidate()
        }
    }

    fun setImage(bmp: Bitmap, downSampling: Int) {
        cropped = Bitmap.createBitmap(bmp, 0, 0, width / downSampling, height /downSampling)
        image = Blur.fastblur(context, cropped, 0.1f)
        rectSrc = Rect(0, 0, bmp.width, bmp.height)
        rectDst = Rect(0, 0, width, height)
        invalidate()
    }

    fun hasImage(): Boolean {
        return image != null
    }

    /**
     * onDraw and handleScroll both treat a null image as nothing to show until setImage runs
     * again.
     */
    fun clearImage() {
        image = null
    }
}
