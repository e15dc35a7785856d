package com.wellaza.grounznewyork.stations

import android.content.ContentValues
import android.location.Location
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.dialog
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.AppTests.tool
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkAdapter
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.search.SearchActivity
import com.wellaza.grounznewyork.stations.detail.NearbyPlaceAdapter
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.DistanceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Host
import stubs.server.StandIns

@RunWith(RobolectricTestRunner::class)
class StationJobsTest {
    @Before
    fun setUp() = AppTests.reset()

    @Test
    fun stationsTabShowsRecentsAndNearbyAndStopsItsSpinner() {
        val main = start()
        // The station put here before the tab opens is the only recent that the recents list is
        // expected to show.
        StationsStore.getInstance(main).put(AppTests.row("128"))
        main.findViewById<View>(R.id.main_menu_stations_button).performClick()
        idle()
        val tab = (main.getMainMenuFragment(0) as StationsFragment).requireView()
        tab.findViewById<View>(R.id.recents_button).performClick()
        val adapter = tab.findViewById<RecyclerView>(R.id.list).adapter as BookmarkAdapter
        assertEquals(listOf("34 St - Penn Station"), adapter.items.map { it["stop_name"] })

        // A fixed location on MainActivity's shared field; the two nearest stops to it are
        // expected to be 127 and R16, in either order, so they are compared as a set.
        MainActivity.myLocation = Location("gps").apply { latitude = 40.7553; longitude = -73.9874 }
        tab.findViewById<View>(R.id.nearby_button).performClick()
        tab.findViewById<View>(R.id.refresh_button).performClick()
        // The refresh button stays selected while the nearby list loads, so the wait lasts until
        // the list is filled and the selection is cleared.
        waitFor(50) { adapter.items.isNotEmpty() && !tab.findViewById<View>(R.id.refresh_button).isSelected }
        assertEquals(setOf("127", "R16"), adapter.items.take(2).map { it["stop_id"] }.toSet())
        assertFalse(tab.findViewById<View>(R.id.refresh_button).isSelected)
    }

    /**
     * A fresh main activity is started, its search button tapped, and the SearchActivity it starts
     * is built and returned.
     */
    private fun openSearch(): SearchActivity = start().let {
        it.findViewById<View>(R.id.search_button).performClick()
        next(it, SearchActivity::class.java)
    }

    @Test
    fun searchFindsStationsByNameAndPlacesAndReturnsTheChosenOneAsRouteStart() {
        val search = openSearch()
        val input = search.findViewById<EditText>(R.id.search_input)
        input.setText("times")
        // Typed text lists matching stations only, and they arrive after a delay, so the case
        // polls for them.
        waitFor(50) { search.adapter.items.isNotEmpty() }
        assertEquals(listOf("Times Sq - 42 St"), search.adapter.items.map { it["stop_name"] })

        // The keyboard's search key lists the places found by text search, then the stations.
        StandIns.start()
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor(50) { search.adapter.items.size > 1 }
        assertEquals(listOf("place" to "Times Square", "stop" to "Times Sq - 42 St"),
            search.adapter.items.map { it["type"] to (it["name"] ?: it["stop_name"]) })

        // Child 1 is the station row, since the place found by text search sits at 0.
        search.findViewById<RecyclerView>(R.id.listView).getChildAt(1).findViewById<View>(R.id.FrontCell).performClick()
        idle()
        dialog(search, StationPopupOptionDialog.TAG).findViewById<View>(R.id.set_as_from).performClick()
        // The chosen station goes back as the result intent, with action "route", name "from",
        // type "stop" and the item itself.
        val result = shadowOf(search).resultIntent
        assertEquals(listOf("route", "from", "stop", "Times Sq - 42 St"), listOf(result.action, result.getStringExtra("name"),
            result.getStringExtra("type"), (result.getSerializableExtra("item") as HashMap<*, *>)["stop_name"]))
    }

    // Recents are stamped in milliseconds, past an int: a station stamped 2^32 + 10 is newer than
    // a place stamped 1000 and comes first.
    @Test
    fun searchRecentsMergeStationsAndPlacesNewestFirst() {
        val context = RuntimeEnvironment.getApplication()
        StationsStore.getInstance(context).put(hashMapOf("stop_id" to "128", "stop_name" to "34 St - Penn Station", "pointx" to 480, "pointy" to 525))
        PlacesStore.getInstance(context, "places").put(hashMapOf("lang" to "en", "name" to "Home", "address" to "1 Main St", "place_id" to "h", "lat" to 40.7, "lon" to -73.9))
        // With a null where clause every row of the table is restamped, here only the one station
        // just put.
        StationsStore.getInstance(context).writableDatabase.update("stops", ContentValues().apply { put("update_time", 4294967306L) }, null, null)
        PlacesStore.getInstance(context, "places").writableDatabase.update("places", ContentValues().apply { put("update_time", 1000L) }, null, null)
        // The location is Host's point, so the station row has a distance to show.
        MainActivity.myLocation = Location("gps").apply { latitude = Host.LAT; longitude = Host.LON }
        val search = openSearch()
        assertEquals(listOf("34 St - Penn Station", "Home"), search.adapter.items.map { it["stop_name"] ?: it["name"] })
        // The station keeps only its id and name: its row takes the street and the distance from its stops row.
        val row = search.findViewById<RecyclerView>(R.id.listView).getChildAt(0)
        assertEquals("7 Av & W 34 St", row.findViewById<TextView>(R.id.sub_name).text.toString())
        // The expected text is built the same way from the full stops row of 128, so no distance
        // number is hard-coded.
        assertEquals(DistanceUtil.getDistanceString(search, DistanceUtil.getDistance(AppTests.row("128"))), row.findViewById<TextView>(R.id.distance).text.toString())
    }

    // The station tool's nearby button opens the station's nearby places page.
    @Test
    fun stationDetailListsNearbyPlacesOpensOneOnTheMapAndBookmarksTheStation() {
        StandIns.start()
        // The station tool's nearby button for stop 127 starts the station detail, which is built
        // here.
        val detail = next(tool("127", R.id.nearby_button), StationDetailActivity::class.java)
        val list = detail.getFragment(2).recyclerView
        // Child 1 is read below, so the wait lasts until the items are there and more than one row
        // is laid out.
        waitFor(50) { (list.adapter as NearbyPlaceAdapter).items.isNotEmpty() && list.childCount > 1 }
        // The nearby button opens the detail on its third page, index 2.
        assertEquals(2, detail.viewPager.currentItem)
        assertEquals("Port Authority Bus Terminal", list.getChildAt(1).findViewById<TextView>(R.id.name).text)
        list.getChildAt(1).findViewById<View>(R.id.FrontCell).performClick()
        val map = shadowOf(detail).nextStartedActivity
        // Tapping a place starts the place map with that place as its item, typed "nearby".
        assertEquals(PlaceMapActivity::class.java.name, map.component!!.className)
        assertEquals(listOf("Port Authority Bus Terminal", "nearby"), (map.getSerializableExtra("item") as HashMap<*, *>).let { listOf(it["name"], it["type"]) })

        detail.findViewById<View>(R.id.bookmark_button).performClick()
        // The bookmark button toggles: the first tap puts the detail's first item into the "stops"
        // bookmark store and the second removes it.
        assertTrue(BookmarkStore.getInstance(detail, "stops").has(detail.items[0]))
        detail.findViewById<View>(R.id.bookmark_button).performClick()
        assertFalse(BookmarkStore.getInstance(detail, "stops").has(detail.items[0]))
    }
}
