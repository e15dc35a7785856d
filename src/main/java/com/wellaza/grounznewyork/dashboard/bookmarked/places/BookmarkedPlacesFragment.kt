/*
 * Pages through the bookmarked places held in the "places" BookmarkStore, one
 * BookmarkedPlacesCellFragment per page, and each page pulls its entry back through getItem.
 * onCreate loads items and refresh reloads it. A click opens a PlacesPopupDialog with this
 * fragment as its target. ViewOnMap sends the current place to PlaceMapActivity, while onFrom,
 * onVia and onTo pass it to MainActivity as a "route" intent. Both paths first store the place in
 * the "places" PlacesStore.
 */
package com.wellaza.grounznewyork.dashboard.bookmarked.places

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.DashboardViewPagerFragment
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.places.OnViewOnMapListener
import com.wellaza.grounznewyork.places.PlacesPopupDialog
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.ixlalix.IdLog
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.StringUtil

class BookmarkedPlacesFragment : DashboardViewPagerFragment(), OnViewOnMapListener {
    /**
     * Holds the full bookmark list, which may be longer than the ten pages shown; it is set in
     * onCreate before the adapter ever asks for a count.
     */
    private lateinit var items: ArrayList<HashMap<Any, Any>>

    override val layoutResource get() = R.layout.fragment_bookmarked_places
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        items = BookmarkStore.getInstance(requireContext(),"places").all
    }

    override fun Initialize(view: View) {
        // Built on childFragmentManager, so each page's parentFragment is this fragment, which the
        // page's refreshData casts and relies on.
        adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return BookmarkedPlacesCellFragment.newInstance(position)
            }

            // at most 10 bookmarked places are paged
            override fun getCount()= if (items.isEmpty()) {
                0
            } else if (items.size>10) {
                10
            } else {
                items.size
            }
        }

        super.Initialize(view)
    }


    override fun clickItem()  {
        // Showing the dialog needs the fragment manager, which is null while the fragment is
        // detached.
        if (fragmentManager == null) {
            return
        }
        if (items.isNotEmpty()) {
            val k = getString(R.string.bookmarked_place)
            val f = PlacesPopupDialog.newInstance(k)
            f.setTargetFragment(this, 0)
            f.show(fragmentManager!!, PlacesPopupDialog.getTAG())
        }
    }

    /**
     * The pager index is also the index into items, because the pages map one to one onto the
     * first ten entries.
     */
    override fun ViewOnMap() {
        val store = PlacesStore.getInstance(requireActivity(), "places")
        store.put(items[pager.currentItem])
        val intent = Intent(context, PlaceMapActivity::class.java)
        intent.putExtra("item", items[pager.currentItem])
        startActivityForResult(intent, GrounzActivity.REQUEST_PLACE_MAP_ACTIVITY)
        if (activity != null) {
            (activity as GrounzActivity).setStartActivityBackAnimation()
        }
    }

    override fun onFrom() {
        setTypeInIntent("from")
    }

    override fun onVia() {
        setTypeInIntent("via")
    }

    override fun onTo() {
        setTypeInIntent("to")
    }

    /**
     * name is the route role, one of "from", "via" or "to"; type is "place" when the item has a
     * valid place_id and "myPlace" otherwise.
     */
    private fun setTypeInIntent(name: String) {
        // With no bookmarks there is no current place, so nothing is sent.
        if (items.isNotEmpty()) {
            val item : HashMap<Any,Any> = items[pager.currentItem]
            IdLog.d(TAG, "" + item)
            PlacesStore.getInstance(requireContext(), "places").put(item)
            val intent = Intent()
            intent.action = "route"
            intent.putExtra("name", name)
            if (StringUtil.isValidString(MapUtil.getString(item, "place_id"))) {
                intent.putExtra("type", "place")
            } else {
                intent.putExtra("type", "myPlace")
            }
            intent.putExtra("item", item)
            // The intent is delivered by calling MainActivity.onActivityResult directly with code
            // 5 and RESULT_OK after the drawer is closed, not by starting an activity.
            if (activity != null) {
                (activity as MainActivity).getDashboardView().closeDrawer(Gravity.START, false)
                (activity as MainActivity).onActivityResult(5, Activity.RESULT_OK, intent)
            }
        }
    }

    /**
     * Returns null only for an empty list, which makes the page blank its texts.
     */
    fun getItem(position: Int): HashMap<Any, Any>? {
        var item: HashMap<Any, Any>? =null
        if (items.isNotEmpty()) {
            item = items[position]
        }
        return item
    }



    /**
     * Reloads the list, makes the adapter recount its pages, updates the indicator, then tells
     * currentFragment it is visible so that page redraws from the new list.
     */
    override fun refresh()  {
        UiThreadManager.runOnUiThread {
            items = BookmarkStore.getInstance(requireContext(), "places").all
            adapter.notifyDataSetChanged()
            refreshIndicator()
            UiThreadManager.runOnUiThread { currentFragment!!.setUserVisibleHint(true) }
        }
    }

    companion object {
        val TAG = "BookmarkedPlacesFragment"
        fun newInstance(): BookmarkedPlacesFragment {
            return BookmarkedPlacesFragment()
        }
    }

}
