/*
 * Fades an image button's state drawables when the button is released or deselected. The two
 * dispatch hooks call runEvent, which checks the current state of the image drawable and of the
 * background. Any of them that is a TransitionDrawable is started. A release counts only after a
 * press seen by this view, while every deselect triggers the fade.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.ixlalix.IdLog

class FadeOutImageButton : AppCompatImageButton {

    private val TAG = "FadeOutImageButton"
    /**
     * Set on press and cleared once the matching release has run the fade, so a release with no
     * recorded press does nothing.
     */
    private var pressedMe: Boolean = false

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
        // Stops the button copying its parent's drawable state, so its own presses drive the fade.
        isDuplicateParentStateEnabled = false
        setBackgroundResource(android.R.color.transparent)
    }

    override fun dispatchSetPressed(pressed: Boolean) {
        if (!pressed) {
            // Runs the fade before clearing the flag; a second unpress call in a row finds the
            // flag false and is ignored.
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
            runEvent()
        }
        super.dispatchSetSelected(selected)
    }

    /**
     * Only a StateListDrawable whose current entry is a TransitionDrawable is animated; null or
     * other drawables are skipped, and a ClassCastException is logged instead of thrown.
     */
    private fun runEvent() {
        try {
            if (drawable != null && drawable is StateListDrawable) {
                val dt = drawable as StateListDrawable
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
     * The argument to startTransition is the duration in milliseconds.
     */
    private fun startAnimation(currentDrawable: Drawable) {
        if (currentDrawable is TransitionDrawable) {
            currentDrawable.startTransition(300)
        }
    }
}
