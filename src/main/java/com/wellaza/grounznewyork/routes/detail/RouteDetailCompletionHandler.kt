package com.wellaza.grounznewyork.routes.detail

import android.widget.Toast
import com.wellaza.grounznewyork.util.ArrayListUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import java.util.ArrayList
import java.util.HashMap

/**
 * Splices a recalculated route into the adapter's list, starting at the fragment's changeIndex.
 */
class RouteDetailCompletionHandler(val fragment: RouteDetailFragment) : CalculateRoute.completationHandler {
    override fun complete(resultData: ArrayList<HashMap<Any, Any?>>) {
        val list = fragment.adapter!!.items!!

        val i = fragment.changeIndex
        // Drops everything after the first "end" row at or after changeIndex, or after the walk
        // from a ferry's pier that follows it. If there is none, the list keeps its tail.
        for (fi in i..list.size - 1) {

            if (MapUtil.getString(list[fi], "type").equals("end")) {
                val pierWalk = list[fi]["vehicle_type"] == "boat" && MapUtil.getString(list.getOrNull(fi + 1), "type") == "walk"
                list.subList(fi + if (pierWalk) 2 else 1, list.size).clear()
                break
            }
        }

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
