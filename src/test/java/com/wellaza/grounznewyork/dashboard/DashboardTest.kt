/*
 * Tests the dashboard drawer of MainActivity. It covers sections built from the bookmark and place
 * stores and from the location, the hidden-section setting, the nearby pager without a location, a
 * station bookmarked while the app runs, and the database update card. Background work is awaited
 * with AppTests.waitFor, which idles the looper until a condition holds. The @Before step clears
 * DatabaseUtil, the stored location and DownloadUtil's static instance. Host.setUp is called in
 * the tests that need server answers for feeds or updates.
 */
package com.wellaza.grounznewyork.dashboard

import android.Manifest
import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixlalix.util.PreferenceUtil
import com.ixlalix.util.DatabaseUtil
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.download.DownloadUtil
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.bookmarked.arrival.BookmarkedArrivalInfoCellFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.arrival.BookmarkedArrivalInfoFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.stations.BookmarkedStationsFragment
import com.wellaza.grounznewyork.dashboard.nearby.NearbyStationsFragment
import com.wellaza.grounznewyork.dashboard.setting.SettingActivity
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    // DownloadUtil keeps the first test's context (and so its files) in a static field too.
    @Before
    fun freshStatics() {
        AppTests.reset()
        // getDeclaredField with isAccessible reaches the field though it is not public; a static
        // field takes a null receiver when set.
        DownloadUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Collects the text of every shown TextView under v, depth first in child order, so assertions
     * see what is on screen; views that are not shown add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else if (v is TextView && v.isShown) listOf(v.text.toString()) else emptyList()

    @Test
    fun sectionsFromBookmarksAndLocationWithHiddenSectionGone() {
        val app = RuntimeEnvironment.getApplication()
        Host.setUp(app) // stand-in servers, a fix at Times Sq
        // Location permissions are granted before start so the dashboard can use the location;
        // withoutLocationNearbyHasNoPages grants none.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        PreferenceUtil.setBoolean(app, "dashboard", "start", true) // settings: start with the dashboard open
        val activity = start()
        // What the station, route and place screens save when bookmarked.
        BookmarkStore.getInstance(activity, "arrival_info").put(hashMapOf("stop_id" to "127S"))
        // A station is bookmarked although section 3 is hidden below, so its missing section at
        // the end comes from the setting, not from an empty store.
        BookmarkStore.getInstance(activity, "stops").put(hashMapOf("stop_id" to "R17", "stop_name" to "34 St - Herald Sq", "pointx" to 510, "pointy" to 530))
        BookmarkStore.getInstance(activity, "routes").put(hashMapOf("from_stop_id" to "127", "from_stop_name" to "Times Sq - 42 St",
            "to_stop_id" to "142", "to_stop_name" to "South Ferry"))
        BookmarkStore.getInstance(activity, "places").put(hashMapOf("name" to "Bryant Park", "address" to "6 Av & W 42 St",
            "place_id" to "bryant", "lat" to 40.7536, "lon" to -73.9832))
        PlacesStore.getInstance(activity, "myPlaces").put(hashMapOf("name" to "Home", "address" to "W 40 St", "lat" to 40.755, "lon" to -73.99))

        // The settings screen saves the hidden sections and returns to the dashboard (request 2).
        PreferenceUtil.setString(activity, "dashboard", "hide", "3")
        val dashboard = activity.supportFragmentManager.findFragmentById(R.id.dashboard) as DashboardFragment
        // Calling onActivityResult with request 2, RESULT_CANCELED and no intent plays the return
        // from settings, so the rebuild rests on the saved hide preference alone.
        dashboard.onActivityResult(2, Activity.RESULT_CANCELED, null)
        val list = dashboard.requireView().findViewById<View>(R.id.listView)
        // These cover the arrival card, the route card, the place bookmark and the myPlaces entry;
        // containsAll ignores their order and any extra texts.
        val expected = listOf("Times Sq - 42 St", "Downtown", "South Ferry", "From: Times Sq - 42 St", "To: South Ferry", "Bryant Park", "Home")
        waitFor(50) { texts(list).containsAll(expected) }
        // The arrival card shows its platform's next departures (headsign "South Ferry") under "Downtown",
        // realtime ones (type R) from the feed in place of the timetable's.
        val arrival = dashboard.childFragmentManager.findFragmentByTag(BookmarkedArrivalInfoFragment.TAG) as BookmarkedArrivalInfoFragment
        val cell = arrival.currentFragment as BookmarkedArrivalInfoCellFragment
        waitFor(50) { cell.scheduled.any { it["type"] == "R" } }
        // waitFor returns without failing on timeout, so both conditions are checked again, with
        // the collected texts as the failure message.
        assertTrue(texts(list).toString(), texts(list).containsAll(expected) && cell.scheduled.any { it["type"] == "R" })
        val nearby = dashboard.childFragmentManager.findFragmentByTag(NearbyStationsFragment.TAG) as NearbyStationsFragment
        // With a location, the nearby pager holds 10 pages; the test without a location expects 0.
        assertEquals(10, nearby.pager.adapter!!.count)
        // The clock is set by its own timer.
        val clock = { texts(dashboard.requireView().findViewById(R.id.timeView)).singleOrNull()?.matches(Regex("\\d+:\\d\\d [AP]M")) == true }
        waitFor(50) { clock() }
        assertTrue(clock())
        // Refresh fetches the feeds again and hands them to the visible arrival cell; settings opens its screen.
        dashboard.refreshBtn.performClick()
        // A null animation on the refresh button is taken as the end of the refresh; realtime rows
        // must still be there afterwards.
        waitFor(50) { dashboard.refreshBtn.animation == null }
        assertTrue(dashboard.refreshBtn.animation == null && cell.scheduled.any { it["type"] == "R" })
        dashboard.requireView().findViewById<View>(R.id.settingButton).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Hidden: the bookmarked stations section is gone though a station is bookmarked.
        assertNull(dashboard.childFragmentManager.findFragmentByTag(BookmarkedStationsFragment.TAG))
        // The arrival section is still present, so the hide value 3 removes the
        // bookmarked-stations section and not every section.
        assertTrue(dashboard.childFragmentManager.findFragmentByTag(BookmarkedArrivalInfoFragment.TAG) != null)
    }

    @Test
    fun aStationBookmarkedWhileTheAppRunsShowsWhenTheDashboardOpens() {
        // The dashboard starts closed here, so it is the later opening that has to add the new
        // station section.
        PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "dashboard", "start", false)
        val activity = start()
        val dashboard = activity.supportFragmentManager.findFragmentById(R.id.dashboard) as DashboardFragment
        // tool taps station 127 on the map and clicks the station tool's nearby button; next
        // builds StationDetailActivity from the intent that click started.
        val station = AppTests.next(AppTests.tool("127", R.id.nearby_button, activity), StationDetailActivity::class.java)
        station.findViewById<View>(R.id.bookmark_button).performClick()
        activity.findViewById<View>(R.id.dashboard_button).performClick()
        // The drawer slides open over the frames drawn.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Each round draws the whole window while 16 ms of looper time passes, so the drawer's
        // slide goes on before the section check.
        waitFor(16) { activity.window.decorView.draw(frame); dashboard.childFragmentManager.findFragmentByTag(BookmarkedStationsFragment.TAG) != null }
        assertTrue(dashboard.childFragmentManager.findFragmentByTag(BookmarkedStationsFragment.TAG) != null)
    }

    @Test
    fun withoutLocationNearbyHasNoPages() {
        // No location permission is granted and reset cleared MainActivity.myLocation, so the
        // dashboard starts without a location.
        val activity = start()
        val dashboard = activity.supportFragmentManager.findFragmentById(R.id.dashboard) as DashboardFragment
        // Waits until the nearby fragment has a view, since the pager, indicator and alert are
        // read from it.
        waitFor(50) { dashboard.childFragmentManager.findFragmentByTag(NearbyStationsFragment.TAG)?.view != null }
        val nearby = dashboard.childFragmentManager.findFragmentByTag(NearbyStationsFragment.TAG) as NearbyStationsFragment
        assertEquals(0, nearby.pager.adapter!!.count)
        assertEquals(0, nearby.indicator.childCount)
        assertNull(nearby.currentFragment)
        assertEquals(View.VISIBLE, nearby.requireView().findViewById<View>(R.id.no_location_alert).visibility)
    }

    @Test
    fun dataUpdateFromCheckToNewDatabaseInPlace() {
        val app = RuntimeEnvironment.getApplication()
        Host.setUp(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A mark in the installed database: the downloaded one has none.
        val db = app.getDatabasePath(GrounzNewYork.NEWYORK_DB)
        // Flags 0 is OPEN_READWRITE, and use closes the database before the activity opens it; a
        // missing mark after the update shows the file was replaced.
        SQLiteDatabase.openDatabase(db.path, null, 0).use { it.execSQL("create table installed_mark (x)") }

        val activity = start()
        val dashboard = activity.supportFragmentManager.findFragmentById(R.id.dashboard) as DashboardFragment
        var card: DashboardUpdateDbFragment? = null
        // The card and its visible update button appear asynchronously, so both the lookup and the
        // visibility check are retried each round.
        waitFor(50) {
            card = dashboard.childFragmentManager.findFragmentByTag(DashboardUpdateDbFragment.TAG) as DashboardUpdateDbFragment?
            card?.view != null && card!!.updateButton.visibility == View.VISIBLE
        }
        val view = card!!.requireView()
        assertEquals(activity.getString(R.string.new_db_msg), view.findViewById<TextView>(R.id.comment).text.toString())
        // The card shows the size of both zips once, however often it is set up, and the offered version.
        val size = listOf("updatedb", "updatesvg").sumOf { PreferenceUtil.getString(app, it, "file_size").toInt() }
        val version = PreferenceUtil.getString(app, "update", "new_max_version")
        card!!.setInit()
        // Integer division first drops any remainder under a kilobyte. For example, 3,500,000
        // bytes gives 3417 KB, then 3.337 MB, shown as 3.3MB with the version on the next line.
        assertEquals(String.format("%.1fMB\n%s", (size / 1024).toFloat() / 1024, version),
            view.findViewById<TextView>(R.id.file_information).text.toString())

        card!!.updateButton.performClick()
        // After the update the comment shows the current-version text with the offered version,
        // and the update button is hidden.
        waitFor(50) { view.findViewById<TextView>(R.id.comment).text.toString() == activity.getString(R.string.current_db_version, version) }
        assertEquals(View.GONE, card!!.updateButton.visibility)
        val marks = ArrayList<HashMap<Any, Any>>()
        // union all names the column after the first select, so both kinds of row come back under
        // name; a result of only 127 means the mark table is gone while stops is present.
        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, "select name from sqlite_master where name = 'installed_mark' union all select stop_id from stops where stop_id = '127'", marks)
        assertEquals(listOf("127"), marks.map { it["name"] })
        // The new map image sits in internal files, and the external files directory is empty, so
        // no downloaded file is left there.
        assertTrue(File(app.filesDir, "newyork_en_4000.png").exists())
        assertEquals(0, app.getExternalFilesDir(null)!!.listFiles()!!.size)
    }
}
