/*
 * Runs the main screen: a zoomable subway map whose taps open a station tool, four menu tabs in a
 * pager that slides up from below, a dashboard drawer, and a route panel that starts off screen.
 * onCreate wires the views and fragments, and onPostCreate parks the route panel. onResume and
 * onPause start and stop the location updates that feed the shared myLocation and the dashboard.
 * Clicks on the menu, the tool's buttons and the panel all arrive in onClick, which works on the
 * tool's current stations. Results from the search, station and map screens come back through
 * onActivityResult and either fill the routes tab or centre the map on a station.
 */
package com.wellaza.grounznewyork

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.wellaza.grounznewyork.bookmark.BookmarkFragment
import com.wellaza.grounznewyork.dashboard.DashboardFragment
import com.wellaza.grounznewyork.dashboard.DashboardUpdateDbFragment
import com.wellaza.grounznewyork.download.DownloadUtil
import com.wellaza.grounznewyork.download.UpdateDataCheckModule
import com.wellaza.grounznewyork.map.MapActivity
import com.wellaza.grounznewyork.map.NearByFragment
import com.wellaza.grounznewyork.places.PlacesFragment
import com.wellaza.grounznewyork.routes.RouteBottomFragment
import com.wellaza.grounznewyork.routes.RoutesFragment
import com.wellaza.grounznewyork.routes.detail.RouteDetailActivity
import com.wellaza.grounznewyork.routes.detail.RouteDetailAdapter
import com.wellaza.grounznewyork.search.SearchActivity
import com.wellaza.grounznewyork.stations.StationsFragment
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.BlurAndDimView
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.ViewTouchImage
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.PreferenceUtil
import org.json.JSONObject
import java.io.Serializable

/**
 * The start: the subway map with the station tool, the slide-up main menu of four tabs and the
 * dashboard drawer.
 */
class MainActivity : GrounzActivity(), View.OnClickListener, ViewTouchImage.OnTouchCallBack, LocationListener {

    companion object {
        val TAG = "MainActivity"

        /**
         * The getter is renamed for the JVM because the explicit getMyLocation() below would
         * otherwise clash with the property's generated getter of the same signature.
         */
        @get:JvmName("currentLocation")
        @JvmStatic
        var myLocation: Location? = null

        @JvmStatic
        fun getMyLocation(): Location? = myLocation
    }

    lateinit var touchImage: ViewTouchImage
    /**
     * Renamed for the same reason as myLocation: getDashboardView() below would otherwise clash
     * with the generated getter.
     */
    @get:JvmName("dashboardDrawer")
    lateinit var dashboardView: DrawerLayout
    lateinit var mainMenuPager: ViewPager
    lateinit var subBlurrer: BlurAndDimView
    /**
     * The pager's y when the menu is closed, which equals its own height; the value is known only
     * after layout, and onBackPressed treats any y below it as an open menu.
     */
    var closedPosition = 0f
    var isSelectMapForRoutesMenu = false
    private lateinit var searchButton: View
    private lateinit var stationTool: StationToolFragment
    private lateinit var routeBottom: RouteBottomFragment
    private var locationManager: LocationManager? = null
    private var locationPermissionAsked = false
    private val menuButtonIds = intArrayOf(R.id.main_menu_stations_button, R.id.main_menu_places_button,
            R.id.main_menu_routes_button, R.id.main_menu_bookmarks_button)

    fun getDashboardView(): DrawerLayout = dashboardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        DownloadUtil.init(this)
        LineUtil.init(this)

        touchImage = findViewById(R.id.touchImage)
        touchImage.callBack = this
        dashboardView = findViewById(R.id.drawer_layout)
        mainMenuPager = findViewById(R.id.main_menu_pager)
        subBlurrer = findViewById(R.id.sub_blurrer)
        searchButton = findViewById(R.id.search_button)
        // The four tab buttons, search, nearby list and dashboard all send their clicks to
        // onClick.
        for (id in menuButtonIds + intArrayOf(R.id.search_button, R.id.nearby_list_button, R.id.dashboard_button)) {
            findViewById<View>(id).setOnClickListener(this)
        }

        mainMenuPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // The positions must match menuButtonIds and openMainMenu's index; position 2 is the
            // routes tab that onActivityResult forwards choices to.
            override fun getCount() = 4

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> StationsFragment()
                1 -> PlacesFragment()
                2 -> RoutesFragment()
                else -> BookmarkFragment.newInstance()
            }
        }
        // The pager waits below the screen until a menu button slides it up.
        mainMenuPager.post {
            // Posting runs this after the first layout; before that, height and width are 0.
            closedPosition = mainMenuPager.height.toFloat()
            mainMenuPager.y = closedPosition
            // The map opens on its middle.
            touchImage.setMoveXpoint((touchImage.width - touchImage.mapImage.width) / 2f)
            // For example, a view 1080 wide and a map 3000 wide give an x of (1080 - 3000) / 2 =
            // -960.
            touchImage.setMoveYpoint((touchImage.height - touchImage.mapImage.height) / 2f)
        }

        stationTool = StationToolFragment()
        routeBottom = RouteBottomFragment()
        // commitNow adds the fragments at once, so they can be found by tag right afterwards and
        // their views exist by onPostCreate.
        supportFragmentManager.beginTransaction()
                .add(R.id.station_tool_container, stationTool, StationToolFragment.TAG)
                .add(R.id.route_bottom_container, routeBottom, RouteBottomFragment.TAG)
                .add(R.id.dashboard, DashboardFragment(), DashboardFragment.TAG)
                .commitNow()
        // The drawer opens at start, without animation, unless the "start" flag under "dashboard"
        // has been stored as false.
        if (PreferenceUtil.getBoolean(this, "dashboard", "start", true)) {
            dashboardView.openDrawer(Gravity.START, false)
        }
        // Each opening rebuilds the dashboard from the stores, so what was bookmarked since shows.
        dashboardView.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                (supportFragmentManager.findFragmentByTag(DashboardFragment.TAG) as DashboardFragment?)?.reset()
            }
        })

        UpdateDataCheckModule.Connect(this, object : UpdateDataCheckModule.UpdateCheckCallback {
            override fun success(max_version: Long) {
                UiThreadManager.runOnUiThread {
                    // The update fragment sits inside the dashboard's child fragment manager, so
                    // both lookups must succeed; if either fragment is missing, nothing happens,
                    // and a failed check is ignored.
                    val dashboard = supportFragmentManager.findFragmentByTag(DashboardFragment.TAG)
                    (dashboard?.childFragmentManager?.findFragmentByTag(DashboardUpdateDbFragment.TAG) as DashboardUpdateDbFragment?)?.setInit()
                }
            }

            override fun fail(errorCode: Int) {}
        })

        openWidgetStation(intent)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The fragments' views exist from onStart on; the route panel waits below the map.
        routeBottom.requireView().y = 10000f
        // The panel's Go and close buttons report to this activity's onClick.
        routeBottom.requireView().findViewById<View>(R.id.GotoButton).setOnClickListener(this)
        routeBottom.requireView().findViewById<View>(R.id.closeButton).setOnClickListener(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openWidgetStation(intent)
    }

    /**
     * A launch from the widget's body opens the realtime of the station saved for that widget.
     */
    private fun openWidgetStation(intent: Intent) {
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The intent must have the "realtime" action and a station stored under its widget id; a
        // missing id becomes INVALID_APPWIDGET_ID, which is only used if a station was stored
        // under that number.
        if (intent.action != "realtime" || !PreferenceUtil.contains(this, "widget", widgetId.toString())) return
        val item = MapUtil.jsonObjectToMap(JSONObject(PreferenceUtil.getString(this, "widget", widgetId.toString())))
        // The station screen looks up the stations at the platform's map point.
        startActivity(Intent(this, StationDetailActivity::class.java)
                .putExtra("pointx", MapUtil.getInt(item, "pointx")).putExtra("pointy", MapUtil.getInt(item, "pointy")))
    }

    override fun onResume() {
        super.onResume()
        // Location needs either fine or coarse permission; without both, the request is made once
        // per activity instance and the updates are skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!locationPermissionAsked) {
                locationPermissionAsked = true
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
            }
            return
        }
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locationManager!!.isProviderEnabled(provider)) {
                // The last known fix is applied at once, so a location exists before the first
                // update.
                locationManager!!.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
                // Updates come at most every 60 seconds or 10 metres, from each enabled provider,
                // with this activity as listener.
                locationManager!!.requestLocationUpdates(provider, 60000L, 10f, this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so no updates reach a paused activity.
        locationManager?.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        myLocation = location
        (supportFragmentManager.findFragmentByTag(DashboardFragment.TAG) as DashboardFragment?)?.refreshLocation()
    }

    /**
     * Uses the tag FragmentPagerAdapter gives its pages; it returns null for a tab the pager has
     * not created yet.
     */
    fun getMainMenuFragment(index: Int): Fragment? =
            supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_menu_pager}:$index")

    private fun openMainMenu(index: Int) {
        stationTool.hide()
        // Exactly one button, the one for this tab, is shown as selected.
        for (i in menuButtonIds.indices) findViewById<Button>(menuButtonIds[i]).isSelected = i == index
        // The pager jumps to the tab without a scroll, then slides up to y 0.
        mainMenuPager.setCurrentItem(index, false)
        mainMenuPager.animate().y(0f).setInterpolator(DecelerateInterpolator())
        openSubBlur()
    }

    private fun closeMainMenu() {
        for (id in menuButtonIds) findViewById<Button>(id).isSelected = false
        mainMenuPager.animate().y(closedPosition).setInterpolator(DecelerateInterpolator())
        closeSubBlur()
    }

    fun openSubBlur() {
        // The layer is dimmed at full strength against the main content while the menu is open,
        // and closeSubBlur clears it.
        setBlurAlpha(subBlurrer, R.id.main_content_layout, 1f)
    }

    fun closeSubBlur() {
        clearBlurImage(subBlurrer)
    }

    fun showSearchBtn() {
        searchButton.visibility = View.VISIBLE
    }

    fun hideSearchBtn() {
        searchButton.visibility = View.GONE
    }

    /**
     * Leaves choosing route stops on the map: the pins and the route panel go.
     */
    fun ClickToTopBarCloseButton(view: View?) {
        // Also reached from the route panel's close button through onClick.
        isSelectMapForRoutesMenu = false
        touchImage.removeAllPins()
        routeBottom.hideRouteView()
    }

    /**
     * Reloads the map image that the data update unpacked into filesDir.
     */
    fun RefreshMapFromFilesFolder() {
        touchImage.reloadMap()
    }

    /**
     * Centres the map on the station at this map point and shows the station tool there.
     */
    fun selectStationAtPoint(pointx: Int, pointy: Int) {
        // The screen point is read, the map is moved so that point lands at the view's centre, and
        // then the point is read again because the move changed it. For example, in a view 1080
        // wide, a station at screen x 700 gives 540 - 700 = -160.
        val screen = touchImage.getScreenPointForStation(PointF(pointx.toFloat(), pointy.toFloat()))
        touchImage.setMoveXpoint(touchImage.width / 2 - screen.x)
        touchImage.setMoveYpoint(touchImage.height / 2 - screen.y)
        val centre = touchImage.getScreenPointForStation(PointF(pointx.toFloat(), pointy.toFloat()))
        touchImage.clickPoint(centre.x, centre.y)
    }

    override fun onGetStationDataAtSingleTouch(out: ArrayList<HashMap<Any, Any>>) {
        // The tap also finds the platforms at the same point; the tool keeps the stations.
        val stations = ArrayList(out.filter { it["location_type"] == 1 }.ifEmpty { out })
        stations.forEach { it["type"] = "stop" }
        // The tool is placed at the screen point of the first station.
        val point = touchImage.getScreenPointForStation(PointF((stations[0]["pointx"] as Int).toFloat(), (stations[0]["pointy"] as Int).toFloat()))
        stationTool.show(point, touchImage, stations, false)
    }

    override fun onScrollORZoomingImageView() {
        // Moving the map closes an open station tool, since the tool would no longer sit over its
        // station.
        if (stationTool.items.isNotEmpty()) stationTool.hide()
    }

    override fun onImageStateChange() {}

    override fun onClick(v: View) {
        // The stations are copied before the tool is hidden below, because hiding may change
        // stationTool.items.
        val items = ArrayList(stationTool.items)
        when (v.id) {
            R.id.main_menu_stations_button, R.id.main_menu_places_button, R.id.main_menu_routes_button, R.id.main_menu_bookmarks_button -> {
                // A second click on the selected tab closes the menu; otherwise it opens the tab
                // at that button's index in menuButtonIds.
                if (v.isSelected) closeMainMenu() else openMainMenu(menuButtonIds.indexOf(v.id))
            }
            R.id.search_button -> startActivityForResult(Intent(this, SearchActivity::class.java), 3)
            // The nearby list goes on the back stack, so Back removes it.
            R.id.nearby_list_button -> supportFragmentManager.beginTransaction()
                    .add(R.id.nearby_container, NearByFragment.newInstance(), FragmentTag.nearby.name)
                    .addToBackStack(FragmentTag.nearby.name).commit()
            R.id.dashboard_button -> dashboardView.openDrawer(Gravity.START)
            R.id.timetable_button, R.id.nearby_button, R.id.map_button -> {
                // The map button opens MapActivity; timetable and nearby open the station screen,
                // and only the nearby button sets the "nearby" flag.
                val target = if (v.id == R.id.map_button) MapActivity::class.java else StationDetailActivity::class.java
                startActivityForResult(Intent(this, target).putExtra("items", items as Serializable)
                        .putExtra("nearby", v.id == R.id.nearby_button), 0)
                stationTool.hide()
            }
            R.id.from_button, R.id.via_button, R.id.to_button -> {
                val type = when (v.id) { R.id.from_button -> "from"; R.id.via_button -> "via"; else -> "to" }
                // The pin uses the first station; once both a from and a to pin exist, the route
                // panel is filled, and via is optional.
                touchImage.setPin(type, items[0])
                stationTool.hide()
                if (touchImage.getStopItem("from") != null && touchImage.getStopItem("to") != null) routeBottom.setData()
            }
            R.id.GotoButton -> {
                // Each pinned stop adds its fields under its type; an unset via is simply skipped.
                val item = HashMap<Any, Any?>()
                for (type in arrayOf("from", "via", "to")) {
                    touchImage.getStopItem(type)?.let { item.putAll(RouteDetailAdapter.addData(type, it)) }
                }
                startActivity(Intent(this, RouteDetailActivity::class.java).setAction(RouteDetailActivity.ACTION_APP_DB_ROUTE)
                        .putExtra("item", item))
            }
            R.id.closeButton -> ClickToTopBarCloseButton(v)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry data are handled, whatever the request code.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (data.action) {
            // A from, via or to choice goes to the routes tab.
            "route" -> {
                if (!findViewById<Button>(R.id.main_menu_routes_button).isSelected) openMainMenu(2)
                // The choice is passed on as request 1, the code RoutesFragment handles, 500 ms
                // later; if the tab's fragment does not exist by then, the choice is dropped.
                UiThreadManager.runOnUiThread({ getMainMenuFragment(2)?.onActivityResult(1, Activity.RESULT_OK, data) }, 500)
            }
            "subway_map" -> {
                val items = data.getSerializableExtra("items") as ArrayList<HashMap<Any, Any>>?
                if (!items.isNullOrEmpty()) {
                    closeMainMenu()
                    // The menu and drawer close first so the map is visible; the selection is
                    // posted so it runs after those changes.
                    dashboardView.closeDrawer(Gravity.START, false)
                    mainMenuPager.post { selectStationAtPoint(items[0]["pointx"] as Int, items[0]["pointy"] as Int) }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back closes the drawer first, then the menu, and only then leaves the activity.
        when {
            dashboardView.isDrawerOpen(Gravity.START) -> dashboardView.closeDrawer(Gravity.START)
            mainMenuPager.y < closedPosition -> closeMainMenu()
            else -> super.onBackPressed()
        }
    }
}
