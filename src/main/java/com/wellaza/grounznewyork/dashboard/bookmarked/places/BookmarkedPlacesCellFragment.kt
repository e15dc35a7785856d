/*
 * Shows one bookmarked place as a pager page: its name, shortened address and a distance text, all
 * read from the parent BookmarkedPlacesFragment's list at the "position" argument. Initialize
 * binds the three text views and fills them at once. setUserVisibleHint fills them again whenever
 * the page becomes visible, which is how the parent's refresh reaches an already created page.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.places

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.LocationUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzFragment

class BookmarkedPlacesCellFragment : GrounzFragment() {

    private var name: TextView? = null
    private var address: TextView? = null
    private var distance: TextView? = null

    override val layoutResource get() = R.layout.fragment_bookmarked_places_cell
    override fun Initialize(view: View) {
        name = view.findViewById(R.id.name)
        address = view.findViewById(R.id.address)
        distance = view.findViewById(R.id.distance)
        refreshData()
    }

    /**
     * The parent's refresh calls this with true on the current page so that it re-reads the
     * reloaded list.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            refreshData()
        }
    }

    companion object {
        val TAG = "BookmarkedPlacesCellFragment"
        /**
         * refreshData reads "position" with !!, so pages must be built here and not through the
         * constructor.
         */
        fun newInstance(position: Int): BookmarkedPlacesCellFragment {
            val b = Bundle()
            b.putInt("position", position)
            val f = BookmarkedPlacesCellFragment()
            f.arguments = b
            return f
        }
    }

    fun refreshData() {
        // Before the page is attached there is no parent, and the views are left untouched.
        if (parentFragment == null) {
            return
        }
        val p = parentFragment as BookmarkedPlacesFragment
        val index = arguments!!.getInt("position")
        val item: HashMap<Any, Any>? = p.getItem(index)
        // getItem returns null only when the parent's list is empty; the texts are then blanked so
        // that no stale place stays on screen.
        if (item == null) {
            // The views stay null until Initialize runs, so every write is guarded.
            if (name != null) {
                name!!.text = ""
            }
            if (address != null) {
                address!!.text = ""
            }
            if (distance != null) {
                distance!!.text = ""
            }
        } else {
            if (name != null) {
                name!!.text = MapUtil.getString(item, "name")
            }
            if (address != null) {
                address!!.text = LocationUtil.cutAddress(MapUtil.getString(item, "address"))
            }
            if (distance != null) {
                distance!!.text = getDistance(MapUtil.getdouble(item, "lat"), MapUtil.getdouble(item, "lon"))
            }
        }
    }
}
