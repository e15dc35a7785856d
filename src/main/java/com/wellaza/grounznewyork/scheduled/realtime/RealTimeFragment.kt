/*
 * Shows upcoming arrivals for the stations passed in as the "data" argument, mixing scheduled rows
 * from the local database with realtime rows from feeds. onCreate registers with
 * ForegroundDetector and reads the station list and an optional select_stop_id from the host
 * activity's intent. Initialize builds the adapter over that list and calls onBecameForeground,
 * which runs refresh. refresh works on a pool thread: it collects scheduled train, special-stop
 * and ferry rows, then reads realtime feeds for the stations' routes, merges and sorts the rows,
 * and hands the final list to the adapter on the UI thread. hasStopId and hasRouteId filter feed
 * entries against the same station list.
 */
package com.wellaza.grounznewyork.scheduled.realtime

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.ForegroundDetector
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

/**
 * Acts as the adapter's listener for distance, widget clicks and item events, and as a
 * ForegroundDetector listener so that coming back to the foreground triggers a refresh.
 */
class RealTimeFragment : GrounzFragment(), ForegroundDetector.Listener, OnItemEventListener, RealtimeAdapter.OnWidgetListener {
    override val layoutResource: Int
        get() = R.layout.fragment_realtime

    /**
     * Station maps read here by "stop_id", "route_ids" and "stations". The list is replaced in
     * onCreate and read again on the pool thread by every refresh and by hasStopId and hasRouteId.
     */
    private var data = arrayListOf<HashMap<Any, Any>>()
    private lateinit var refreshBtn : FadeOutImageButton
    private lateinit var adapter: RealtimeAdapter
    /**
     * While this holds a valid string, the scroll listener leaves the header alone. It is cleared
     * to "" once refresh finds and scrolls to the matching row.
     */
    private var select_stop_id : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and removed in onDestroy, so foreground callbacks reach this fragment
        // for its whole lifetime.
        ForegroundDetector.getInstance()!!.addListener(this)
        
