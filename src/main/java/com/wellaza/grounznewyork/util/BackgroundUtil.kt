/*
 * Sets a button's background to the drawable that SVGUtil.setSelectorForClick builds from a
 * released and a pressed input. The inputs can be strings, resource ids with SVG styles, or
 * bitmaps. Every overload makes the same API-level choice: on Jelly Bean and later it assigns the
 * background property, and on older devices it calls the deprecated setBackgroundDrawable, since
 * setBackground only exists from API 16. The square-size overloads pass their single size as both
 * width and height to the matching width/height overload, so that overload holds the actual work.
 */
package com.wellaza.grounznewyork.util

import android.graphics.Bitmap
import android.os.Build
import android.widget.Button
import android.widget.ImageButton

import com.caverock.androidsvg.SVGStyle

object BackgroundUtil {
    /**
     * The released and pressed images are given as strings and passed unchanged, with size, to
     * SVGUtil.
     */
    fun setButtonBackground(button: Button, release: String, pressed: String, size: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.background = SVGUtil.setSelectorForClick(
                button.context, release, pressed, size
            )
        } else {
            button.setBackgroundDrawable(SVGUtil.setSelectorForClick(button.context, release, pressed, size))
        }
    }

    /**
     * Same as the string overload, but the released and pressed inputs are integer ids.
     */
    fun setButtonBackground(button: Button, release: Int, pressed: Int, size: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.background = SVGUtil.setSelectorForClick(
                button.context, release, pressed, size
            )
        } else {
            button.setBackgroundDrawable(SVGUtil.setSelectorForClick(button.context, release, pressed, size))
        }
    }

    /**
     * A single resource drawn with two styles, one for released and one for pressed. A size of 48,
     * for example, becomes a 48 by 48 request.
     */
    fun setButtonBackground(
        button: Button,
        release: Int,
        releaseStyle: SVGStyle,
        pressedStyle: SVGStyle,
        size: Int
    ) {
        setButtonBackground(
            button, release, releaseStyle, pressedStyle, size, size
        )
    }

    /**
     * Unlike the square overload, this one allows separate width and height. It is the overload
     * that actually calls SVGUtil for Button targets with styles.
     */
    fun setButtonBackground(
        button: Button,
        release: Int,
        releaseStyle: SVGStyle,
        pressedStyle: SVGStyle,
        width: Int,
        height: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.background = SVGUtil.setSelectorForClick(
                button.context,
                release,
                releaseStyle,
                pressedStyle,
                width,
                height
            )
        } else {
            button.setBackgroundDrawable(
                SVGUtil.setSelectorForClick(
                    button.context,
                    release,
                    releaseStyle,
                    pressedStyle,
                    width,
                    height
                )
            )
        }
    }

    /**
     * ImageButton version, where both styles may be null. It forwards size as both width and
     * height.
     */
    fun setButtonBackground(
        button: ImageButton,
        release: Int,
        releaseStyle: SVGStyle?,
        pressedStyle: SVGStyle?,
        size: Int
    ) {
        setButtonBackground(button, release, releaseStyle, pressedStyle, size, size)
    }

    /**
     * Nullable styles are handed to SVGUtil as they are, so how a null style is handled is decided
     * there.
     */
    fun setButtonBackground(
        button: ImageButton,
        release: Int,
        releaseStyle: SVGStyle?,
        pressedStyle: SVGStyle?,
        width: Int,
        height: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.background = SVGUtil.setSelectorForClick(
                button.context,
                release,
                releaseStyle,
                pressedStyle,
                width,
                height
            )
        } else {
            button.setBackgroundDrawable(
                SVGUtil.setSelectorForClick(
                    button.context,
                    release,
                    releaseStyle,
                    pressedStyle,
                    width,
                    height
                )
            )
        }
    }

    /**
     * Builds the background from two ready-made bitmaps, so no size is passed.
     */
    fun setButtonBackground(button: Button, release: Bitmap, pressed: Bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.background = SVGUtil.setSelectorForClick(button.context, release, pressed)
        } else {
            button.setBackgroundDrawable(SVGUtil.setSelectorForClick(button.context, release, pressed))
        }
    }

    /**
     * ImageButton counterpart of the integer-id Button overload, under a separate name.
     */
    fun setImageButtonBackground(button: ImageButton, release: Int, pressed: Int, size: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.background = SVGUtil.setSelectorForClick(
                button.context, release, pressed, size
            )
        } else {
            button.setBackgroundDrawable(SVGUtil.setSelectorForClick(button.context, release, pressed, size))
        }
    }
}
