/*
 * A button that starts a 300 ms transition on its current top compound drawable and background
 * when it is released after a press, or when it is deselected. This only happens when that
 * drawable is a StateListDrawable whose current state is a TransitionDrawable. pressedMe records
 * that a press was seen, so that a release fires runEvent only once per press.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.ixlalix.IdLog

class FadeOutButton : AppCompatButton {
    private var pressedMe = false
    private val TAG = "FadeOutButton"

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init()
    }

    private fun init() {
        // Turned off so that the button's pressed and selected states come from its own events
        // rather than from its parent's.
        isDuplicateParentStateEnabled = false
    }

    fun setCompoundDrawableTop(top: Drawable, width: Int, height: Int, margin: Int) {
        // Shifts the drawable down by margin pixels while keeping its height. For example, height
        // 40 and margin 8 give bounds from 8 to 48.
        top.setBounds(0, margin, width, height + margin)
        setCompoundDrawables(null, top, null, null)
    }

    /**
     * A release only counts if a press came before it. The flag is cleared after the event so that
     * repeated releases do not animate again.
     */
    override fun dispatchSetPressed(pressed: Boolean) {
        if (!pressed) {
            if (pressedMe) {
                runEvent()
                pressedMe = false
            }
        } else {
            pressedMe = true
        }
        super.dispatchSetPressed(pressed)
    }

    override fun dispatchSetSelected(selected: Boolean) {
        if (!selected) {
            // Unlike a release, every deselect triggers the event, whether or not a press was
            // seen.
            runEvent()
        }
        super.dispatchSetSelected(selected)
    }

    private fun runEvent() {
        try {
            // Index 1 of compoundDrawables is the top drawable, which is the one set by
            // setCompoundDrawableTop.
            if (compoundDrawables[1] != null && compoundDrawables[1] is StateListDrawable) {
                val drawable: StateListDrawable = compoundDrawables[1] as StateListDrawable
                startAnimation(drawable.current)
            }
            if (getBackground() != null && getBackground() is StateListDrawable) {
                val drawable: StateListDrawable = getBackground() as StateListDrawable
                startAnimation(drawable.current)
            }
        } catch (ex: ClassCastException) {
            IdLog.e(TAG, ex.localizedMessage, ex)
        }
    }

    private fun startAnimation(currentDrawable: Drawable) {
        // Any other kind of current drawable is left as it is, without animation.
        if (currentDrawable is TransitionDrawable) {
            currentDrawable.startTransition(300)
        }
    }
}
