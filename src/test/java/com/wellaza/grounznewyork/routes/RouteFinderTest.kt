package com.wellaza.grounznewyork.routes

import com.ixlalix.util.DatabaseUtil
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.routes.detail.CalculateRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** IdRouteFinder's rules, run the way route detail runs them: through CalculateRoute over newyork.db. */
@RunWith(RobolectricTestRunner::class)
class RouteFinderTest {
    @Before
    fun openDatabase() = DatabaseUtil.init(RuntimeEnvironment.getApplication())

    private fun station(id: String) = HashMap<Any, Any?>().also {
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "select * from stops where location_type = 1 and stop_id = '$id'", it)
    }

    // 2025-01-08 is a Wednesday (WKD), 2025-01-11 a Saturday.
    private fun at(day: Int, hour: Int, minute: Int): Date = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE)).apply {
        clear(); set(2025, Calendar.JANUARY, day, hour, minute)
    }.time

    private class Result : CalculateRoute.CompletionHandler {
        var routes: ArrayList<HashMap<Any, Any?>>? = null
        var fails = 0
        override fun complete(routes: ArrayList<HashMap<Any, Any?>>) { this.routes = routes }
        override fun fail() { fails++ }
    }

    private fun run(from: String, to: String, date: Date, departure: Boolean = true, toMap: HashMap<Any, Any?> = station(to)): Result {
        val result = Result()
        if (departure) CalculateRoute().calculateRoute(station(from), null, toMap, date, result)
        else CalculateRoute().reverseCalculateRoute(station(from), null, toMap, date, result)
        waitFor { result.routes != null || result.fails > 0 }
        Thread.sleep(100)
        idle()
        return result
    }

    private fun links(result: Result) = result.routes!![0]["distanceRoute"] as ArrayList<HashMap<Any, Any?>>

    @Test
    fun transferWaitsItsMinimumTimeBeforeTheNextTrain() {
        // 42 St (A) to 34 St - Herald Sq: transfer to the R at Times Sq (300 s), R one stop.
        val route = links(run("A27", "R17", at(8, 12, 0)))
        val transfer = route.first { it["type"] == "transfer" }
        assertEquals("A27" to "R16", transfer["code"] to transfer["next_code"])
        val train = route.first { it["type"] == "train" }
        assertEquals("R", train["route_id"])
        // Start 12:00 (+1 day) plus 300 s; the R leaves R16 at 12:03 and then every 8 minutes.
        assertEquals(86400 + 12 * 3600 + 3 * 60 + 480, train["arrival_time"])
    }

    @Test
    fun aRideBeforeAWalkKeepsItsLinks() {
        // Columbus Circle to Herald Sq: the 1 train to 34 St - Penn Station, then the walk to R17.
        val route = links(run("125", "R17", at(8, 16, 15))).filter { it["type"] != "Station" }
        assertEquals(listOf("train" to "1", "walk" to null), route.map { it["type"] to it["route_id"] })
        assertEquals("128" to "R17", route[1]["code"] to route[1]["next_code"])
    }

    @Test
    fun ferryRunsOnItsPierTimetableBothWays() {
        // Leaving South Ferry 12:00: walk to the pier, the 12:30 boat from Whitehall, walk at St George.
        val forward = links(run("142", "S31", at(8, 12, 0)))
        assertEquals(listOf("walk", "boat", "walk"), forward.map { it["type"] }.filter { it != "Station" })
        assertEquals(86400 + 12 * 3600 + 1800, forward.first { it["type"] == "boat" }["departure_time"])

        // Arriving at St George by 13:05 (the walk counts 300 s more back): the 12:30 boat from Whitehall.
        val back = run("142", "S31", at(8, 13, 5), false)
        assertEquals(86400 + 12 * 3600 + 1800, links(back).first { it["type"] == "boat" }["departure_time"])

        // A later search still waits for its own boat: leaving 14:00 takes the 14:30.
        val later = links(run("142", "S31", at(8, 14, 0)))
        assertEquals(86400 + 14 * 3600 + 1800, later.first { it["type"] == "boat" }["departure_time"])
        // and the first route keeps its own boat time
        assertEquals(86400 + 12 * 3600 + 1800, forward.first { it["type"] == "boat" }["departure_time"])
    }

    @Test
    fun arriveByThroughTheFerryReachesThePierJustInTimeForItsBoat() {
        // Times Sq to St George by 13:05: the 12:30 boat (it lands 12:55), and the 1 train before
        // it reaches South Ferry within a quarter of an hour of that boat, not for one earlier.
        val route = links(run("R16", "S31", at(8, 13, 5), false))
        val boat = route.first { it["type"] == "boat" }["departure_time"] as Int
        assertEquals(86400 + 12 * 3600 + 1800, boat)
        val train = route.first { it["type"] == "train" }
        val reach = Math.max(train["arrival_time"] as Int, train["departure_time"] as Int)
        assertTrue(boat - reach in 0..900)
    }

    @Test
    fun arriveByTakesTheLatestDepartureArrivingInTime() {
        // Times Sq to South Ferry by 13:00: the R leaving R16 12:43 reaches R27 12:58 (the 1 leaves 12:36).
        val route = links(run("127", "142", at(8, 13, 0), false))
        val train = route.first { it["type"] == "train" }
        assertEquals("R", train["route_id"])
        val times = listOf(train["arrival_time"] as Int, train["departure_time"] as Int).sorted()
        assertEquals(listOf(86400 + 12 * 3600 + 43 * 60, 86400 + 12 * 3600 + 58 * 60), times)
    }

    @Test
    fun arriveByLeavesTheTransferTimeBeforeTheTrain() {
        // 42 St (A) to Herald Sq by 12:30: the transfer to the R at Times Sq, then the R; the
        // start is the R's boarding less the transfer, with nothing more taken off.
        val result = run("A27", "R17", at(8, 12, 30), false)
        val route = links(result)
        val train = route.first { it["type"] == "train" }
        val board = Math.min(train["arrival_time"] as Int, train["departure_time"] as Int)
        assertEquals(board - route.first { it["type"] == "transfer" }["distance"] as Int, result.routes!![0]["distanceResult"])
    }

    @Test
    fun aSearchWithoutRouteFailsOnceAndLeavesNoStartBehind() {
        // The AirTrain runs on its weekday timetable only: no route to T01 on a Saturday.
        assertEquals(1, run("127", "T01", at(11, 13, 0), false).fails)
        // An end with no station at its point finds nothing ...
        assertEquals(1, run("S31", "", at(8, 12, 0), toMap = hashMapOf("stop_id" to "X", "pointx" to 0, "pointy" to 0)).fails)
        // ... and the next search starts at its own station, not at that one's.
        val route = links(run("142", "S31", at(8, 12, 0)))
        assertTrue(route.any { it["type"] == "boat" })
    }
}
