/*
 * Builds the search list once the service returns: the service's own entries, stations whose name
 * starts with the typed text, and saved places whose name starts with it. All of them are sorted
 * by distance and shown through the fragment's adapter.
 */
package com.wellaza.grounznewyork.routes

import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.ixlalix.util.DatabaseUtil
import java.util.ArrayList
import java.util.HashMap

class RoutesFragmentSetQueryListener(
    private val query: String,
    private val fragment: RoutesFragment
) : ConnectionUtil.ReturnResultListListener {
    override fun result(resultData: ArrayList<HashMap<Any, Any>>?) {
        val result: ArrayList<HashMap<Any, Any>> = ArrayList()
        // Quotes in the typed text are doubled so they stay inside the SQL literal
        val escapedQuery = query.replace("'", "''")
        DatabaseUtil.getInstance().query(
            GrounzNewYork.NEWYORK_DB,
            "select *, 'stop' as type from stops where location_type = 1 and stop_name like '" + escapedQuery + "%%'",
            result
        )
        // Saved places are only searched when the places database file already exists.
        if (fragment.requireContext()
                .getDatabasePath("places.sqlite").exists()
        ) DatabaseUtil.getInstance().query(
            "places.sqlite",
            "select *, 'myPlace' as type from myPlaces where name like '" + escapedQuery + "%%'",
            result
        )
        // The service's list becomes the adapter's list itself, and the local matches are appended
        // to it.
        fragment.adapter.items = resultData!!
        fragment.adapter.items.addAll(result)
        // Stations and saved places together, nearest first
        fragment.adapter.items.sortWith { l, r ->
            java.lang.Double.compare(
                DistanceUtil.getDistance(l),
                DistanceUtil.getDistance(r)
            )
        }
        fragment.adapter.notifyDataSetChanged()
    }

    override fun fail() {
        // On failure the list is emptied rather than left showing older results.
        fragment.adapter.items.clear()
        fragment.adapter.notifyDataSetChanged()
    }
}
