/*
 * Fades a toggle button's state drawables after the superclass has applied a new pressed or
 * selected state. Each unpress and each deselect calls runEvent. It checks the current state of
 * the top compound drawable and of the background, and starts any TransitionDrawable it finds. No
 * press is tracked here, so every unpress call fires the fade.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.widget.ToggleButton
import com.ixlalix.IdLog

class FadeOutToggleButton : ToggleButton {

    private val TAG = "FadeOutToggleButton"

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        typeface = Typeface.create("Roboto", Typeface.NORMAL)
    }

    /**
     * Sets bounds by hand because setCompoundDrawables draws with the bounds as given; e.g. width
     * 48, height 48, margin 8 gives bounds (0, 8, 48, 56), shifting the image 8 pixels down.
     */
    fun setCompoundDrawableTop(top: Drawable, width: Int, height: Int, margin: Int) {
        top.setBounds(0, margin, width, height + margin)
        super.setCompoundDrawables(null, top, null, null)
    }

    override fun dispatchSetPressed(pressed: Boolean) {
        super.dispatchSetPressed(pressed)
        if (!pressed) {
            runEvent()
        }
    }

    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        if (!selected) {
            runEvent()
        }
    }

    private fun runEvent() {
        try {
            // Index 1 of compoundDrawables is the top slot, the one filled by
            // setCompoundDrawableTop.
            if (compoundDrawables[1] != null && compoundDrawables[1] is StateListDrawable) {
                val dt = compoundDrawables[1] as StateListDrawable
                val d = dt.current
                startAnimation(d)
            }

            if (background != null && background is StateListDrawable) {
                val dt2 = background as StateListDrawable
                val d2 = dt2.current
                startAnimation(d2)
            }
        } catch (e: ClassCastException) {
            IdLog.e(TAG, e.localizedMessage, e)
        }

    }

    /**
     * Plays the transition over 300 milliseconds; drawables that are not a TransitionDrawable are
     * left unchanged.
     */
    private fun startAnimation(currentDrawable: Drawable) {
        if (currentDrawable is TransitionDrawable) {
            currentDrawable.startTransition(300)
        }
    }
}
