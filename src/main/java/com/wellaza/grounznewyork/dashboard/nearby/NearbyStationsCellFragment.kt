/*
 * Shows one nearby station on a pager page, looked up by the "position" argument in the list held
 * by the parent NearbyStationsFragment. When that station map lacks cross streets or coordinates,
 * the stops table is queried for its stop_id first. Then name, cross streets, line marks and
 * distance are written into the views. The page refreshes when its view is set up and again each
 * time it becomes visible, so it picks up the parent's list even if the list arrived after the
 * page was built.
 */
package com.wellaza.grounznewyork.dashboard.nearby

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

class NearbyStationsCellFragment : GrounzFragment() {
    private var lineMarks: LinearLayout? = null
    private var stationName: TextView? = null
    private var crossStreets: TextView? = null
    private var distance: TextView? = null

    override val layoutResource: Int
        get() = R.layout.fragment_nearby_stations_cell

    /**
     * Caches the four views before the first refresh, because refreshData writes into them.
     */
    override fun Initialize(view: View) {
        this.stationName = view.findViewById(R.id.stop_name)
        this.crossStreets = view.findViewById(R.id.sub_name)
        this.lineMarks = view.findViewById(R.id.LineMarks)
        this.distance = view.findViewById(R.id.distance)
        this.refreshData()
    }

    /**
     * This can fire before Initialize has run, so refreshData checks each view for null rather
     * than assuming it exists.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            this.refreshData()
        }
    }

    /**
     * Only works when the parent is a NearbyStationsFragment. Any other parent type makes the cast
     * throw.
     */
    fun refreshData() {
        if (parentFragment == null) {
            return
        }
        val parent = parentFragment as NearbyStationsFragment
        // Returns early while the parent's list is still empty, because getItem then gives null.
        val item = parent.getItem(arguments!!.getInt("position")) ?: return
        // The nearby query in the parent selects every stops column. This lookup fills in the
        // columns only for maps that arrived without them.
        if (!item.containsKey("cross_streets") || !item.containsKey("stop_lat")) {
            val sql = String.format(
                "select * from stops where stop_id = '%s'", MapUtil.getString(
                    item, "stop_id"
                )
            )
            // The item map is passed in the same slot that query() uses for its result list
            // elsewhere.
            DatabaseUtil.getInstance().queryOnce(
                GrounzNewYork.NEWYORK_DB, sql, item
            )
        }

        if (this.stationName != null) {
            this.stationName!!.text = MapUtil.getString(item, "stop_name")
        }
        if (this.crossStreets != null) {
            this.crossStreets!!.text = MapUtil.getString(item, "cross_streets")
        }
        if (this.lineMarks != null) {
            LineUtil.setLineMarks(requireContext(), this.lineMarks!!, item)
        }
        if (this.distance != null) {
            this.distance!!.text = getDistance(
                MapUtil.getdouble(item, "stop_lat"), MapUtil.getdouble(
                    item, "stop_lon"
                )
            )
        }
    }

    companion object {
        val TAG: String = "NearbyStationsCellFragment"

        /**
         * Stores only the list position in the arguments. The station data itself is read from the
         * parent at refresh time.
         */
        fun newInstance(position: Int): NearbyStationsCellFragment {
            val bundle: Bundle = Bundle()
            bundle.putInt("position", position)
            val fragment: NearbyStationsCellFragment = NearbyStationsCellFragment()
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
