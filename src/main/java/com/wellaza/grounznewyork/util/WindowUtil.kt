/*
 * Applies status-bar and fullscreen settings to an Activity window, branching on the running API
 * level. On KitKat a SystemBarTintManager paints the translucent status bar. On Lollipop and
 * later, setTheme sets the status bar color directly. The landscape and portrait helpers toggle
 * fullscreen, and tablets are never made fullscreen.
 */
package com.wellaza.grounznewyork.util

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.WindowManager
import com.wellaza.grounznewyork.R
import com.ixlalix.util.DeviceUtil
import com.readystatesoftware.systembartint.SystemBarTintManager

object WindowUtil {

    /**
     * Process-wide holder; nothing in this object assigns it, so its value is whatever callers
     * store there.
     */
    var statusBarHeight: Int = 0

    /**
     * On KitKat and later this uses the tint manager's configured height; otherwise it looks up
     * the platform status_bar_height dimension by name. It returns 0 when neither path yields a
     * value.
     */
    fun getStatusBarHeight(activity: Activity, tintManager: SystemBarTintManager): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return tintManager.config.statusBarHeight
        } else {
            val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                return activity.resources.getDimensionPixelSize(resourceId)
            }
        }
        return 0
    }

    // Status bar tint is only applied on KitKat
    fun setStatusBarTint(activity: Activity, tintManager: SystemBarTintManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tintManager.isStatusBarTintEnabled = true
            tintManager.setStatusBarTintColor(activity.resources.getColor(R.color.top_bar))
            // At 0.7 alpha the top_bar color is partly see-through over the content drawn beneath
            // the translucent bar.
            tintManager.setStatusBarAlpha(0.7f)
        }
    }

    fun removeStatusBarTint(activity: Activity, tintManager: SystemBarTintManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tintManager.isStatusBarTintEnabled = true
            tintManager.setStatusBarTintColor(Color.TRANSPARENT)
        }
    }

    /**
     * Activity.setTheme affects only views inflated afterwards, so this call belongs before
     * setContentView.
     */
    fun setTheme(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setTheme(android.R.style.Theme_Material_Light_NoActionBar)
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.statusBarColor = activity.resources.getColor(R.color.top_bar)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.setTheme(R.style.AppBaseTheme)
            // A translucent status bar lets content draw underneath it, where setStatusBarTint
            // then paints its color.
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    fun setPortrait(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Phones go fullscreen in landscape while tablets keep the status bar. FORCE_NOT_FULLSCREEN is
     * cleared first so it cannot keep the bar visible.
     */
    fun setLandscape(activity: Activity) {
        if (!DeviceUtil.isTablet(activity)) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
