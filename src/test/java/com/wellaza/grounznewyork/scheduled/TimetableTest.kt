package com.wellaza.grounznewyork.scheduled

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.DateUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimetableTest {
    @Before
    fun setUp() = AppTests.reset()

    // The station tool's timetable button, then the timetable tab once today's list is built.
    private fun openTimetable(stopId: String): ScheduledFragment {
        val detail = AppTests.next(AppTests.tool(stopId, R.id.timetable_button), StationDetailActivity::class.java)
        detail.findViewById<View>(R.id.scheduled_button).performClick()
        return (detail.getFragment(1) as ScheduledFragment).also { rows(it, DateUtil.getWeekDayString("")) }
    }

    // Picks in the day dialog the day type that is not today's, so the choice shows.
    private fun chooseOtherDay(fragment: ScheduledFragment): String {
        val day = if (DateUtil.getWeekDayString("") == "SAT") "SUN" else "SAT"
        fragment.dayButton.performClick()
        idle()
        val dialog = (fragment.parentFragmentManager.findFragmentByTag(WeekSelectorDialog.TAG) as DialogFragment).dialog as AlertDialog
        shadowOf(dialog).clickOnItem(listOf("WKD", "SAT", "SUN").indexOf(day))
        return day
    }

    private fun dayOf(trip: HashMap<Any, Any>) = trip["day_type"] ?: trip["trip_id"].toString().substringBefore("_")

    // The rows once the day's list is built; the app builds it on its pool, so copies are read.
    private fun rows(fragment: ScheduledFragment, day: String): List<HashMap<Any, Any>> {
        val adapter = fragment.recyclerView.adapter as ScheduleAdapter
        var rows: List<HashMap<Any, Any>> = adapter.items
        AppTests.waitFor(50) {
            rows = try { ArrayList(adapter.items) } catch (e: ConcurrentModificationException) { emptyList() }
            rows.lastOrNull()?.get("type") == "footer" && trips(rows).all { dayOf(it) == day }
        }
        return rows
    }

    // The trips of main rows: a stop group's lists, or a ferry's or AirTrain's own.
    private fun trips(rows: List<HashMap<Any, Any>>) = rows.filter { it["type"] == "main" }.flatMap { main ->
        (main["scheduleds"] as List<HashMap<Any, Any>>?)?.flatMap { it["scheduled"] as List<HashMap<Any, Any>> }
            ?: main["scheduled"] as List<HashMap<Any, Any>>
    }

    @Test
    fun timetableShowsTheChosenDaysTripsByDirection() {
        val fragment = openTimetable("127")
        val day = chooseOtherDay(fragment)
        val rows = rows(fragment, day)
        assertEquals(fragment.getDayOfWeekLabel(day), fragment.dayButton.text)
        assertEquals(listOf(listOf("127S"), listOf("127N")),
            rows.filter { it["type"] == "main" }.map { main -> (main["scheduleds"] as List<HashMap<Any, Any>>).map { it["stop_id"] } })
        val tripIds = trips(rows).map { it["trip_id"].toString() }
        assertTrue(tripIds.size > 100 && tripIds.all { it.startsWith(day + "_") })
        assertEquals(listOf("main", "folding", "main", "folding", "footer"), rows.map { it["type"] })
    }

    @Test
    fun southFerrysTimetableIsBuiltThoughItsPlatformHasNoBoatOfItsOwn() {
        // The walk view's station balloon opens the detail on the one station of its marker.
        AppTests.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), StationDetailActivity::class.java).putExtra("items", arrayListOf(AppTests.row("142")))
        val detail = Robolectric.buildActivity(StationDetailActivity::class.java, intent).setup().get()
        detail.findViewById<View>(R.id.scheduled_button).performClick()
        val rows = rows(detail.getFragment(1) as ScheduledFragment, DateUtil.getWeekDayString(""))
        assertEquals("footer", rows.last()["type"])
        assertTrue(trips(rows).isNotEmpty())
    }

    // Late at night no trip is left in the day's second half: each folded row is the day's first
    // trip, and the ferry timetable is the chosen day's too.
    @Test
    fun lateAtNightTheChosenDaysTimetablesFoldOnTheirFirstTrip() {
        for (stopId in listOf("127", "S31")) {
            val fragment = openTimetable(stopId)
            ScheduledFragment::class.java.getDeclaredField("nowTime").apply { isAccessible = true }.setInt(fragment, 86300)
            val day = chooseOtherDay(fragment)
            val rows = rows(fragment, day)
            val mains = rows.indices.filter { rows[it]["type"] == "main" }
            assertEquals(if (stopId == "S31") 1 else 2, mains.size)
            for (i in mains) {
                val trips = trips(listOf(rows[i]))
                val time = { row: HashMap<Any, Any> -> (row["departure_time"] ?: row["arrival_time"]) as Int }
                assertEquals(trips.minOf(time), time(rows[i + 1]))
                assertTrue(trips.all { dayOf(it) == day })
            }
        }
    }

    // The day type of a date, as trip start dates and the timetable's first day read it.
    @Test
    fun dayTypeFollowsTheDateInNewYork() {
        val ny = SimpleDateFormat("yyyyMMdd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/New_York") }
        for ((date, type) in listOf("20240106" to "SAT", "20240107" to "SUN", "20240108" to "WKD")) {
            assertEquals(type, DateUtil.getWeekDayString(date))
            assertEquals(type, DateUtil.getWeekdayForServiceId(DateUtil.getDayOfWeek(ny.parse("$date 00:30"))))
        }
    }
}
