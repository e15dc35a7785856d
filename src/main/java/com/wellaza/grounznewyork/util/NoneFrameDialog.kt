package com.wellaza.grounznewyork.util

import android.os.Bundle
import com.wellaza.grounznewyork.view.GrounzDialog

/**
 * A GrounzDialog without frame or title; STYLE_NO_FRAME gives a panel theme with a transparent
 * background, so only the layout shows.
 */
abstract class NoneFrameDialog : GrounzDialog() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, 0)
    }
}
