/*
 * Shows a stop's timetables as a folding list, where each group is a header row followed by a
 * folded row holding the next trip, and the header keeps the full sorted trip list. onCreate reads
 * the stop list passed in the arguments, joins each stop's route ids and builds the stop entries
 * that the timetable builders read. Initialize wires the day button and the list and records the
 * current time, which every builder compares trip times against. setScheduled queries the local
 * database on a pool thread, assembles the rows in a fixed order and swaps them into the adapter
 * on the UI thread. Picking another day type in the dialog reruns setScheduled, but the reference
 * time stays the one taken in Initialize.
 */
package com.wellaza.grounznewyork.scheduled

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.BackgroundUtil
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.FoldingItemAnimator
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import java.util.Collections
import java.util.Locale

class ScheduledFragment : GrounzFragment(), OnItemEventListener {
    /**
     * Pixel size used to draw the day button's background, filled in Initialize from dimension
     * resources.
     */
    internal var width = 0
    internal var height = 0
    internal var nameUtil: NameUtil = NameUtil.newInstance()
    /**
     * Seconds value from TimeUtil.secondTime(), set once in Initialize; the builders treat trips
     * later than it as upcoming, so it must be set before setScheduled first runs.
     */
    private var nowTime = 0

    private lateinit var adapter: ScheduleAdapter

    internal lateinit var dayButton: FadeOutButton

    /**
     * Stop maps from the "data" argument; onCreate adds a comma-joined "route_ids" string to each
     * one.
     */
    private var data = ArrayList<HashMap<Any, Any>>()
    private val stopIdStrings = ArrayList<String?>()
    /**
     * Shared by all items, so the duplicate check in onCreate compares against the last route
     * added from any item, not only the current one.
     */
    private val routeIdStrings = ArrayList<String>()


