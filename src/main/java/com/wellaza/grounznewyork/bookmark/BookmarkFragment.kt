/*
 * Shows the user's saved bookmarks in four tabs (stops, arrival info, places, routes) as a
 * drag-reorderable list backed by BookmarkStore, and sends taps on entries to popup dialogs or
 * detail screens. The tab buttons change currentTab, and setNewAdapter then reloads the adapter's
 * items from the store under that key. On the arrival-info tab, getArrivalInfo runs on a pool
 * thread: it fills each entry's "scheduled" list from the local database, merges in GTFS-realtime
 * feed predictions, and posts adapter refreshes back to the UI thread. selectedItem is shared
 * state: click stores the tapped stop or place, and the dialog callbacks read it, act on it and
 * then clear it.
 */
package com.wellaza.grounznewyork.bookmark

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.NinePatchDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.dashboard.bookmarked.arrival.BookmarkedArrivalInfoFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.places.BookmarkedPlacesFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.routes.BookmarkedRoutesFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.stations.BookmarkedStationsFragment
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.places.OnViewOnMapListener
import com.wellaza.grounznewyork.places.PlacesPopupDialog
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.routes.RoutesStore
import com.wellaza.grounznewyork.routes.custom.OnStationDetailListener
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.caverock.androidsvg.SVGStyle
import com.google.transit.realtime.GtfsRealtime
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.io.Serializable
import java.util.Locale
import kotlin.math.abs
import com.wellaza.grounznewyork.view.GrounzActivity

/**
 * Serves as the adapter's item listener (click, delete, distance) and as the listener for the
 * place and station popup dialogs, so both the list rows and the dialogs call back into this
 * fragment.
 */
