/*
 * Robolectric tests of the places features: the places tab's recents and my places, their popups,
 * CustomPlaceActivity for creating and editing a my place, PlaceMapActivity, and how the stores
 * match entries. openPlacesTab seeds one recent place and one my place, then opens tab 1. rows and
 * rowNames read the RecyclerView's attached children after an idle. openPopup taps a named row and
 * returns the "PlacesPopupDialog" view. saveAs finishes a custom place through
 * CreateCustomPlaceDialog. Results from child screens are checked as result intents, and in one
 * test a result is handed back to the main activity with receiveResult.
 */
package com.wellaza.grounznewyork.places

import android.app.Activity
import android.location.Location
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.dialog
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.routes.RouteSettingDialog
import com.wellaza.grounznewyork.routes.custom.CreateCustomPlaceDialog
import com.wellaza.grounznewyork.routes.custom.CreatedCustomPlaceOptionDialog
import com.wellaza.grounznewyork.routes.custom.CustomPlaceActivity
import com.wellaza.grounznewyork.routes.custom.CustomPlacePopupOptionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIns

@RunWith(RobolectricTestRunner::class)
class PlaceJobsTest {
    /**
     * Runs before every test, so the puts into PlacesStore and BookmarkStore below are written
     * over whatever AppTests.reset leaves.
     */
    @Before
    fun setUp() = AppTests.reset()

    // The app's start with one recent place and one my place (which has no place_id) stored,
    // and the places tab open.
    private fun openPlacesTab(): Pair<MainActivity, PlacesFragment> {
        val activity = start()
        // The recent place carries place_id "esb", which the map test reads back from the started
        // intent.
        PlacesStore.getInstance(activity, "places").put(hashMapOf("lang" to "en", "name" to "Empire State Building",
            "address" to "20 W 34th St, New York", "place_id" to "esb", "lat" to 40.7484, "lon" to -73.9857))
        PlacesStore.getInstance(activity, "myPlaces").put(hashMapOf("lang" to "en", "name" to "Home",
            "address" to "1 Main St, New York", "lat" to 40.749, "lon" to -73.987))
        activity.findViewById<View>(R.id.main_menu_places_button).performClick()
        idle()
        // Menu index 1 must be the places tab, or the cast fails.
        val fragment = activity.getMainMenuFragment(1) as PlacesFragment
        // refresh is called after the puts and after the tab opens, so the list shows both seeded
        // entries.
        fragment.refresh()
        return activity to fragment
    }

    private fun rows(fragment: PlacesFragment): List<View> {
        // The idle lets pending layout finish. Only the children attached to the RecyclerView are
        // returned, which are its laid-out rows rather than every adapter item.
        idle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rowNames(fragment: PlacesFragment) = rows(fragment).map { it.findViewById<TextView>(R.id.name).text.toString() }

    private fun openPopup(activity: MainActivity, fragment: PlacesFragment, name: String): View {
        // first throws NoSuchElementException when no visible row has that name, so a missing row
        // fails the test at this point.
        rows(fragment).first { it.findViewById<TextView>(R.id.name).text == name }.findViewById<View>(R.id.FrontCell).performClick()
        idle()
        return dialog(activity, "PlacesPopupDialog")
    }

    // The map's done button, then the title typed in the dialog it opens.
    private fun saveAs(custom: CustomPlaceActivity, title: String) {
        // The done button here is the one on the map screen; the dialog it opens has its own
        // done_button further down.
        custom.findViewById<View>(R.id.done_button).performClick()
        // The dialog shows the keyboard half a second after it opens, while the user types.
        idle(1000)
        // dialog looks the dialog up by its tag on the given activity.
        val create = dialog(custom, CreateCustomPlaceDialog.TAG)
        create.findViewById<EditText>(R.id.input_title).setText(title)
        create.findViewById<View>(R.id.done_button).performClick()
        idle()
    }

    @Test
    fun placesTabListsRecentsAndMyPlacesAndItsPopupOpensMapAndSetsRoute() {
        val (activity, fragment) = openPlacesTab()
        // The default list is recents, so only the recent place is shown, not the my place.
        assertEquals(listOf("Empire State Building"), rowNames(fragment))

        openPopup(activity, fragment, "Empire State Building").findViewById<View>(R.id.view_on_map_button).performClick()
        // The intent is only recorded, not launched, so its target class and extras are checked
        // directly.
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceMapActivity::class.java.name, map.component!!.className)
        assertEquals("esb", (map.getSerializableExtra("item") as HashMap<*, *>)["place_id"])

        // Switches the same list over to my places. rowNames idles before it reads the rows.
        fragment.requireView().findViewById<View>(R.id.my_places_button).performClick()
        assertEquals(listOf("Home"), rowNames(fragment))
        openPopup(activity, fragment, "Home").findViewById<View>(R.id.set_as_from).performClick()
        // A long idle before checking that the main menu has moved to the routes tab.
        idle(2000)
        assertTrue(activity.findViewById<View>(R.id.main_menu_routes_button).isSelected)
        // Set as from also records the my place in recents.
        assertEquals(listOf("Home", "Empire State Building"), PlacesStore.getInstance(activity, "places").all.map { it["name"] })
    }

