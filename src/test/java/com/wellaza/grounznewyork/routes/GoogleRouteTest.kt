/*
 * Robolectric tests of route planning: picking ends in the routes tab, the alternatives in
 * RoutesListActivity, the rows of GoogleDirectionResultFragment, the time choice dialog and its
 * pickers, the timetables, and the recent routes store. Before each test, location permission is
 * granted, Host.setUp runs on the application and AppTests.reset runs, in that order. Most tests
 * build RoutesListActivity directly from an intent made by stations() and then open one row
 * through openDetail. openDetail waits until the detail has a "to" row. Routes are maps read with
 * MapUtil along legs[0].steps, the shape that vehicles, lineOf, firstStep and departure all rely
 * on.
 */
package com.wellaza.grounznewyork.routes

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.dialog
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.DatePickerFragment
import com.wellaza.grounznewyork.routes.detail.GoogleDirectionResultFragment
import com.wellaza.grounznewyork.routes.detail.RouteDetailActivity
import com.wellaza.grounznewyork.routes.detail.SelectTimeDialog
import com.wellaza.grounznewyork.routes.detail.TimePickerFragment
import com.wellaza.grounznewyork.routes.detail.timetable.SubwayScheduleAdapter
import com.wellaza.grounznewyork.routes.detail.timetable.TimeTableActivity
import com.wellaza.grounznewyork.routes.detail.timetable.flow.BusTripFlowActivity
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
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
import stubs.server.Host
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class GoogleRouteTest {
    @Before
    fun standIns() {
        // Permissions and Host setup are applied to the application object itself, before
        // AppTests.reset.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Host.setUp(app)
        AppTests.reset()
    }

    /** Types the query into the routes tab's field and sets the named result as that end. */
    private fun chooseEnd(routes: RoutesFragment, input: Int, query: String, name: String, button: Int) {
        // Setting the text starts the search. The wait below ends only once a result with exactly
        // the wanted name is in the adapter.
        routes.requireView().findViewById<EditText>(input).setText(query)
        waitFor { routes.adapter.items.any { it["name"] == name } }
        val item = routes.adapter.items.first { it["name"] == name }
        // click gets the item's index in items plus one: an item at index 2 is passed as position
        // 3.
        routes.click(item, routes.adapter.items.indexOf(item) + 1)
        idle()
        // The RouteSettingDialog opened by the click is found by its tag; button is set_as_from or
        // set_as_to.
        dialog(routes.requireActivity(), RouteSettingDialog.TAG).findViewById<View>(button).performClick()
        idle()
    }

    private fun routesTab(): RoutesFragment {
        val main = start()
        main.findViewById<View>(R.id.main_menu_routes_button).performClick()
        idle()
        return main.getMainMenuFragment(2) as RoutesFragment
    }

    /** Port Authority to Grand Central chosen in the routes tab: the alternatives list it opens. */
    private fun openRoutesList(routes: RoutesFragment = routesTab()): RoutesListActivity {
        chooseEnd(routes, R.id.routes_from_input, "Port Authority", "Port Authority Bus Terminal", R.id.set_as_from)
        chooseEnd(routes, R.id.routes_to_input, "Grand Central", "Grand Central Terminal", R.id.set_as_to)
        // Once both ends are set, the routes tab has started RoutesListActivity. Its intent is
        // taken and used to build the list here.
        return openList(shadowOf(routes.requireActivity()).nextStartedActivity)
    }

    private fun openList(intent: Intent): RoutesListActivity {
        // The list is built and set up by hand from the intent, then polled until its adapter has
        // at least one route.
        val list = Robolectric.buildActivity(RoutesListActivity::class.java, intent).setup().get()
        waitFor { list.adapter.items.isNotEmpty() }
        return list
    }

    /** The route detail that a tap on row i of the list opens. */
    private fun openDetail(list: RoutesListActivity, i: Int): GoogleDirectionResultFragment {
        // click gets the route map and its index i, unshifted, unlike the routes tab's click.
        list.click(list.adapter.items[i], i)
        val detail = next(list, RouteDetailActivity::class.java)
        var fragment: GoogleDirectionResultFragment? = null
        // The fragment is looked up again on each poll, because it may not be attached yet when
        // RouteDetailActivity starts.
        waitFor {
            // The detail is ready once any row has travel_mode "to". The == true turns a null
            // fragment, adapter or items into false.
            fragment = detail.supportFragmentManager.fragments.firstOrNull { it is GoogleDirectionResultFragment } as GoogleDirectionResultFragment?
            fragment?.adapter?.items?.any { it["travel_mode"] == "to" } == true
        }
        return fragment!!
    }

    /**
     * Builds the "item" extra from stop ids in order. With two ids "via" is skipped, so
     * stations("142", "127") gives from_stop_id 142 and to_stop_id 127. With three ids the middle
     * one becomes via_stop_id.
     */
    private fun stations(vararg ids: String) = Intent().putExtra("item", HashMap<Any, Any>().also {
        for ((i, end) in listOf("from", "via", "to").filter { ids.size == 3 || it != "via" }.withIndex()) it["${end}_stop_id"] = ids[i]
    })

    @Test
    fun routesTabSearchGivesGoogleAlternativesAndABusRouteDetail() {
        val list = openRoutesList()
        // indexOfFirst gives -1 when no route has a step with vehicle type BUS, which the next
        // assert rejects.
        val bus = list.adapter.items.indexOfFirst { r -> "BUS" in vehicles(r) }
        assertTrue(bus >= 0)
        val fragment = openDetail(list, bus)
        val rows = fragment.adapter.items
        // The exact row sequence is checked: the from row, a walk, four transit rows, a walk, then
        // the to row.
        assertEquals(listOf("from", "WALKING", "TRANSIT", "TRANSIT", "TRANSIT", "TRANSIT", "WALKING", "to"), rows.map { it["travel_mode"] })
        // Bus Time gives the ride's stops between boarding and alighting, under the fold row.
        val fold = rows.first { it["type"] == "fold" }
        // The fold row's step_data starts out empty and fills later, so it is polled before its
        // names are read.
        waitFor { MapUtil.getArrayList(fold, "step_data").isNotEmpty() }
        assertEquals(listOf("7 Av/W 42 St", "6 Av/W 42 St", "5 Av/W 42 St"), MapUtil.getArrayList(fold, "step_data").map { it["name"] })
    }

    @Test
    fun busTimetableOpensFromTheBusStepAndShowsATripFlow() {
        val list = openRoutesList()
        // Picks the first route whose first non-empty line short name is M42.
        val fragment = openDetail(list, list.adapter.items.indexOfFirst { r -> lineOf(r) == "M42" })
        val rows = fragment.adapter.items
        val detail = rows.indexOfFirst { it["type"] == "detail" }
        // A lambda, so the view is looked up again on each poll. The step after the detail row is
        // at adapter position detail + 1 under the row + 1 offset. The holder is null until that
        // row is laid out.
        val option = { fragment.recyclerView.findViewHolderForAdapterPosition(detail + 1)?.itemView?.findViewById<View>(R.id.OptionButton) }
        waitFor { option()?.visibility == View.VISIBLE }
        option()!!.performClick()
        val timetable = next(fragment.requireActivity(), TimeTableActivity::class.java)
        val trips = timetable.findViewById<RecyclerView>(R.id.list)
        waitFor { trips.childCount > 0 }
        // The first trip's view_flow_button opens BusTripFlowActivity.
        trips.getChildAt(0).findViewById<View>(R.id.view_flow_button).performClick()
        val flow = next(timetable, BusTripFlowActivity::class.java)
        val stops = flow.findViewById<RecyclerView>(R.id.BodyList)
        waitFor { stops.childCount > 0 }
        val first = stops.getChildAt(0)
        assertEquals("8 Av/W 42 St", first.findViewById<TextView>(R.id.stop_name).text.toString())
        // The scheduled time must look like "7:05 PM": hours, two-digit minutes, then AM or PM.
        assertTrue(first.findViewById<TextView>(R.id.ScheduledTime).text.toString().matches(Regex("\\d+:\\d\\d [AP]M")))
    }

    @Test
    fun delayedTrainsAreMarkedAndARefreshKeepsRoutesPaired() {
        // South Ferry to Times Sq: the 1 and the northbound R, whose trains the feed reports delayed.
        val list = openList(stations("142", "127"))
        // Waits until at least one route carries an "alert" key.
        waitFor { list.adapter.items.any { it.containsKey("alert") } }
        // Pairs each route's first line short name with whether that route has an alert.
        val lines = list.adapter.items.map { r -> lineOf(r) to r.containsKey("alert") }
        assertTrue(lines.contains("R" to true))
        assertTrue(lines.contains("1" to false))

        // With a via stop every route has its second part, also after the refresh button.
        val via = openList(stations("142", "128", "125"))
        // secondRoutes must hold one entry for each route in the adapter.
        assertEquals(via.adapter.items.size, via.secondRoutes.size)
        via.findViewById<View>(R.id.alert).performClick()
        // Polls until the list has routes again after the button, then checks the pairing again.
        waitFor { via.adapter.items.isNotEmpty() }
        assertEquals(via.adapter.items.size, via.secondRoutes.size)
    }

    @Test
    fun aRideAfterTheViaWalkShowsTheViaArrivalPlusTheWalk() {
        // No line at the via stop (A) reaches South Ferry: the second part begins with a walk.
        val list = openList(stations("A28", "A27", "142"))
        // The first part that ends with its ride (not with a walk to the via stop).
        val steps = { r: HashMap<Any, Any> -> MapUtil.getArrayList(MapUtil.getArrayList(r, "legs")[0], "steps").map { it["travel_mode"] } }
        // first throws if no such pair exists. It needs a second part that begins with WALKING
        // then TRANSIT and a first part whose last step is TRANSIT.
        val i = list.secondRoutes.indices.first { steps(list.secondRoutes[it]).take(2) == listOf("WALKING", "TRANSIT") && steps(list.adapter.items[it]).last() == "TRANSIT" }
        val fragment = openDetail(list, i)
        val rows = fragment.adapter.items
        val via = rows.indexOfFirst { it["travel_mode"] == "via" }
        // Rows: the first part's end, via, the walk, the ride's start (adapter position = row + 1).
        val arrival = MapUtil.getInt(rows[via - 1], "arrival_time_value") + MapUtil.getInt(MapUtil.getMap(rows[via + 1], "duration"), "value")
        // Adapter position via + 3 is row via + 2, the ride's start.
        fragment.recyclerView.scrollToPosition(via + 3)
        idle()
        // The !! fails if that holder is not laid out, which the scroll and idle before it
        // prevent.
        val start = fragment.recyclerView.findViewHolderForAdapterPosition(via + 3)!!.itemView.findViewById<TextView>(R.id.ScheduledTime)
        assertEquals(TimeUtil.getTimeText(arrival), start.text.toString())
    }

    /** Row i's view (adapter position i + 1, after the header), scrolled into view. */
    private fun rowView(fragment: GoogleDirectionResultFragment, i: Int): View {
        // Scrolling first makes the holder exist, so the !! below does not fail on a row that is
        // off screen.
        fragment.recyclerView.scrollToPosition(i + 1)
        idle()
        return fragment.recyclerView.findViewHolderForAdapterPosition(i + 1)!!.itemView
    }

    /**
     * The first step of the route's first leg.
     */
    private fun firstStep(route: HashMap<Any, Any>) = MapUtil.getArrayList(MapUtil.getArrayList(route, "legs")[0], "steps")[0]

    /**
     * The epoch is in seconds and is multiplied by 1000 for milliseconds, e.g. 1000000000 becomes
     * 1000000000000. The calendar uses the app's New York zone, so the day fields are New York
     * days.
     */
    private fun newYork(epoch: Long) = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE)).apply { timeInMillis = epoch * 1000 }

    /**
     * departure_time.value of the first leg, in epoch seconds as newYork expects.
     */
    private fun departure(route: HashMap<Any, Any>?) = MapUtil.getlong(MapUtil.getMap(MapUtil.getArrayList(route, "legs")[0], "departure_time"), "value")

    /** The Start row's time choice: it opens on the plan's departure day, with a time. */
    private fun assertTimeChoiceOpensOn(fragment: GoogleDirectionResultFragment, departure: Long) {
        // Row 0 is the Start row. Its option button opens SelectTimeDialog.
        rowView(fragment, 0).findViewById<View>(R.id.OptionButton).performClick()
        idle()
        val time = dialog(fragment.requireActivity(), SelectTimeDialog.TAG)
        // The date text's last space-separated word must be the departure's New York day of month,
        // e.g. "14".
        assertEquals(newYork(departure)[Calendar.DAY_OF_MONTH].toString(), time.findViewById<TextView>(R.id.date_select).text.split(" ").last())
        assertTrue(time.findViewById<TextView>(R.id.time_select).text.isNotEmpty())
    }

    @Test
    fun aRouteStartingWithARideOpensItsTimeChoiceAtItsDeparture() {
        // Only the 1 train runs from Columbus Circle to South Ferry: no walk before it.
        val list = openList(stations("125", "142"))
        // The first route whose first step is TRANSIT, that is, one with no walk before the ride.
        val i = list.adapter.items.indexOfFirst { firstStep(it)["travel_mode"] == "TRANSIT" }
        val fragment = openDetail(list, i)
        assertTimeChoiceOpensOn(fragment, departure(list.adapter.items[i]))
    }

    @Test
    fun aWalkOnlyAlternativeOpensItsTimeChoiceAtItsDepartureAndItsTimePicker() {
        val list = openList(stations("127", "R17"))
        // A walk-only route is one where every step's vehicle type string is empty.
        val i = list.adapter.items.indexOfFirst { r -> vehicles(r).all { it.isEmpty() } }
        val fragment = openDetail(list, i)
        assertTimeChoiceOpensOn(fragment, departure(list.adapter.items[i]))
        dialog(fragment.requireActivity(), SelectTimeDialog.TAG).findViewById<View>(R.id.time_select).performClick()
        idle()
        // Tapping time_select must add a fragment under TimePickerFragment.TAG.
        assertTrue(fragment.requireActivity().supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) != null)
    }

    @Test
    fun aRePlanOpensTheTimeChoiceAtTheNewDeparture() {
        val fragment = openDetail(openList(stations("125", "142")), 0)
        rowView(fragment, 0).findViewById<View>(R.id.OptionButton).performClick()
        idle()
        // The min_20_button plans again. The wait below polls until the last row is a "to" row
        // before fragment.route is read.
        dialog(fragment.requireActivity(), SelectTimeDialog.TAG).findViewById<View>(R.id.min_20_button).performClick()
        waitFor { fragment.adapter.items.last()["travel_mode"] == "to" }
        assertTimeChoiceOpensOn(fragment, departure(fragment.route))
    }

    /** Columbus Circle to South Ferry planned again for two days on, at hour:minute. */
    private fun planInTwoDays(hour: Int, minute: Int): Pair<GoogleDirectionResultFragment, Calendar> {
        val fragment = openDetail(openList(stations("125", "142")), 0)
        // A New York calendar two days ahead at hour:minute. Seconds and milliseconds stay as they
        // are now.
        val day = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE)).apply {
            add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }
        // changeTime takes epoch seconds, so the milliseconds are divided by 1000.
        fragment.changeTime(day.timeInMillis / 1000, true)
        waitFor { fragment.adapter.items.last()["travel_mode"] == "to" }
        return fragment to day
    }

    @Test
    fun theTimeChoicePickersOpenOnThePlansDayAndNoon() {
        // Planned for 12:05 two days on.
        val (fragment, day) = planInTwoDays(12, 5)
        rowView(fragment, 0).findViewById<View>(R.id.OptionButton).performClick()
        idle()
        val time = dialog(fragment.requireActivity(), SelectTimeDialog.TAG)
        // Noon shows as "12:" in the time text.
        assertTrue(time.findViewById<TextView>(R.id.time_select).text.startsWith("12:"))
        time.findViewById<View>(R.id.time_select).performClick()
        // Both pickers are opened before the single idle. Each is then found by its own tag.
        time.findViewById<View>(R.id.date_select).performClick()
        idle()
        val manager = fragment.requireActivity().supportFragmentManager
        // The TimePickerDialog's hour is read through its shadow and must be 12.
        assertEquals(12, shadowOf((manager.findFragmentByTag(TimePickerFragment.TAG) as DialogFragment).dialog as TimePickerDialog).hourOfDay)
        val date = ((manager.findFragmentByTag(DatePickerFragment.TAG) as DialogFragment).dialog as DatePickerDialog).datePicker
        assertEquals(day[Calendar.DAY_OF_MONTH], date.dayOfMonth)
    }

    /** Picks the third trip in the timetable of the first ride; the rest is planned again after it. */
    private fun pickThirdTrip(fragment: GoogleDirectionResultFragment): HashMap<Any, Any> {
        val detail = fragment.adapter.items.indexOfFirst { it["type"] == "detail" }
        // The detail row must have its "nextTrips" before its option button is used.
        waitFor { fragment.adapter.items[detail].containsKey("nextTrips") }
        rowView(fragment, detail).findViewById<View>(R.id.OptionButton).performClick()
        // The timetable request is taken with its intent and request code, and TimeTableActivity
        // is built by hand from that intent.
        val request = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        val timetable = Robolectric.buildActivity(TimeTableActivity::class.java, request.intent).setup().get()
        val trips = timetable.findViewById<RecyclerView>(R.id.resultList)
        waitFor { trips.childCount > 2 }
        // The third trip is read from the adapter before its row is clicked, so the value returned
        // is the one that was picked.
        val picked = (trips.adapter as SubwayScheduleAdapter).items[2]
        // The current last row is kept so that the identity check below notices when a new plan
        // replaces it.
        val shownTo = fragment.adapter.items.last()
        trips.getChildAt(2).findViewById<View>(R.id.BodyCell).performClick()
        // Hands the timetable's own result code and intent back to the detail's activity, as would
        // happen when the timetable finishes.
        shadowOf(fragment.requireActivity()).receiveResult(request.intent, shadowOf(timetable).resultCode, shadowOf(timetable).resultIntent)
        waitFor { fragment.adapter.items.last().let { it !== shownTo && it["travel_mode"] == "to" } }
        return picked
    }

    @Test
    fun aTripPickedInTheTimetableShowsOnTheBoardingRowAndTheStart() {
        val fragment = openDetail(openList(stations("125", "142")), 0)
        val detail = fragment.adapter.items.indexOfFirst { it["type"] == "detail" }
        // The picked trip's arrival_time, an Int, formatted with the app's own time text.
        val picked = TimeUtil.getTimeText(pickThirdTrip(fragment)["arrival_time"] as Int)
        // Row detail - 1, just above the detail row, is the boarding row and must show the pick.
        assertEquals(picked, rowView(fragment, detail - 1).findViewById<TextView>(R.id.ScheduledTime).text.toString())
        // No walk before the ride: the Start row and the top bar begin at the pick too.
        assertEquals(picked, rowView(fragment, 0).findViewById<TextView>(R.id.TimeText).text.toString())
        // Its time choice opens there, so that "+N min" adds to the pick.
        rowView(fragment, 0).findViewById<View>(R.id.OptionButton).performClick()
        idle()
        assertEquals(picked, dialog(fragment.requireActivity(), SelectTimeDialog.TAG).findViewById<TextView>(R.id.time_select).text.toString())
    }

    @Test
    fun aPickOnAPlanForAnotherDayAsksTheRestOnThatDay() {
        val (fragment, day) = planInTwoDays(9, 15)
        pickThirdTrip(fragment)
        // After the pick, the new plan's departure must still fall on the planned day in New York
        // time.
        assertEquals(day[Calendar.DAY_OF_MONTH], newYork(departure(fragment.route))[Calendar.DAY_OF_MONTH])
    }

    @Test
    fun aFerryFromWhitehallBoardsThereAndOpensItsTimetable() {
        val list = openList(stations("142", "S31"))
        // The first route that has a FERRY step.
        val fragment = openDetail(list, list.adapter.items.indexOfFirst { r -> "FERRY" in vehicles(r) })
        val detail = fragment.adapter.items.indexOfFirst { it["type"] == "detail" }
        // The boarding row, above the detail row, must name the Whitehall terminal string.
        assertEquals(fragment.getString(R.string.whitehall_terminal), rowView(fragment, detail - 1).findViewById<TextView>(R.id.stop_name).text.toString())
        rowView(fragment, detail).findViewById<View>(R.id.OptionButton).performClick()
        // The timetable request started from the ferry's detail row carries stop_id "140".
        assertEquals("140", shadowOf(fragment.requireActivity()).nextStartedActivityForResult.intent.getStringExtra("stop_id"))
    }

    @Test
    fun recentRoutesDeletedAllAreStoredAgain() {
        val routes = routesTab()
        openRoutesList(routes)
        // deleteAll asks for confirmation. The positive button of the latest AlertDialog confirms
        // it.
        routes.deleteAll()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(routes.adapter.items.isEmpty())
        openRoutesList(routes)
        // Searching again after the delete-all must store exactly one route.
        assertEquals(1, RoutesStore.getInstance(routes.requireContext()).all.size)
    }

    /**
     * One vehicle type per step of the first leg, read through transit_details, line and vehicle.
     */
    private fun vehicles(route: HashMap<Any, Any>) = MapUtil.getArrayList(MapUtil.getArrayList(route, "legs")[0], "steps")
            .map { MapUtil.getString(MapUtil.getMap(MapUtil.getMap(MapUtil.getMap(it, "transit_details"), "line"), "vehicle"), "type") }

    /**
     * The first non-empty line short name among the first leg's steps. first throws when no step
     * has one.
     */
    private fun lineOf(route: HashMap<Any, Any>) = MapUtil.getArrayList(MapUtil.getArrayList(route, "legs")[0], "steps")
            .map { MapUtil.getString(MapUtil.getMap(MapUtil.getMap(it, "transit_details"), "line"), "short_name") }.first { it.isNotEmpty() }
}
