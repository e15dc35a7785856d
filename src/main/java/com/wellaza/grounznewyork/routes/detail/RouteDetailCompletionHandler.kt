package com.wellaza.grounznewyork.routes.detail

import android.widget.Toast
import com.wellaza.grounznewyork.util.ArrayListUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import java.util.ArrayList
import java.util.HashMap

/**
 * Splices a recalculated route into the adapter's list, after the fragment's changeIndex.
 */
class RouteDetailCompletionHandler(val fragment: RouteDetailFragment) : CalculateRoute.CompletionHandler {
    override fun complete(resultData: ArrayList<HashMap<Any, Any?>>) {
        val list = fragment.adapter!!.items!!

        // Drops everything after changeIndex, the last row kept (the from row of a new search).
        list.subList(Math.min(fragment.changeIndex + 1, list.size), list.size).clear()

        // Only the first result is used.
        var newAddItems = ArrayListUtil.getFirstObject(resultData)

        val addItems = fragment.setList(MapUtil.getArrayList(newAddItems, "distanceRoute"))
        // The recalculated route repeats the starting point
        if (MapUtil.getString(addItems[0], "type").equals("from")) {
            addItems.removeAt(0)
        }
        list.addAll(addItems)

        UiThreadManager.runOnUiThread(Runnable {

            DialogManager.closeProgressDialog()
            fragment.adapter!!.notifyDataSetChanged()
            fragment.setTotalTimeInformation()
        })
    }

    /**
     * On failure the list is left unchanged. Only the dialog and view are refreshed.
     */
    override fun fail() {

        DialogManager.closeProgressDialog()
        fragment.adapter!!.notifyDataSetChanged()
        fragment.setTotalTimeInformation()

        Toast.makeText(fragment.context, "error", Toast.LENGTH_SHORT).show()
    }
}
