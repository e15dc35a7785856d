/*
 * Adds list-cell helpers for an ArrayAdapter whose rows are HashMaps. It builds a two-state
 * pressed/released background and draws route marks for a station. Route ids are looked up on a
 * worker thread and the marks drawn back on the UI thread. The row map is stored as the
 * container's tag, so a result that arrives after the view was rebound to another row is dropped.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import com.wellaza.grounznewyork.R
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import java.util.Locale

open class GrounzArrayAdapter(context: Context, resource: Int) : ArrayAdapter<HashMap<Any, Any>>(context, resource) {
    protected fun makeTransitionDrawable(): TransitionDrawable {
        val pressed = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) context.resources.getDrawable(R.drawable.list_cell_pressed, null)
        else context.resources.getDrawable(R.drawable.list_cell_pressed)
        val released = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) context.resources.getDrawable(R.drawable.list_cell_released, null)
        else context.resources.getDrawable(R.drawable.list_cell_released)

        // Layer 0 is pressed and layer 1 is released. `startTransition(0)` shows the released
        // layer at once, and with cross-fade off the pressed layer stays drawn beneath it, so
        // `reverseTransition` moves the cell back toward pressed.
        val drawable = TransitionDrawable(arrayOf(pressed, released))
        drawable.startTransition(0)
        drawable.isCrossFadeEnabled = false

        return drawable
    }

    protected fun addAllRouteId(lineMarksBox: LinearLayout, item: HashMap<Any, Any>) {
        // The tag is set before the background work starts, so the UI-thread check below can tell
        // whether this container still belongs to the row.
        lineMarksBox.tag = item
        ThreadPoolManager.run {
            // Runs off the UI thread and stores the result in the row under `stations`. Missing or
            // non-Int `pointx`/`pointy` values throw here.
            item["stations"] = LineUtil.getRouteIdSameStopId(item["pointx"] as Int, item["pointy"] as Int)

            UiThreadManager.runOnUiThread {
                // The identity comparison skips drawing when the container was recycled for
                // another row while the lookup ran.
                if (lineMarksBox.tag === item)
                    makeLinemarks(context, lineMarksBox, item)
            }
        }
    }

    protected fun makeLinemarks(context: Context, lineMarksBox: LinearLayout, item: HashMap<Any, Any>) {
        // Resets the tag to this row, so an older pending lookup for another row will not redraw
        // over these marks.
        lineMarksBox.tag = item
        if (lineMarksBox.childCount > 0)
            lineMarksBox.removeAllViews()

        val stationList = item["stations"] as ArrayList<HashMap<Any, Any>>

        for (station in stationList) {
            val route_mark = ImageView(context)
            // Draws one mark per station. The route id is lowercased in Locale.US so the image-map
            // key does not depend on the device language. A missing `route_id` throws.
            route_mark.setImageBitmap(LineUtil.smallLineImage[station["route_id"]!!.toString().lowercase(Locale.US)])
            route_mark.setPadding(4, 0, 4, 0)
            lineMarksBox.addView(route_mark)
        }
    }

    fun ClickItem(item: HashMap<Any, Any>) {}
}
