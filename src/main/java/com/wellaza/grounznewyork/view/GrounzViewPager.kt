/*
 * Extends ViewPager to report single taps and to tell its host when the pager wants to keep a
 * drag. A touch listener feeds every event to a GestureDetector for taps and to the pager's own
 * onTouchEvent. It then uses down, move and up to track the start point and the drag direction in
 * mode.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class GrounzViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * clickItem fires on a confirmed single tap. disallowInterceptTouchEvent receives true while
     * the pager wants the gesture and false once it gives it up.
     */
    interface OnViewPagerTouchListener {
        fun clickItem()
        fun disallowInterceptTouchEvent(disallowIntercept : Boolean)
    }

    var onViewPagerTouchListener : OnViewPagerTouchListener? = null

    var touchX : Float = 0F
    var touchY : Float = 0F

    /**
     * Updated on moves while a next page exists, and reset to SCROLL_NONE on up, cancel or
     * outside.
     */
    var mode : Int = SCROLL_NONE

    companion object {
        const val SCROLL_VERTICAL   = 0
        const val SCROLL_HORIZONTAL = 1
        const val SCROLL_NONE       = -1
    }

    private val gestureDetector : GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onViewPagerTouchListener?.clickItem()
            return true
        }
    })

    init {
        // Lets the parent intercept touches unless the pager is being swiped horizontally and has a next page
        setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)

            // The pager's own handling still runs, and its result is returned for any action not
            // listed below.
            var result : Boolean = super.onTouchEvent(event)

            event?.let {
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // On down, the pager claims the gesture and records the start point that
                        // later moves are measured from.
                        onViewPagerTouchListener?.disallowInterceptTouchEvent(true)

                        touchX = it.rawX
                        touchY = it.rawY

                        result = true
                    }
                    MotionEvent.ACTION_UP -> {
                        onViewPagerTouchListener?.disallowInterceptTouchEvent(false)
                        mode = SCROLL_NONE

                        result = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val currentX : Float= it.rawX
                        val currentY : Float = it.rawY

                        // Direction comes from the larger axis of total travel since down: 30 px
                        // across and 12 px down gives SCROLL_HORIZONTAL. On the last page, mode is
                        // left unchanged.
                        if (currentItem < adapter!!.count - 1)
                            mode = if (abs(touchX - currentX) > abs(touchY - currentY)) SCROLL_HORIZONTAL else SCROLL_VERTICAL
                        if (mode == SCROLL_HORIZONTAL && currentItem < adapter!!.count - 1) onViewPagerTouchListener?.disallowInterceptTouchEvent(true)
                        else onViewPagerTouchListener?.disallowInterceptTouchEvent(false)

                        val threshold : Float = resources.displayMetrics.scaledDensity * 10F
                        if (abs(touchX - currentX) > threshold || abs(touchY - currentY) > threshold) Unit
                        result = true
                    }
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                        onViewPagerTouchListener?.disallowInterceptTouchEvent(false)
                        mode = SCROLL_NONE

                        result = false
                    }
                }
            }

            result
        }
    }
}
