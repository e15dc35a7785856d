/*
 * Shows two station lists through one BookmarkAdapter: stations saved in StationsStore (the
 * recents tab) and stops within a box around MainActivity.myLocation (the nearby tab). The recents
 * button's isSelected flag records which tab is active, and every rebind (tab taps,
 * setUserVisibleHint, refresh, row deletion) reads it to choose between the store list and
 * nearbyStations. getNearby queries the database on a ThreadPoolManager thread, sorts by distance
 * and hands the list back on the UI thread. Tapping a row stores selectedItem and opens
 * StationPopupOptionDialog targeted at this fragment. The dialog's callbacks use selectedItem to
 * send intents straight to MainActivity.onActivityResult or to start StationDetailActivity.
 */
package com.wellaza.grounznewyork.stations

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils

import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkAdapter
import com.wellaza.grounznewyork.routes.custom.OnStationDetailListener
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.search.SearchActivity
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil

import java.io.Serializable
import java.util.Locale
import com.wellaza.grounznewyork.view.GrounzActivity

class StationsFragment : GrounzFragment(), View.OnClickListener, OnItemEventListener,
    OnStationDetailListener {
    val TAG = javaClass.simpleName
    /**
     * Assigned only in Initialize, which is why onConfigurationChanged checks isInitialized before
     * positioning it.
     */
    private lateinit var cursor: View
    /**
     * One list instance kept for the fragment's lifetime. getNearby clears and refills it in
     * place, so an adapter already pointing at it shows the new rows after notifyDataSetChanged.
     * It stays empty until the first query that returns rows.
     */
    private val nearbyStations = ArrayList<HashMap<Any, Any>>()
    private var adapter: BookmarkAdapter? = null
    override val layoutResource = R.layout.fragment_stations
    /**
     * Set by click and cleared only by setTypeInIntent; ViewStationDetail and ShowOnMap read it
     * but leave it set.
     */
    private var selectedItem: HashMap<Any, Any>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The returned store is not used here; the call only obtains the instance with this
        // context before Initialize reads its contents.
        StationsStore.getInstance(requireContext())
    }

    override fun Initialize(rootView: View) {
        setTouchDragToClose(rootView) {}
        cursor = rootView.findViewById(R.id.cursor)
        val searchButton = rootView.findViewById<FadeOutImageButton>(R.id.search_button)
        searchButton.setImageDrawable(
            SVGUtil.setSelectorForClick(
                requireContext(),
                R.raw.search_icon,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )
        searchButton.setOnClickListener(this)
        // Shared by the two tab icons and the refresh icon, so those three buttons change colour
        // the same way when pressed.
        val pressedStyle = SVGStyle("#FFCC96", 1f)
        val releaseStyle = SVGStyle("#FFFFFF", 1f)
        val tab1 = requireView().findViewById<FadeOutButton>(R.id.recents_button)
        tab1.setCompoundDrawables(
            null, SVGUtil.setSelectorForClick(
                requireContext(),
                R.raw.stations_icon,
                pressedStyle,
                releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
            ), null, null
        )
        val tab2 = requireView().findViewById<FadeOutButton>(R.id.nearby_button)
        tab2.setCompoundDrawables(
            null, SVGUtil.setSelectorForClick(
                requireContext(),
                R.raw.middle_nearby,
                pressedStyle,
                releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
            ), null, null
        )
        val refreshButton = requireView().findViewById<FadeOutImageButton>(R.id.refresh_button)
        refreshButton.setImageDrawable(
            SVGUtil.setSelectorForClick(
                requireContext(),
                R.raw.middle_refresh,
                pressedStyle,
                releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
            )
        )
        requireView().findViewById<FadeOutButton>(R.id.recents_button).setOnClickListener(this)
        requireView().findViewById<FadeOutButton>(R.id.nearby_button).setOnClickListener(this)
        requireView().findViewById<FadeOutImageButton>(R.id.refresh_button).setOnClickListener(this)
        // The recents tab starts selected, which matches the store contents loaded into the
        // adapter two lines below.
        requireView().findViewById<FadeOutButton>(R.id.recents_button).isSelected = true
        adapter = BookmarkAdapter(requireContext(), this)
        adapter!!.items = StationsStore.getInstance(requireContext()).all
        rootView.findViewById<GrounzRecyclerView>(R.id.list).adapter = adapter
    }

    /**
     * Every result, including the search result from request code 3, is passed to the host; the
     * cast throws if the host is not a MainActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (activity != null)
            (activity as MainActivity).onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_button -> {
                startActivityForResult(Intent(context, SearchActivity::class.java), 3)
            }
            R.id.nearby_button -> {
                // The tapped tab goes first and the other tab second to setSelected, which is the
                // order used for both tabs.
                val selected = arrayOf<View>(v, requireView().findViewById(R.id.recents_button))
                setSelected(*selected)
                setCursorPositionX(v)
                // The adapter receives the nearbyStations list itself, so a later getNearby refill
                // appears without another assignment. isDeleteAll is false here and true only for
                // the recents tab.
                adapter!!.items = nearbyStations
                adapter!!.isDeleteAll = false
                adapter?.notifyDataSetChanged()
            }
            R.id.recents_button -> {
                val selected = arrayOf<View>(v, requireView().findViewById(R.id.nearby_button))
                setSelected(*selected)
                setCursorPositionX(v)
                adapter!!.items = StationsStore.getInstance(requireActivity()).all
                adapter!!.isDeleteAll = true
                adapter?.notifyDataSetChanged()
            }
            R.id.refresh_button -> {
                getNearby()
            }
            else -> {
            }
        }
    }

    /**
     * Store contents can change while the page is hidden (ViewStationDetail adds to it), so the
     * active tab's list is rebound whenever the page becomes visible. The adapter null check skips
     * this before Initialize has run.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (adapter != null) {
                var list: ArrayList<HashMap<Any, Any>>
                list = if (requireView().findViewById<FadeOutButton>(R.id.recents_button).isSelected) {
                    StationsStore.getInstance(requireActivity()).all
                } else {
                    nearbyStations
                }
                adapter?.items = list
                adapter?.notifyDataSetChanged()
                val view = if (requireView().findViewById<FadeOutButton>(R.id.recents_button).isSelected)
                    requireView().findViewById<FadeOutButton>(R.id.recents_button)
                else
                    requireView().findViewById<FadeOutButton>(R.id.nearby_button)
                setCursorPositionX(view)
            }
        }
    }

    fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Posting defers the work until the cursor has been measured, so its width is not zero.
     * Example: a tab at x=200 with width 100 has center 250; with a cursor 40 wide, cursor.x
     * becomes 230.
     */
    private fun setCursorPositionX(v: View) {
        cursor.post {
            val centerX = v.x + (v.width / 2)
            cursor.x = centerX - (cursor.width / 2)
            cursor.postInvalidate()
            cursor.requestLayout()
        }
    }

    fun getNearby() {
        // Without a known location, nothing is queried and the spinner is not started.
        if (MainActivity.myLocation != null) {
            startRefreshAnim()
            // The query, distance work and sort run off the UI thread; only the list swap is
            // posted back.
            ThreadPoolManager.run {
                val newStationList = ArrayList<HashMap<Any, Any>>()
                val myLocation = MainActivity.myLocation!!
                val lat = myLocation.latitude.toFloat()
                val lon = myLocation.longitude.toFloat()
                // bounding box around the current location
                val query =
                    String.format(
                        Locale.US,
                        "select *, 'stop' as type from stops where location_type = 1 and stop_lat between %f and %f and stop_lon between %f and %f",
                        lat - 0.013488520868122578, lat + 0.013488520868122578,
                        lon - 0.017585977911949158, lon + 0.017585977911949158
                    )
                DatabaseUtil.getInstance().query("newyork.db", query, newStationList)
                // With no rows, nearbyStations keeps its previous contents and the adapter is left
                // as it was.
                if (newStationList.isNotEmpty()) {
                    for (station in newStationList) {
                        // The casts expect the query helper to return these columns as Float; any
                        // other type throws ClassCastException on this thread.
                        val stationLatitude = station["stop_lat"] as Float
                        val stationLongitude = station["stop_lon"] as Float
                        // Copying the current location and overwriting only latitude and longitude
                        // gives distanceTo a comparable Location; the result is in meters.
                        val stationLocation = Location(myLocation)
                        stationLocation.latitude = stationLatitude.toDouble()
                        stationLocation.longitude = stationLongitude.toDouble()
                        val distance = myLocation.distanceTo(stationLocation)
                        station["distance"] = distance
                    }
                    // Ascending distance, so the nearest station is listed first.
                    newStationList.sortWith(Comparator { item1, item2 ->
                        val distance1 = item1["distance"] as Float
                        val distance2 = item2["distance"] as Float
                        distance1.compareTo(distance2)
                    })
                    // The shared list is changed only on the UI thread, where the adapter reads
                    // it. If the recents tab is active, the new rows wait until the nearby tab is
                    // tapped.
                    UiThreadManager.runOnUiThread {
                        nearbyStations.clear()
                        nearbyStations.addAll(newStationList)
                        if (requireView().findViewById<FadeOutButton>(R.id.nearby_button).isSelected) {
                            adapter!!.items = nearbyStations
                            adapter!!.notifyDataSetChanged()
                        }
                    }
                }
                // This runs whether or not rows were found. It can be called from this background
                // thread because stopRefreshAnim posts its own work to the UI thread.
                stopRefreshAnim()
            }
        }
    }

    /**
     * isSelected acts as a running flag, so a second tap while a query is still running does not
     * restart the spin. An animation already attached to the button is restarted with startNow;
     * otherwise rolling_ccw is loaded and started.
     */
    private fun startRefreshAnim() {
        val refreshButton = view?.findViewById<FadeOutImageButton>(R.id.refresh_button)
        if (refreshButton != null) {
            if (!refreshButton.isSelected) {
                refreshButton.isSelected = true
                if (refreshButton.animation == null) {
                    refreshButton.startAnimation(
                        AnimationUtils.loadAnimation(
                            requireContext(),
                            R.anim.rolling_ccw
                        )
                    )
                } else {
                    refreshButton.animation.startNow()
                }
            }
        }
    }

    /**
     * Clearing isSelected lets the next startRefreshAnim start the spin again.
     */
    private fun stopRefreshAnim() {
        UiThreadManager.runOnUiThread {
            val refreshButton =
                requireView().findViewById<FadeOutImageButton>(R.id.refresh_button)
            refreshButton.isSelected = false
            if (refreshButton.animation != null) {
                refreshButton.animation.cancel()
            }
        }
    }

    /**
     * Tab positions can change with a new configuration, so the cursor is moved back under
     * whichever tab is selected. The loop stops at the first selected tab.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (this::cursor.isInitialized) {
            if (view?.findViewById<View>(R.id.recents_button) != null && view?.findViewById<View>(R.id.nearby_button) != null) {
                UiThreadManager.runOnUiThread {
                    val views = arrayOf<View>(
                        requireView().findViewById(R.id.recents_button),
                        requireView().findViewById(R.id.nearby_button)
                    )
                    for (view in views) {
                        if (view.isSelected) {
                            setCursorPositionX(view)
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog's target fragment is this one, so its choices come back through the
     * OnStationDetailListener methods below, which all act on selectedItem.
     */
    override fun click(item: HashMap<Any, Any>, position: Int) {
        selectedItem = item
        val dialog = StationPopupOptionDialog.newInstance(getString(R.string.bookmarked_station))
        dialog.setTargetFragment(this, 0)
        dialog.show(fragmentManager!!, StationPopupOptionDialog.TAG)
    }

    /**
     * Deletion acts only on the recents tab; on the nearby tab the call does nothing. After OK,
     * the item is removed from the store and the row at the same position is removed from the
     * adapter's list.
     */
    override fun delete(item: HashMap<Any, Any>, position: Int) {
        if (requireView().findViewById<FadeOutButton>(R.id.recents_button).isSelected) {
            DialogManager.showAlertDialogWithOkCancelButton(
                activity,
                resources.getString(R.string.delete_caution),
                { dialog, which ->
                    StationsStore.getInstance(requireActivity()).remove(item)
                    adapter!!.items.removeAt(position)
                    adapter!!.notifyDataSetChanged()
                },
                null
            )
        }
    }

    /**
     * Unlike delete, this is not tied to the selected tab; after OK it empties the store and the
     * adapter's current list.
     */
    override fun deleteAll() {
        DialogManager.showAlertDialogWithOkCancelButton(
            activity,
            getString(R.string.delete_lists_caution),
            { dialog, which ->
                StationsStore.getInstance(requireActivity()).removeAll()
                adapter!!.items.clear()
                adapter!!.notifyDataSetChanged()
            },
            null
        )
    }

    /**
     * Returns an empty string when there is no current location or the item has no stop_lat key.
     */
    override fun distance(item: HashMap<Any, Any>): String {
        return if (MainActivity.myLocation != null && item.containsKey("stop_lat")) {
            val meter = DistanceUtil.getDistance(item)
            DistanceUtil.getDistanceString(requireContext(), meter)
        } else {
            ""
        }
    }

    /**
     * Rebinds the adapter to the store list or to nearbyStations, depending on which tab is
     * selected.
     */
    override fun refresh() {
        if (requireView().findViewById<FadeOutButton>(R.id.recents_button).isSelected) {
            adapter!!.items = StationsStore.getInstance(requireActivity()).all
        } else {
            adapter!!.items = nearbyStations
        }
        adapter!!.notifyDataSetChanged()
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
     * The route request never goes through startActivity. It is passed directly to
     * MainActivity.onActivityResult with request code 0 and RESULT_OK, with name set to from, via
     * or to. Clearing selectedItem makes any further callback for the same dialog do nothing.
     */
    private fun setTypeInIntent(type: String) {
        if (activity != null && selectedItem != null) {
            val intent = Intent()
            intent.action = "route"
            intent.putExtra("name", type)
            intent.putExtra("type", "stop")
            intent.putExtra("item", selectedItem as Serializable)
            (activity as MainActivity).onActivityResult(0, Activity.RESULT_OK, intent)
            selectedItem = null
        }
    }

    /**
     * The station is first put into StationsStore, which adds it to the recents list. Every stop
     * row sharing its pointx and pointy is then loaded on the calling thread. For example, pointx
     * 10 and pointy 20 give "... pointx = 10 and pointy = 20". Those rows are passed to
     * StationDetailActivity.
     */
    override fun ViewStationDetail() {
        if (selectedItem != null) {
            StationsStore.getInstance(requireActivity()).put(selectedItem!!)
            val stations = ArrayList<HashMap<Any, Any>>()
            val x = selectedItem!!["pointx"]
            val y = selectedItem!!["pointy"]
            val query =
                "select *, 'stop' as type from stops where location_type = 1 and pointx = $x and pointy = $y"
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, stations)
            val intent = Intent(context, StationDetailActivity::class.java)
            intent.putExtra("items", stations as Serializable)
            startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
        }
    }

    /**
     * Runs the same pointx/pointy lookup as ViewStationDetail but does not write to the store. The
     * rows are handed to MainActivity under the subway_map action.
     */
    override fun ShowOnMap() {
        if (selectedItem != null) {
            val stations = ArrayList<HashMap<Any, Any>>()
            val x = selectedItem!!["pointx"]
            val y = selectedItem!!["pointy"]
            val query =
                "select *, 'stop' as type from stops where location_type = 1 and pointx = $x and pointy = $y"
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, stations)
            val intent = Intent()
            intent.action = "subway_map"
            intent.putExtra("items", stations as Serializable)
            (requireActivity() as MainActivity).onActivityResult(0, Activity.RESULT_OK, intent)
        }
    }

    /**
     * Returns false on every call.
     */
    override fun addVia(): Boolean {
        return false
    }
}
