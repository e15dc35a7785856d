/*
 * Pages the dashboard's bookmarked routes, up to 10, each page a BookmarkedRoutesCellFragment that
 * reads its route back through getItem. The list is loaded from the "routes" bookmark store in
 * onCreate, before Initialize builds the adapter, and refresh reloads it. A click on the current
 * page stores that route in RoutesStore and opens its route list.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.routes

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.DashboardViewPagerFragment
import com.wellaza.grounznewyork.routes.RoutesStore
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.view.GrounzActivity
import com.ixlalix.common.UiThreadManager

/**
 * Pages the bookmarked routes; a click opens the route list of the current one.
 */
class BookmarkedRoutesFragment : DashboardViewPagerFragment() {
    private lateinit var items: ArrayList<HashMap<Any, Any>>

    override val layoutResource get() = R.layout.fragment_bookmarked_routes
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading the list here makes it ready before Initialize, and therefore getCount, first
        // uses it.
        items = BookmarkStore.getInstance(requireContext(), "routes").all
    }

    override fun Initialize(view: View) {
        adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return BookmarkedRoutesCellFragment.newInstance(position)
            }

            // at most 10 bookmarked routes are paged
            override fun getCount() = if (items.isEmpty()) {
                0
            } else if (items.size > 10) {
                10
            } else {
                items.size
            }
        }

        super.Initialize(view)
    }

    override fun clickItem() {
        if (items.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val item = items[pager.currentItem] as HashMap<Any, Any>
            // The route is put in RoutesStore, which holds the routes tab's recent list, before
            // its list screen opens.
            RoutesStore.getInstance(requireContext()).put(item)
            val intent = Intent(context, RoutesListActivity::class.java)
            intent.putExtra("item", item)
            startActivity(intent)
            if (activity != null) {
                (activity as GrounzActivity).setStartActivityBackAnimation()
            }
        }
    }

    fun getItem(position: Int): HashMap<Any, Any>? {
        // Pages only ask for positions below getCount, which never exceeds the list size.
        return if (items.isEmpty()) null else items[position]
    }

    override fun refresh() {
        UiThreadManager.runOnUiThread {
            items = BookmarkStore.getInstance(requireContext(), "routes").all
            // FragmentStatePagerAdapter keeps cells that already exist, so they must be told to
            // re-read their route.
            adapter.notifyDataSetChanged()
            refreshIndicator()
            // The nested post runs after the pager has handled the change, and only then marks the
            // current cell visible so it reloads its route.
            UiThreadManager.runOnUiThread { currentFragment?.setUserVisibleHint(true) }
        }
    }

    companion object {
        val TAG = "BookmarkedRoutesFragment"
        fun newInstance(): BookmarkedRoutesFragment {
            return BookmarkedRoutesFragment()
        }
    }
}
