/*
 * Shows the bookmarks from the "arrival_info" store as pages of a view pager, with one cell
 * fragment per bookmark and at most ten pages, and opens station detail for the current page on
 * click. The items list is reloaded from the store by onCreate, getSchedule and refreshLocation,
 * and the adapter's count and getItem read it. getSchedule gathers the distinct realtime feed URLs
 * for all bookmarked routes, then fetches them on a worker thread. Back on the UI thread, it stops
 * the parent's refresh-button animation and tells each cell to show realtime data.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.arrival

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.DashboardFragment
import com.wellaza.grounznewyork.dashboard.DashboardViewPagerFragment
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import com.wellaza.grounznewyork.view.GrounzActivity

class BookmarkedArrivalInfoFragment : DashboardViewPagerFragment() {

    /**
     * Bookmark maps are replaced wholesale on each reload, and single entries are changed in
     * place: a "stations" cache is added, and pointx/pointy are filled in from the database.
     */
    private lateinit var items : ArrayList<HashMap<Any, Any>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Being lateinit, items must be assigned before getCount, getItem or clickItem read it, or
        // the read throws.
        items = BookmarkStore.getInstance(requireContext(), "arrival_info").all
    }

    override fun Initialize(view: View) {
        adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Each page is built from its position alone.
                return BookmarkedArrivalInfoCellFragment.newInstance(position)
            }

            // at most 10 pages are shown
            override fun getCount(): Int {
                // For example, 12 bookmarks give 10 pages, 3 give 3 and none gives 0.
                return if (items.isEmpty()) {
                    0
                } else if (items.size > 10) {
                    10
                } else {
                    items.size
                }
            }
        }

        super.Initialize(view)
    }

    override fun clickItem() {
        if (items.isNotEmpty()) {
            // The pager's current page index selects the bookmark directly.
            val bookmark = items[pager.currentItem]
            StationsStore.getInstance(requireActivity()).put(bookmark)

            // Bookmarks without coordinates are passed to queryOnce, and the extras below then
            // read pointx/pointy from that same map.
            if (!bookmark.containsKey("pointx")) {
                // drop the trailing direction letter to get the parent stop id
                var stopId: String = MapUtil.getString(bookmark, "stop_id")
                // For example, "A27S" becomes "A27".
                if (stopId.endsWith("S") || stopId.endsWith("N")) {
                    stopId = stopId.substring(0, stopId.length - 1)
                }

                // stop ids beginning with "140" are looked up as stop "142"
                if (stopId.startsWith("140")) {
                    stopId = "142"
                }

                // Single quotes are doubled so the id stays one SQL string literal.
                val sql: String = String.format("select pointx, pointy from stops where stop_id = '%s'", stopId.replace("'", "''"))
                DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, bookmark)
            }

            val intent = Intent(context, StationDetailActivity::class.java)
            intent.putExtra("pointx", MapUtil.getInt(bookmark, "pointx"))
            intent.putExtra("pointy", MapUtil.getInt(bookmark, "pointy"))
            // The untrimmed stop_id, with its direction letter, is sent here.
            intent.putExtra("select_stop_id", MapUtil.getString(bookmark, "stop_id"))

            startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
        }
    }

    override fun refresh() {
        getSchedule()
    }

    fun refreshLocation() {
        UiThreadManager.runOnUiThread(Runnable {
            items = BookmarkStore.getInstance(requireContext(), "arrival_info").all

            // The adapter is notified before the indicator is refreshed, so the indicator reflects
            // the new page count.
            adapter.notifyDataSetChanged()
            refreshIndicator()

            // The inner post runs after the adapter update; the !! throws if there is no current
            // page.
            UiThreadManager.runOnUiThread(Runnable { currentFragment!!.setUserVisibleHint(true) })
        })
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_bookmarked_arrival_info
    }

    fun getItem(position: Int): HashMap<Any, Any>? {
        // Returns null only when the list is empty; any other out-of-range position throws.
        return if (items.isEmpty())  null else items[position]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loads once the activity exists, and setUserVisibleHint loads again each time this page
        // becomes visible.
        getSchedule()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            refresh()
        }
    }

    fun getSchedule() {
        items = BookmarkStore.getInstance(requireContext(), "arrival_info").all

        adapter.notifyDataSetChanged()
        refreshIndicator()

        val feedList = ArrayList<String>()
        for (bookmark in items) {
            var stationFeedLocations: ArrayList<HashMap<Any, Any>>
            // Same-stop routes are computed once per bookmark map and kept under "stations".
            if (!bookmark.containsKey("stations")) {
                stationFeedLocations = LineUtil.getRouteIdSameStopId(MapUtil.getString(bookmark, "stop_id"))
                bookmark["stations"] = stationFeedLocations
            } else {
                stationFeedLocations = MapUtil.getArrayList(bookmark, "stations")
            }

            for (station in stationFeedLocations) {
                val routeId = MapUtil.getString(station, "route_id")
                // Routes with no valid feed URL are skipped, and the contains check ensures a feed
                // shared by several routes is fetched once.
                if (StringUtil.isValidString(RealTimeConnector.getFeedUrl(routeId))) {
                    val feedUrl: String = RealTimeConnector.getFeedUrl(routeId)

                    if (!feedList.contains(feedUrl)) {
                        feedList.add(feedUrl)
                    }
                }
            }
        }

        if (feedList.isNotEmpty()) {
            // Feeds are fetched one after another off the UI thread.
            ThreadPoolManager.run(Runnable {
                for (feedUrl in feedList) {
                    RealTimeConnector.getGtfsRealTimeToTranslation(feedUrl)
                }

                UiThreadManager.runOnUiThread(Runnable {
                    (parentFragment as DashboardFragment).refreshBtn.animation = null

                    // Every index from 0 to items.size - 1 is cast to a cell fragment and
                    // refreshed.
                    for (index in 0..items.size -1) {
                        (getFragment(index) as BookmarkedArrivalInfoCellFragment).setRealTimeData()
                    }
                })
            })
        } else {
            // The refresh animation is stopped even when there is nothing to fetch.
            UiThreadManager.runOnUiThread(Runnable {
                (parentFragment as DashboardFragment).refreshBtn.animation = null
            })
        }
    }

    companion object {
        val TAG = "BookmarkedArrivalInfoFragment"

        fun newInstance(): BookmarkedArrivalInfoFragment {
            return BookmarkedArrivalInfoFragment()
        }
    }

}