        // Both newInstance variants put "data", and onCreate needs it: requireArguments throws if
        // no arguments were set.
        data = requireArguments().getSerializable("data") as ArrayList<HashMap<Any, Any>>
        IdLog.d(TAG, "items:$data")
        // The extra is copied only when the activity's intent extras contain that key.
        if(requireActivity().intent.extras?.containsKey("select_stop_id")!!) select_stop_id = requireActivity().intent.getStringExtra("select_stop_id")
    }

    /**
     * Must run before any refresh, because refresh uses the lateinit refreshBtn and adapter and
     * the recyclerView assigned here. The two bullet bitmaps, sized to linemark_small_size, go
     * both to the legend ImageViews and to the adapter.
     */
    override fun Initialize(view: View) {
        val imageSize = resources.getDimensionPixelSize(R.dimen.linemark_small_size)
        val realTimeBullet = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.realtime_bullet, imageSize)!!
        val scheduledBullet = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.scheduled_bullet, imageSize)!!

        recyclerView = view.findViewById(R.id.resultList)
        view.findViewById<ImageView>(R.id.LineMarks1).setImageBitmap(realTimeBullet)
        view.findViewById<ImageView>(R.id.LineMarks2).setImageBitmap(scheduledBullet)

        // The adapter starts with the station list itself. Later refreshes replace adapter.items
        // with the built arrival rows.
        adapter = RealtimeAdapter(requireContext(), data, realTimeBullet, scheduledBullet, this, this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // scrollY accumulates the negated dy, so scrolling down 30 px lowers it by 30.
                // Resetting it when the list offset is 0 stops rounding drift from leaving the
                // header displaced at the top.
                scrollY += dy * -1
                if(recyclerView.computeVerticalScrollOffset() == 0) {
                    scrollY = 0
                }
                // The cast assumes the host is StationDetailActivity. The header follows the list
                // only when no stop selection is pending.
                if(activity != null && !StringUtil.isValidString(select_stop_id)) (activity as StationDetailActivity).setHeaderY(scrollY)
            }
        })

        refreshBtn = view.findViewById(R.id.refresh_button)
        refreshBtn.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.refresh_big_button_released, R.raw.refresh_big_button_pressed,
            getDimen(R.dimen.mainMenuButtonSize)))
        refreshBtn.setOnClickListener { refresh() }
        (refreshBtn.parent.parent as View).startAnimation(AnimationUtils.loadAnimation(context, R.anim.rolling_up))

        // The first load runs last, after every view and the adapter are in place.
        onBecameForeground()
    }

    override fun onDestroy() {
        // onBecameBackground is empty here, so this call adds no work before the listener is
        // removed.
        onBecameBackground()
        super.onDestroy()
        ForegroundDetector.getInstance()!!.removeListener(this)
    }

    override fun onBecameForeground() {
        refresh()
    }

    /**
     * Called on first display, on each return to the foreground and from the refresh button. The
     * spin animation starts here and is cleared in the UI-thread block at the end. Scrolling is
     * stopped so the list does not move while its items are swapped.
     */
    override fun refresh() {
        refreshBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rolling_ccw))
        recyclerView.stopScroll()
        ThreadPoolManager.run {
            // The current time in the same units as arrival_time. The queries below use windows of
            // 3600 and a one-day offset of 86400 from it.
            val secondTime = TimeUtil.secondTime()
            val items = arrayListOf<HashMap<Any, Any?>>()

            var hasFerryStop = false
            var stop_id = ""
            // Stops not starting with "T" are queried once per direction, so a station "127" reads
            // rows for "127S" and then "127N".
            for (station in data) {
                if (!MapUtil.getString(station, "stop_id").startsWith("T")) {
                    val ids = arrayOf(MapUtil.getString(station, "stop_id") + "S", MapUtil.getString(station, "stop_id") + "N")
                    for (train_stop_id in ids) {
                        val subItems = arrayListOf<HashMap<Any, Any?>>()
                        // Rows come from today's day_type within now to now+3600, or from the
                        // previous day's day_type between now+86400 and an hour later. The second
                        // range catches trips of the previous service day whose times run past a
                        // day.
                        val query = "select a.trip_id, a.arrival_time, a.stop_id, a.route_id, b.trip_headsign " +
                                "from stop_times a inner join trips b on a.trip_id = b.trip_id " +
                                "where a.stop_id = '${train_stop_id}' and ((day_type = '${DateUtil.getWeekDayString("")}' and arrival_time between $secondTime and $secondTime + 3600) " +
                                "or (day_type = '${DateUtil.getBeforeWeekDayString(null)}' and arrival_time between $secondTime + 86400 and $secondTime + 86400 + 3600)) " +
                                "order by arrival_time asc"
                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, subItems)
                        IdLog.d(TAG, "getData Scheduled\n$query\n$subItems")
                        items.addAll(subItems)
                    }
                    // For "D43", if any stop_times row for an id beginning with D43 has
                    // arrival_time above the constant, every route "N" row gathered so far is
                    // dropped. That includes rows from stations handled earlier in this loop.
                    if(MapUtil.getString(station, "stop_id") == "D43") {
                        val subItems = arrayListOf<HashMap<Any, Any?>>()
                        val query = "select * FROM stop_times where stop_id like 'D43%%' and arrival_time > 9999999 limit 1"
                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, subItems)
                        if(subItems.isNotEmpty()) items.removeAll { item -> MapUtil.getString(item, "route_id") == "N" }
                    }
                }
                // "H03" and "G06" are also queried in the branch above, so they get both the
                // direction-suffixed rows and these rows. Here the id is used as is, with no
                // day_type filter, ordered by stop_headsign and then time.
                if (MapUtil.getString(station, "stop_id") == "H03" || MapUtil.getString(station, "stop_id") == "G06" || MapUtil.getString(station, "stop_id").startsWith("T")) {
                    val subItems = arrayListOf<HashMap<Any, Any?>>()
                    val query = String.format(Locale.ENGLISH, "select a.trip_id, a.arrival_time, a.stop_id, a.route_id, a.stop_headsign, b.trip_headsign " +
                            "from stop_times a inner join trips b on a.trip_id = b.trip_id " +
                            "where a.stop_id = '%1\$s' and (arrival_time between %2\$d and %2\$d + 3600 or arrival_time between %2\$d + 86400 and %2\$d + 86400 + 3600) order by stop_headsign, arrival_time asc", MapUtil.getString(station, "stop_id"), secondTime)
                    DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, subItems)
                    IdLog.d(TAG, "getData Scheduled\n$query\n$subItems")
                    items.addAll(subItems)
                }
                // Only the first matching station sets the ferry stop. A trailing N or S is cut so
                // that the id keeps its first three characters, as in "S31N" to "S31".
                if(!hasFerryStop && (MapUtil.getString(station, "stop_id") == "140" || MapUtil.getString(station, "stop_id") == "142"
                            || MapUtil.getString(station, "stop_id") == "R27" || MapUtil.getString(station, "stop_id").startsWith("S31"))) { //ferry
                    hasFerryStop = true

                    stop_id = MapUtil.getString(station, "stop_id")
                    if(stop_id.endsWith("S") || stop_id.endsWith("N")) stop_id = stop_id.substring(0, 3)
                }
            }
            // Every scheduled row is marked "S" so that the merge step later tells it apart from
            // realtime "R" rows. Example: now 36000 and arrival 37800 give a wait of 1800, so the
            // row shows its clock time and a countdown.
            for (subItem in items) {
                subItem["type"] = "S"
                var startTime = MapUtil.getInt(subItem, "arrival_time")
                // A scheduled time earlier than now counts as tomorrow's; one past midnight of the
                // day before (now + 86400 on) waits only the part beyond a day.
                if(startTime < secondTime) startTime += 86400
                val wait = abs(startTime - secondTime) % 86400
                // A wait of 60 or less, such as now 36000 and arrival 36030, puts the
                // arriving_soon text in both display fields.
                if(wait > 60) {
                    subItem["timeString"] = TimeUtil.getTimeText(startTime)
                    subItem["onTime"] = TimeUtil.getTimeCountdown(requireContext(), wait)
                }
                else {
                    subItem["timeString"] = getString(R.string.arriving_soon)
                    subItem["onTime"] = getString(R.string.arriving_soon)
                }
            }
            if(hasFerryStop && StringUtil.isValidString(stop_id)) {
                // A ferry stop found as "R27" is looked up under ferry id "140". Every other ferry
                // id is used as is.
                val id = if(stop_id.startsWith("R27")) "140" else stop_id
                val subItems = arrayListOf<HashMap<Any, Any?>>()
                // On Mondays only, rows are restricted with "monday = 0". On other days no extra
                // condition is added.
                val mondayFilter = if(DateUtil.getDayOfWeek(null).equals("monday", true)) " and monday = 0" else ""
                // After 84600 (23:30) the window restarts at 0 to catch departures after midnight.
                // The check below then adds 86400. Example: now 85000 and departure 600 give 87000, a
                // wait of 2000.
                val departure_time = if(secondTime > 84600) 0 else secondTime
                // The query gives each ferry row a fixed trip_headsign chosen by its stop_id and
                // the route_id "ferry". Later sorts use that route_id to place ferry rows last.
                val query = String.format(Locale.getDefault(), "select *, " +
                        "(case stop_id when '140' then 'Staten Island Ferry' else 'Whitehall Terminal' end) as trip_headsign, " +
                        "'ferry' as route_id from ferries where stop_id = '%1\$s' and day_type = '%2\$s'%3\$s and departure_time between %4\$d and %4\$d + 3600",
                    id, DateUtil.getWeekDayString(""), mondayFilter, departure_time)
                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, subItems)
                IdLog.d(TAG, "getData Scheduled\n$query\n$subItems")
                for (subItem in subItems) {
                    subItem["type"] = "S"
                    // Ferry rows are timed by departure_time and, unlike train rows, take no
                    // modulo. They are appended after the train loop has already run.
                    var startTime = MapUtil.getInt(subItem, "departure_time")
                    if(secondTime > startTime) startTime += 86400
                    val wait = abs(startTime - secondTime)
                    if(wait > 60) {
                        subItem["timeString"] = TimeUtil.getTimeText(startTime)
                        subItem["onTime"] = TimeUtil.getTimeCountdown(requireContext(), wait)
                    }
                    else {
                        subItem["timeString"] = getString(R.string.arriving_soon)
                        subItem["onTime"] = getString(R.string.arriving_soon)
                    }
                }
                items.addAll(subItems)
            }
            // Scheduled rows are used first. They are replaced below only when some
            // realtime row exists.
            var newItems = items as ArrayList<HashMap<Any, Any>>

            // Each feed URL is listed once, even when several routes share it, so each feed is
            // fetched only once per refresh. Routes with no valid feed URL are skipped.
            val urlAry = ArrayList<String>()
            for(station in data) {
                for(route in MapUtil.getArrayList(station, "stations")) {
                    val routeId = MapUtil.getString(route, "route_id")
                    if(StringUtil.isValidString(RealTimeConnector.getFeedUrl(routeId))) {
                        val url = RealTimeConnector.getFeedUrl(routeId)
                        Log.d(TAG, "url: $url")
                        if(!urlAry.contains(url)) urlAry.add(url)
                    }
                }
            }
            if(urlAry.isNotEmpty()) {
                val realTimeItems = arrayListOf<HashMap<Any, Any?>>()
                for(url in urlAry) {
                    // A null result skips that URL. Rows are still built from the other feeds.
                    val feed = RealTimeConnector.getGtfsRealTimeToTranslation(url)
                    if(feed != null) {
                        // The feed header timestamp, not secondTime, is the reference time for
                        // every realtime row from this feed.
                        val timeStamp = feed.header.timestamp
                        IdLog.d(TAG, "Timestamp: ${TimeUtil.getTimeText(timeStamp)}\nEntityCount: ${feed.entityCount}")
                        if(feed.entityCount > 0) {
                            for(g in 0 until feed.entityCount) {
                                val entity = feed.getEntity(g)
                                if(entity.hasTripUpdate()) {
                                    val tripUpdate = entity.tripUpdate
                                    if(tripUpdate.hasTrip()) {
                                        val tripDescriptor = tripUpdate.trip
                                        var route_id = tripDescriptor.routeId
                                        // A trip is used only if its route id appears as a
                                        // substring of some station's "route_ids".
                                        if(hasRouteId(route_id)) {
                                            if(tripUpdate.stopTimeUpdateCount > 0) {
                                                // The loop yields at most one row per trip update:
                                                // the first matching stop after the feed timestamp.
                                                // It stops early when that stop is more than an hour
                                                // away.
                                                loop@ for(i in 0 until tripUpdate.stopTimeUpdateCount) {
                                                    val stu = tripUpdate.getStopTimeUpdate(i)
                                                    if(hasStopId(stu.stopId)) {
                                                        // At stops whose id starts with "S", route "S" is
                                                        // stored as "SI".
                                                        if(stu.stopId.startsWith("S") && route_id == "S") route_id = "SI"
                                                        // The arrival time is preferred. The departure time
                                                        // is used when the update has no arrival.
                                                        val futureTime = if (stu.hasArrival()) stu.arrival.time else stu.departure.time
                                                        if (timeStamp < futureTime) {
                                                            // only arrivals within the next hour
                                                            if (futureTime > timeStamp + 3600) break@loop
                                                            val value = HashMap<Any, Any?>()
                                                            value["type"] = "R"
                                                            value["stop_id"] = stu.stopId
                                                            value["route_id"] = route_id
                                                            value["trip_id"] = tripDescriptor.tripId
                                                            // The converted value is stored as arrival_time, the
                                                            // same key that scheduled rows are sorted by. A time
                                                            // below the converted feed timestamp is moved to the
                                                            // next day, as with the scheduled rows.
                                                            var startTime = TimeUtil.changeMilliSecondToNormalSecond(futureTime)
                                                            if(TimeUtil.changeMilliSecondToNormalSecond(timeStamp) > startTime) startTime += 86400
                                                            value["arrival_time"] = startTime
                                                            val wait = abs(startTime - TimeUtil.changeMilliSecondToNormalSecond(timeStamp))
                                                            if(wait > 60) {
                                                                // The displayed clock text comes from the raw feed
                                                                // time. The countdown comes from the converted
                                                                // difference.
                                                                value["timeString"] = TimeUtil.getTimeText(futureTime)
                                                                value["onTime"] = TimeUtil.getTimeCountdown(requireContext(), wait)
                                                            }
                                                            else {
                                                                value["timeString"] = getString(R.string.arriving_soon)
                                                                value["onTime"] = getString(R.string.arriving_soon)
                                                            }

                                                            // Quotes in the trip id are doubled, and the id is
                                                            // matched as a substring of trips.trip_id. queryOnce
                                                            // writes trip_headsign straight into the row when a
                                                            // match is found.
                                                            val headsignQuery = String.format("select trip_headsign from trips where trip_id like '%%%s%%'", tripDescriptor.tripId.replace("'", "''"))
                                                            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, headsignQuery, value)
                                                            if (!value.containsKey("trip_headsign")) {
                                                                // With no database headsign, the row uses the name
                                                                // of the trip update's last listed stop.
                                                                val num_stop_id =
                                                                    tripUpdate.getStopTimeUpdate(tripUpdate.stopTimeUpdateCount - 1).stopId
                                                                value["trip_headsign"] = LineUtil.getStopIdToStopName(num_stop_id)
                                                            }

                                                            // The flow holds this stop and every later one in
                                                            // the update. stop_sequence is the 1-based position
                                                            // in the update list, so index 2 gives 3. day_type
                                                            // and monday come from the trip start date parsed as
                                                            // yyyyMMdd, and a date not in that form makes parse
                                                            // throw.
                                                            val flowItems = arrayListOf<HashMap<Any, Any>>()
                                                            for (s in i until tripUpdate.stopTimeUpdateCount) {
                                                                val num_stop_seq = s + 1
                                                                val s_stu = tripUpdate.getStopTimeUpdate(s)
                                                                val flowValue = HashMap<Any, Any>()
                                                                flowValue["stop_id"] = s_stu.stopId
                                                                flowValue["arrival_time"] = s_stu.arrival.time
                                                                flowValue["stop_sequence"] = num_stop_seq
                                                                val startDate = tripUpdate.trip.startDate
                                                                flowValue["day_type"] = DateUtil.getWeekDayString(startDate)
                                                                flowValue["monday"] = Calendar.getInstance().also { it.time = SimpleDateFormat("yyyyMMdd", Locale.US).parse(startDate)!! }[Calendar.DAY_OF_WEEK] == Calendar.MONDAY
                                                                flowItems.add(flowValue)
                                                            }
                                                            value["flow"] = flowItems
                                                            realTimeItems.add(value)

                                                            break@loop
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // A vehicle entity only annotates a realtime row already built,
                                // from this feed or an earlier one, that has the same trip_id.
                                // Only the first such row gets the current stop's name.
                                if(entity.hasVehicle()) {
                                    val vehicle = entity.vehicle
                                    if(vehicle.hasTrip()) {
                                        val tripDescriptor = vehicle.trip
                                        val it = realTimeItems.iterator()
                                        while(it.hasNext()) {
                                            val item = it.next()
                                            if(MapUtil.getString(item, "trip_id") == tripDescriptor.tripId) {
                                                if (vehicle.hasStopId()) {
                                                    val num_stop_id = vehicle.stopId
                                                    item["vehiclePosition"] = LineUtil.getStopIdToStopName(num_stop_id)
                                                }
                                                break
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // Example: realtime rows exist only for route "1", and scheduled rows exist for
                // routes "1" and "2". Only the route "2" scheduled rows are appended.
                if(realTimeItems.isNotEmpty()) {
                    // keep scheduled rows for routes that have no realtime entry
                    items.forEach { item ->
                        var isEmpty = true
                        realTimeItems.forEach { realTimeItem ->
                            if(MapUtil.getString(realTimeItem, "type") == "R" && MapUtil.getString(realTimeItem, "route_id") == MapUtil.getString(item, "route_id")) {
                                isEmpty = false
                                // This returns only from the inner lambda, so the scan moves on to
                                // the next realtime row. isEmpty stays false, so the result is
                                // unchanged.
                                return@forEach
                            }
                        }
                        if(isEmpty) {
                            realTimeItems.add(item)
                        }
                    }
                    // Rows are ordered by arrival_time. A row lacking that key sorts after every
                    // row that has it.
                    realTimeItems.sortWith(Comparator { obj1, obj2 ->
                        if (obj1.containsKey("arrival_time") && obj2.containsKey("arrival_time")) {
                            return@Comparator MapUtil.getInteger(obj1, "arrival_time")!!.compareTo(MapUtil.getInt(obj2, "arrival_time"))
                        }
                        else return@Comparator obj2.containsKey("arrival_time").compareTo(obj1.containsKey("arrival_time"))
                    })
                    // Three stable sorts run in turn, so the last key wins: rows end up grouped by
                    // the three-character stop id, then by direction suffix in descending order
                    // ("127S" before "127N"), then by arrival time. Ferry rows are placed after
                    // all other rows.
                    Collections.sort(realTimeItems) { o1, o2 ->
                        return@sort if (MapUtil.getString(o1, "route_id") == "ferry" || MapUtil.getString(o2, "route_id") == "ferry") (MapUtil.getString(o1, "route_id") == "ferry").compareTo(MapUtil.getString(o2, "route_id") == "ferry")
                        else {
                            // A four-character id such as "127S" is reduced to its suffix "S".
                            // Shorter ids keep their whole text, and empty ones sort last.
                            var o1Seq: String = MapUtil.getString(o1, "stop_id")
                            var o2Seq: String = MapUtil.getString(o2, "stop_id")
                            if(o1Seq.length == 4) o1Seq = o1Seq.substring(3)
                            if(o2Seq.length == 4) o2Seq = o2Seq.substring(3)
                            if (!StringUtil.isValidString(o1Seq) || !StringUtil.isValidString(o2Seq)) StringUtil.isValidString(o2Seq).compareTo(StringUtil.isValidString(o1Seq))
                            else o2Seq.compareTo(o1Seq)
                        }
                    }
                    Collections.sort(realTimeItems) { o1, o2 ->
                        return@sort if (MapUtil.getString(o1, "route_id") == "ferry" || MapUtil.getString(o2, "route_id") == "ferry") (MapUtil.getString(o1, "route_id") == "ferry").compareTo(MapUtil.getString(o2, "route_id") == "ferry")
                        else {
                            // Rows are grouped by the first three characters of a four-character
                            // stop id. Other ids are compared whole.
                            var o1Id = MapUtil.getString(o1, "stop_id")
                            if(o1Id.length == 4) o1Id = o1Id.substring(0, 3)
                            var o2Id = MapUtil.getString(o2, "stop_id")
                            if(o2Id.length == 4) o2Id = o2Id.substring(0, 3)
                            o1Id.compareTo(o2Id)
                        }
                    }
                    // Without any realtime row, the scheduled list from above is what the adapter
                    // shows. That also happens when no feed URL was found.
                    newItems = realTimeItems as ArrayList<HashMap<Any, Any>>
                }
            }
            // The adapter is filled and notified on the UI thread, where the refresh animation
            // is stopped too.
            UiThreadManager.runOnUiThread {
                // The adapter's list is replaced on the UI thread before notifying.
                adapter.items = newItems
                adapter.notifyDataSetChanged()
                refreshBtn.animation = null

                // Runs once per selection: the matching row is scrolled to, and then both the
                // field and the intent extra are cleared, so later refreshes and a recreated
                // fragment do not scroll again.
                if(StringUtil.isValidString(select_stop_id)) {
                    IdLog.d(TAG, "select_stop_id: $select_stop_id")
                    val size = adapter.items.size
                    val length = size
                    if(size > 0) {
                        // Counts boundaries where stop_id changes between consecutive rows, up to
                        // and including the one after the current index. These are the group
                        // headers counted in the offset.
                        var headerSplit = 0
                        for(index in 0 until length) {
                            val beforeMap = adapter.items[index] as HashMap<Any, Any?>
                            val afterMap = if(index+1 < size) adapter.items[index+1] as HashMap<Any, Any?> else null
                            if(afterMap != null && MapUtil.getString(beforeMap, "stop_id") != MapUtil.getString(afterMap, "stop_id")) headerSplit++
                            if(beforeMap.containsKey("stop_id") && select_stop_id.equals(MapUtil.getString(beforeMap, "stop_id"), true)) {
                                select_stop_id = ""
                                // The offset adds cell heights, the detail header, dividers and
                                // group headers. Example: index 3 with headerSplit 1 gives 3·down
                                // + header + 2·divider + 1·up.
                                val topFixY = getDimen(R.dimen.realtime_cell_height_down) * index + getDimen(R.dimen.station_detail_header_height)
                                val splitFixY = getDimen(R.dimen.divider) * (index - headerSplit)
                                val headerFixY = getDimen(R.dimen.realtime_cell_height_up) * headerSplit
                                val scrollY = topFixY + splitFixY + headerFixY
                                IdLog.d(TAG, "scrollBy: $index, $headerSplit, $scrollY")
                                recyclerView.scrollBy(0, scrollY)

                                requireActivity().intent.removeExtra("select_stop_id")
                                // A negative full header height hides the header. The runnable
                                // below sets it again every 300 ms until the activity's headerY
                                // equals that value.
                                val headerHeight = -getDimen(R.dimen.station_detail_header_height)
                                UiThreadManager.runOnUiThread {
                                    (requireActivity() as StationDetailActivity).setHeaderY(headerHeight)
                                    // re-apply the header offset until the activity reports it
                                    UiThreadManager.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            if((requireActivity() as StationDetailActivity).headerY != headerHeight.toFloat()) {
                                                (requireActivity() as StationDetailActivity).setHeaderY(headerHeight)
                                                UiThreadManager.runOnUiThread(this, 300)
                                            }
                                        }
                                    }, 300)
                                }
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" unless a current location exists and the row has "lat". Otherwise it returns the
     * formatted distance for the row.
     */
    override fun distance(item: HashMap<Any, Any>): String {
        if(MainActivity.getMyLocation() != null && item.containsKey("lat")) return DistanceUtil.getDistanceString(requireContext(),
            DistanceUtil.getDistance(item))
        return ""
    }

    /**
     * After a confirmation dialog, OK stores the row in the "arrival_info" bookmark store. Cancel
     * does nothing.
     */
    override fun clickWidget(item: HashMap<Any, Any>) {
        DialogManager.showAlertDialogWithOkCancelButton(activity, getString(R.string.add_to_arrival_info), { _, _ -> BookmarkStore.getInstance(requireContext(), "arrival_info").put(item) }, null)
    }

    /**
     * Returning false tells the adapter this screen offers no via option.
     */
    override fun addVia(): Boolean {
        return false
    }

    /**
     * Item clicks, deletes and background events need no handling on this screen, so these
     * callbacks are empty.
     */
    override fun click(item: HashMap<Any, Any>, mPos: Int) {}

    override fun delete(item: HashMap<Any, Any>, position: Int) {}

    override fun deleteAll() {}

    override fun onBecameBackground() {}

    /**
     * A trailing N or S is cut so that the id keeps its first three characters, so "127N" becomes
     * "127". The result matches any station whose stop_id contains it as a substring.
     */
    private fun hasStopId(stop_id: String): Boolean {
        var stop_id = stop_id
        if(stop_id.endsWith("N") || stop_id.endsWith("S")) stop_id = stop_id.substring(0, 3)

        data.forEach { item ->
            if(MapUtil.getString(item, "stop_id").contains(stop_id)) return true
        }
        return false
    }

    /**
     * Matches when some station's "route_ids" text contains the route id as a substring.
     */
    private fun hasRouteId(route_id: String): Boolean {
        data.forEach { item ->
            if(MapUtil.getString(item, "route_ids").contains(route_id)) return true
        }
        return false
    }

    companion object {
        val TAG = "RealTimeFragment"

        /**
         * Builds the argument bundle with the "data" list that onCreate requires.
         */
        fun newInstance(data: ArrayList<HashMap<Any, Any>>): RealTimeFragment {
            val bundle = Bundle()
            bundle.putSerializable("data", data)
            val f = RealTimeFragment()
            f.arguments = bundle
            return f
        }

        /**
         * Also stores "stop_id" and "route_id" alongside the "data" list in the same bundle.
         */
        fun newInstance(stop_id: String, route_id: String, data: ArrayList<HashMap<Any, Any?>>): RealTimeFragment {
            val bundle = Bundle()
            bundle.putString("stop_id", stop_id)
            bundle.putString("route_id", route_id)
            bundle.putSerializable("data", data)
            val f = RealTimeFragment()
            f.arguments = bundle
            return f
        }
    }
}
