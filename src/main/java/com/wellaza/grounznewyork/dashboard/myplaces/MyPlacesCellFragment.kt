/*
 * Shows one saved place as a pager page by fetching that place's map from the parent
 * MyPlacesFragment by position, then filling in the name, a shortened address and the distance.
 * newInstance stores the position in the fragment arguments. Initialize binds the views and fills
 * them once, and the page fills them again each time it becomes visible.
 */
package com.wellaza.grounznewyork.dashboard.myplaces

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.LocationUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzFragment

class MyPlacesCellFragment : GrounzFragment() {
	
	private var name: TextView? = null
	private var address: TextView? = null
	private var distance: TextView? = null
	
	companion object {
		val TAG: String = MyPlacesCellFragment::class.java.simpleName
		/**
		 * The position goes into the arguments rather than a field because refreshData reads it
		 * back from there.
		 */
		fun newInstance(position: Int): MyPlacesCellFragment {
			val bundle = Bundle()
			bundle.putInt("position", position)
			val fragment = MyPlacesCellFragment()
			fragment.arguments = bundle
			return fragment
		}
	}
	
	override val layoutResource: Int get() {
		return R.layout.fragment_my_places_cell
	}
	
	override fun Initialize(view: View) {
		
		name = view.findViewById(R.id.name)
		address = view.findViewById(R.id.address)
		distance = view.findViewById(R.id.distance)
		refreshData()
	}
	
	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		if (isVisibleToUser) {
			refreshData()
		}
	}
	
	fun refreshData() {
		// The cast assumes the host is a MyPlacesFragment. Each view is null-checked because
		// setUserVisibleHint can call this before Initialize has bound the views.
		if (parentFragment != null) {
			val parent = parentFragment as MyPlacesFragment
			val args = arguments!!
			// item is null when the parent's list is empty, and that null is passed straight to
			// MapUtil.
			val item: HashMap<Any, Any>? = parent.getItem(args.getInt("position"))
			if (name != null) {
				name!!.text = MapUtil.getString(item, "name")
			}
			if (address != null) {
				address!!.text = LocationUtil.cutAddress(MapUtil.getString(item, "address"))
			}
			if (distance != null) {
				distance!!.text = getDistance(
					MapUtil.getdouble(item, "lat"),
					MapUtil.getdouble(item, "lon")
				)
			}
		}
	}
}
