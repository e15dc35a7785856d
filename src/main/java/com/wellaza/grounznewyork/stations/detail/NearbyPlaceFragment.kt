/*
 * Shows the places around one station in a list: stored places first, then places fetched for the
 * station's stop and typed "nearby", with a tap opening a map. Initialize reads the items argument
 * that newInstance packs, builds the adapter, and adds a scroll listener that passes the running
 * scroll total to the host StationDetailActivity's header. The fragment is its own item listener,
 * so the adapter's clicks and distance requests reach click and distance. When the map screen
 * returns OK for request code 5, the host activity passes that result on and closes.
 */
package com.wellaza.grounznewyork.stations.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment

import java.io.Serializable
import java.util.Locale

class NearbyPlaceFragment : GrounzFragment(), OnItemEventListener {

    private lateinit var adapter: NearbyPlaceAdapter


    override val layoutResource: Int = R.layout.fragment_station_detail_nearby_place

    override fun Initialize(view: View) {

        // The first entry must carry stop_lat and stop_lon as Float plus a stop_id, because the
        // head of this list is read below.
        val items: ArrayList<HashMap<Any, Any>> =
                arguments!!.getSerializable("items") as ArrayList<HashMap<Any, Any>>

        recyclerView = view.findViewById(R.id.list)
        adapter = NearbyPlaceAdapter(requireContext(), items, this)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // scrollY moves opposite to dy: a 30 px scroll down (dy 30) lowers it by 30, so a
                // header placed by it slides up with the content.
                scrollY -= dy

                // At the very top the total is reset to 0, so drift from summing many small deltas
                // cannot leave the header misplaced.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    scrollY = 0
                }

                // The header follows the list only when no stop is being picked
                if (activity != null && activity!!.intent != null && activity!!.intent.extras != null && !activity!!.intent.extras!!.containsKey("select_stop_id")) {
                    (activity as StationDetailActivity).setHeaderY(scrollY)
                }

            }

        })

        val item = items.first()

        val stop_lat = item["stop_lat"] as Float
        val stop_lon = item["stop_lon"] as Float

        // Stored places near these coordinates fill the list at once; the network reply below is
        // appended after them rather than replacing them.
        adapter.items = PlacesStore.getInstance(requireContext(), "myPlaces").getStationNearbyPlaces(stop_lat, stop_lon)

        // The lookup uses the stop id, the coordinates and the device language code, such as "en".
        NearbyPlaceService.places(requireContext(), MapUtil.getString(item, "stop_id"), stop_lat, stop_lon, Locale.getDefault().language, object : ConnectionUtil.OnServiceListener {
            override fun success(rtn: HashMap<Any, Any>?) {

                // A reply with no "places" key, or with an empty list, adds nothing but still
                // refreshes the list.
                if (rtn!!.containsKey("places")) {
                    val items: ArrayList<HashMap<Any, Any>> = rtn["places"] as ArrayList<HashMap<Any, Any>>
                    if (items.isNotEmpty()) {
                        // Each fetched place gets type "nearby", which sets it apart from the
                        // stored entries already in the list.
                        items.forEach { place ->
                            place["type"] = "nearby"
                        }
                        adapter.addAll(items)
                    }
                }

                adapter.notifyDataSetChanged()
            }

            override fun fail() {

            }
        })

    }

    override fun delete(item: HashMap<Any, Any>, position: Int) {

    }

    override fun click(item: HashMap<Any, Any>, position: Int) {

        // The tapped place is saved to the "places" store before the map opens.
        PlacesStore.getInstance(requireActivity(), "places").put(item)

        val intent = Intent(context, PlaceMapActivity::class.java)
        intent.putExtra("item", item as Serializable)
        // The whole current list goes along under "nearby", not just the tapped item.
        intent.putExtra("nearby", adapter.items as Serializable)
        startActivityForResult(intent, GrounzActivity.REQUEST_PLACE_MAP_ACTIVITY)
        if (activity != null) {
            (activity as GrounzActivity).setStartActivityBackAnimation()
        }
    }

    override fun refresh() {

    }

    override fun addVia(): Boolean {
        return false
    }

    override fun deleteAll() {

    }

    override fun distance(item: HashMap<Any, Any>): String {
        // Without a known device location, or without a "lat" on the item, the row gets an empty
        // string instead of a distance.
        return if (MainActivity.myLocation == null || !item.containsKey("lat")) {
            ""
        } else DistanceUtil.getDistanceString(requireContext(), DistanceUtil.getDistance(item))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request code 5 is forwarded; any other code or a cancel leaves the
        // detail screen open.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && activity != null) {
            activity!!.setResult(Activity.RESULT_OK, data)
            activity!!.finish()
        }
    }

    companion object {
        val TAG: String = NearbyPlaceFragment::class.java.simpleName
        /**
         * Packs the list under "items", the key that Initialize reads back.
         */
        fun newInstance(items: ArrayList<HashMap<Any, Any>>): NearbyPlaceFragment {
            val args = Bundle()
            args.putSerializable("items", items)
            val fragment = NearbyPlaceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
