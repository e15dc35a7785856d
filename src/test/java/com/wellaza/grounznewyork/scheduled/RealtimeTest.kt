package com.wellaza.grounznewyork.scheduled

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeFragment
import com.wellaza.grounznewyork.scheduled.realtime.RealtimeAdapter
import com.wellaza.grounznewyork.scheduled.realtime.realflow.RealFlowActivity
import com.wellaza.grounznewyork.scheduled.realtime.realflow.RealFlowAdapter
import com.wellaza.grounznewyork.scheduled.realtime.realflow.RealFlowFragment
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.google.transit.realtime.GtfsRealtimeNYCT
import com.ixlalix.util.DatabaseUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StandIns
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    @Before
    fun setUp() {
        AppTests.reset()
        StandIns.start()
    }

    // The station tool's timetable button opens the realtime page; its rows once the feeds came.
    private fun openRealtime(stopId: String): Pair<StationDetailActivity, RealtimeAdapter> {
        val detail = next(AppTests.tool(stopId, R.id.timetable_button), StationDetailActivity::class.java)
        val adapter = (detail.getFragment(0) as RealTimeFragment).recyclerView.adapter as RealtimeAdapter
        // The list is final only once a feed row is present and the refresh button has stopped
        // animating.
        waitFor(50) { adapter.items.any { it["type"] == "R" } && detail.findViewById<View>(R.id.refresh_button).animation == null }
        return detail to adapter
    }

    private fun clickRow(detail: StationDetailActivity, position: Int, button: Int) {
        val list = (detail.getFragment(0) as RealTimeFragment).recyclerView
        // A holder exists only for a laid-out position; without the scroll,
        // findViewHolderForAdapterPosition gives null and the !! throws.
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(button).performClick()
    }

    // At Howard Beach the A line comes from its feed; the AirTrain has no feed and keeps its timetable.
    @Test
    fun realtimeMergesFeedRowsWithTheTimetable() {
        // A copy, so later updates to the adapter cannot change the rows while they are checked.
        val rows = ArrayList(openRealtime("H03").second.items)
        assertEquals(setOf("R"), rows.filter { it["route_id"] == "A" }.map { it["type"] }.toSet())
        assertEquals(setOf("S"), rows.filter { it["route_id"] == "T" }.map { it["type"] }.toSet())
        // Rows come from both platforms and from the station's own id.
        assertEquals(setOf("H03S", "H03N", "H03"), rows.map { it["stop_id"] }.toSet())
    }

    // A 1 train towards South Ferry: its stops from Times Sq on, then the ferry from there.
    @Test
    fun tripFlowListsTheTrainsStopsThenTheFerry() {
        val (detail, adapter) = openRealtime("127")
        // The +1 skips the list's first position, so item i sits at adapter position i + 1.
        clickRow(detail, adapter.items.indexOfFirst { it["type"] == "R" && it["stop_id"] == "127S" } + 1, R.id.BodyCell)
        val flow = next(detail, RealFlowActivity::class.java)
        val flowAdapter = (flow.supportFragmentManager.findFragmentById(R.id.fragment) as RealFlowFragment).list!!.adapter as RealFlowAdapter
        waitFor(50) { flowAdapter.items.isNotEmpty() }
        val trains = flowAdapter.items.filter { it["viewType"] == RealFlowAdapter.TRAIN }
        // take(3) drops the platform suffix, e.g. "127S" becomes "127".
        assertEquals(listOf("127", "128", "142"), trains.map { it["stop_id"].toString().take(3) })
        // Ferries leave Whitehall until 23:30.
        val last = TimeUtil.changeMilliSecondToNormalSecond(trains.last()["arrival_time"] as Long)
        // 84600 s is 23 × 3600 + 1800, i.e. 23:30; a ferry row ends the flow only if the train
        // reaches South Ferry before then.
        assertEquals(if (last < 84600) RealFlowAdapter.FERRY else RealFlowAdapter.TRAIN, flowAdapter.items.last()["viewType"])
    }

    // A row kept as an arrival bookmark reopens the station scrolled to its platform, the header
    // moved out of sight once.
    @Test
    fun arrivalBookmarkReopensOnItsPlatformWithTheHeaderHidden() {
        val (detail, adapter) = openRealtime("127")
        clickRow(detail, adapter.items.indexOfFirst { it["stop_id"] == "127N" } + 1, R.id.widget_button)
        idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // single() fails unless the store holds exactly the one bookmark just added.
        assertEquals("127N", BookmarkStore.getInstance(detail, "arrival_info").all.single()["stop_id"])

        // As the bookmarks tab opens it.
        val intent = Intent(detail, StationDetailActivity::class.java).putExtra("items", detail.items).putExtra("select_stop_id", "127N")
        val again = Robolectric.buildActivity(StationDetailActivity::class.java, intent).setup().get()
        // headerY stays 0 until the activity has moved the header for the selected platform.
        waitFor(50) { again.headerY != 0f }
        idle(2000)
        val hidden = -again.resources.getDimensionPixelSize(R.dimen.station_detail_header_height).toFloat()
        // Both the recorded offset and the view sit at minus the full header height, so the header
        // is fully hidden.
        assertEquals(listOf(hidden, hidden), listOf(again.headerY, again.header.y))
        // No task left on the main looper means the header is not moved again.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    private fun station(stopId: String) = AppTests.row(stopId).also {
        // "stations" holds the routes sharing the station's point, as the connector expects.
        it["stations"] = LineUtil.getRouteIdSameStopId(it["pointx"] as Int, it["pointy"] as Int)
    }

    /**
     * Discards every answer; tests delegate to it and override result only.
     */
    private val ignore = object : RealTimeConnector.onCallback {
        override fun result(results: ArrayList<HashMap<Any, Any>>, first: Boolean) {}
        override fun fail(errorCode: Int) {}
    }

    // The widget's connector at Whitehall St, whose point's first route is the 1: the R's feed is
    // asked too; the first answer is the timetable, the last has the feed's rows in its place and
    // the ferries once, at the end.
    @Test
    fun connectorAsksEveryRoutesFeedAndKeepsTimetableAndFerriesOnce() {
        val context = RuntimeEnvironment.getApplication().also { DatabaseUtil.init(it) }
        val answers = ArrayList<List<HashMap<Any, Any>>>()
        RealTimeConnector.getData(context, station("R27"), object : RealTimeConnector.onCallback by ignore {
            override fun result(results: ArrayList<HashMap<Any, Any>>, first: Boolean) { answers.add(ArrayList(results)) }
        })
        // Two answers: the timetable first, then the one with the feed's rows.
        waitFor(50) { answers.size == 2 }
        assertTrue(answers[0].any { it["type"] == "S" && it["route_id"] == "R" })
        assertEquals(setOf("R"), answers[1].filter { it["route_id"] == "R" && it["stop_id"] == "R27N" }.map { it["type"] }.toSet())
        val ferries = answers[1].filter { it["route_id"] == "ferry" }
        // Equal lists only if no ferry departure time repeats.
        assertEquals(ferries.map { it["departure_time"] }.distinct(), ferries.map { it["departure_time"] })
        // The ferries must be the last rows of the answer.
        assertEquals(ferries, answers[1].takeLast(ferries.size))
        // A route with no feed (the AirTrain at Howard Beach) keeps all its timetable rows.
        val airtrain = ArrayList<List<HashMap<Any, Any>>>()
        RealTimeConnector.getData(context, station("H03"), object : RealTimeConnector.onCallback by ignore {
            override fun result(results: ArrayList<HashMap<Any, Any>>, first: Boolean) { airtrain.add(ArrayList(results)) }
        })
        waitFor(50) { airtrain.size == 2 }
        assertTrue(airtrain[0].count { it["route_id"] == "T" } > 1)
        // Same count in both answers: nothing from a feed replaced the AirTrain's rows.
        assertEquals(airtrain[0].count { it["route_id"] == "T" }, airtrain[1].count { it["route_id"] == "T" })

        assertEquals(RealTimeConnector.getFeedUrl("SI"), RealTimeConnector.getFeedUrl("SIR"))
        // Fetches and parses the R line's feed; the !! fails if nothing came back, and its header
        // must carry the NYCT extension.
        val feed = RealTimeConnector.getGtfsRealTimeToTranslation(RealTimeConnector.getFeedUrl("R"))!!
        assertTrue(feed.header.hasExtension(GtfsRealtimeNYCT.nyctFeedHeader))
    }

    // At 00:10 the next hour holds today's first trips and the day before's last ones, which
    // arrive past 86400; each waits only until its time tonight.
    @Test
    fun nextHourWindowPastMidnightTakesTheDayBeforesLateTrips() {
        val context = RuntimeEnvironment.getApplication().also { DatabaseUtil.init(it) }
        val connector = RealTimeConnector(context, arrayListOf(station("127")), ignore)
        // getSchedule is private, so it is reached by reflection with (platform, route, second of
        // day).
        val schedule = RealTimeConnector::class.java.getDeclaredMethod("getSchedule", String::class.java, String::class.java, Int::class.java)
            .apply { isAccessible = true }
        // 600 s is 00:10.
        val rows = schedule.invoke(connector, "127S", "1", 600) as List<HashMap<Any, Any>>
        val times = rows.map { it["arrival_time"] as Int }
        // 600..4200 is the hour from 00:10; 87000..90600 is that hour shifted by 86400, i.e. the
        // previous service day's late trips; both kinds must appear.
        assertTrue(times.all { it in 600..4200 || it in 87000..90600 } && times.any { it < 86400 } && times.any { it > 86400 })
        // Each countdown is measured from 00:10 modulo a day: 87000 gives (87000 − 600) % 86400 =
        // 0, 4200 gives 3600.
        assertEquals(times.map { TimeUtil.getTimeCountdown(context, (it - 600) % 86400) }, rows.map { it["onTime"] })
    }
}