    /**
     * Built from the route ids and stop maps; setScheduled reads "stop_id" and "route_id" with a
     * non-null assertion, so each entry must carry both.
     */
    private var stops = ArrayList<HashMap<Any, Any>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument must be present, as newInstance puts it; the non-null assertion throws
        // otherwise.
        data = arguments!!.getSerializable("data") as ArrayList<HashMap<Any, Any>>
        if (data.isNotEmpty()) {
            for (item in data) {
                val stopId = MapUtil.getString(item,"stop_id")
                // Ids starting with "T" are kept as they are; every other id gets both direction
                // suffixes, so "A12" adds "A12S" and "A12N".
                if (stopId.startsWith("T")) {
                    stopIdStrings.add(stopId)
                } else {
                    stopIdStrings.add(stopId + "S")
                    stopIdStrings.add(stopId + "N")
                }
                val sb = StringBuilder()
                for (map in MapUtil.getArrayList(item, "stations")) {
                    val routeId = MapUtil.getString(map, "route_id")
                    // Only a route equal to the last one added is skipped, so stations on A, A, C
                    // give "A,C", while A, C, A give "A,C,A". Because the list is shared, a first
                    // route equal to the previous item's last route is also left out of this
                    // item's string.
                    if (!routeIdStrings.isEmpty() && routeIdStrings[routeIdStrings.size - 1]
                            .equals(routeId, ignoreCase = true)
                    ) continue
                    routeIdStrings.add(routeId)
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(routeId)
                }
                item["route_ids"] = sb.toString()
            }

            stops = LineUtil.initTimeTableArray(routeIdStrings, data)

            IdLog.d(
                TAG, "" +
                        stops
            )
        }
    }

    /**
     * Sets up the views, then records nowTime before the first setScheduled call, because the
     * builders compare trips against it.
     */
    override fun Initialize(mainView: View) {
        width = resources.getDimensionPixelSize(R.dimen.dayframe_width)
        height = resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)

        dayButton = mainView.findViewById(R.id.weekday_button)
        // The label comes from the mapping in getDayOfWeekLabel, so any value other than a
        // Saturday or Sunday form shows the weekday text.
        dayButton.setText(getDayOfWeekLabel(DateUtil.getWeekDayString("")))
        BackgroundUtil.setButtonBackground(
            dayButton,
            R.raw.dayframe,
            SVGStyle("#ffffff", 0.3f),
            SVGStyle("#ffffff", 0.8f),
            width, height
        )
        // Scrolling is stopped before the dialog opens. The button stays selected while the dialog
        // is open and is cleared on both a pick and a dismiss.
        dayButton.setOnClickListener(View.OnClickListener { v ->
            recyclerView.stopScroll()
            dayButton.isSelected = true

            val select = WeekSelectorDialog.newInstance(object : WeekSelectorDialog.OnSelectListener {
                override fun itemSelect(week: String) {
                    dayButton.setText(getDayOfWeekLabel(week))
                    dayButton.isSelected = false
                    // Rebuilds the list for the picked day type; nowTime is not taken again here.
                    setScheduled(week)
                }

                override fun dismiss() {
                    dayButton.isSelected = false
                }
            })
            select.show(fragmentManager!!, WeekSelectorDialog.TAG)
        })

        recyclerView = mainView.findViewById<GrounzRecyclerView>(R.id.list)
        recyclerView.setItemAnimator(FoldingItemAnimator())

        // The adapter starts with the stop maps, and its items are replaced once setScheduled
        // finishes.
        adapter = ScheduleAdapter(requireContext(), data, this, recyclerView)
        recyclerView.setAdapter(adapter)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // scrollY holds the negated sum of the vertical deltas, for example -300 after
                // scrolling down 300 px, and is forced back to 0 whenever the list reports a zero
                // offset.
                scrollY += -1 * dy
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    scrollY = 0
                }
                // The header is moved only when the host activity's intent has extras that lack
                // "select_stop_id"; if the extras are null, nothing is moved.
                if (activity != null && activity!!.intent != null && activity!!
                        .intent.extras != null && !activity!!
                        .intent.extras!!
                        .containsKey("select_stop_id")
                ) {
                    (activity as StationDetailActivity?)!!.setHeaderY(scrollY)
                }
            }
        })

        nowTime = TimeUtil.secondTime()

        // The first load uses the day type derived from today's day of week.
        setScheduled(DateUtil.getWeekdayForServiceId(DateUtil.getDayOfWeek(null)))
    }



    /**
     * Builds all rows off the UI thread. The order is: the southbound group, the northbound group,
     * then ferry and AirTrain groups in stop order, then a footer.
     */
    internal fun setScheduled(week: String) {
        ThreadPoolManager.run {
            val items = ArrayList<HashMap<Any, Any>>()

            // add S,N
            var venderItem: HashMap<Any, Any> = HashMap()
            var scheduleds: ArrayList<HashMap<Any?, Any?>> = ArrayList()
            // Southbound pass: stops whose route_id is exactly "ferry" and stops whose id starts
            // with "T" are skipped, and each remaining stop with trips adds one schedule map.
            for (stop in stops) {
                val stopId = stop["stop_id"]!!.toString()
                if (stop["route_id"]!!.toString() == "ferry" || stopId.startsWith("T")) continue
                val routeIds = MapUtil.getString(stop,"route_ids")
                val data = getSchedule(stopId + "S", routeIds, week)
                if (data != null) scheduleds.add(data)
            }
            if (scheduleds.isNotEmpty()) {
                IdLog.d("scheduled","S not empty")
                venderItem["scheduleds"] = scheduleds
                venderItem["index"] = 0
                venderItem["type"] = "main"
                items.add(venderItem)
                // The group header points at index 0, so the folded row placed under it is the
                // first schedule's next trip.
                items.add(scheduleds[0]["foldData"] as HashMap<Any, Any>)
            }

            venderItem = HashMap()
            scheduleds = ArrayList()
            for (stop in stops) {
                val stopId = stop["stop_id"]!!.toString()

                // This pass skips any route_id starting with "ferry", while the southbound pass
                // skips only an exact match.
                if (stop["route_id"]!!.toString().startsWith("ferry")) continue
                if (stopId.startsWith("T")) continue

                val routeIds = MapUtil.getString(stop,"route_ids")

                val data = getSchedule(stopId + "N", routeIds, week)
                if (data != null) scheduleds.add(data)
            }
            if (scheduleds.isNotEmpty()) {
                IdLog.d("scheduled","N not empty")
                venderItem["scheduleds"] = scheduleds
                venderItem["index"] = 0
                venderItem["type"] = "main"
                items.add(venderItem)
                items.add(scheduleds[0]["foldData"] as HashMap<Any, Any>)
            }

            for (stop in stops) {
                val stopId = MapUtil.getString(stop, "stop_id")
                val routeIds = MapUtil.getString(stop, "route_ids")

                // A stop counts as a ferry stop when its joined route ids contain "ferry"
                // anywhere; otherwise it is an AirTrain stop only if its id matches and its route
                // ids contain "T".
                if (routeIds.contains("ferry")) {
                    val data = getFerrySchedule(stopId, routeIds, week)
                    // A ferry query with no rows leaves foldData unset, so that stop adds no rows.
                    if (data["foldData"] == null) continue
                    val ferry = HashMap(data)
                    items.add(ferry as HashMap<Any, Any>)
                    items.add(ferry["foldData"] as HashMap<Any, Any>)
                } else if (stopId.startsWith("T") || stopId == "H03" || stopId == "G06") {
                    if (!routeIds.contains("T")) continue
                    val sch = ArrayList<HashMap<Any?, Any?>>()
                    // One row per distinct headsign at the stop; each headsign becomes its own
                    // header and folded row.
                    val sql = String.format(
                        "select stop_headsign" +
                                " from stop_times" +
                                " where stop_id = '%s'" +
                                " group by stop_headsign",
                        stopId
                    )
                    DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, sch)
                    for (map in sch) {
                        val data = getAirTrainSchedule(stopId, routeIds, map["stop_headsign"] as String)
                        val airtrain = HashMap(data)
                        items.add(airtrain as HashMap<Any, Any>)
                        items.add(airtrain["foldData"] as HashMap<Any, Any>)
                    }
                }
            }

            // The footer is always added last, even when no schedule was found.
            val map: HashMap<Any, Any> = HashMap()
            map["type"] = "footer"
            items.add(map)

            // The adapter list is changed only on the UI thread, after all queries are done.
            UiThreadManager.runOnUiThread {
                adapter.items.clear()
                adapter.items.addAll(items)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns null when no trips match. Otherwise it returns a header map holding the sorted trips
     * in "scheduled", rotated so the chosen next trip comes first, plus that trip in "foldData"
     * and its id in "trip_id".
     */
    private fun getSchedule(stop_id: String, route_ids: String?, week: String): HashMap<Any?, Any?>? {
        var stop_id = stop_id
        // Every "140" in the id becomes "142", so "140S" is queried as "142S".
        if (stop_id.startsWith("140")) stop_id = stop_id.replace("140", "142")
        val map = HashMap<Any?, Any?>()
        map["type"] = "main"
        map["stop_id"] = stop_id
        map["route_ids"] = route_ids

        var sql: String
        val sch = ArrayList<HashMap<Any?, Any?>>()


        // The joined route ids become a quoted list, so "A,C" gives 'A','C'. route_ids must not be
        // null here.
        sql = String.format(
            "select trip_id, arrival_time, stop_id, route_id"
                    + " from stop_times"
                    + " where stop_id = \"%s\" and route_id in (%s) and day_type = \"%s\"",
            stop_id, "'" + route_ids!!.replace(",", "','") + "'", week
        )
        // Ids starting with "9" are filtered by route 'GS' only. S or D ids whose route ids
        // contain "S" are filtered by 'FS' only.
        if (stop_id.startsWith("9")) {
            sql = String.format(
                "select trip_id, arrival_time, stop_id, route_id"
                        + " from stop_times"
                        + " where stop_id = \"%s\" and route_id in (%s) and day_type = \"%s\"",
                stop_id, "'GS'", week
            )
        } else if ((stop_id.startsWith("S") || stop_id.startsWith("D")) && route_ids.contains("S")) {
            sql = String.format(
                "select trip_id, arrival_time, stop_id, route_id"
                        + " from stop_times"
                        + " where stop_id = \"%s\" and route_id in (%s) and day_type = \"%s\"",
                stop_id, "'FS'", week
            )
        }

        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, sch)
        IdLog.d(TAG, sql)


        // An F15 id also pulls the M18 trips with the same suffix into the same list, so "F15N"
        // adds "M18N", and the sort below mixes both.
        if (stop_id.startsWith("F15")) {
            val subId = stop_id.substring(3)
            val m18 = String.format(
                "select trip_id, arrival_time, stop_id, route_id from stop_times where stop_id = \"%s\" and " +
                        "route_id in (%s) and day_type = \"%s\"", "M18" + subId,
                "'" + route_ids.replace(",", "','") + "'", week
            )
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, m18, sch)
            IdLog.d(TAG, "add M line: $m18")
        }

        if (sch.isEmpty()) return null

        IdLog.d(TAG, stop_id + " size : " + sch.size)
        // The scan below stops at the first match, so the list must be in time order first.
        SortingTimetable(sch)
        for (index in sch.indices) {
            val timeTable = sch[index]
            timeTable["trip_headsign"] = nameUtil.getHeadsignFast(timeTable)
            timeTable["type"] = "sub"
        }

        val timeStr = TimeUtil.getTimeText(nowTime)

        val venderItem: HashMap<Any?, Any?> = HashMap()

        for (j in sch.indices) {
            val sub = sch[j]

            var arrivalTime = MapUtil.getInt(sub, "arrival_time")

            // Times past midnight are wrapped back into the day, so 90000 becomes 3600.
            if (arrivalTime >= 86400) arrivalTime -= 86400

            // Keeps the last two characters of the trip's time text, which are compared with the
            // end of the current time's text.
            val subStr = TimeUtil.getTimeText(arrivalTime).substring(
                TimeUtil.getTimeText(
                    arrivalTime
                ).length - 2
            )

            // The first trip in time order that is later than nowTime and whose time text ends
            // like the current time's is chosen as the folded row.
            if (timeStr.endsWith(subStr) && nowTime < arrivalTime) {
                if (venderItem.isNotEmpty()) {
                    arrivalTime = MapUtil.getInt(sub, "arrival_time")

                    arrivalTime =
                        if (arrivalTime >= 86400) arrivalTime - 86400 else arrivalTime
                    if (arrivalTime < nowTime) continue

                    var subArrivalTime = MapUtil.getInt(MapUtil.getMap(venderItem,"foldData"),"arrival_time")
                    subArrivalTime = if (subArrivalTime >= 86400) subArrivalTime - 86400 else subArrivalTime

                    if (arrivalTime - nowTime > subArrivalTime - nowTime) continue
                }
                val foldData = HashMap(sub)
                foldData["type"] = "folding"
                venderItem["foldData"] = foldData
                venderItem["trip_id"] = sub["trip_id"]
                break
            }
        }
        // With no trip left in this half of the day, the next trip later today, else the day's
        // first, is the folded row.
        if (venderItem.isEmpty()) {
            // Example: with nowTime 80000 and trips at 30000, 82000 and 90000, no earlier pick
            // means 82000 is chosen. With nowTime 85000 and trips at 30000 and 82000, neither is
            // later, so 30000 is chosen.
            val sub = sch.firstOrNull { MapUtil.getInt(it, "arrival_time") % 86400 > nowTime } ?: sch[0]
            venderItem["foldData"] = HashMap(sub).apply { put("type", "folding") }
            venderItem["trip_id"] = sub["trip_id"]
        }
        // The chosen trip is flagged and rotated to the front. A match at j = 2 in five trips
        // gives the order 2, 3, 4, 0, 1.
        for (j in 0..sch.size - 1) {
            val sub = sch[j]
            if (MapUtil.getString(sub, "trip_id").equals(
                    MapUtil.getString(venderItem, "trip_id"),
                    ignoreCase = true)
            ) {
                sub["nowTime"] = true
                Collections.rotate(sch, -j)
                break
            }
        }
        map.putAll(venderItem)
        map["scheduled"] = sch

        map["folding"] = true
        return map
    }

    /**
     * There is no day-type filter here. Raw arrival_time values are compared with nowTime without
     * wrapping, and the value must be an Int or the cast throws.
     */
    private fun getAirTrainSchedule(stopId: String, routeIds: String?, headsign: String?): HashMap<Any?, Any?> {
        val map = HashMap<Any?, Any?>()
        val venderItem = map
        venderItem["type"] = "main"
        venderItem["stop_id"] = stopId
        venderItem["route_ids"] = routeIds

        val sch = ArrayList<HashMap<Any?, Any?>>()
        val sql = String.format(
            "select trip_id, arrival_time, stop_id, route_id, stop_headsign from stop_times where stop_id = \"%s\" " +
                    "and stop_headsign = \"%s\"", stopId, headsign
        )

        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, sch)

        SortingTimetable(sch)
        IdLog.d(TAG, stopId + " size : " + sch.size)
        for (index in sch.indices) {
            val timetable = sch[index]
            timetable["trip_headsign"] = nameUtil.getHeadsignFast(timetable)
            timetable["type"] = "sub"
        }

        for (j in 0..sch.size - 1) {
            val sub = sch[j]

            if (nowTime < sub["arrival_time"] as Int) {
                sub["nowTime"] = true
                val foldData = HashMap(sub)
                foldData["type"] = "folding"
                venderItem["foldData"] = foldData
                venderItem["trip_id"] = sub["trip_id"]
                Collections.rotate(sch, -j)
                break
            }
        }
        // After the day's last trip, the first trip is the folded row.
        if (!venderItem.containsKey("foldData")) venderItem["foldData"] = HashMap(sch[0]).apply { put("type", "folding") }
        // When the fallback is used, the map gets no "trip_id", no row carries "nowTime", and the
        // list stays in time order.
        venderItem["scheduled"] = sch
        venderItem["stop_headsign"] = headsign
        venderItem["folding"] = true
        return map
    }

    /**
     * Returns a header map even when no rows match. In that case it has no "foldData", which makes
     * setScheduled drop it.
     */
    private fun getFerrySchedule(stopIdParam: String, routeIds: String?, week: String): HashMap<Any?, Any?> {
        var stopId = stopIdParam
        // "R27" is queried as "140". Only the first three characters are used as the ferry stop
        // id, so the id must be at least three long.
        if (stopId == "R27") stopId = "140"
        val venderItem = HashMap<Any?, Any?>()

        val sch = ArrayList<HashMap<Any?, Any?>>()
        val id = stopId.substring(0, 3)
        // The day filter is the chosen day type. On Mondays the monday = 0 condition is added.
        val sql = String.format(
            "select * from ferries" +
                    " where stop_id = \"%s\"" +
                    " and day_type = \"%s\"", id,
            week
        )
        var addWhere = ""
        // The Monday condition follows the current day, not the day type picked in the dialog.
        if (DateUtil.getDayOfWeek(null).equals("monday", ignoreCase = true)) addWhere = " and monday = 0"

        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql + addWhere, sch)

        IdLog.d(TAG, "ferry scheduled: $stopId size : ${sch.size}")
        SortingTimetable(sch)
        // Ids starting with "S31" get the Whitehall text as their headsign; every other stop gets
        // the Staten Island text.
        val headSign =
            if (stopId.startsWith("S31")) resources.getString(R.string.whitehall_terminal_ferry) else resources.getString(
                R.string.staten_island_ferry
            )
        for (index in sch.indices) {
            val timeTable = sch[index]
            timeTable["route_id"] = "ferry"
            timeTable["trip_headsign"] = headSign
            timeTable["type"] = "sub"
        }

        for (j in 0..sch.size - 1) {
            val sub = sch[j]
            // Ferries are compared by departure_time, which is also the key the sort prefers.
            if (nowTime < MapUtil.getInt(sub, "departure_time")) {
                sub["nowTime"] = true
                val foldData = HashMap(sub)
                foldData["type"] = "folding"
                venderItem["foldData"] = foldData
                venderItem["trip_id"] = sub["trip_id"]
                Collections.rotate(sch, -j)
                break
            }
        }
        // After the day's last ferry, the first one is the folded row.
        if (!venderItem.containsKey("foldData") && sch.isNotEmpty()) venderItem["foldData"] = HashMap(sch[0]).apply { put("type", "folding") }

        venderItem["scheduled"] = sch
        venderItem["type"] = "main"
        venderItem["stop_id"] = stopId
        venderItem["folding"] = true
        venderItem["route_ids"] = routeIds
        return venderItem
    }

    /**
     * Sorts in ascending time order in place. Each row's key is its departure_time when present,
     * else its arrival_time, so rows with different keys can be mixed in one list.
     */
    private fun SortingTimetable(list: ArrayList<HashMap<Any?, Any?>>) {
        Collections.sort(list, Comparator<HashMap<Any?, Any?>> { lhs, rhs ->
            val time1 =
                (if (lhs!!.containsKey("departure_time")) MapUtil.getInt(lhs, "departure_time") else MapUtil.getInt(
                    lhs,
                    "arrival_time"
                ))
            val time2 =
                (if (rhs!!.containsKey("departure_time")) MapUtil.getInt(rhs, "departure_time") else MapUtil.getInt(
                    rhs,
                    "arrival_time"
                ))

            // Both branches give the same ascending order of the two ints.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return@Comparator Integer.compare(time1, time2)
            } else {
                return@Comparator time1.compareTo(time2)
            }
        })
    }


    override fun refresh() {
    }

    /**
     * Only the listed Saturday and Sunday forms map to their labels; anything else, including an
     * empty string, shows the weekday label.
     */
    internal fun getDayOfWeekLabel(str: String): String {
        when (str) {
            "saturday", "Saturday", "SAT" -> return getString(R.string.saturday)
            "Sunday", "sunday", "SUN" -> return getString(R.string.sunday)
            else -> return getString(R.string.weekday)
        }
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_scheduled
    }

    override fun click(item: HashMap<Any, Any>, position: Int) {
    }

    override fun addVia(): Boolean {
        return false
    }

    override fun delete(item: HashMap<Any, Any>, position: Int) {
    }

    override fun deleteAll() {
    }

    /**
     * Returns an empty string unless a current location is known and the item has a "lat" entry.
     */
    override fun distance(item: HashMap<Any, Any>): String {
        if (MainActivity.myLocation != null && item.containsKey("lat")) {
            return DistanceUtil.getDistanceString(
                requireContext(),
                DistanceUtil.getDistance(item)
            )
        }

        return ""
    }


    companion object {
        val TAG = "ScheduledFragment"

        /**
         * Puts the list under "data", which onCreate reads back with a non-null assertion.
         */
        fun newInstance(data: ArrayList<HashMap<Any, Any>>): ScheduledFragment {

            val args = Bundle()
            args.putSerializable("data", data)
            val fragment = ScheduledFragment()
            fragment.setArguments(args)
            return fragment
        }

        /**
         * "weekday" in any case is replaced by today's day name from DateUtil.getDayOfWeek(null).
         * The name is lowercased with Locale.US and used as the calendar column that must equal 1.
         */
        fun getServiceId(week: String): ArrayList<HashMap<Any?, Any?>> {
            var week = week
            if (week.equals("weekday", ignoreCase = true)) week = DateUtil.getDayOfWeek(null)
            val serviceid = ArrayList<HashMap<Any?, Any?>>()
            val sql =
                String.format("select service_id from calendar where %s = 1", week.lowercase(Locale.US))

            DatabaseUtil.getInstance()
                .query(GrounzNewYork.NEWYORK_DB, sql, serviceid)
            return serviceid
        }
    }
}
