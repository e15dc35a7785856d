/*
 * Shows saved places in two tabs, recents from the "places" store and the user's own from
 * "myPlaces", with a cursor view under the selected tab. Initialize must run first: it binds the
 * lateinit views, selects recents and loads "places" into the adapter. Tab clicks, refresh and
 * deletes then use whichever store matches recentsBtn.isSelected. Tapping a row keeps it in
 * viewOnMapItem and opens a popup targeting this fragment, whose listener methods open that item
 * on a map or pass it to the routes tab as a from, via or to point.
 */
package com.wellaza.grounznewyork.places

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.Button
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkAdapter
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.routes.custom.CustomPlaceActivity
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.StringUtil
import java.io.Serializable

/**
 * Handles clicks for its own buttons, and provides the route and map callbacks used once a row has
 * been picked.
 */
class PlacesFragment : GrounzFragment(), View.OnClickListener, OnViewOnMapListener {
    companion object {
        val TAG: String = "PlacesFragment"
    }

    /**
     * Null until Initialize runs; its items list is replaced whole whenever the shown store
     * changes.
     */
    internal var adapter: BookmarkAdapter? = null
    lateinit var cursor: View
    lateinit var recentsBtn: FadeOutButton
    lateinit var myPlacesBtn: FadeOutButton
    lateinit var refreshBtn: FadeOutImageButton
    /**
     * Row last tapped; set on click, read by setTypeInIntent and ViewOnMap, and cleared only by
     * ViewOnMap.
     */
    internal var viewOnMapItem: HashMap<Any, Any>? = null

    override fun Initialize(view: View) {
        setTouchDragToClose(view) {}
        cursor = view.findViewById(R.id.cursor)

        val searchBtn = view.findViewById<FadeOutImageButton>(R.id.search_button)
        val svg = SVGUtil.setSelectorForClick(
            requireContext(),
            R.raw.top_custom_icon,
            GrounzTopFragment.ReleaseStyle(),
            GrounzTopFragment.PressedStyle(),
            getDimen(R.dimen.icon_size_in_top_bar)
        )
        searchBtn.setImageDrawable(svg)
        searchBtn.setOnClickListener(this)

        val pressedColor = SVGStyle("#FFCC96", 1.0f)
        val releaseColor = SVGStyle("#FFFFFF", 1.0f)

        recentsBtn = view.findViewById(R.id.recents_button)
        myPlacesBtn = view.findViewById(R.id.my_places_button)
        refreshBtn = view.findViewById(R.id.refresh_button)

        val recentSvg = SVGUtil.setSelectorForClick(
            requireContext(),
            R.raw.places_icon,
            pressedColor,
            releaseColor,
            getDimen(R.dimen.main_menu_drawable_size)
        )
        recentsBtn.setCompoundDrawables(null, recentSvg, null, null)

        val placesSvg = SVGUtil.setSelectorForClick(
            requireContext(),
            R.raw.middle_my_place,
            pressedColor,
            releaseColor,
            getDimen(R.dimen.main_menu_drawable_size)
        )
        myPlacesBtn.setCompoundDrawables(null, placesSvg, null, null)

        val refreshSvg = SVGUtil.setSelectorForClick(
            requireContext(),
            R.raw.middle_refresh,
            pressedColor,
            releaseColor,
            getDimen(R.dimen.main_menu_drawable_size)
        )
        refreshBtn.setImageDrawable(refreshSvg)

        recentsBtn.setOnClickListener(this)
        myPlacesBtn.setOnClickListener(this)
        refreshBtn.setOnClickListener(this)

        // Recents is the starting tab, matching the "places" list loaded below; refresh and the
        // delete callbacks read this flag to pick a store.
        recentsBtn.isSelected = true

        val listener = object : OnItemEventListener {
            override fun click(item: HashMap<Any, Any>, position: Int) {
                // newInstance takes no arguments, so the tapped item stays on the fragment for the
                // listener methods to read later.
                viewOnMapItem = item
                PlacesPopupDialog.newInstance().apply {
                    setTargetFragment(this@PlacesFragment, 0)
                }.show(fragmentManager!!, "PlacesPopupDialog")
            }

            override fun addVia(): Boolean = false

            override fun distance(item: HashMap<Any, Any>): String {
                // Returns an empty string unless a current location exists and the item has a
                // "lat" key, so rows without coordinates show no distance.
                return if (MainActivity.myLocation != null && item.containsKey("lat")) {
                    DistanceUtil.getDistanceString(
                        requireContext(),
                        DistanceUtil.getDistance(item)
                    )
                } else {
                    ""
                }
            }

            override fun delete(item: HashMap<Any, Any>, position: Int) {
                // Single deletion only happens on the recents tab; with my places selected no
                // dialog is shown.
                if (recentsBtn.isSelected) {
                    DialogManager.showAlertDialogWithOkCancelButton(
                        activity,
                        resources.getString(R.string.delete_caution),
                        DialogInterface.OnClickListener { _, _ ->
                            PlacesStore.getInstance(
                                requireActivity(),
                                if (recentsBtn.isSelected) "places" else "myPlaces"
                            ).remove(item)
                            // The store and the adapter list are edited separately, so position
                            // must still index the same row when OK is pressed.
                            adapter!!.items.removeAt(position)
                            adapter!!.notifyDataSetChanged()
                        }, null
                    )
                }
            }

            // The tab flag is read when OK is pressed, and then both the matching store and the
            // shown list are emptied.
            override fun deleteAll() {
                DialogManager.showAlertDialogWithOkCancelButton(
                    activity,
                    getString(R.string.delete_lists_caution),
                    DialogInterface.OnClickListener { _, _ ->
                        PlacesStore.getInstance(
                            requireActivity(),
                            if (recentsBtn.isSelected) "places" else "myPlaces"
                        ).removeAll()
                        adapter!!.items.clear()
                        adapter!!.notifyDataSetChanged()
                    }, null
                )
            }

            override fun refresh() {

            }
        }

        adapter = BookmarkAdapter(requireContext(), listener).apply {
            items = PlacesStore.getInstance(requireContext(), "places").all
        }
        view.findViewById<GrounzRecyclerView>(R.id.list).apply {
            setAdapter(this@PlacesFragment.adapter)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_button -> {
                // Request code 1; the result returns through onActivityResult below and goes to
                // MainActivity.
                startActivityForResult(Intent(context, CustomPlaceActivity::class.java), 1)
                if (activity != null) (activity as GrounzActivity).setStartActivityBackAnimation()
            }
            R.id.recents_button -> {
                // Each tab click swaps the adapter items for that store's full list and moves the
                // cursor; refresh does the same for the tab already selected.
                setSelected(recentsBtn, myPlacesBtn)
                setCursorPositionX(recentsBtn)
                adapter!!.items = PlacesStore.getInstance(requireActivity(), "places").all
                notifyDataSetChanged()
            }
            R.id.my_places_button -> {
                setSelected(myPlacesBtn, recentsBtn)
                setCursorPositionX(myPlacesBtn)
                adapter!!.items = PlacesStore.getInstance(requireActivity(), "myPlaces").all
                notifyDataSetChanged()
            }
            R.id.refresh_button -> refresh()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The lateinit check skips refresh when visibility is reported before Initialize, since
        // refresh reads recentsBtn and would throw.
        if (isVisibleToUser && this::recentsBtn.isInitialized) refresh()
    }

    fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_places
    }