    @Test
    fun customPlaceMadeOnTheMapIsSetAsFromAndListedInMyPlaces() {
        StandIns.start()
        val (activity, fragment) = openPlacesTab()
        fragment.requireView().findViewById<View>(R.id.search_button).performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The controller is built from the intent the places tab started but not set up yet, so
        // the location change below arrives before the screen is created.
        val controller = Robolectric.buildActivity(CustomPlaceActivity::class.java, started)
        // A location fix that reaches the app while the screen opens.
        activity.onLocationChanged(Location("gps").apply { latitude = 40.758; longitude = -73.9855 })
        // setup runs the activity through its create, start and resume steps.
        val custom = controller.setup().get()
        idle()
        custom.findViewById<View>(R.id.show_line).performClick()
        // Waits until lines and stations have both loaded after show_line is turned on.
        waitFor { custom.map.polylines.isNotEmpty() && custom.stations!!.isNotEmpty() }

        // Place search as the user types; the picked result becomes a marker and the map moves there.
        custom.findViewById<View>(R.id.search_button).performClick()
        custom.findViewById<EditText>(R.id.search_place).setText("Grand Central")
        // The idle lets time pass after typing; the wait below then covers the results arriving.
        idle(1000)
        val results = custom.findViewById<RecyclerView>(R.id.list)
        waitFor { results.visibility == View.VISIBLE && results.childCount > 0 }
        results.getChildAt(0).findViewById<View>(R.id.CELL).performClick()
        idle()
        // LatLng equality compares both coordinates exactly, so the camera must sit exactly on the
        // picked result.
        assertEquals(LatLng(40.752726, -73.977229), custom.map.cameraPosition.target)
        // The address text is compared whole, including its trailing comma.
        assertEquals("89 E 42nd St, New York,", custom.addressView.text.toString())
        saveAs(custom, "Office")
        dialog(custom, CreatedCustomPlaceOptionDialog.TAG).findViewById<View>(R.id.set_as_from).performClick()
        // The set_as_from choice leaves a result intent on the custom place screen rather than
        // starting a new screen.
        val result = shadowOf(custom).resultIntent
        assertEquals(listOf("route", "from", "myPlace", "Office"), listOf(result.action, result.getStringExtra("name"),
            result.getStringExtra("type"), (result.getSerializableExtra("item") as HashMap<*, *>)["name"]))
        // The stored longitude is compared as a Double with a tolerance of 1e-6.
        assertEquals(-73.977229, (result.getSerializableExtra("item") as HashMap<*, *>)["lon"] as Double, 1e-6)
        // Creating the place also bookmarks it under "places", by name.
        assertTrue(BookmarkStore.getInstance(custom, "places").all.any { it["name"] == "Office" })

        // Hands the result back to the main activity with the intent that started the screen, as
        // would happen when the screen finishes. Afterwards my places lists Office before Home.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        fragment.requireView().findViewById<View>(R.id.my_places_button).performClick()
        assertEquals(listOf("Office", "Home"), rowNames(fragment))
    }

