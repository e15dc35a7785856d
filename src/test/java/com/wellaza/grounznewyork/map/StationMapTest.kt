/*
 * Robolectric tests of the station map screens, each starting from the state AppTests.reset
 * leaves. Each test drives the UI with clicks, then waits with idle or waitFor before asserting,
 * because the GoogleMap, the lists and the dialogs fill after the click returns. The first test
 * opens MapActivity from the tool for stop 127. The second sets location permission and meter
 * units, then checks the nearby list and what tapping a row opens. The third goes from a recent
 * station through its popup and detail to PlaceMapActivity, then checks the markers, the bookmark,
 * the balloon popup and the line toggle.
 */
package com.wellaza.grounznewyork.map

import android.Manifest
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.dialog
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.StationToolFragment
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.setting.lang.LangUnitSelectDialog
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.stations.StationsFragment
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Host

@RunWith(RobolectricTestRunner::class)
class StationMapTest {
    /**
     * Runs before every test, so the data the tests put into StationsStore and BookmarkStore is
     * written over whatever AppTests.reset leaves.
     */
    @Before
    fun setUp() = AppTests.reset()

    @Test
    fun stationMapShowsPinsAndLinesWithZoomWidths() {
        // next returns the activity of the given class that the tool for stop 127 starts when its
        // map button is pressed.
        val activity = next(AppTests.tool("127", R.id.map_button), MapActivity::class.java)
        // getMapAsync hands the map over in a callback rather than as a return value, so it is
        // captured in this nullable var and polled below.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment).getMapAsync { map = it }
        // The wait only ends once the map exists and has both its 4 polylines and its 2 markers,
        // so the assertions below read a fully drawn map.
        waitFor(50) { map != null && map!!.polylines.size == 4 && map!!.markers.size == 2 }
        // Sorting the snippets keeps the check independent of the order in which the markers were
        // added.
        assertEquals(listOf("127", "R16"), map!!.markers.map { it.snippet }.sorted())
        assertEquals(4, map!!.polylines.size)
        // The LineMarks container must hold exactly two child views.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.LineMarks).childCount)

        activity.topFragment!!.requireView().findViewById<View>(R.id.RIGHT_BUTTON).performClick()
        // Zooms to level 18 while keeping the current target. The idle after it runs the work
        // queued by the camera change before the line widths are checked.
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(map!!.cameraPosition.target, 18f))
        idle()
        // At this zoom, after the right button, every polyline must be visible and exactly 40
        // pixels wide.
        assertTrue(map!!.polylines.all { it.isVisible && it.width == 40f })
    }

    @Test
    fun nearbyListShowsStationsInTheSettingsUnitsAndOpensTheTappedOne() {
        val app = RuntimeEnvironment.getApplication()
        // Location permission is granted on the shadow application before the main activity
        // starts, so the nearby list can use location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Meter units make the distance text end in " m", which the regex below needs, e.g. "350
        // m".
        LangUnitSelectDialog.setUnits(app, LangUnitSelectDialog.UNIT_METER)
        val main = AppTests.start()
        main.findViewById<View>(R.id.nearby_list_button).performClick()
        idle()
        // The fix is delivered only after the nearby list is open; the wait below covers the list
        // filling after it.
        Host.fix(main, Host.LAT, Host.LON)
        val list = main.findViewById<ListView>(R.id.StationList)
        // The adapter may still be null at first, so a missing adapter counts as zero rows.
        waitFor(50) { (list.adapter?.count ?: 0) > 0 }
        // The row is built straight from the adapter, so it does not depend on the ListView having
        // laid out any children.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Times Sq - 42 St", row.findViewById<TextView>(R.id.stop_name).text)
        assertTrue(row.findViewById<TextView>(R.id.Distance).text.matches(Regex("\\d+ m")))

        row.findViewById<View>(R.id.FrontCell).performClick()
        idle()
        // The cast fails with an exception if no fragment carries StationToolFragment.TAG, which
        // makes a missing tool a test failure.
        val tool = main.supportFragmentManager.findFragmentByTag(StationToolFragment.TAG) as StationToolFragment
        assertEquals("Times Sq - 42 St", tool.items[0]["stop_name"])
    }

    @Test
    fun stationPlaceMapShowsPinsWithBalloonBookmarkAndStationPopup() {
        // A recent station opened from the stations tab, then its view-on-map button.
        val main = AppTests.start()
        // The pointx and pointy values are stored along with the id and name, so the recent entry
        // carries the same keys as a real station.
        StationsStore.getInstance(main).put(hashMapOf("stop_id" to "127", "stop_name" to "Times Sq - 42 St", "pointx" to 490, "pointy" to 480))
        main.findViewById<View>(R.id.main_menu_stations_button).performClick()
        idle()
        val tab = (main.getMainMenuFragment(0) as StationsFragment).requireView()
        tab.findViewById<View>(R.id.recents_button).performClick()
        idle()
        // Taps the first recents row, which after this put is Times Sq - 42 St.
        tab.findViewById<RecyclerView>(R.id.list).getChildAt(0).findViewById<View>(R.id.FrontCell).performClick()
        idle()
        dialog(main, StationPopupOptionDialog.TAG).findViewById<View>(R.id.go_to_station_page).performClick()
        val detail = next(main, StationDetailActivity::class.java)
        detail.findViewById<View>(R.id.view_on_map_button).performClick()
        val placeMap = next(detail, PlaceMapActivity::class.java)
        idle(1000)
        // Marker tags hold the station maps. Unlike the first test, the order is checked: the
        // screen's own station 127 first, then R16.
        assertEquals(listOf("127", "R16"), placeMap.map.markers.map { (it.tag as HashMap<*, *>)["stop_id"] })
        assertEquals("Times Sq - 42 St", placeMap.topFragment!!.requireView().findViewById<TextView>(R.id.station_name).text)

        placeMap.topFragment!!.rightButton.performClick()
        // The right button's effect is checked on the second marker: its tag map, stop R16, must
        // now be in the "stops" bookmarks.
        assertTrue(BookmarkStore.getInstance(placeMap, "stops").has(placeMap.map.markers[1].tag as HashMap<*, *>))
        placeMap.findViewById<View>(R.id.balloon).performClick()
        idle()
        dialog(placeMap, StationPopupOptionDialog.TAG).findViewById<View>(R.id.go_to_station_page).performClick()
        // nextStartedActivity returns the intent that was started, so the station page is checked
        // without being launched.
        val station = shadowOf(placeMap).nextStartedActivity
        assertEquals(StationDetailActivity::class.java.name, station.component!!.className)
        // The detail receives an "items" list of station maps; its first entry must be R16, the
        // station whose balloon was tapped.
        assertEquals("R16", (station.getSerializableExtra("items") as ArrayList<HashMap<*, *>>)[0]["stop_id"])

        // Zoomed in to street level, lines on, then off: the screen's own two stops stay on the map.
        placeMap.map.moveCamera(CameraUpdateFactory.newLatLngZoom(placeMap.map.cameraPosition.target, 14f))
        idle()
        placeMap.findViewById<View>(R.id.show_line).performClick()
        // More than the screen's two stations must be loaded before the lines are switched off
        // again.
        waitFor(50) { placeMap.stations!!.size > 2 }
        placeMap.findViewById<View>(R.id.show_line).performClick()
        assertTrue(placeMap.map.markers.take(2).all { it.isVisible })
    }
}
