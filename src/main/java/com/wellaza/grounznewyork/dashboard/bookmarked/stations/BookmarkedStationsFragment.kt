/*
 * Lists up to ten bookmarked stops from the "stops" bookmark store as pages of
 * BookmarkedStationsCellFragment, each of which pulls its stop map back through getItem by
 * position. Tapping an item opens StationPopupOptionDialog with this fragment as target, and the
 * OnStationDetailListener callbacks then act on the stop shown on the current page. Detail view
 * starts StationDetailActivity, while map and route choices are handed to the parent fragment as
 * an Intent through its onActivityResult. The list is reloaded in onCreate and on every onResume
 * through refresh.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.stations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentStatePagerAdapter
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.DashboardViewPagerFragment
import com.wellaza.grounznewyork.routes.custom.OnStationDetailListener
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.ixlalix.IdLog
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import java.util.Locale

class BookmarkedStationsFragment : DashboardViewPagerFragment(), OnStationDetailListener {
    override val layoutResource: Int
            = R.layout.fragment_bookmarked_stations

    /**
     * Page index and list index match, since cells are created with their adapter position, so
     * pager.currentItem can index this list directly.
     */
    private lateinit var items: ArrayList<HashMap<Any, Any>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        items = BookmarkStore.getInstance(requireContext(), "stops").all
    }

    override fun Initialize(view: View) {
        adapter= object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int) = BookmarkedStationsCellFragment.newInstance(position)

            // At most 10 bookmarked stations are shown
            override fun getCount(): Int = when {
                items.isEmpty() -> 0
                items.size <= 10 -> items.size
                else -> 10
            }
        }

        super.Initialize(view)
    }

    /**
     * Returns null only when there are no bookmarks, in which case a cell leaves its views
     * untouched.
     */
    fun getItem(position: Int): HashMap<Any, Any>? {
        return when {
            items.isEmpty() -> null
            else -> items.get(position)
        }
    }

    override fun onResume() {
        super.onResume()

        refresh()
    }

    override fun clickItem() {
        fragmentManager?.let {
            StationPopupOptionDialog.newInstance(getString(R.string.bookmarked_station)).let { dialog ->
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager!!, StationPopupOptionDialog.TAG)
            }
        }
    }

    override fun ViewStationDetail() {
        if(!items.isEmpty()) {
            val item = items.get(pager.currentItem)

            StationsStore.getInstance(requireActivity()).put(item)

            val subwayLines = arrayListOf<HashMap<Any, Any>>()
            // Collects every stop row with location_type 1 at the bookmark's pointx and pointy
            // into subwayLines, which the detail activity receives as its items extra.
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, String.format(Locale.getDefault(), "select *, 'stop' as type from stops where location_type = 1 and pointx = %s and pointy = %s", item["pointx"], item["pointy"]), subwayLines)

            startActivityForResult(Intent(context, StationDetailActivity::class.java).putExtra("items", subwayLines), 0)
        }
    }

    override fun ShowOnMap() {
        if(activity != null) {
            parentFragment?.let {
                if(!items.isEmpty()){
                    // The current stop is sent as a one-element list under the items extra.
                    ArrayList<HashMap<Any, Any>>().apply {
                        add(items.get(pager.currentItem))
                    }.let { item ->
                        val intent = Intent().apply {
                            action = "subway_map"
                            putExtra("items", item)
                        }

                        parentFragment!!.onActivityResult(0, Activity.RESULT_OK, intent)
                    }
                }
            }
        }
    }

    /**
     * The three route choices differ only in the name extra: from, via or to.
     */
    override fun onFrom() = setTypeInIntent("from")

    override fun onVia() = setTypeInIntent("via")

    override fun onTo() = setTypeInIntent("to")

    /**
     * Saves the current stop to StationsStore, then passes it to the parent as a route action with
     * type stop; nothing happens without a parent or without bookmarks.
     */
    private fun setTypeInIntent(name: String) {
        if(parentFragment != null) {
            if(!items.isEmpty()) {
                val item = items.get(pager.currentItem)

                IdLog.d(TAG, "$item")

                StationsStore.getInstance(requireContext()).put(item)

                val intent = Intent().apply {
                    action = "route"
                    putExtra("name", name)
                    putExtra("type", "stop")
                    putExtra("item", item)
                }

                parentFragment!!.onActivityResult(0, Activity.RESULT_OK, intent)
            }
        }
    }

    override fun refresh() {
        // Reloading and notifying the adapter on the UI thread keeps getCount in step with the
        // list; the nested call then marks the current page visible so that its data is rebound.
        UiThreadManager.runOnUiThread {
            items= BookmarkStore.getInstance(requireContext(), "stops").all

            adapter.notifyDataSetChanged()

            refreshIndicator()

            UiThreadManager.runOnUiThread { currentFragment!!.setUserVisibleHint(true) }
        }
    }

    companion object {
        val TAG = "BookmarkedStationsFragment"

        fun newInstance() = BookmarkedStationsFragment()
    }
}
