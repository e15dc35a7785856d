/*
 * Shows one bookmarked route on a dashboard page: the from, via and to names of the bookmark at
 * its page position in the parent fragment's list. Only the parent holds the list, so the cell
 * re-reads it each time its views are made and each time it becomes the visible page. The via line
 * is hidden when the route has no via stop.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.routes

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.ixlalix.util.StringUtil

/**
 * One page of the bookmarked-routes pager; it shows from, via and to of the bookmark at its
 * "position" argument, read from the parent fragment's list.
 */
class BookmarkedRoutesCellFragment : GrounzFragment() {

    private var from: TextView? = null
    private var via: TextView? = null
    private var to: TextView? = null

    override val layoutResource get() = R.layout.fragment_bookmarked_routes_cell
    override fun Initialize(view: View) {
        from = view.findViewById(R.id.from)
        via = view.findViewById(R.id.via)
        to = view.findViewById(R.id.to)
        refreshData()
    }

    /**
     * The parent calls this with true after reloading its list, so the visible page shows fresh
     * data.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            refreshData()
        }
    }

    companion object {
        val TAG = "BookmarkedRoutesCellFragment"
        fun newInstance(position: Int): BookmarkedRoutesCellFragment {
            val b = Bundle()
            b.putInt("position", position)
            val f = BookmarkedRoutesCellFragment()
            f.arguments = b
            return f
        }
    }

    fun refreshData() {
        // Outside a BookmarkedRoutesFragment parent, nothing is shown.
        val p = parentFragment as? BookmarkedRoutesFragment ?: return
        val item = p.getItem(arguments!!.getInt("position"))
        // Before Initialize has run, the views do not exist yet, and there is nothing to update.
        if (from == null || via == null || to == null) {
            return
        }
        // The parent gives null when its list is empty, and the fields are then blanked.
        if (item == null) {
            from!!.text = ""
            via!!.text = ""
            to!!.text = ""
            return
        }
        from!!.text = getString(R.string.from_string, MapUtil.getString(item, "from_stop_name"))
        val viaName = MapUtil.getString(item, "via_stop_name")
        // A route without a via stop is stored with an empty via_stop_name; its line is hidden.
        via!!.visibility = if (StringUtil.isValidString(viaName)) View.VISIBLE else View.GONE
        // The text is set even when the line is hidden.
        via!!.text = getString(R.string.via_string, viaName)
        to!!.text = getString(R.string.to_string, MapUtil.getString(item, "to_stop_name"))
    }
}
