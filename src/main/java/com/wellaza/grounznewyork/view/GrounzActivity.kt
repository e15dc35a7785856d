/*
 * Base activity that applies the saved language and theme, sets up system-bar tinting, the
 * input-method manager and the database, and re-applies orientation layout and top spacing on
 * configuration changes. It also builds a blurred backdrop: setBlurAlpha snapshots a view group
 * once into a downsampled bitmap through drawViewToBitmap, hands it to a BlurAndDimView, and then
 * forwards only the slide offset on later calls until clearBlurImage resets the view. The snapshot
 * bitmap is kept in drawerSnapshot and reused while its size still matches. The listener callbacks
 * are empty or fixed defaults for subclasses to override.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.dashboard.setting.lang.LangUnitSelectDialog
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.WindowUtil
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.DeviceUtil
import com.ixlalix.util.LocaleUtil
import com.readystatesoftware.systembartint.SystemBarTintManager

open class GrounzActivity : FragmentActivity(), OnItemEventListener {

    /**
     * Last snapshot bitmap, passed back into drawViewToBitmap so a same-sized bitmap is redrawn
     * instead of reallocated.
     */
    private var drawerSnapshot: Bitmap? = null
    private var imageBackgroundDrawable: ColorDrawable? = null
    lateinit var tintManager: SystemBarTintManager
    var topFragment: GrounzTopFragment? = null
    /**
     * Set in onCreate, so showKeyboard and hideKeyboard must not be called before onCreate.
     */
    private var im: InputMethodManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The language is applied before super.onCreate, so the activity is created with that
        // locale already set.
        LocaleUtil.setLanguage(this, LangUnitSelectDialog.getLanguage(this))
        // A null saved state is replaced with an empty Bundle, so super.onCreate always receives a
        // non-null bundle.
        var bundle = savedInstanceState
        if (bundle == null) {
            bundle = Bundle()
        }
        super.onCreate(bundle)
        WindowUtil.setTheme(this)
        tintManager = SystemBarTintManager(this)
        im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imageBackgroundDrawable = ColorDrawable(Color.TRANSPARENT)
        DatabaseUtil.init(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> WindowUtil.setLandscape(this)
            Configuration.ORIENTATION_PORTRAIT -> WindowUtil.setPortrait(this)
        }

        if (topFragment != null) {
            // 기기 별 상단 우측 정리공간 설정
            if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 19) {
                when (newConfig.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> topFragment!!.setTopEmptySpace(true)
                    Configuration.ORIENTATION_LANDSCAPE -> topFragment!!.setTopEmptySpace(DeviceUtil.isTablet(this))
                }
            }
        }
    }

    /**
     * 키보드를 올림
     */
    fun showKeyboard(view: View) {
        im!!.showSoftInput(view, 0)
    }

    /**
     * 키보드를 내림
     */
    fun hideKeyboard(iBinder: IBinder?) {
        im!!.hideSoftInputFromWindow(iBinder, 0)
    }


    fun getDimen(resId: Int): Int {
        return resources.getDimensionPixelSize(resId)
    }

    fun getColorAnInt(resId: Int): Int {
        // API 23 and later use the theme-aware overload; older devices resolve the color without a
        // theme.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(resId, theme)
        } else {
            resources.getColor(resId)
        }
    }

    fun setSelected(vararg views: View) {
        for (view in views) {
            // Only views whose id equals the first view's id are selected. For example, with (a,
            // b, c) only a ends up selected. An empty call does nothing.
            view.isSelected = view.id == views[0].id
        }
    }

    fun setBlurAlpha(blurrer: BlurAndDimView, resId: Int, slideOffset: Float) {
        // The snapshot is taken only when the blurrer has no image, so later drags just update the
        // blur level.
        if (!blurrer.hasImage()) {
            setBlurImage(blurrer, resId)
        }
        blurrer.handleScroll(slideOffset)
    }

    private fun setBlurImage(blurrer: BlurAndDimView, resId: Int) {
        try {
            blurrer.visibility = View.VISIBLE
            // If the id is missing or is not a ViewGroup, the cast throws and the catch below
            // hides the blurrer.
            val view = findViewById<View>(resId)
            val bitmap = drawViewToBitmap(
                drawerSnapshot,
                view as ViewGroup, DOWNSAMPLING, imageBackgroundDrawable!!
            )
            drawerSnapshot = bitmap
            blurrer.setImage(bitmap, DOWNSAMPLING)
        } catch (throwable: Exception) {
            blurrer.visibility = View.INVISIBLE
            throwable.printStackTrace()
        }

    }

    fun clearBlurImage(blurrer: BlurAndDimView) {
        blurrer.clearImage()
        blurrer.visibility = View.INVISIBLE
    }

    private fun drawViewToBitmap(dest: Bitmap?, view: ViewGroup, downSampling: Int, background: Drawable): Bitmap {
        // With DOWNSAMPLING 4, a 1080x1920 view becomes a 270x480 bitmap; odd sizes truncate, so
        // 1081 becomes 270.
        val scale = 1f / downSampling

        val viewWidth = view.width
        val viewHeight = view.height
        val scaledWidth = (viewWidth * scale).toInt()
        val scaledHeight = (viewHeight * scale).toInt()
        var destinationBitmap = dest

        // A new bitmap is created only when there is none or the scaled size changed. A view that
        // measures zero throws here, and setBlurImage catches it.
        if (destinationBitmap == null || destinationBitmap.width != scaledWidth || destinationBitmap.height != scaledHeight) {
            destinationBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
        }

        val bitmapCanvas = Canvas(destinationBitmap)

        // The background is drawn before the canvas is scaled, with full view-size bounds, so it
        // covers the whole bitmap.
        background.bounds = Rect(0, 0, viewWidth, viewHeight)
        background.draw(bitmapCanvas)

        if (downSampling > 1) {
            // Scaling the canvas by 1/downSampling lets the full-size view draw into the smaller
            // bitmap.
            bitmapCanvas.scale(scale, scale)
        }

        view.draw(bitmapCanvas)
        view.layout(0, 0, viewWidth, viewHeight)

        return destinationBitmap
    }

    override fun distance(item: HashMap<Any, Any>): String {
        // getValue throws if the map has no "distance" key.
        return item.getValue("distance").toString()
    }

    override fun refresh() {}

    override fun addVia(): Boolean {
        // Returns false by default; subclasses override it to allow adding a via point.
        return false
    }

    override fun deleteAll() {}

    override fun click(item: HashMap<Any, Any>, position: Int) {}

    override fun delete(item: HashMap<Any, Any>, position: Int) {}

    fun setStartActivityBackAnimation() {
        // Enter transition: the new screen slides in from the right while the current one moves
        // half out to the left.
        overridePendingTransition(R.anim.in_right, R.anim.out_left_half)
    }

    fun setCloseActivityBackAnimation() {
        // Return transition: the previous screen comes back in from the left while the current one
        // slides out to the right.
        overridePendingTransition(R.anim.in_left_half, R.anim.out_right)
    }

    companion object {

        /**
         * Request codes 0 to 8 and 1001 are all distinct, so results can be told apart in
         * onActivityResult.
         */
        const val REQUEST_STATION_DETAIL_ACTIVITY = 0
        const val REQUEST_CUSTOM_PLACE_ACTIVITY = 1
        const val REQUEST_SETTING_ACTIVITY = 2
        const val REQUEST_SEARCH_ACTIVITY = 3
        const val REQUEST_TIME_TABLE_ACTIVITY = 4
        const val REQUEST_PLACE_MAP_ACTIVITY = 5
        const val REQUEST_ROUTES_LIST_ACTIVITY = 6
        const val REQUEST_ROUTE_WALK_VIEW_ACTIVITY = 7
        const val REQUEST_ROUTE_DETAIL_ACTIVITY = 8
        const val REQUEST_INAPP_BILLING = 1001
        /**
         * Divisor for the blur snapshot's width and height.
         */
        private const val DOWNSAMPLING = 4
    }
}