class BookmarkFragment : GrounzFragment(), View.OnClickListener, OnItemEventListener, OnViewOnMapListener,
    OnStationDetailListener {
    /**
     * Holds "stops", "arrival_info", "places" or "routes". It is the key passed to BookmarkStore
     * and is checked by background UI posts, which drop their updates once the user has left the
     * arrival-info tab.
     */
    private lateinit var currentTab: String
    /**
     * Indicator view that setCursorPositionX slides so it sits centred under the selected tab
     * button.
     */
    private lateinit var cursor: View
    private lateinit var stationsBtn: FadeOutButton
    private lateinit var arrivalInfoBtn: FadeOutButton
    private lateinit var placesBtn: FadeOutButton
    private lateinit var routesBtn: FadeOutButton
    /**
     * Visible only while the arrival-info tab is active; its spinning animation runs from the
     * start of getArrivalInfo until that run's last UI post.
     */
    private lateinit var refreshBtn: FadeOutImageButton
    /**
     * Toggles the adapter's ordering mode; leaving the mode saves the dragged order to the store.
     */
    private lateinit var orderingBtn : FadeOutImageButton

    /**
     * Initialize points this and bookmarkAdapter at the same BookmarkAdapter instance; all later
     * code goes through this field.
     */
    private lateinit var adapter: BookmarkAdapter
    private lateinit var bookmarkAdapter: BookmarkAdapter

    /**
     * Reset to 0 before every tab-switch or refresh-button fetch of arrival info.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Wraps the adapter so rows can be dragged. It is created in Initialize, cancelled in onPause
     * and released in onDestroyView.
     */
    private lateinit var mRecyclerViewDragDropManager: RecyclerViewDragDropManager
    /**
     * The wrapper the RecyclerView actually uses; releaseAdapterWrapper must free it with
     * WrapperAdapterUtils.releaseAll.
     */
    private lateinit var wrappedAdapter: RecyclerView.Adapter<*>

    /**
     * The stop or place the user last tapped. The popup callbacks consume it and set it back to
     * null, so a second callback does nothing.
     */
    private var selectedItem: HashMap<Any, Any>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Default tab, matching stationsBtn being marked selected in Initialize.
        currentTab = "stops"
    }

    override fun onDestroyView() {
        // Detaches the drag manager and the wrapped adapter from the list before the view
        // hierarchy is torn down.
        releaseAdapterWrapper()

        super.onDestroyView()
    }

    override fun onPause() {
        // Ends any drag in progress so no row is left mid-drag while the fragment is paused.
        mRecyclerViewDragDropManager.cancelDrag()

        super.onPause()
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_bookmarks
    }

    /**
     * Binds the layout's views, gives each button an SVG selector icon, routes every button click
     * to onClick, and builds the draggable list loaded with the default tab's bookmarks.
     */
    override fun Initialize(view: View) {
        setTouchDragToClose(view) { }

        cursor = view.findViewById(R.id.cursor)

        orderingBtn = view.findViewById(R.id.ordering_button)
        orderingBtn.setImageDrawable(
                SVGUtil.setSelectorForClick(
                        requireContext(), R.raw.top_ordering_icon, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle(),
                        getDimen(R.dimen.main_menu_drawable_size)
                )
        )
        orderingBtn.setOnClickListener(this)

        stationsBtn = view.findViewById(R.id.stations_button)
        arrivalInfoBtn = view.findViewById(R.id.arrival_info_button)
        placesBtn = view.findViewById(R.id.places_button)
        routesBtn = view.findViewById(R.id.routes_button)
        refreshBtn = view.findViewById(R.id.refresh_button)
        // Hidden at start because the default tab is stops; only the arrival-info branch of
        // onClick shows it.
        refreshBtn.visibility = View.GONE

        val selectStyle = SVGStyle("#FFCC96", 1f)
        val releaseStyle = SVGStyle("#FFFFFF", 1f)
        stationsBtn.setCompoundDrawables(
                null, SVGUtil.setSelectorForClick(
                requireContext(), R.raw.stations_icon, selectStyle, releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
        ), null, null
        )
        arrivalInfoBtn.setCompoundDrawables(
            null, SVGUtil.setSelectorForClick(
                requireContext(), R.raw.middle_arrival_info, selectStyle, releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
            ), null, null
        )
        placesBtn.setCompoundDrawables(
                null, SVGUtil.setSelectorForClick(
                requireContext(), R.raw.places_icon, selectStyle, releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
        ), null, null
        )
        routesBtn.setCompoundDrawables(
                null, SVGUtil.setSelectorForClick(
                requireContext(), R.raw.route_icon, selectStyle, releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
        ), null, null
        )
        refreshBtn.setImageDrawable(
            SVGUtil.setSelectorForClick(
                    requireContext(), R.raw.middle_refresh, selectStyle, releaseStyle,
                getDimen(R.dimen.main_menu_drawable_size)
            )
        )

        stationsBtn.setOnClickListener(this)
        arrivalInfoBtn.setOnClickListener(this)
        placesBtn.setOnClickListener(this)
        routesBtn.setOnClickListener(this)
        refreshBtn.setOnClickListener(this)

        // Starts with the stations button selected, in line with currentTab = "stops".
        stationsBtn.isSelected = true

        recyclerView = view.findViewById<View>(R.id.list) as GrounzRecyclerView
        mRecyclerViewDragDropManager = RecyclerViewDragDropManager()

        // The cast to NinePatchDrawable throws if the resource is not a nine-patch. The catch only
        // logs it, so the list is still built, just without the drag shadow.
        try {
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.material_shadow_z3
                ) as NinePatchDrawable
            )
        } catch (e: Exception) {
            Log.e(TAG, "load fail material_shadow_z3", e)
        }

        bookmarkAdapter = BookmarkAdapter(requireContext(), this)
        // Fills the adapter with the default tab's bookmarks before the adapter is wrapped and
        // attached.
        bookmarkAdapter.items = BookmarkStore.getInstance(requireActivity(), currentTab).all
        adapter = bookmarkAdapter
        // The wrapper, not the raw adapter, goes on the RecyclerView so the drag manager can
        // intercept and reorder rows.
        wrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(bookmarkAdapter)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = wrappedAdapter
        recyclerView.itemAnimator = DraggableItemAnimator()

        // The per-item shadow decorator is added only below API 21; on newer versions none is
        // added here.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                recyclerView.addItemDecoration(
                    ItemShadowDecorator(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.material_shadow_z1
                        ) as NinePatchDrawable
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "load fail material_shadow_z1", e)
            }
        }
         // Failure to load the divider is only logged, and the list works without dividers.
         try {
             recyclerView.addItemDecoration(
                 SimpleListDividerDecorator(
                     ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_h),
                     true
                 )
             )
         } catch (e: Exception) {
             Log.e(TAG, "load fail list_divider_h", e)
         }

        // Attached last, after the adapter, animator and decorations are in place.
        mRecyclerViewDragDropManager.attachRecyclerView(recyclerView)
    }

    /**
     * Reloads the adapter from BookmarkStore for currentTab, clears the delete-all flag, looks up
     * missing stop details for arrival bookmarks, and redraws the list.
     */
    private fun setNewAdapter() {
        // Empties the list object the adapter held for the previous tab before the new tab's list
        // is assigned.
        adapter.items.clear()
        adapter.items = BookmarkStore.getInstance(requireActivity(), currentTab).all
        adapter.isDeleteAll = false

        // Arrival bookmarks saved without a stop name get one from the stops table. The last
        // character of stop_id is dropped to form the lookup id, e.g. "R16N" becomes "R16". The
        // bookmark map itself is passed to queryOnce as the row's destination.
        if (currentTab == "arrival_info") {
            for (item in adapter.items) {
                if (!item.containsKey("stop_name")) {
                    val stationId = MapUtil.getString(item, "stop_id")
                    val id = stationId.substring(0, stationId.length - 1)
                    val queryString = "select stop_name, pointx, pointy from stops where stop_id = '$id'"
                    DatabaseUtil.getInstance()
                        .queryOnce(GrounzNewYork.NEWYORK_DB, queryString, item)
                }
            }
        }


        // A full refresh is needed because the whole item list was replaced.
        adapter.notifyDataSetChanged()

        // Sets the ordering button back to its normal icon at top-bar size; adapter.ordering
        // itself is not changed here.
        orderingBtn.setImageDrawable(
            SVGUtil.setSelectorForClick(
                requireContext(), R.raw.top_ordering_icon, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )
    }

    /**
     * Releases the parts in this order: the drag manager first, then the animator and adapter are
     * detached from the view, and only then is the wrapper chain freed.
     */
    private fun releaseAdapterWrapper() {
        mRecyclerViewDragDropManager.release()

        recyclerView.itemAnimator = null
        recyclerView.adapter = null
        WrapperAdapterUtils.releaseAll(wrappedAdapter)
    }

    /**
     * Each tab button selects itself, deselects the other three, moves the cursor, sets currentTab
     * and reloads. The ordering and refresh buttons act on the current list.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.stations_button -> {
                refreshBtn.visibility = View.GONE
                // The tapped button is passed first, then the three tab buttons that are not
                // selected.
                setSelected(v, arrivalInfoBtn, placesBtn, routesBtn)
                setCursorPositionX(v)

                currentTab = "stops"
                setNewAdapter()
            }

            R.id.arrival_info_button -> {
                refreshBtn.visibility = View.VISIBLE
                setSelected(v, stationsBtn, placesBtn, routesBtn)
                setCursorPositionX(v)

                currentTab = "arrival_info"
                setNewAdapter()

                // The fetch is queued on the UI thread rather than run inline. It therefore runs
                // after setNewAdapter has put the arrival bookmarks into the adapter that
                // getArrivalInfo copies.
                UiThreadManager.runOnUiThread({
                    lastRefreshTime = 0
                    getArrivalInfo()
                }, 100)
            }

            R.id.places_button -> {
                refreshBtn.visibility = View.GONE
                setSelected(v, stationsBtn, arrivalInfoBtn, routesBtn)
                setCursorPositionX(v)

                currentTab = "places"
                setNewAdapter()
            }

            R.id.routes_button -> {
                refreshBtn.visibility = View.GONE
                setSelected(v, stationsBtn, arrivalInfoBtn, placesBtn)
                setCursorPositionX(v)

                currentTab = "routes"
                setNewAdapter()
            }

            R.id.ordering_button -> {
                // Leaving ordering mode saves the order: each row's current index is written to
                // update_time and stored. For example, rows C, A, B after a drag save update_time
                // 0, 1 and 2. An empty list saves nothing.
                if (adapter.ordering) {
                    val count = adapter.items.size

                    if (count > 0) {
                        for (i in 0 until count) {
                            val item = adapter.items[i] as HashMap<Any, Any>
                            item["update_time"] = i
                            BookmarkStore.getInstance(requireContext(), currentTab).update(item)
                        }
                    }
                }

                // Flips the mode. While ordering is on, the button shows the "done" icon;
                // otherwise it shows the normal ordering icon.
                adapter.ordering = !adapter.ordering
                orderingBtn.setImageDrawable(
                    SVGUtil.setSelectorForClick(
                            requireContext(), if (adapter.ordering) R.raw.setting_ordering_done else R.raw.top_ordering_icon, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle(),
                        getDimen(R.dimen.icon_size_in_top_bar)
                    )
                )

                // Rebinds every row so the rows reflect the new ordering state.
                adapter.notifyDataSetChanged()

                // Runs only when ordering was just switched off. If the activity holds a fragment
                // in R.id.dashboard, the child fragment tagged for the current tab gets
                // userVisibleHint = true. Nothing happens when either fragment is missing or the
                // tab matches no branch.
                if (!adapter.ordering) {
                    getActivity()?.let {
                        if (it.supportFragmentManager.findFragmentById(R.id.dashboard) != null) {
                            when (currentTab) {
                                "stops" -> {
                                    if (getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            BookmarkedStationsFragment.TAG
                                        ) != null
                                    ) {
                                        getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            (BookmarkedStationsFragment.TAG)
                                        )!!.userVisibleHint = true
                                    }
                                }

                                "arrival_info" -> {
                                    if (getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            (BookmarkedArrivalInfoFragment.TAG)
                                        ) != null
                                    ) {
                                        getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            (BookmarkedArrivalInfoFragment.TAG)
                                        )!!.userVisibleHint = true
                                    }
                                }

                                "places" -> {
                                    if (getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            BookmarkedPlacesFragment.TAG
                                        ) != null
                                    ) {
                                        getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            BookmarkedPlacesFragment.TAG
                                        )!!.userVisibleHint = true
                                    }
                                }

                                "routes" -> {
                                    if (getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            BookmarkedRoutesFragment.TAG
                                        ) != null
                                    ) {
                                        getActivity()!!.supportFragmentManager.findFragmentById(R.id.dashboard)!!.childFragmentManager.findFragmentByTag(
                                            BookmarkedRoutesFragment.TAG
                                        )!!.userVisibleHint = true
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Acts only while the arrival-info tab is selected; the button is hidden on the other
            // tabs anyway.
            R.id.refresh_button -> if (arrivalInfoBtn.isSelected) {
                lastRefreshTime = 0

                getArrivalInfo()
            }
        }
    }

    /**
     * Reloads through notifyDataSetChanged each time the fragment becomes visible, so changes made
     * to bookmarks elsewhere appear here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // 화면 안보여지다가 보여질 때 (the pager may hint before the view exists)
        if (isVisibleToUser && this::adapter.isInitialized) {
            notifyDataSetChanged()
        }
    }

    /**
     * On the arrival-info tab, syncs the store into the adapter's existing list in place, so maps
     * that already carry fetched "scheduled" data keep it, and then fetches arrivals again. Other
     * tabs simply replace the list. Example: adapter [A, B] and store [B, C] first gain C, giving
     * [A, B, C], and then lose A, giving [B, C].
     */
    fun notifyDataSetChanged() {
        if (currentTab == "arrival_info") {
            var item : HashMap<Any, Any>
            var isNewData: Boolean
            val bookmarkItems = BookmarkStore.getInstance(requireActivity(), currentTab).all

            // With an empty adapter list there is nothing to keep, so the store's list is adopted
            // directly.
            if (!adapter.items.isEmpty()) {
                for (bItem in bookmarkItems) {
                    isNewData = true
                    for (aItem in adapter.items) {
                        if (equalsArrivalInfoItem(bItem, aItem)) {
                            isNewData = false
                            break
                        }
                    }

                    if (isNewData) {
                        // New bookmarks are appended at the end, after the entries already shown,
                        // whatever their position in the store.
                        adapter.items.add(bItem)
                    }
                }

                val count = adapter.items.size
                if (count > 0) {
                    // walk backwards so removals don't shift the items still to check
                    for (i in count - 1 downTo 0) {
                        item = adapter.items[i] as HashMap<Any, Any>
                        isNewData = true
                        for (bItem in bookmarkItems) {
                            if (equalsArrivalInfoItem(item, bItem)) {
                                isNewData = false
                                break
                            }
                        }
                        if (isNewData) {
                            adapter.items.remove(item)
                        }
                    }

                }
            } else {
                adapter.items = bookmarkItems
            }

            // This branch does not notify the adapter itself; getArrivalInfo's UI posts redraw the
            // list after the sync.
            getArrivalInfo()
        } else {
            // Other tabs hold no fetched data, so the store's list replaces the adapter's list
            // outright.
            adapter.items = BookmarkStore.getInstance(requireActivity(), currentTab).all
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Two arrival bookmarks match only when both stop_id and the whole route_ids string are equal.
     * The same stop saved with different route_ids counts as two distinct entries.
     */
    private fun equalsArrivalInfoItem(lhs: HashMap<Any, Any>, rhs: HashMap<Any, Any>): Boolean {
        val lhRouteId = getRouteIds(lhs)
        val rhRouteId = getRouteIds(rhs)

        return (MapUtil.getString(lhs, "stop_id") == MapUtil.getString(rhs, "stop_id")) && (lhRouteId == rhRouteId)
    }

    private fun getRouteIds(item: HashMap<Any, Any>): String {
        return MapUtil.getString(item, "route_ids")
    }

    /**
     * Posted so it runs after layout, when widths are known. The cursor is centred under the
     * target: a target at x = 200 with width 100 has its centre at 250, so a cursor of width 40 is
     * placed at x = 230.
     */
    private fun setCursorPositionX(target: View) {
        cursor.post {
            val x = target.x + target.width / 2
            cursor.x = x - cursor.width / 2

            cursor.postInvalidate()
            cursor.requestLayout()
        }
    }

    /**
     * Runs on a pool thread in three passes. First, for each arrival bookmark it queries up to
     * five scheduled times within the next 3600 of now and stores them as "scheduled". Second, it
     * fetches each distinct realtime feed once and keeps, per trip, the first matching stop-time
     * update. Third, it stops the spinner. Realtime rows replace scheduled rows of the same
     * route_id for the matching stop.
     */
    private fun getArrivalInfo() {
        // The spinner starts here; the final UI post clears it.
        refreshBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rolling_ccw))
        // The pool thread works on its own copy of the list.
        val arrivalItems = ArrayList(adapter.items)

        ThreadPoolManager.run {
            // now is used on the same scale as the database's departure_time and arrival_time
            // columns and is shifted by 86400 for times that fall on the next day.
            val now = TimeUtil.secondTime()
            var item: HashMap<Any, Any>
            var queryString: String
            var scheduledList: ArrayList<HashMap<Any, Any>>
            var arrivalTime: Int
            var time: Int

            // first, scheduled
            for (i in 0 until arrivalItems.size) {
                item = arrivalItems[i]

                val stationId: String = MapUtil.getString(item, "stop_id")

                scheduledList = ArrayList()

                // Fills in the name and coordinates when they are missing. A 4-character stop_id
                // drops its last character, e.g. "A27N" becomes "A27"; any other length is used
                // unchanged.
                if (!item.containsKey("stop_name") || !item.containsKey("pointx")) {
                    val id = if (stationId.length == 4) stationId.substring(0, 3) else stationId
                    queryString = "select stop_name, cross_streets, pointx, pointy from stops where stop_id = '$id'"
                    DatabaseUtil.getInstance()
                        .queryOnce(GrounzNewYork.NEWYORK_DB, queryString, item)
                }

                if (stationId == "140" || stationId.startsWith("S31")) { // staten island ferry
                    // On days whose name is monday, an extra "monday = 0" condition is appended;
                    // on other days the clause is empty.
                    val staten = if (DateUtil.getWeekDayString("").equals("monday", ignoreCase = true)) " and monday = 0" else ""
                    // %4$d is used for both ends of the window, so the query returns at most five
                    // departures from the start time up to 3600 later, on today's day_type.
                    queryString = String.format(
                            Locale.getDefault(),
                            "select *, (case stop_id when '140' then 'Staten Island Ferry' else 'Whitehall Terminal' end) as trip_headsign, 'ferry' as route_id from ferries "
                                + "where stop_id = '%1\$s' and day_type = '%2\$s'%3\$s "
                                + "and departure_time between %4\$d and %4\$d + 3600 limit 5",
                            stationId, DateUtil.getWeekDayString(""), staten, if (now > 84600) 0 else now
                        )

                    DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, queryString, scheduledList)
                    IdLog.d(
                            TAG, """
     getData Scheduled
     $queryString
     $scheduledList
     """.trimIndent()
                    )

                    // Every row is tagged "S". A departure already past is pushed one day ahead:
                    // with now = 80000 and time = 1000, time becomes 87400 and the gap is 7400,
                    // which shows a clock time and a countdown. A gap of 60 or less shows the
                    // arriving-soon text in both fields.
                    for (inner in scheduledList) {
                        inner["type"] = "S"
                        time = MapUtil.getInt(inner, "departure_time")

                        if (now > time) {
                            time += 86400
                        }

                        val timeText = abs(time - now)
                        if (timeText > 60) {
                            inner["timeString"] = TimeUtil.getTimeText(time)
                            inner["onTime"] = TimeUtil.getTimeCountdown(requireContext(), timeText)
                        } else {
                            inner["timeString"] = getString(R.string.arriving_soon)
                            inner["onTime"] = getString(R.string.arriving_soon)
                        }
                    }
                }else {
                    // For these stop ids, day_type is ignored. The query takes the next-3600
                    // window and the same window shifted by 86400, orders rows by stop_headsign
                    // and then time, and copies the first row's stop_headsign onto the bookmark.
                    if ((stationId == "H03") || stationId == "G06" || stationId.startsWith("T")) {
                        queryString = String.format(
                            Locale.ENGLISH,
                            ("select a.trip_id, a.arrival_time, a.stop_id, a.route_id, a.stop_headsign, b.trip_headsign from stop_times a" +
                                    " inner join trips b on a.trip_id = b.trip_id" +
                                    " where a.stop_id = '%1\$s' and (arrival_time between %2\$d and %2\$d + 3600 or arrival_time between %2\$d + 86400 and %2\$d + 86400 + 3600)" +
                                    " order by stop_headsign, arrival_time asc limit 5"),
                            stationId, now
                        )

                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, queryString, scheduledList)

                        IdLog.d(
                            TAG, """
     getData Scheduled
     $queryString
     $scheduledList
     """.trimIndent()
                        )

                        if (scheduledList.isNotEmpty()) {
                            item["stop_headsign"] = MapUtil.getString(scheduledList[0], ("stop_headsign"))
                        }
                    } else {
                        // All other stops match today's day_type within the next 3600. They also
                        // match the previous day's day_type when arrival_time falls in that window
                        // shifted by 86400, which picks up that service's times stored above one
                        // day.
                        queryString = String.format(
                            Locale.ENGLISH,
                            ("select a.trip_id, a.arrival_time, a.stop_id, a.route_id, b.trip_headsign from stop_times a" +
                                    " inner join trips b on a.trip_id = b.trip_id" +
                                    " where a.stop_id = '%1\$s' and ((day_type = '%3\$s' and arrival_time between %2\$d and %2\$d + 3600)" +
                                    " or (day_type = '%4\$s' and arrival_time between %2\$d + 86400 and %2\$d + 86400 + 3600))" +
                                    " order by arrival_time asc limit 5"),
                            stationId, now, DateUtil.getWeekDayString(""), DateUtil.getBeforeWeekDayString(null)
                        )

                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, queryString, scheduledList)

                        IdLog.d(
                            TAG, """
     getData Scheduled
     $queryString
     $scheduledList
     """.trimIndent()
                        )
                    }

                    for (inner in scheduledList) {
                        inner["type"] = "S"
                        arrivalTime = MapUtil.getInt(inner, "arrival_time")

                        // Same day roll-over and 60-unit threshold as the ferry rows above,
                        // applied to arrival_time.
                        if (arrivalTime < now) {
                            arrivalTime += 86400
                        }

                        time = abs(arrivalTime - now)
                        if (time > 60) {
                            inner["timeString"] = TimeUtil.getTimeText(arrivalTime)
                            inner["onTime"] = TimeUtil.getTimeCountdown(requireContext(), time)
                        } else {
                            inner["timeString"] = getString(R.string.arriving_soon)
                            inner["onTime"] = getString(R.string.arriving_soon)
                        }
                    }
                }

                // Written into the shared bookmark map, so the adapter sees the scheduled rows
                // once it is notified.
                item["scheduled"] = scheduledList
            }

            // Shows the scheduled results before the slower realtime fetch. The post is skipped if
            // the user has switched to another tab by then.
            UiThreadManager.runOnUiThread { if (currentTab != "arrival_info") return@runOnUiThread

                adapter.notifyDataSetChanged() }

            // second, realtime
            var count: Int
            var item2: HashMap<Any, Any>
            var item_id: String
            var routeIds: ArrayList<HashMap<Any, Any>>

            val routes = ArrayList<String>()
            for (item in arrivalItems) {
                // The route list for a stop is computed with LineUtil once and cached under
                // "stations"; later runs reuse it.
                if (!item.containsKey("stations")) {
                    item_id = MapUtil.getString(item, "stop_id")

                    routeIds = LineUtil.getRouteIdSameStopId(item_id)
                    item["stations"] = routeIds
                } else {
                    routeIds = MapUtil.getArrayList(item, "stations")
                }

                count = routeIds.size
                for (i in 0 until count) {
                    item2 = routeIds[i]
                    item_id = MapUtil.getString(item2, "route_id")
                    // Routes without a feed URL are skipped. The bookmark keeps the last matching
                    // URL under "url", and routes lists each URL once. For example, two routes
                    // that share a feed cause only one download.
                    if (StringUtil.isValidString(RealTimeConnector.getFeedUrl(item_id))) {
                        val url: String = RealTimeConnector.getFeedUrl(item_id)!!
                        item["url"] = url

                        if (!routes.contains(url)) {
                            routes.add(url)
                        }
                    }
                }
            }

            if (routes.isNotEmpty()) {
                var feedMessage: GtfsRealtime.FeedMessage?
                var updateLists: ArrayList<HashMap<Any, Any>>?
                var time: Long
                var stopTime: Long
                var second: Int
                var count2: Int
                var entity: GtfsRealtime.FeedEntity
                var tripUpdate: GtfsRealtime.TripUpdate
                var trip: GtfsRealtime.TripDescriptor
                var item_id: String
                var stopTimeUpdate: GtfsRealtime.TripUpdate.StopTimeUpdate
                var stop: String
                var realtime: HashMap<Any, Any>
                for (url in routes) {
                    feedMessage = RealTimeConnector.getGtfsRealTimeToTranslation(url)
                    if (feedMessage != null) {
                        updateLists = ArrayList()
                        // The feed header's timestamp, not the device clock, is the reference time
                        // for every realtime row built from this feed.
                        time = feedMessage.header.timestamp
                        IdLog.d(TAG, "Timestamp: " + TimeUtil.getTimeText(time))
                        count = feedMessage.entityCount
                        if (count > 0) {
                            var j = 0
                            while (j < count) {
                                entity = feedMessage.getEntity(j)
                                if (entity.hasTripUpdate()) {
                                    tripUpdate = entity.tripUpdate
                                    if (tripUpdate.hasTrip()) {
                                        trip = tripUpdate.trip
                                        item_id = trip.routeId
                                        // Only trips whose route id appears as a substring of some
                                        // bookmark's route_ids are examined.
                                        if (hasRouteId(item_id, arrivalItems)) {
                                            count2 = tripUpdate.stopTimeUpdateCount
                                            if (count2 > 0) {
                                                var k = 0
                                                // Walks the trip's stop-time updates in order.
                                                // Updates at stops no bookmark contains, or at times
                                                // not after the header time, are passed over. The
                                                // first remaining update ends the scan: it is
                                                // dropped if it lies more than 3600 past the header,
                                                // and otherwise becomes one "R" row. Each trip
                                                // therefore yields at most one row.
                                                while (true) {
                                                    stopTimeUpdate = tripUpdate.getStopTimeUpdate(k)
                                                    stop = stopTimeUpdate.stopId
                                                    if (hasStopId(stop, arrivalItems)) {
                                                        // A route id of "S" at a stop id starting with "S"
                                                        // is stored as "SI".
                                                        item_id = if (stop.startsWith("S") && item_id == "S") "SI" else item_id
                                                        // Uses the predicted arrival when one is present and
                                                        // the departure otherwise.
                                                        stopTime = if (stopTimeUpdate.hasArrival()) stopTimeUpdate.arrival.time else stopTimeUpdate.departure.time

                                                        if (time < stopTime) {
                                                            if (stopTime > (time + 3600)) {
                                                                break
                                                            }

                                                            realtime = HashMap()
                                                            realtime["type"] = "R"
                                                            realtime["stop_id"] = stop
                                                            realtime["route_id"] = item_id
                                                            realtime["trip_id"] = trip.tripId
                                                            second = TimeUtil.changeMilliSecondToNormalSecond(stopTime)

                                                            // Rolls over midnight the same way as the scheduled
                                                            // rows: if the header converts to 86300 and the stop
                                                            // to 100, arrival_time becomes 86500.
                                                            if ((TimeUtil.changeMilliSecondToNormalSecond(time) > second)) {
                                                                second += 86400
                                                            }
                                                            realtime["arrival_time"] = second

                                                            arrivalTime = abs(second - TimeUtil.changeMilliSecondToNormalSecond(time))
                                                            if (arrivalTime > 60) {
                                                                realtime["timeString"] = TimeUtil.getTimeText(stopTime)
                                                                realtime["onTime"] = TimeUtil.getTimeCountdown(requireContext(), arrivalTime)
                                                            } else {
                                                                realtime["timeString"] = getString(R.string.arriving_soon)
                                                                realtime["onTime"] = getString(R.string.arriving_soon)
                                                            }

                                                            // Single quotes in the trip id are doubled, and the
                                                            // id is matched as a substring of trips.trip_id with
                                                            // LIKE.
                                                            queryString = "select trip_headsign from trips where trip_id like '%%" + trip.tripId.replace("'", "''") + "%%'"
                                                            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, queryString, realtime)
                                                            // If no trip matches, the headsign falls back to the
                                                            // name of the trip update's last listed stop.
                                                            if (!realtime.containsKey("trip_headsign")) {
                                                                val stopId = tripUpdate.getStopTimeUpdate(tripUpdate.stopTimeUpdateCount - 1).stopId
                                                                realtime["trip_headsign"] = LineUtil.getStopIdToStopName(stopId)
                                                            }
                                                            updateLists.add(realtime)

                                                            break
                                                        }
                                                    }

                                                    if (++k >= count2) {
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Adds the vehicle's current stop name to the realtime row with
                                // the same trip id. Only rows built from entities earlier in this
                                // feed can be found, so a vehicle entity that comes before its
                                // trip update is matched with nothing.
                                if (entity.hasVehicle()) {
                                    val vehicle = entity.vehicle
                                    if (vehicle.hasTrip()) {
                                        val trip = vehicle.trip
                                        for (item in updateLists) {
                                            if (MapUtil.getString(item, "trip_id") == trip.tripId) {
                                                if (vehicle.hasStopId()) {
                                                    item["vehiclePosition"] = LineUtil.getStopIdToStopName(vehicle.stopId)
                                                }

                                                break
                                            }
                                        }
                                    }
                                }

                                ++j
                            }
                        }

                        // For each bookmark using this feed, the realtime rows whose stop_id
                        // equals the bookmark's exactly are combined with its scheduled rows. A
                        // scheduled row is dropped when a realtime row for the same route_id
                        // exists. If there are no realtime rows, every scheduled row is kept.
                        if (updateLists.isNotEmpty()) {
                            val items = arrivalItems

                            count2 = items.size

                            var scheduled: ArrayList<HashMap<Any, Any>>
                            for (j in 0 until count2) {
                                item = items[j] as HashMap<Any, Any>
                                stop = MapUtil.getString(item, "stop_id")

                                if (MapUtil.getString(item, "url") == url) {
                                    scheduledList = ArrayList()

                                    for (ss in updateLists) {
                                        if (stop == MapUtil.getString(ss, "stop_id")) {
                                            scheduledList.add(ss)
                                        }
                                    }

                                    scheduled = MapUtil.getArrayList(item, "scheduled")
                                    for (ss in scheduled) {
                                        if (scheduledList.isEmpty()) {
                                            scheduledList.add(ss)
                                        } else {
                                            var found = false
                                            for (sss in scheduledList) {
                                                if ((MapUtil.getString(sss, "type") == "R") && (MapUtil.getString(sss, "route_id") == MapUtil.getString(ss, "route_id"))) {
                                                    found = true
                                                    break
                                                }
                                            }

                                            if (!found) {
                                                scheduledList.add(ss)
                                            }
                                        }
                                    }

                                    // Realtime and scheduled rows are interleaved by arrival_time,
                                    // so the earliest arrival comes first whatever its source.
                                    scheduledList.sortWith { lhs, rhs ->
                                        MapUtil.getInt(lhs, "arrival_time").compareTo(MapUtil.getInt(rhs, "arrival_time")) }
                                    item["scheduled"] = scheduledList

                                    UiThreadManager.runOnUiThread { if (currentTab != "arrival_info") return@runOnUiThread

                                        // j indexes the copy taken at the start. It lines up with
                                        // the adapter's positions as long as the adapter's list
                                        // has not changed since then.
                                        adapter.notifyItemChanged(j) }
                                }
                            }
                        }
                    }
                }
            }

            // third, stop the refresh icon
            UiThreadManager.runOnUiThread { if (currentTab != "arrival_info") return@runOnUiThread

                // Stops the spinner. This is skipped if the user has already left the arrival-info
                // tab.
                refreshBtn.animation = null }
        }
    }

    /**
     * Dispatches on the row's "type". Stops and places open a popup whose callbacks return to this
     * fragment. Routes and arrival entries open their detail activity directly.
     */
    override fun click(item: HashMap<Any, Any>, position: Int) {
        val type = MapUtil.getString(item, "type")
        when (type) {
            "stop" -> {
                selectedItem = item

                val dialog = StationPopupOptionDialog.newInstance(getString(R.string.bookmarked_station))
                // The target fragment lets the dialog call back into this fragment's listener
                // methods, which read selectedItem.
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager!!, StationPopupOptionDialog.TAG)
            }

            "route" -> {
                // The route is saved to RoutesStore before RoutesListActivity opens with it.
                RoutesStore.getInstance(requireContext()).put(item)

                val intent = Intent(context, RoutesListActivity::class.java)
                intent.putExtra("item", item as Serializable)
                startActivity(intent)
            }

            "place", "myPlace" -> {
                selectedItem = item

                val dialog = PlacesPopupDialog.newInstance()
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager!!, "PlacesPopupDialog")
            }

            "arrival_info" -> {
                StationsStore.getInstance(requireActivity()).put(item)

                val items = ArrayList<HashMap<Any, Any>>()
                // Finds every station row (location_type 1) at exactly the bookmark's coordinates.
                // select_stop_id tells the detail screen which stop to show first.
                val queryString =
                    String.format(Locale.getDefault(), "select *, 'stop' as type from stops where location_type = 1 and pointx = %s and pointy = %s",
                        item["pointx"], item["pointy"])

                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, queryString, items)

                val intent = Intent(context, StationDetailActivity::class.java)
                intent.putExtra("items", items as Serializable)

                if (type == "arrival_info") {
                    intent.putExtra("select_stop_id", MapUtil.getString(item, "stop_id"))
                }

                startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
            }
        }
    }

    /**
     * Asks for confirmation first. On OK the bookmark is removed from the store and from the list
     * at the given position; Cancel does nothing.
     */
    override fun delete(item: HashMap<Any, Any>, position: Int) {
        DialogManager.showAlertDialogWithOkCancelButton(
                getActivity(), resources.getString(R.string.delete_caution),
                DialogInterface.OnClickListener { dialog: DialogInterface?, id: Int ->
                    BookmarkStore.getInstance(requireActivity(), currentTab).remove(item)
                    adapter.items.removeAt(position)
                    adapter.notifyDataSetChanged()
                }, null
        )
    }

    override fun distance(item: HashMap<Any, Any>): String {
        // Returns an empty string while no location is known, so the row shows no distance.
        if (MainActivity.myLocation != null) {
            return DistanceUtil.getDistanceString(requireContext(), DistanceUtil.getDistance(item))
        }

        return ""
    }

    override fun onFrom() {
        setTypeInIntent("from")
    }

    /**
     * Tells the popup that adding a via point is not offered from this screen.
     */
    override fun addVia(): Boolean {
        return false
    }

    override fun onVia() {
        setTypeInIntent("via")
    }

    override fun onTo() {
        setTypeInIntent("to")
    }

    /**
     * Does nothing without a selection. Items that have a stop_id are sent as type "stop"; other
     * items go to PlacesStore, as "place" when place_id is non-empty and as "myPlace" otherwise.
     * The intent goes to MainActivity with request code 5 and RESULT_OK, and then the selection is
     * cleared.
     */
    private fun setTypeInIntent(name: String) {
        if (selectedItem != null) {
            val intent = Intent()
            intent.action = "route"

            if (selectedItem!!.containsKey("stop_id")) {
                StationsStore.getInstance(requireContext()).put(selectedItem!!)

                intent.putExtra("name", name)
                intent.putExtra("type", "stop")
            } else {
                PlacesStore.getInstance(requireContext(), "places").put(selectedItem!!)

                intent.putExtra("name", name)

                if (StringUtil.isValidString(MapUtil.getString(selectedItem, "place_id"))) {
                    intent.putExtra("type", "place")
                } else {
                    intent.putExtra("type", "myPlace")
                }
            }

            // The whole bookmark map travels in the intent, so it must stay Serializable.
            intent.putExtra("item", selectedItem as Serializable)

            (getActivity() as MainActivity).onActivityResult(5, Activity.RESULT_OK, intent)

            selectedItem = null
        }
    }

    /**
     * Saves the selected place to PlacesStore and opens it in PlaceMapActivity; the result comes
     * back through onActivityResult.
     */
    override fun ViewOnMap() {
        if (selectedItem != null) {
            PlacesStore.getInstance(requireActivity(), "places").put(selectedItem!!)

            val intent = Intent(context, PlaceMapActivity::class.java)
            intent.putExtra("item", selectedItem as Serializable)
            startActivityForResult(intent, GrounzActivity.REQUEST_PLACE_MAP_ACTIVITY)

            selectedItem = null
        }
    }

    /**
     * Opens station detail for every station at the selection's coordinates. Unlike the
     * arrival-info click, no select_stop_id is sent.
     */
    override fun ViewStationDetail() {
        if (selectedItem != null) {
            StationsStore.getInstance(requireActivity()).put(selectedItem!!)

            val items = ArrayList<HashMap<Any, Any>>()
            val queryString =
                String.format(Locale.getDefault(), "select *, 'stop' as type from stops where location_type = 1 and pointx = %s and pointy = %s",
                    selectedItem!!["pointx"], selectedItem!!["pointy"])

            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, queryString, items)

            val intent = Intent(context, StationDetailActivity::class.java)
            intent.putExtra("items", items as Serializable)
            startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)

            selectedItem = null
        }
    }

    override fun refresh() {
    }

    /**
     * Requires both an activity and a selection. It sends the selection's co-located stations to
     * MainActivity as a "subway_map" intent with request code 0.
     */
    override fun ShowOnMap() {
        if ((getActivity() == null) || (selectedItem == null)) {
            return
        }

        val items = ArrayList<HashMap<Any, Any>>()
        val queryString =
            String.format(Locale.getDefault(), "select *, 'stop' as type from stops where location_type = 1 and pointx = %s and pointy = %s",
                selectedItem!!["pointx"], selectedItem!!["pointy"])

        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, queryString, items)

        val intent = Intent()
        intent.action = "subway_map"
        intent.putExtra("items", items as Serializable)

        (getActivity() as MainActivity).onActivityResult(0, Activity.RESULT_OK, intent)

        selectedItem = null
    }

    /**
     * Results of activities started from this fragment arrive here, so they are forwarded to
     * MainActivity for handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (getActivity() != null) {
            (getActivity() as MainActivity).onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Button positions can change after a configuration change, so the cursor is re-centred under
     * whichever tab is selected. The isInitialized check skips this when the views have not been
     * bound yet.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (this::stationsBtn.isInitialized) {
            UiThreadManager.runOnUiThread {
                for (view in arrayOf<View>(stationsBtn, arrivalInfoBtn, placesBtn, routesBtn)) {
                    if (view.isSelected) {
                        setCursorPositionX(view)

                        break
                    }
                }
            }
        }
    }

    /**
     * Returns true when any bookmark's stop_id contains the given id as a substring; for example,
     * a bookmark "R16N" matches "R16". Off the arrival-info tab it is always false, so a realtime
     * pass still running after a tab switch adds no rows.
     */
    private fun hasStopId(stop_id: String, items: List<HashMap<Any, Any>>): Boolean {
        if (currentTab != "arrival_info") {
            return false
        }

        for (item in items) {
            if (MapUtil.getString(item, "stop_id").contains(stop_id)) {
                return true
            }
        }

        return false
    }

    /**
     * Substring check against each bookmark's route_ids string. It follows the same tab rule as
     * hasStopId, so it is always false off the arrival-info tab.
     */
    private fun hasRouteId(route_id: String, items: List<HashMap<Any, Any>>): Boolean {
        if (currentTab != "arrival_info") {
            return false
        }

        for (item in items) {
            if (MapUtil.getString(item, "route_ids").contains(route_id)) {
                return true
            }
        }

        return false
    }

    override fun deleteAll() {
    }

    companion object {
        val TAG = "BookmarkFragment"

        /**
         * Creates the fragment with no arguments; currentTab starts as "stops" in onCreate.
         */
        fun newInstance(): BookmarkFragment {
            return BookmarkFragment()
        }
    }
}
