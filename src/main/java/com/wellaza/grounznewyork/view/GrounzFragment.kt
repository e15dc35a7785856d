/*
 * Abstract base fragment: it inflates layoutResource, calls Initialize once the view exists, and
 * then replays onConfigurationChanged with the current configuration so subclasses lay out for the
 * starting orientation. It supplies helpers for the keyboard, resources, selection state and
 * distance text. setTouchDragToClose turns a view into a drag handle for MainActivity's menu
 * pager, which the fragment drives directly. The pager's y position and the blur alpha follow the
 * finger, and on release the pager animates closed or open depending on the direction of the last
 * move. That helper assumes the host activity is MainActivity, and it fails with a cast exception
 * otherwise.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.DistanceUtil
import java.util.Calendar

abstract class GrounzFragment : Fragment() {

    abstract val layoutResource: Int

    var scrollY = 0
    lateinit var recyclerView: GrounzRecyclerView

    /**
     * Milliseconds elapsed in the current second, from 0 to 999.
     */
    val delayTime: Long
        get() = (System.currentTimeMillis() % 1000)

    val currentTimeSecond: Int
        get() {
            val now = Calendar.getInstance()
            // Seconds since local midnight; for example, 01:02:03 gives 3600 + 120 + 3 = 3723.
            return now.get(Calendar.HOUR_OF_DAY) * 60 * 60 +
                    now.get(Calendar.MINUTE) * 60 +
                    now.get(Calendar.SECOND)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutResource, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Initialize(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the views built in Initialize exist when the configuration
        // is first applied.
        onConfigurationChanged(resources.configuration)
    }

    abstract fun Initialize(view: View)

    protected fun close() {
        // Does nothing when the fragment is detached.
        if (activity != null) {
            activity!!.onBackPressed()
        }
    }

    fun showKeyboard(view: View) {
        if (activity != null) {
            val im = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    fun hideKeyboard(iBinder: IBinder) {
        if (activity != null) {
            val im = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(iBinder, 0)
        }
    }

    fun getDimen(resId: Int): Int {
        return resources.getDimensionPixelSize(resId)
    }

    fun getInteger(resId: Int): Int {
        return resources.getInteger(resId)
    }

    fun getColor(resId: Int): Int {
        // requireContext throws if the fragment is not attached.
        return ContextCompat.getColor(requireContext(), resId)
    }

    fun setSelected(vararg views: View) {
        for (view in views) {
            // Only views sharing the first view's id end up selected; an empty call does nothing.
            view.isSelected = view.id == views[0].id
        }
    }

    protected fun setTouchDragToClose(view: View, onSlideListener: ()->Unit) {
        view.setOnTouchListener(object : View.OnTouchListener {

            // These fields live in the listener and keep their values across gestures. ACTION_DOWN
            // does not reset down or lastY, so a tap with no move reuses the previous gesture's
            // direction, or closes on the very first touch.
            internal var offset = 0f
            internal var down = true
            internal var lastY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The touch offset inside the view is kept, so the pager moves with the
                        // finger rather than jumping its top edge to the finger.
                        offset = event.y
                        onSlideListener()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // true when the finger moved downward since the last event. The first move
                        // compares against 0, so it normally counts as downward.
                        down = lastY < event.rawY
                        lastY = event.rawY
                        if (activity != null) {
                            (activity as MainActivity).mainMenuPager.y = event.rawY - offset
                            // The pager is clamped so it never moves above the top of the screen.
                            if ((activity as MainActivity).mainMenuPager.y < 0) {
                                (activity as MainActivity).mainMenuPager.y = 0f
                            }
                            // Blur fades with distance from the top: with closedPosition 1000 and
                            // y 250, alpha is 0.75. At or below the closed position alpha is at
                            // most 0, and the blur is not updated.
                            val alpha = 1f - (activity as MainActivity).mainMenuPager.y / (activity as MainActivity).closedPosition
                            // 2131296667: id of the view group snapshotted for the blur
                            if (alpha > 0f)
                                (activity as MainActivity).setBlurAlpha((activity as MainActivity).subBlurrer, 2131296667, alpha)
                        }
                        // Move events are consumed here; down and up events fall through to return
                        // false.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (activity != null) {
                            // A downward last move closes the menu, clears the blur and deselects
                            // all four menu buttons; otherwise the pager springs back to the top
                            // and the blur reopens.
                            if (down) {
                                (activity as MainActivity).mainMenuPager.animate().y((activity as MainActivity).closedPosition).setInterpolator(DecelerateInterpolator())
                                (activity as MainActivity).closeSubBlur()
                                (activity as MainActivity).findViewById<Button>(R.id.main_menu_stations_button).isSelected = false
                                (activity as MainActivity).findViewById<Button>(R.id.main_menu_places_button).isSelected = false
                                (activity as MainActivity).findViewById<Button>(R.id.main_menu_routes_button).isSelected = false
                                (activity as MainActivity).findViewById<Button>(R.id.main_menu_bookmarks_button).isSelected = false
                            } else {
                                (activity as MainActivity).mainMenuPager.animate().y(0f).setInterpolator(DecelerateInterpolator())
                                (activity as MainActivity).openSubBlur()
                            }
                        }
                    }
                }
                return false
            }
        })
    }

    protected fun getDistance(lat: Double, lon: Double): String {
        var text = ""
        // Returns an empty string until MainActivity.myLocation is set.
        if (MainActivity.myLocation != null) {
            text = DistanceUtil.getDistanceString(requireContext(), DistanceUtil.getDistance(lat, lon))
        }
        return text
    }
}