    @Test
    fun customPlaceEditRenamesAndMovesTheMyPlaceAndItsBookmark() {
        val (activity, fragment) = openPlacesTab()
        // The my place is bookmarked first, so the edit must update the bookmark as well as the
        // PlacesStore entry.
        BookmarkStore.getInstance(activity, "places").put(PlacesStore.getInstance(activity, "myPlaces").all[0])
        fragment.requireView().findViewById<View>(R.id.search_button).performClick()
        val custom = next(activity, CustomPlaceActivity::class.java)
        // custom.places holds the my place markers; the first is clicked as a marker, then its
        // balloon is tapped.
        waitFor { custom.places.isNotEmpty() }
        custom.map.performMarkerClick(custom.places[0])
        custom.findViewById<View>(R.id.balloon).performClick()
        idle()
        dialog(custom, CustomPlacePopupOptionDialog.TAG).findViewById<View>(R.id.edit).performClick()
        idle()
        // The camera target at save time is the new position, so the check below expects longitude
        // -73.9934.
        custom.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(40.7505, -73.9934)))
        idle()
        saveAs(custom, "House")
        assertEquals("House", custom.places[0].title)
        val saved = PlacesStore.getInstance(custom, "myPlaces").all
        // The stored lon is a Float, so it is widened and rounded to four decimals: e.g. about
        // -73.99340057 becomes -739934.0057 after multiplying by 1e4, Math.round gives -739934,
        // and dividing by 1e4 gives -73.9934.
        assertEquals(listOf("House", -73.9934), listOf(saved[0]["name"], (saved[0]["lon"] as Float).toDouble().let { Math.round(it * 1e4) / 1e4 }))
        // The bookmark has been renamed along with the my place, and no second bookmark was added.
        assertEquals(listOf("House"), BookmarkStore.getInstance(custom, "places").all.map { it["name"] })
    }

    @Test
    fun placeMapShowsPlaceAndMyPlacesInViewBookmarksAndSetsRoute() {
        val (activity, fragment) = openPlacesTab()
        openPopup(activity, fragment, "Empire State Building").findViewById<View>(R.id.view_on_map_button).performClick()
        // next returns the PlaceMapActivity started from the popup's view on map button.
        val placeMap = next(activity, PlaceMapActivity::class.java)
        idle(1000)
        // Markers are checked in order: the opened place first, then the my place that is in view.
        assertEquals(listOf("Empire State Building", "Home"), placeMap.map.markers.map { it.title })
        assertEquals("Empire State Building", placeMap.topFragment!!.titleText.text)

        // The saved my place in view: its balloon, bookmark and route pop-up.
        placeMap.map.performMarkerClick(placeMap.map.markers[1])
        idle()
        // The right button acts on the marker just clicked, so the second marker's tag must be
        // bookmarked under "places".
        placeMap.topFragment!!.rightButton.performClick()
        assertTrue(BookmarkStore.getInstance(placeMap, "places").has(placeMap.map.markers[1].tag as HashMap<*, *>))
        placeMap.findViewById<View>(R.id.balloon).performClick()
        idle()
        dialog(placeMap, RouteSettingDialog.TAG).findViewById<View>(R.id.set_as_to).performClick()
        val result = shadowOf(placeMap).resultIntent
        // The set_as_to choice finishes with RESULT_OK, and the result names the to end and the
        // type "myPlace".
        assertEquals(Activity.RESULT_OK, shadowOf(placeMap).resultCode)
        assertEquals(listOf("route", "to", "myPlace", "Home"), listOf(result.action, result.getStringExtra("name"),
            result.getStringExtra("type"), (result.getSerializableExtra("item") as HashMap<*, *>)["name"]))
    }

    @Test
    fun storesMatchMyPlacesWithoutPlaceIdByNameAndAddress() {
        // A bare Activity that is never set up serves only as the context for the stores.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val recents = PlacesStore.getInstance(activity, "places")
        // The two entries share lat and lon and differ in name and address, which the assertions
        // below use to tell them apart.
        val home = hashMapOf<Any, Any>("name" to "Home", "address" to "1 Main St", "place_id" to "", "lat" to 40.0, "lon" to -73.0)
        val work = hashMapOf<Any, Any>("name" to "Work", "address" to "2 Main St", "place_id" to "", "lat" to 40.0, "lon" to -73.0)
        recents.put(home)
        recents.put(work)
        // Putting home a second time must not add a duplicate. The names are sorted because only
        // membership is checked, not order.
        recents.put(home)
        assertEquals(listOf("Home", "Work"), recents.all.map { it["name"] }.sortedBy { it.toString() })
        // work is removed by matching its map; home stays.
        recents.remove(work)
        assertEquals(listOf("Home"), recents.all.map { it["name"] })

        val bookmarks = BookmarkStore.getInstance(activity, "places")
        // The bookmark copy of home has no place_id key at all.
        home.remove("place_id")
        bookmarks.put(home)
        // The update is a copy carrying update_time 5 and a "new name" key of House. After it, the
        // stored entry's name is House.
        bookmarks.update(HashMap<Any, Any>(home).apply { put("update_time", 5); put("new name", "House") })
        assertEquals(listOf("House"), bookmarks.all.map { it["name"] })
        // Removing with only a name and an address matches the renamed entry, so the store ends up
        // empty.
        bookmarks.remove(hashMapOf("name" to "House", "address" to "1 Main St"))
        assertEquals(0, bookmarks.all.size)
    }
}
