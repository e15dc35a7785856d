/*
 * Pages through up to ten saved places from the "myPlaces" store. Each page is a
 * MyPlacesCellFragment that pulls its data back through getItem. The list is reloaded in onCreate,
 * whenever the fragment becomes visible, and in refresh, and each reload is followed by
 * notifyDataSetChanged and refreshIndicator. Every action on the current page first copies its
 * item into the "places" store. It then either opens PlaceMapActivity or builds a "route" intent
 * that is handed to MainActivity's onActivityResult after the drawer closes.
 */
package com.wellaza.grounznewyork.dashboard.myplaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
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

import java.io.Serializable

class MyPlacesFragment : DashboardViewPagerFragment(), OnViewOnMapListener {
	/**
	 * The list is set in onCreate, and getCount reads it, so it must be assigned before the
	 * adapter is queried.
	 */
	private lateinit var items: ArrayList<HashMap<Any, Any>>
	
	companion object {
		val TAG = MyPlacesFragment::class.java.simpleName
		fun newInstance(): MyPlacesFragment {
			return MyPlacesFragment()
		}
	}
	
	override val layoutResource: Int
		get() = R.layout.fragment_my_places
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		items = PlacesStore.getInstance(requireContext(), "myPlaces").all
	}
	
	override fun Initialize(view: View) {
		adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
			override fun getItem(position: Int): Fragment {
				return MyPlacesCellFragment.newInstance(position)
			}
			
			// At most 10 pages are shown
			override fun getCount(): Int {
				// With 14 saved places this returns 10, so the places after the tenth get no page.
				return if (items.isEmpty()) 0 else if (items.size > 10) 10 else items.size
			}
		}
		super.Initialize(view)
	}
	
	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		if (isVisibleToUser) {
			items = PlacesStore.getInstance(requireContext(), "myPlaces").all
			adapter.notifyDataSetChanged()
			refreshIndicator()
		}
	}
	
	override fun clickItem() {
		if (fragmentManager != null) {
			val fm = PlacesPopupDialog.newInstance(getString(R.string.my_place))
			// The dialog gets this fragment as its target, and this class implements the
			// OnViewOnMapListener methods below.
			fm.setTargetFragment(this, 0)
			fm.show(fragmentManager!!, PlacesPopupDialog.getTAG())
		}
	}
	
	override fun ViewOnMap() {
		if (items.isNotEmpty()) {
			// The current page index also indexes items, since page n shows items[n].
			PlacesStore.getInstance(requireActivity(), "places").put(items[pager.currentItem])
			val i = Intent(requireContext(), PlaceMapActivity::class.java)
			i.putExtra("item", items[pager.currentItem])
			startActivityForResult(i, GrounzActivity.REQUEST_PLACE_MAP_ACTIVITY)
			if (activity != null) {
				(activity as GrounzActivity).setStartActivityBackAnimation()
			}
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
	
	private fun setTypeInIntent(name: String) {
		if (items.isNotEmpty()) {
			val hashMap = items[pager.currentItem]
			IdLog.d(TAG, "$hashMap")
			
			PlacesStore.getInstance(requireContext(), "places").put(hashMap)
			val intent = Intent()
			intent.action = "route"
			intent.putExtra("name", name)
			// The type is "place" when the item has a valid place_id and "myPlace" otherwise.
			if (StringUtil.isValidString(MapUtil.getString(hashMap, "place_id"))) {
				intent.putExtra("type", "place")
			} else {
				intent.putExtra("type", "myPlace")
			}
			intent.putExtra("item", hashMap as Serializable)
			
			// The first 500 ms delay comes before the drawer closes. A second 500 ms delay then
			// delivers the route intent to MainActivity as request code 1 with RESULT_OK, as if an
			// activity had returned it.
			UiThreadManager.runOnUiThread(Runnable {
				if (activity != null) {
					(activity as MainActivity).dashboardView.closeDrawer(Gravity.START)
					UiThreadManager.runOnUiThread(Runnable {
						(activity as MainActivity).onActivityResult(
							1,
							Activity.RESULT_OK,
							intent
						)
					}, 500)
				}
			}, 500)
		}
	}
	
	/**
	 * This returns null for an empty list, while a position past the end of a non-empty list
	 * throws IndexOutOfBoundsException.
	 */
	fun getItem(position: Int): HashMap<Any, Any>? {
		var item: HashMap<Any, Any>? = null
		if (items.isNotEmpty()) {
			item = items[position]
		}
		return item
	}
	
	override fun refresh() {
		UiThreadManager.runOnUiThread {
			items = PlacesStore.getInstance(requireContext(), "myPlaces").all
			adapter.notifyDataSetChanged()
			refreshIndicator()
			
			// Posted as a second step so the adapter update lands first. Setting the hint to true
			// makes the visible cell call refreshData with the reloaded list.
			UiThreadManager.runOnUiThread { currentFragment!!.userVisibleHint = true }
		}
	}
}
