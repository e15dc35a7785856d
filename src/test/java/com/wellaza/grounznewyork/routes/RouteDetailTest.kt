package com.wellaza.grounznewyork.routes

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.AppTests.tool
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.FragmentTag
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.MoreTripsActivity
import com.wellaza.grounznewyork.routes.detail.RouteDetailActivity
import com.wellaza.grounznewyork.routes.detail.RouteDetailFragment
import com.wellaza.grounznewyork.routes.detail.RouteWalkViewActivity
import com.wellaza.grounznewyork.routes.detail.RouteWalkViewFragment
import com.wellaza.grounznewyork.routes.detail.timetable.FerryScheduleAdapter
import com.wellaza.grounznewyork.routes.detail.timetable.SubwayScheduleAdapter
import com.wellaza.grounznewyork.routes.detail.timetable.TimeTableActivity
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens route detail the way the map's route panel does, for stations from and to, through via. */
fun openRouteDetail(from: String, to: String, via: String? = null): RouteDetailFragment {
    val main = start()
    tool(from, R.id.from_button, main)
    idle()
    via?.let { tool(it, R.id.via_button, main); idle() }
    tool(to, R.id.to_button, main)
    idle()
    main.findViewById<View>(R.id.GotoButton).performClick()
    val detail = next(main, RouteDetailActivity::class.java)
    var fragment: RouteDetailFragment? = null
    waitFor {
        fragment = detail.supportFragmentManager.findFragmentByTag(FragmentTag.route.name) as RouteDetailFragment?
        fragment?.adapter?.items?.any { it["type"] == "to" } == true
    }
    return fragment!!
}

@RunWith(RobolectricTestRunner::class)
class RouteDetailTest {
    @Test
    fun routeBetweenTwoMapStationsShowsInRouteDetail() {
        val fragment = openRouteDetail("127", "142")
        val rows = fragment.adapter!!.items
        assertEquals(listOf("from", "start", "detail", "end", "to"), rows.map { it["type"] }.filter { it != "transfer" && it != "walk" })
        // The 1 and the R both run from Times Sq to South Ferry; the next to leave is taken.
        assertTrue(rows.first { it["type"] == "start" }["route_id"] in listOf("1", "R"))
        assertTrue(fragment.list.childCount > 1)
    }

    /** Row i's view (adapter position i + 1, after the header), scrolled into view. */
    private fun rowView(fragment: RouteDetailFragment, i: Int): View {
        fragment.list.scrollToPosition(i + 1)
        idle()
        return fragment.list.findViewHolderForAdapterPosition(i + 1)!!.itemView
    }

    /** The timetable that the option button of a ride's detail row opens, and its request. */
    private fun openTimetable(fragment: RouteDetailFragment, detail: HashMap<Any, Any>): Pair<Intent, TimeTableActivity> {
        rowView(fragment, fragment.adapter!!.items.indexOf(detail)).findViewById<View>(R.id.OptionButton).performClick()
        val request = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        return request.intent to Robolectric.buildActivity(TimeTableActivity::class.java, request.intent).setup().get()
    }

    /** A tap on a timetable row; its answer reaches the route detail, which finds the rest again. */
    private fun pick(fragment: RouteDetailFragment, request: Intent, timetable: TimeTableActivity, cell: View) {
        val shownTo = fragment.adapter!!.items.last()
        cell.findViewById<View>(R.id.BodyCell).performClick()
        shadowOf(fragment.requireActivity()).receiveResult(request, shadowOf(timetable).resultCode, shadowOf(timetable).resultIntent)
        waitFor { fragment.adapter!!.items.last().let { it !== shownTo && it["type"] == "to" } }
    }

    @Test
    fun theAlternativesOfARouteBegunOnTheMapNameItsStations() {
        val local = openRouteDetail("127", "R17").requireActivity() as RouteDetailActivity
        local.topFragment!!.rightButton.performClick()
        val header = next(local, RoutesListActivity::class.java).recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Times Sq - 42 St", header.findViewById<TextView>(R.id.from_stop_name).text.toString())
        assertEquals("34 St - Herald Sq", header.findViewById<TextView>(R.id.to_stop_name).text.toString())
    }

    @Test
    fun theStationAfterTheWalkFromAViaShowsTheTimeAfterTheWalk() {
        // The A ends at 34 St (A28); no ride from there reaches Whitehall St, so a walk follows the via.
        val fragment = openRouteDetail("A24", "R27", "A28")
        val rows = fragment.adapter!!.items
        val via = rows.indexOfFirst { it["type"] == "via" }
        assertEquals("walk", rows[via + 1]["type"])
        assertEquals(rows[via + 1]["time"], rowView(fragment, via + 2).findViewById<TextView>(R.id.ScheduledTime).text.toString())
    }

    @Test
    fun aWalkRowBoundInAHolderThatShowedATransferShowsItsTime() {
        // Port Authority to St George: a transfer to the 1 or the R, a walk to the boat.
        val fragment = openRouteDetail("A27", "S31")
        val adapter = fragment.adapter!!
        val transfer = adapter.items.indexOfFirst { it["type"] == "transfer" }
        val walk = adapter.items.indexOfFirst { it["type"] == "walk" }
        // The list recycles a holder: the walk is bound where the transfer was shown.
        val holder = adapter.onCreateViewHolder(fragment.list, adapter.getItemViewType(transfer + 1))
        adapter.onBindViewHolder(holder, transfer + 1)
        adapter.onBindViewHolder(holder, walk + 1)
        val time = holder.itemView.findViewById<TextView>(R.id.OnTime)
        assertEquals(View.VISIBLE, time.visibility)
        assertEquals(adapter.items[walk]["time"], time.text.toString())
    }

