/*
 * Shows one bookmarked stop inside the bookmarks pager. It reads its pager position from the
 * arguments, asks the parent BookmarkedStationsFragment for the stop map at that position, fills
 * in missing details from the stops table, and binds the name, cross streets, line marks and
 * distance to the views. The binding runs once when the view is initialized and again each time
 * the page is made visible.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.stations

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.ixlalix.util.DatabaseUtil

class BookmarkedStationsCellFragment : GrounzFragment() {
    private var stationName: TextView? = null

    private var crossStreets: TextView? = null

    private var lineMarks: LinearLayout? = null

    private var distance: TextView? = null

    /**
     * Views are looked up before refreshData so that its null-safe lets find them bound; the
     * fields stay null until this runs.
     */
    override fun Initialize(view: View) {
        stationName = view.findViewById(R.id.stop_name)
        crossStreets = view.findViewById(R.id.sub_name)
        lineMarks = view.findViewById(R.id.LineMarks)
        distance = view.findViewById(R.id.distance)

        refreshData()
    }

    /**
     * The parent's refresh calls this with true, so every refresh there rebinds the current page
     * here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if(isVisibleToUser) {
            refreshData()
        }
    }

    fun refreshData() {
        parentFragment?.let { parent ->
            (parent as BookmarkedStationsFragment).let { frag ->
                frag.getItem(arguments!!.getInt("position"))?.let { item ->
                    // Load the missing station details from the database into the item
                    if(!(item.containsKey("cross_streets") && item.containsKey("stop_lat")))
                        // The query runs only when cross_streets or stop_lat is absent, and its
                        // row is written into the same map, so later refreshes skip it. Quotes in
                        // stop_id are doubled to keep the SQL literal intact, e.g. O'Hare becomes
                        // O''Hare.
                        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, String.format("select * from stops where stop_id = '%s'", MapUtil.getString(item, "stop_id")?.replace("'", "''")), item)

                    stationName?.let { it.text = MapUtil.getString(item, "stop_name") }
                    crossStreets?.let { it.text = MapUtil.getString(item, "cross_streets") }
                    lineMarks?.let { LineUtil.setLineMarks(requireContext(), it, item) }
                    distance?.let { it.text = getDistance(MapUtil.getdouble(item,"stop_lat"), MapUtil.getdouble(item,"stop_lon")) }
                }
            }

        }
    }

    override val layoutResource get()= R.layout.fragment_bookmarked_stations_cell

    companion object {
        val TAG = "BookmarkedStationsCellFragment"

        fun newInstance(position: Int): BookmarkedStationsCellFragment {
            return BookmarkedStationsCellFragment()
                    .apply { arguments= Bundle().apply { putInt("position",position) } }
        }
    }
}