    private fun setCursorPositionX(target: View) {
        cursor.post {
            // Centres the cursor under the target: with target.x 100, width 200 and cursor width
            // 40, x becomes 100 + 100 - 20 = 180; the halves use integer division, so odd widths
            // round down.
            cursor.x = target.x + target.width / 2 - cursor.width / 2
            cursor.postInvalidate()
            cursor.requestLayout()
        }
    }

    fun refresh() {
        val places = adapter
        if (places != null) {
            places.apply {
                items = PlacesStore.getInstance(
                    requireActivity(),
                    if (recentsBtn.isSelected) "places" else "myPlaces"
                ).all
                notifyDataSetChanged()
                setCursorPositionX(if (recentsBtn.isSelected) recentsBtn else myPlacesBtn)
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

    /**
     * Builds the routes result: "name" is the slot, "type" is "place" when the item has a valid
     * place_id and "myPlace" otherwise, and "item" is the whole map.
     */
    private fun setTypeInIntent(name: String) {
        if (viewOnMapItem != null) {
            // Choosing a place for a route also records it in the recent places store.
            val store = PlacesStore.getInstance(requireContext(), "places")
            store.put(viewOnMapItem!!)
            val i = Intent()
            i.putExtra("name", name)
            if (StringUtil.isValidString(MapUtil.getString(viewOnMapItem, "place_id"))) i.putExtra(
                "type",
                "place"
            ) else i.putExtra("type", "myPlace")
            i.putExtra("item", viewOnMapItem as Serializable?)
            // Switch to the routes tab first, then hand the chosen place to its fragment
            UiThreadManager.runOnUiThread({
                // After the first 500 ms delay, the routes menu button is clicked only if it is
                // not already selected.
                if ((activity!! as MainActivity).findViewById<Button>(R.id.main_menu_routes_button).isSelected.not())
                    (activity!! as MainActivity).findViewById<Button>(R.id.main_menu_routes_button).performClick()

                // About one second after the call, the intent goes to main menu fragment 2 as a
                // RESULT_OK result with request code 1.
                UiThreadManager.runOnUiThread({
                    (activity!! as MainActivity).getMainMenuFragment(2)!!.onActivityResult(
                        1,
                        Activity.RESULT_OK,
                        i
                    )
                }, 500)
            }, 500)
        }
    }

    override fun ViewOnMap() {
        if (viewOnMapItem != null) {
            // As in setTypeInIntent, opening a place on the map also saves it to recents.
            PlacesStore.getInstance(requireActivity(), "places").put(viewOnMapItem!!)

            val i = Intent(context, PlaceMapActivity::class.java).apply {
                putExtra("item", viewOnMapItem as Serializable?)
            }
            startActivityForResult(i, GrounzActivity.REQUEST_PLACE_MAP_ACTIVITY)
            // Cleared after launch, so calling again without a new row tap does nothing;
            // setTypeInIntent leaves the item set.
            viewOnMapItem = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes can come before Initialize, so both lateinit buttons are checked
        // first.
        if (this::recentsBtn.isInitialized && this::myPlacesBtn.isInitialized) {
            UiThreadManager.runOnUiThread(Runnable {
                // Only the first selected button moves the cursor; return@Runnable ends the
                // runnable as soon as it is found.
                arrayOf(recentsBtn, myPlacesBtn).forEach { view ->
                    if (view.isSelected) {
                        setCursorPositionX(view)
                        return@Runnable
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // No results are handled here; each one, including the search activity's code 1 and the
        // place map request, is passed to MainActivity.
        if (activity != null) {
            (activity as MainActivity).onActivityResult(requestCode, resultCode, data)
        }
    }
}