    @Test
    fun timetableOpensFromARouteStepAndItsPickReplacesTheRide() {
        val fragment = openRouteDetail("127", "142")
        val detail = fragment.adapter!!.items.first { it["type"] == "detail" }
        val (request, timetable) = openTimetable(fragment, detail)
        val list = timetable.findViewById<RecyclerView>(R.id.resultList)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 2 }
        // The first row is the route's own train, boarding at Times Sq.
        val first = (list.adapter as SubwayScheduleAdapter).items[0]
        assertEquals(detail["trip_id"], first["trip_id"])
        assertEquals("Times Sq - 42 St", timetable.findViewById<TextView>(R.id.station_name).text.toString())

        // A later trip picked there replaces the ride, and the route goes on from its arrival.
        val picked = (list.adapter as SubwayScheduleAdapter).items[2]
        pick(fragment, request, timetable, list.getChildAt(2))
        val rows = fragment.adapter!!.items
        assertEquals(picked["trip_id"], rows.first { it["type"] == "detail" }["trip_id"])
        assertEquals(TimeUtil.getTimeText(picked["arrival_time"] as Int), rows.first { it["type"] == "start" }["time"])
        assertEquals(rows.first { it["type"] == "end" }["time"], rows.last()["time"])
        assertEquals(1, rows.count { it["type"] == "to" })
    }

    @Test
    fun aFerryPickedInTheTimetableKeepsThePierWalkInTheArrival() {
        // Times Sq to St George: a ride to the pier, the boat, the walk to the station.
        val fragment = openRouteDetail("127", "S31")
        val items = fragment.adapter!!.items
        val boat = items.first { it["type"] == "detail" && it["vehicle_type"] == "boat" }
        val (request, timetable) = openTimetable(fragment, boat)
        val list = timetable.findViewById<RecyclerView>(R.id.list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // The boat after the route's own.
        val next = (list.adapter as FerryScheduleAdapter).items!!.indexOfFirst { MapUtil.getInt(it as HashMap<*, *>, "departure_time") > boat["departure_time"] as Int }
        list.scrollToPosition(next)
        idle()
        pick(fragment, request, timetable, list.findViewHolderForAdapterPosition(next)!!.itemView)
        val walk = items[items.indexOfFirst { it["type"] == "end" && it["vehicle_type"] == "boat" } + 1]
        assertEquals("walk", walk["type"])
        val landing = boat["departure_time"] as Int + boat["distance"] as Int
        assertEquals(TimeUtil.getTimeText(landing + walk["duration"] as Int), items.last()["time"])
    }

    @Test
    fun walkViewDrawsAWalkOfTheRoute() {
        // South Ferry to St George: walk to the pier, the boat, walk to the station.
        val fragment = openRouteDetail("142", "S31")
        val walk = fragment.adapter!!.items.first { it["type"] == "walk" }
        rowView(fragment, fragment.adapter!!.items.indexOf(walk)).findViewById<View>(R.id.OptionButton).performClick()
        val view = next(fragment.requireActivity(), RouteWalkViewActivity::class.java)
        val walkView = view.supportFragmentManager.findFragmentById(R.id.fragment) as RouteWalkViewFragment
        waitFor { walkView.map.polylines.isNotEmpty() }
        assertEquals(listOf("142", "WFR"), listOf(walk["code"], walk["next_code"]))
        assertEquals(2, walkView.map.markers.size)
        assertEquals(3, walkView.map.polylines[0].points.size)
    }

    /** More trips opened from the route detail, its listed departures, and a step that opens trip i. */
    private fun moreTrips(fragment: RouteDetailFragment): Pair<List<String>, (Int) -> Unit> {
        val detail = fragment.requireActivity()
        fragment.requireView().findViewById<View>(R.id.route_detail_more_trips).performClick()
        val request = shadowOf(detail).nextStartedActivityForResult
        val more = Robolectric.buildActivity(MoreTripsActivity::class.java, request.intent).setup().get()
        val list = more.findViewById<RecyclerView>(R.id.fragment_more_trips_list)
        waitFor { (list.adapter?.itemCount ?: 0) > 1 && list.childCount > 1 }
        val departures = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.DepartureTime).text.toString() }
        return departures to { i: Int ->
            list.getChildAt(i).findViewById<View>(R.id.BodyCell).performClick()
            assertTrue(more.isFinishing)
            shadowOf(detail).receiveResult(request.intent, shadowOf(more).resultCode, shadowOf(more).resultIntent)
        }
    }

    @Test
    fun moreTripsListsTripsAndTheChosenOneShowsInRouteDetail() {
        val fragment = openRouteDetail("127", "142")
        val shownStart = fragment.adapter!!.items.first { it["type"] == "start" }["time"]
        val (departures, open) = moreTrips(fragment)
        // The trips begin with the shown one.
        assertEquals(shownStart, departures[0])

        open(1)
        val start = fragment.adapter!!.items.first { it["type"] == "start" }
        assertEquals(departures[1], start["time"])
        assertEquals("Times Sq - 42 St", start["stop_name"])
    }

    @Test
    fun aTripOpenedFromMoreTripsBoardsAfterATransferAtTheRideEndPlusTheTransfer() {
        // South Ferry to Howard Beach: a ride to Times Sq, a transfer, the A from Port Authority.
        val fragment = openRouteDetail("140", "H03")
        moreTrips(fragment).second(0)
        val rows = fragment.adapter!!.items
        val transfer = rows.indexOfFirst { it["type"] == "transfer" }
        val end = rows[transfer - 1]
        val board = TimeUtil.getTimeText(maxOf(end["departure_time"] as Int, end["arrival_time"] as Int) + rows[transfer]["duration"] as Int)
        assertEquals(board, rowView(fragment, transfer + 1).findViewById<TextView>(R.id.ScheduledTime).text.toString())
    }
}
