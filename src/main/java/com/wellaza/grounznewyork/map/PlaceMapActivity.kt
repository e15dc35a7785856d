/*
 * Shows one or more stops or places from the launching Intent as markers on a Google map, with an
 * optional layer of transit-line polylines and station markers read from the New York database.
 * onCreate reads the items and wires the buttons. onMapReady registers the map listeners and runs
 * onMapLoaded, which adds the user's pin and the item markers, moves the camera and, after a
 * delay, opens a balloon over the centre marker. Tapping a marker builds a balloon view over the
 * map in contentFrame, placed in screen pixels, and shifts the camera when the balloon would not
 * fit. Dialogs opened from the balloon hand the selected marker's tag back to the caller as this
 * Activity's result.
 */
package com.wellaza.grounznewyork.map

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.routes.RouteSettingDialog
import com.wellaza.grounznewyork.routes.custom.OnStationDetailListener
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.LocationUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.wellaza.grounznewyork.view.GrounzTopFragment.Companion.PressedStyle
import com.wellaza.grounznewyork.view.GrounzTopFragment.Companion.ReleaseStyle
import com.caverock.androidsvg.SVGStyle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.util.Locale

/**
 * Registers itself in onMapReady as the map's camera, marker and click listener. It also receives
 * route choices from RouteSettingDialog and station actions through OnStationDetailListener.
 */
class PlaceMapActivity: GrounzActivity(), View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
    RouteSettingDialog.OnRouteSettingDialogListener, OnStationDetailListener
{
    // Assigned only in onMapReady. Code that reads it assumes that callback has run; only the
    // coordinate_center click checks isInitialized first.
    lateinit internal var map: GoogleMap
    lateinit private var contentFrame: RelativeLayout

    // The popup view currently added to contentFrame, or null when none is shown. setBalloon
    // replaces it and removeBalloon clears it after its fade-out.
    private var balloon: View? = null
    private var showLineBtn: FadeOutImageButton? = null
    private var centerBtn: FadeOutImageButton? = null
    // The bookmark images are built once in onCreate: the off image is a click selector drawable
    // and the on image a plain bitmap. setBookmarkButton and its click listener swap between the
    // two.
    private var bookmarkOff: Drawable? = null
    private var bookmarkOn: Bitmap? = null
    // Marker whose balloon is open. Tapping it again closes the balloon, and setTypeInIntent,
    // ViewStationDetail and ShowOnMap read the item from its tag.
    private var selectedMarker: Marker? = null
    // True while a balloon is fading in or out, or while the camera moves to fit it. removeBalloon
    // does nothing while it is set, so the camera move started by setBalloon does not close the
    // balloon it just opened. onCameraIdle clears it.
    private var animatingBalloon: Boolean = false
    // Set on the first time lines are turned on, so the shape and station queries run once per
    // Activity.
    private var linesRequested: Boolean = false

    lateinit internal var location: Location
    // Item maps from the Intent. The "type" of the first entry picks the branch in onMapLoaded and
    // the default title in removeBalloon.
    internal var items: ArrayList<HashMap<Any, Any>>? = null
    // Holds the item stop markers and the line-layer station markers. setBalloon uses membership
    // in this list to choose the station balloon.
    internal var stations: MutableList<Marker>? = ArrayList()
    // Holds the place, nearby and myPlace markers. Membership in this list selects the place
    // balloon.
    internal var places: MutableList<Marker> = ArrayList()
    // Polylines added on the UI thread after each shape query finishes in the pool.
    internal var lines: MutableList<Polyline> = ArrayList()
    private var personPin: Marker? = null
    // The point the centre button returns to and compares against. It stays null until onMapLoaded
    // sets it, and setCenterButton and the centre click do nothing until then.
    private var centerLatLng: LatLng? = null

    // Expects extras to be present, holding either a single "item" map or an "items" list.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_place_map)

        // A single item is wrapped in a one-element list, so later code handles only lists.
        if (intent.extras!!.containsKey("item")) {
            items = ArrayList()
            items!!.add(intent.getSerializableExtra("item"!!) as HashMap<Any, Any>)
        } else {
            items = intent.getSerializableExtra("items"!!) as ArrayList<HashMap<Any, Any>>
        }

        contentFrame = findViewById(R.id.content_frame) as RelativeLayout
        // getMapAsync calls onMapReady later, so map cannot be used anywhere in onCreate.
        val mapFragment: SupportMapFragment? = supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

        // Both bookmark images are sized to the top-bar icon dimension.
        bookmarkOn = SVGUtil.getBitmapFromSVG(applicationContext, R.raw.top_bookmark_on_icon, PressedStyle(), getDimen(R.dimen.icon_size_in_top_bar))
        bookmarkOff = SVGUtil.setSelectorForClick(applicationContext, R.raw.top_bookmark_icon, ReleaseStyle(0.4f), PressedStyle(0.8f), getDimen(R.dimen.icon_size_in_top_bar))

        // The top bar supplies the back button, the title and subtitle, and the right-hand
        // bookmark button used by setBookmarkButton. Its view must already exist here.
        topFragment = supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment?

        topFragment!!.view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.top_back_icon, ReleaseStyle(), PressedStyle(), getDimen(R.dimen.icon_size_in_top_bar)))
        // The back button is handled in onClick under R.id.LEFT_BUTTON.
        topFragment!!.view!!.findViewById<FadeOutImageButton>(R.id.LEFT_BUTTON).setOnClickListener(this)

        // The selected state of this toggle is the flag the click and camera code read to know
        // whether lines are on.
        showLineBtn = findViewById(R.id.show_line) as FadeOutImageButton
        showLineBtn!!.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.show_line, ReleaseStyle(), ReleaseStyle(1f), getDimen(R.dimen.icon_size_in_top_bar)))
        showLineBtn!!.setOnClickListener(this)

        centerBtn = findViewById(R.id.coordinate_center) as FadeOutImageButton
        centerBtn!!.setOnClickListener(this)
    }

    // Plays the closing transition after the default back handling.
    override fun onBackPressed() {
        super.onBackPressed()
        setCloseActivityBackAnimation()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.LEFT_BUTTON -> {
                finish()
                setCloseActivityBackAnimation()
            }
            // Moves back to the centre only once the map is ready and onMapLoaded has set a
            // centre; before that, the tap is ignored.
            R.id.coordinate_center -> if (::map.isInitialized && centerLatLng != null) map.animateCamera(CameraUpdateFactory.newLatLng(centerLatLng))
            R.id.show_line -> {
                // Flipping isSelected updates the button image and also records the new on or off
                // state.
                v.isSelected = !v.isSelected

                if (v.isSelected) {
                    // Lines and stations are queried only on the first toggle on; later toggles
                    // just flip visibility.
                    if (!linesRequested) {
                        linesRequested = true
                        val routeIds = ArrayList<HashMap<Any, Any>>()
                        // Gets one row per distinct, non-blank shape_id used by trips; group by
                        // removes duplicates. This query runs on the calling thread, while each
                        // shape's points are loaded in the pool.
                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, "select shape_id from trips where length(trim(shape_id)) > 0 group by shape_id", routeIds)
                        for (shape in routeIds) {
                            ThreadPoolManager.run() {
                                val shapeId = shape["shape_id"] as String
                                // Single quotes in the id are doubled, so the id stays one SQL
                                // string literal.
                                val sql = "select * from shapes where shape_id = '${shapeId.replace("'", "''")}' order by shape_pt_sequence asc"
                                val shapes = ArrayList<HashMap<Any, Any>>()
                                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, shapes)

                                // Points arrive in sequence order. A coordinate already in the
                                // list is skipped, so only its first occurrence sets its place in
                                // the line.
                                val pinPositions = ArrayList<LatLng>()
                                for (point in shapes) {
                                    val position = LatLng((point["shape_pt_lat"] as Float).toDouble(), (point["shape_pt_lon"] as Float).toDouble())
                                    if (!pinPositions.contains(position)) {
                                        pinPositions.add(position)
                                    }
                                }

                                val options = PolylineOptions()
                                options.addAll(pinPositions)

                                // The route id is the text before the first '.', or the first
                                // three characters when there is no dot. For example, "1..N03R"
                                // gives "1", "SI.S31R" gives "SI", and "ABCDEF" gives "ABC".
                                var routeId = shapeId.substring(0, if (shapeId.contains(".")) shapeId.indexOf(".") else 3)

                                // Only route ids found in LineUtil.lineColor get a colour; other
                                // lines keep the PolylineOptions default.
                                if (LineUtil.lineColor.get(routeId) != null) {
                                    options.color(Color.parseColor(LineUtil.lineColor.get(routeId)))
                                }

                                options.width(20f)
                                // Visibility is read again on the UI thread before adding, because
                                // the toggle may have been switched off while the query ran.
                                options.visible(v.isSelected)

                                UiThreadManager.runOnUiThread() {
                                    options.visible(v.isSelected)
                                    lines.add(map.addPolyline(options))
                                }
                            }
                        }

                        // Loads the line-layer stations in the pool. When the items are stops,
                        // their stop_ids are excluded, because onMapLoaded already added markers
                        // for them.
                        ThreadPoolManager.run() {
                            val stopIds = StringBuilder()
                            if (MapUtil.getString(items!![0], "type") == "stop") {
                                for (item in items!!) {
                                    // For items with stop_id 101 and 102 this appends " and
                                    // stop_id != '101' and stop_id != '102'" after is_alive = 1.
                                    stopIds.append(" and stop_id != '${item["stop_id"].toString().replace("'", "''")}'")
                                }
                            }
                            // Selecting 'stop' as type gives each row the same type key the items
                            // carry. setBalloon, setBookmarkButton and setTypeInIntent then treat
                            // these stations like stop items.
                            val sql = "select *, 'stop' as type from stops where location_type = 1 and is_alive = 1$stopIds"
                            val stops = ArrayList<HashMap<Any, Any>>()
                            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, stops)

                            if (stops.isNotEmpty()) {
                                // One bitmap is decoded and shared by every station marker.
                                val icon = SVGUtil.getBitmapFromSVG(applicationContext, R.raw.station_on_map, getDimen(R.dimen.station_on_map_size));
                                for (item in stops) {
                                    LineUtil.addAllRouteId(item)

                                    val options = MarkerOptions()
                                    options.anchor(0.5f, 0.5f)
                                    options.draggable(false)
                                    options.icon(getIcon(icon))

                                    val lat = (item["stop_lat"] as Float).toDouble()
                                    val lon = (item["stop_lon"] as Float).toDouble()
                                    options.position(LatLng(lat, lon))
                                    options.title(item["stop_name"] as String)
                                    options.snippet(item["cross_streets"] as String)

                                    UiThreadManager.runOnUiThread() {
                                        // A station is added hidden if the toggle was turned off
                                        // meanwhile or the zoom is below 13. onCameraMove changes
                                        // station visibility on later camera moves.
                                        options.visible(v.isSelected && map.cameraPosition.zoom >= 13f)
                                        val marker = map.addMarker(options)
                                        // The row map is kept on the marker so the balloon,
                                        // bookmark and result code can read it back.
                                        marker.tag = item

                                        stations!!.add(marker)
                                    }
                                }
                            }
                        }
                    } else {
                        // When lines are turned on again, stations are shown only when the zoom is
                        // above 13; polylines are always shown.
                        if (map.cameraPosition.zoom > 13f) {
                            for (station in stations!!) {
                                station.isVisible = true
                            }
                        }
                        for (line in lines) {
                            line.isVisible = true
                        }
                    }
                } else {
                    // Markers and polylines are kept and only hidden, so turning lines on again
                    // needs no query. The items' own stop markers stay as they are.
                    for (station in stations!!) {
                        // Markers whose tag equals one of the items stay visible. HashMap equality
                        // compares contents, so a row equal to an item also counts.
                        if (!items!!.contains(station.tag)) station.isVisible = false
                    }
                    for (line in lines) {
                        line.isVisible = false
                    }
                }
            }
        }
    }

    // The camera has stopped, so removeBalloon may act again.
    override fun onCameraIdle() {
        animatingBalloon = false
    }

    // Runs on every camera step. It keeps the centre button state in sync, adjusts station
    // visibility, and closes an open balloon.
    override fun onCameraMove() {
        setCenterButton()

        if (stations != null && stations!!.isNotEmpty()) {
            // The first station's visibility stands for the whole list, so each branch loops only
            // when a change is needed. With lines off below zoom 13, every station is hidden, item
            // stops included. With lines on, all are shown. Otherwise, the item stops alone
            // reappear, which is checked only when the first marker is an item.
            if (map.cameraPosition.zoom < 13f && !showLineBtn!!.isSelected) {
                if (stations!![0].isVisible) {
                    for (station in stations!!) {
                        station.isVisible = false
                    }
                }
            } else if (showLineBtn!!.isSelected) {
                if (!stations!![0].isVisible) {
                    for (station in stations!!) {
                        station.isVisible = true
                    }
                }
            } else if (!stations!![0].isVisible && items!!.contains(stations!![0].tag)) {
                for (station in stations!!) {
                    if (items!!.contains(station.tag)) {
                        station.isVisible = true
                    }
                }
            }
        }

        // Any camera move closes an open balloon, unless animatingBalloon is set.
        if (selectedMarker != null && balloon != null) {
            removeBalloon()
        }
    }

    // Tapping empty map closes the balloon.
    override fun onMapClick(latLng: LatLng) {
        if (balloon != null) {
            removeBalloon()
        }
    }

    // Runs directly from onMapReady, or as the map's loaded callback when that first attempt
    // threw. It must run after map is set, because every branch adds markers and moves the camera.
    override fun onMapLoaded() {
        // The user's pin is added only when MainActivity holds a location; location stays
        // uninitialised otherwise.
        if (MainActivity.myLocation != null) {
            location = MainActivity.myLocation!!

            val options = MarkerOptions()
            val icon = SVGUtil.getBitmapFromSVG(applicationContext, R.raw.me_on_map, getDimen(R.dimen.me_on_map_width), getDimen(R.dimen.me_on_map_height));
            options.icon(getIcon(icon))
            val personLatLng = LatLng(location.latitude, location.longitude)
            options.position(personLatLng)
            options.draggable(false)

            personPin = map.addMarker(options)
        }

        if (items != null) {
            // Only the first item's type chooses the branch; the "stop" branch treats every item
            // as a stop.
            val item: HashMap<Any, Any> = items!![0]
            IdLog.d(TAG, "item" + item)

            var center: Marker? = null
            when (MapUtil.getString(item, "type")) {
                "stop" -> {
                    // All item stops go into one bounds so the camera frames them together. The
                    // last stop added becomes center, which gets the balloon.
                    val bounds = LatLngBounds.builder()

                    for (stop in items!!) {
                        IdLog.d(TAG, "stop_id: ${MapUtil.getString(stop, "stop_id")}")

                        val options = MarkerOptions()
                        options.draggable(false)
                        options.anchor(0.5f, 0.5f)
                        options.icon(getIcon(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.station_on_map, getDimen(R.dimen.station_on_map_size))))

                        val lat = MapUtil.getdouble(stop, "stop_lat")
                        val lon = MapUtil.getdouble(stop, "stop_lon")
                        options.position(LatLng(lat, lon))

                        options.title(MapUtil.getString(stop, "stop_name"))
                        options.snippet(MapUtil.getString(stop, "cross_streets"))

                        center = map.addMarker(options)
                        center.tag = stop

                        stations!!.add(center)

                        bounds.include(center.position)
                    }

                    // The centre of the bounds, not any single stop. For example, stops at
                    // latitude 40.70 and 40.80 give 40.75.
                    centerLatLng = bounds.build().center

                    // Uses 200 px of padding. This bounds-based update is the step that can throw
                    // before layout; onMapReady catches that and retries.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 200))

                    centerBtn!!.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.station_center_off, R.raw.station_center_on, getDimen(R.dimen.icon_size_in_top_bar)))
                }

                "place" -> {
                    // Place items carry their position either in nested geometry.location lat/lng
                    // or in flat lat/lon keys.
                    if (item.containsKey("geometry")) {
                        val geometry = MapUtil.getMap(item, "geometry")
                        val location = MapUtil.getMap(geometry, "location")

                        centerLatLng = LatLng(MapUtil.getdouble(location, "lat"), MapUtil.getdouble(location, "lng"))
                    } else {
                        centerLatLng = LatLng(MapUtil.getdouble(item, "lat"), MapUtil.getdouble(item, "lon"))
                    }
                    IdLog.d(TAG, "${centerLatLng.toString()}")

                    val options = MarkerOptions()
                    options.draggable(false)
                    options.position(centerLatLng!!)
                    options.icon(getIcon(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.place_on_map, getDimen(R.dimen.me_on_map_width), getDimen(R.dimen.me_on_map_height))))
                    options.title(MapUtil.getString(item, "name"))
                    options.snippet(MapUtil.getString(item, "address"))

                    center = map.addMarker(options)
                    center.tag = item

                    places.add(center)

                    // setNearbyMyPlaces reads the visible region, so it must run after this camera
                    // move to zoom 16.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 16f))
                    setNearbyMyPlaces()

                    centerBtn!!.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.place_center_off, R.raw.place_center_on, getDimen(R.dimen.icon_size_in_top_bar)))
                }

                "nearby" -> {
                    // Without a "nearby" extra, only the item is shown. With it, every nearby
                    // place gets a marker, and the place whose name equals the item's name becomes
                    // the centre.
                    if (!intent.hasExtra("nearby")) {
                        val options = MarkerOptions()
                        options.draggable(false)
                        options.icon(getIcon(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.nearby_on_map, getDimen(R.dimen.me_on_map_width), getDimen(R.dimen.me_on_map_height))))

                        centerLatLng = LatLng(MapUtil.getdouble(item, "lat"), MapUtil.getdouble(item, "lon"))
                        options.position(centerLatLng!!)
                        options.title(MapUtil.getString(item, "name"))
                        options.snippet(MapUtil.getString(item, "address"))

                        center = map.addMarker(options)
                        center.tag = item

                        places.add(center)
                    } else {
                        val near = intent.getSerializableExtra("nearby") as ArrayList<HashMap<Any, Any>>
                        for (place in near) {
                            val options = MarkerOptions()
                            options.draggable(false)
                            options.icon(getIcon(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.nearby_on_map, getDimen(R.dimen.me_on_map_width), getDimen(R.dimen.me_on_map_height))))

                            options.position(LatLng(MapUtil.getdouble(place, "lat"), MapUtil.getdouble(place, "lon")))
                            options.title(MapUtil.getString(place, "name"))
                            options.snippet(MapUtil.getString(place, "address"))

                            val marker = map.addMarker(options)
                            marker.tag = place

                            places.add(marker)
                            // Names are compared with ==, so when several places share the item's
                            // name, the last one wins.
                            if (MapUtil.getString(place, "name") == MapUtil.getString(item, "name")) {
                                centerLatLng = marker.position
                                center = marker
                            }
                        }
                    }

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 16f))
                    setNearbyMyPlaces()

                    centerBtn!!.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.place_center_off, R.raw.place_center_on, getDimen(R.dimen.icon_size_in_top_bar)))
                }

                "myPlace" -> {
                    // Unlike the place and nearby branches, this branch loads no saved places
                    // around the item.
                    val options = MarkerOptions()
                    options.draggable(false)
                    options.icon(getIcon(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.myplace_on_map, getDimen(R.dimen.me_on_map_width), getDimen(R.dimen.me_on_map_height))))

                    centerLatLng = LatLng(MapUtil.getdouble(item, "lat"), MapUtil.getdouble(item, "lon"))
                    options.position(centerLatLng!!)
                    options.title(MapUtil.getString(item, "name"))
                    options.snippet(MapUtil.getString(item, "address"))

                    center = map.addMarker(options)
                    center.tag = item

                    places.add(center)

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 16f))

                    centerBtn!!.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.place_center_off, R.raw.place_center_on, getDimen(R.dimen.icon_size_in_top_bar)))
                }
            }

            // The balloon, bookmark and centre button are set 500 ms later. setBalloon returns at
            // once if no marker became center.
            UiThreadManager.runOnUiThread({
                setBalloon(center)
                setBookmarkButton(item)
                setCenterButton()
            }, 500)
        }
    }

    // Returning true consumes the click, so the map shows no info window and does not move its own
    // camera.
    override fun onMarkerClick(marker: Marker): Boolean {
        setBalloon(marker)
        return true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        map.setOnCameraMoveListener(this)
        map.setOnCameraIdleListener(this)
        map.setOnMarkerClickListener(this)
        map.setOnMapClickListener(this)
        // Hides the map toolbar that the map otherwise offers for a tapped marker.
        map.uiSettings.isMapToolbarEnabled = false

        map.mapType = GoogleMap.MAP_TYPE_NORMAL

        // A camera update built from bounds can throw before the map view has been laid out. In
        // that case setup is retried from the onMapLoaded callback, after the pins this run
        // added are removed.
        try {
            onMapLoaded()
        } catch (e: Exception) {
            IdLog.e(TAG, "지도 불러오는 도중 오류", e)
            // Removing and clearing everything this attempt added stops the retry from adding
            // duplicates. setOnMapLoadedCallback then runs onMapLoaded again once the map has
            // rendered.
            personPin?.remove()
            (stations!! + places).forEach { it.remove() }
            stations!!.clear()
            places.clear()
            map.setOnMapLoadedCallback(this)
        }
    }

    // Any exception while creating the descriptor is printed and null is returned. The result is
    // passed straight to MarkerOptions.icon.
    private fun getIcon(image: Bitmap?): BitmapDescriptor? {
        var descriptor: BitmapDescriptor? = null
        try {
            descriptor = BitmapDescriptorFactory.fromBitmap(image)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return descriptor
    }

    // A null marker is ignored, and tapping the selected marker closes its balloon. Otherwise any
    // old balloon is removed at once without waiting for a fade, and a new one is built if the
    // marker is in stations or places. A marker in neither list, such as the user's pin, only
    // loses the old balloon.
    private fun setBalloon(marker: Marker?) {
        if (marker == null) {
            return
        } else if (selectedMarker != null && selectedMarker == marker) {
            removeBalloon()
            return
        } else {
            if (balloon != null) {
                balloon!!.setAnimation(AnimationUtils.loadAnimation(this@PlaceMapActivity, R.anim.fade_out))
                contentFrame.removeView(balloon)
                balloon = null
            }
        }

        if (stations!!.contains(marker)) {
            selectedMarker = marker
            animatingBalloon = true

            balloon = LayoutInflater.from(this@PlaceMapActivity).inflate(R.layout.popup_station_info, null, false)
            // The balloon starts transparent and fades in at the end, after its x and y are set.
            balloon!!.alpha = 0f
            contentFrame.addView(balloon)

            var item = marker.tag as HashMap<Any, Any>
            IdLog.d(TAG, "item" + item)

            val triangle = balloon!!.findViewById(R.id.triangle) as ImageView
            // Draws the pointer under the balloon in the station colour; drawTriangle sizes it
            // from the triangle dimensions.
            triangle.setImageBitmap(drawTriangle("#099FA4"))

            (balloon!!.findViewById(R.id.stop_name) as TextView).text = marker.title
            (balloon!!.findViewById(R.id.stop_sub_name) as TextView).text = marker.snippet

            // While a balloon is open, the top bar shows the selected marker's title and snippet;
            // removeBalloon restores the defaults.
            topFragment!!.setTitle(marker.title)
            topFragment!!.setSubTitle(marker.snippet)

            // 역에서 승하차 사용가능한 노선 아이콘 넣기
            val box = balloon!!.findViewById<GridLayout>(R.id.station_mark_box)
            if (box.childCount > 0) {
                box.removeAllViews()
            }

            box.setUseDefaultMargins(false)
            box.setAlignmentMode(GridLayout.ALIGN_BOUNDS)
            // The station named "South Ferry Loop" gets one ferry icon and, further down, no
            // options dialog. Every other station gets one icon per route from LineUtil.
            if (marker.title != "South Ferry Loop") {
                for (line in LineUtil.getRouteIdSameStopId(MapUtil.getString(item, "stop_id"))) {
                    // Entries with direction_id 1 add no icon.
                    if (MapUtil.getInt(line, "direction_id") == 1) {
                        continue
                    }

                    val routeId = MapUtil.getString(line, "route_id")
                    val imageView = ImageView(this@PlaceMapActivity)
                    // Icons are looked up by the lower-cased route id; Locale.US keeps the
                    // lower-casing the same on every device.
                    imageView.setImageBitmap(LineUtil.tinyLineImage.get(routeId!!.lowercase(Locale.US)))

                    val param = GridLayout.LayoutParams()
                    param.setMargins(getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(R.dimen.tiny_mark_vertical_margin),
                        getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(R.dimen.tiny_mark_vertical_margin))
                    box.addView(imageView, param)
                }

                // Up to 3 icons fit in one row. From 4 to 6 icons the grid uses 3 columns and 2
                // rows, and above 6 it uses 3 by 3. For example, 5 icons give 3 columns and 2
                // rows.
                if (box.childCount > 3) {
                    box.columnCount = 3

                    if (box.childCount > 6) {
                        box.rowCount = 3
                    } else {
                        box.rowCount = 2
                    }
                } else {
                    box.columnCount = box.childCount
                    box.rowCount = 1
                }
            } else {
                val imageView = ImageView(this@PlaceMapActivity)
                imageView.setImageBitmap(LineUtil.tinyLineImage.get("ferry"))

                val param = GridLayout.LayoutParams()
                param.setMargins(getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(R.dimen.tiny_mark_vertical_margin),
                    getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(R.dimen.tiny_mark_vertical_margin))
                box.addView(imageView, param)

                box.columnCount = 1
                box.rowCount = 1
            }

            // Tapping the balloon opens the station options dialog. Its choices come back through
            // ViewStationDetail, ShowOnMap and the route callbacks.
            balloon!!.findViewById<View>(R.id.balloon).setOnClickListener({ v ->
                if (marker.title != "South Ferry Loop") {
                    StationPopupOptionDialog.newInstance(getString(R.string.station)).show(supportFragmentManager, StationPopupOptionDialog.TAG)
                }
            })

            // 마커 이미지 위에서 말풍선 중앙에 위치하도록 위치와 애니메이션을 변경해준다.
            var willAnim = false
            // The marker and the current map centre are converted to screen pixels. The balloon is
            // placed in these coordinates, and targetX/targetY become the new camera centre when
            // the marker is too close to an edge.
            val markerPoint = map.projection.toScreenLocation(marker.position)

            // 현재 지도 중앙점 좌표
            val centerPoint: Point = map.projection.toScreenLocation(map.cameraPosition.target)
            var targetX = centerPoint.x
            var targetY = centerPoint.y

            val balloonMarginX = getDimen(R.dimen.station_tool_out_margin)
            val balloonMarginY = getDimen(R.dimen.station_tool_out_margin)
            val balloonMinWidth = getDimen(R.dimen.station_popup_width)
            val balloonMinHeight = getDimen(R.dimen.station_popup_height) + getDimen(R.dimen.station_popup_triangle_height)
            val triWidth = getDimen(R.dimen.station_popup_triangle_width)
            val boxWidth = getDimen(R.dimen.station_popup_mark_box_width)
            val screenWidth = resources.displayMetrics.widthPixels
            val round = getDimen(R.dimen.station_popup_corner_round_size)
            val onMapHeight = getDimen(R.dimen.station_on_map_size)

            // 말풍선이 너비보다 지도 중심이 왼쪽일때
            if (markerPoint.x - balloonMinWidth / 2 <= balloonMarginX) {
                if (markerPoint.x > balloonMarginX + triWidth / 2 + boxWidth) {
                    balloon!!.x = balloonMarginX.toFloat()
                    triangle.x = (markerPoint.x - balloonMarginX - triWidth / 2).toFloat()
                } else {    // 더 애니메이션 돌려줌
                    // With margin 20, triWidth 30, boxWidth 60 and marker x 50, the limit is 95,
                    // so targetX drops by 45. The camera moves left, putting the marker at x 95,
                    // under the triangle's centre at 20 + 60 + 15.
                    targetX += markerPoint.x - (balloonMarginX + triWidth / 2 + boxWidth)
                    balloon!!.x = balloonMarginX.toFloat()
                    triangle.x = boxWidth.toFloat()
                    willAnim = true
                }
                // 말풍선이 너비보다 지도 중심이 오른쪽일때
            } else if (markerPoint.x + balloonMinWidth / 2 < screenWidth - balloonMarginX) {
                balloon!!.x = (markerPoint.x - balloonMinWidth / 2).toFloat()
                triangle.x = (balloonMinWidth / 2 - triWidth / 2).toFloat()
            } else {
                if (markerPoint.x < screenWidth - balloonMarginX - triWidth / 2 - round) {
                    balloon!!.x = (screenWidth - balloonMarginX - balloonMinWidth).toFloat()
                    triangle.x = (markerPoint.x - (screenWidth - balloonMinWidth - balloonMarginX) - triWidth / 2).toFloat()
                } else {
                    targetX += markerPoint.x - (screenWidth - balloonMarginX - triWidth / 2 - round)
                    balloon!!.x = (screenWidth - balloonMarginX - balloonMinWidth).toFloat()
                    triangle.x = (balloonMinWidth - (triWidth + round)).toFloat()
                    willAnim = true
                }
            }

            // When there is no room above the marker for the balloon plus the icon, the balloon is
            // pinned at the top margin and the camera shifts up by the shortfall. For example, a
            // height of 150, icon 40 and marker y 100 move targetY up by 90. Otherwise the
            // balloon's bottom meets the top of the centre-anchored icon.
            if (markerPoint.y <= balloonMinHeight + onMapHeight) {
                targetY -= (balloonMinHeight + onMapHeight) - markerPoint.y
                balloon!!.y = balloonMarginY.toFloat()
                willAnim = true
            } else {
                balloon!!.y = (markerPoint.y - (balloonMinHeight + onMapHeight / 2)).toFloat()  // 말풍선 크기를 뺀값과
            }

            // When the camera moves, animatingBalloon stays set until onCameraIdle. Otherwise it
            // is cleared 300 ms after the fade-in starts.
            if (willAnim) {
                map.animateCamera(CameraUpdateFactory.newLatLng(map.projection.fromScreenLocation(Point(targetX, targetY))))
            } else {
                balloon!!.postDelayed({
                    animatingBalloon = false
                }, 300)
            }

            balloon!!.animate().alpha(1f)

            // Points the top bar's bookmark button at the tapped station.
            setBookmarkButton(item)
        } else if (places.contains(marker)) {
            var willAnim = false

            selectedMarker = marker
            animatingBalloon = true

            var inflater: LayoutInflater = LayoutInflater.from(this)
            // The place balloon uses its own layout, but the same size and margin dimensions as
            // the station balloon.
            balloon = inflater.inflate(R.layout.popup_place_info, null, false)
            balloon!!.alpha = 0f
            contentFrame.addView(balloon)

            val triangle = balloon!!.findViewById(R.id.triangle) as ImageView
            triangle.setImageBitmap(drawTriangle("#515151"))

            (balloon!!.findViewById(R.id.stop_name) as TextView).text = marker.title
            topFragment!!.setTitle(marker.title)

            // The subtitle is filled only when the snippet passes StringUtil.isValidString. It
            // shows LocationUtil.cutAddress of the snippet, and the top bar copies that text.
            if (StringUtil.isValidString(marker.snippet)) {
                (balloon!!.findViewById(R.id.stop_sub_name) as TextView).text = LocationUtil.cutAddress(marker.snippet)
                topFragment!!.setSubTitle((balloon!!.findViewById(R.id.stop_sub_name) as TextView).text.toString())
            }

            (balloon!!.findViewById<View>(R.id.more) as ImageView).setImageBitmap(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.place_more_action, SVGStyle("#ffffff", 1f), getDimen(R.dimen.place_more_action_size)))

            var item: HashMap<Any, Any> = marker.tag as HashMap<Any, Any>
            // The background of the "more" area depends on the item type; other types keep the
            // layout's background.
            when (MapUtil.getString(item, "type")) {
                "place" -> (balloon!!.findViewById<View>(R.id.more) as ImageView).setBackgroundResource(R.drawable.place_popup_right_background)
                "nearby" -> (balloon!!.findViewById<View>(R.id.more) as ImageView).setBackgroundResource(R.drawable.nearby_place_popup_right_background)
                "myPlace" -> (balloon!!.findViewById<View>(R.id.more) as ImageView).setBackgroundResource(R.drawable.custom_place_popup_right_background)
            }

            // Tapping a place balloon opens the route setting dialog. Its onFrom, onVia and onTo
            // return the place as the result.
            balloon!!.findViewById<View>(R.id.balloon).setOnClickListener({ v ->
                RouteSettingDialog.newInstance(getString(R.string.place)).show(supportFragmentManager, RouteSettingDialog.TAG)
            })

            // 마커 이미지 위에서 말풍선 중앙에 위치하도록 위치와 애니메이션을 변경해준다.
            val markerPoint = map.projection.toScreenLocation(marker.position)
            // 현재 중앙점 좌표

            val centerPoint: Point = map.projection.toScreenLocation(map.cameraPosition.target)
            var targetX = centerPoint.x
            var targetY = centerPoint.y

            val balloonMarginX = getDimen(R.dimen.station_tool_out_margin)
            val balloonMarginY = getDimen(R.dimen.station_tool_out_margin)
            val balloonMinWidth = getDimen(R.dimen.station_popup_width)
            val balloonMinHeight = getDimen(R.dimen.station_popup_height) + getDimen(R.dimen.station_popup_triangle_height)
            val triWidth = getDimen(R.dimen.station_popup_triangle_width)
            val boxWidth = getDimen(R.dimen.station_popup_mark_box_width)
            val screenWidth = resources.displayMetrics.widthPixels
            val round = getDimen(R.dimen.station_popup_corner_round_size)
            // Place markers keep the default bottom-centre anchor, so markerPoint is the pin's tip
            // and the full pin height is used below.
            val onMapHeight = getDimen(R.dimen.me_on_map_height)

            // 말풍선이 너비보다 지도 중심이 왼쪽일때
            if (markerPoint.x - balloonMinWidth / 2 <= balloonMarginX) {
                // For places the threshold and the triangle's clamp are the corner radius
                // instead of boxWidth.
                if (markerPoint.x > balloonMarginX + round + triWidth / 2) {
                    balloon!!.x = balloonMarginX.toFloat()
                    triangle.x = (markerPoint.x - balloonMarginX - triWidth / 2).toFloat()
                } else {    // 더 애니메이션 돌려줌
                    targetX += markerPoint.x - (balloonMarginX + round + triWidth / 2)
                    balloon!!.x = balloonMarginX.toFloat()
                    triangle.x = round.toFloat()
                    willAnim = true
                }
                // 말풍선이 너비보다 지도 중심이 오른쪽일때
            } else if (markerPoint.x + balloonMinWidth / 2 < screenWidth - balloonMarginX) {
                balloon!!.x = (markerPoint.x - balloonMinWidth / 2).toFloat()
                triangle.x = (balloonMinWidth / 2 - triWidth / 2).toFloat()
            } else {
                // On the right edge the place balloon clamps by boxWidth, the mirror of its left
                // side.
                if (markerPoint.x < screenWidth - balloonMarginX - triWidth / 2 - boxWidth) {
                    balloon!!.x = (screenWidth - balloonMarginX - balloonMinWidth).toFloat()
                    triangle.x = (markerPoint.x - (screenWidth - balloonMinWidth - balloonMarginX) - triWidth / 2).toFloat()
                } else {
                    targetX += markerPoint.x - (screenWidth - balloonMarginX - triWidth / 2 - boxWidth)
                    balloon!!.x = (screenWidth - balloonMarginX - balloonMinWidth).toFloat()
                    triangle.x = (balloonMinWidth - (triWidth + boxWidth)).toFloat()
                    willAnim = true
                }
            }

            if (markerPoint.y <= balloonMinHeight + onMapHeight) {
                // The shortfall here also includes the top margin. For example, a height of 150,
                // margin 20, pin 60 and marker y 100 move targetY up by 130.
                targetY -= (balloonMinHeight + balloonMarginY + onMapHeight) - markerPoint.y
                balloon!!.y = balloonMarginY.toFloat()
                willAnim = true
            } else {
                balloon!!.y = (markerPoint.y - (balloonMinHeight + onMapHeight)).toFloat()  // 말풍선 크기를 뺀값과
            }

            if (willAnim) {
                map.animateCamera(CameraUpdateFactory.newLatLng(map.projection.fromScreenLocation(Point(targetX, targetY))))
            } else {
                balloon!!.postDelayed({
                    animatingBalloon = false
                }, 300)
            }

            balloon!!.animate().alpha(1f)

            setBookmarkButton(item)
        }
    }

    // Fades the balloon out and removes it after 300 ms; it is skipped while another balloon
    // animation or camera shift is running.
    private fun removeBalloon() {
        if (!animatingBalloon && balloon != null) {
            animatingBalloon = true

            balloon!!.animate().alpha(0f)
            val fading = balloon
            balloon!!.postDelayed( {
                // If setBalloon has replaced the balloon meanwhile, it already removed the old
                // view itself, so the new balloon's state is left alone.
                if (balloon == null || balloon === fading) {
                    animatingBalloon = false

                    selectedMarker = null
                    contentFrame.removeView(fading)
                    balloon = null
                }
            } , 300)

            // Restores the default title for the first item's type, clears the subtitle and hides
            // the bookmark button.
            when (MapUtil.getString(items!![0], "type")) {
                "place" -> topFragment!!.setTitle(R.string.place)
                "stop" -> topFragment!!.setTitle(R.string.station)
                "nearby" -> topFragment!!.setTitle(R.string.place)
                "myPlace" -> topFragment!!.setTitle(R.string.place)
            }
            topFragment!!.setSubTitle("")
            topFragment!!.view!!.findViewById<FadeOutImageButton>(R.id.RIGHT_BUTTON).setVisibility(View.GONE)
        }
    }

    // Adds a marker for every saved place inside the visible region, read from places.sqlite. It
    // must run after the camera has moved to its final position.
    private fun setNearbyMyPlaces() {
        val boundsRegion = map.projection.visibleRegion.latLngBounds

        // SQL needs '.' as the decimal separator regardless of the device locale
        val sql = String.format(Locale.US, "select 'myPlace' as type, * from myPlaces where lat between %f and %f and lon between %f and %f",
            boundsRegion.southwest.latitude, boundsRegion.northeast.latitude, boundsRegion.southwest.longitude, boundsRegion.northeast.longitude)
        val myPlaces: ArrayList<HashMap<Any, Any>> = ArrayList()
        DatabaseUtil.getInstance().query("places.sqlite", sql, myPlaces)

        IdLog.d(TAG, sql)

        if (myPlaces.isNotEmpty()) {
            val icon = SVGUtil.getBitmapFromSVG(applicationContext, R.raw.myplace_on_map, getDimen(R.dimen.me_on_map_width), getDimen(R.dimen.me_on_map_height));
            for (item in myPlaces) {
                val options = MarkerOptions()
                options.draggable(false)
                options.icon(getIcon(icon))

                val lat = MapUtil.getdouble(item, "lat")
                val lon = MapUtil.getdouble(item, "lon")
                options.position(LatLng(lat, lon))

                options.title(MapUtil.getString(item, "name"))
                options.snippet(MapUtil.getString(item, "address"))

                val marker = map.addMarker(options)
                marker.tag = item

                places.add(marker)
            }
        }
    }

    // Stops are checked against the "stops" bookmark store, and all place types against "places".
    // Each call replaces the button's click listener with one bound to this item. That listener
    // checks membership again at click time, so it toggles between put and remove.
    private fun setBookmarkButton(item: HashMap<Any, Any>) {
        when (MapUtil.getString(item, "type")) {
            "stop" -> {
                if (BookmarkStore.getInstance(this, "stops").has(item)) {
                    topFragment!!.rightButton?.setImageBitmap(bookmarkOn)
                } else {
                    topFragment!!.rightButton?.setImageDrawable(bookmarkOff)
                }

                topFragment!!.rightButton?.visibility = View.VISIBLE
                topFragment!!.rightButton?.setOnClickListener { v ->
                    if (BookmarkStore.getInstance(this, "stops").has(item)) {
                        BookmarkStore.getInstance(this, "stops").remove(item)
                        (v as FadeOutImageButton).setImageDrawable(bookmarkOff)
                    } else {
                        BookmarkStore.getInstance(this, "stops").put(item)
                        (v as FadeOutImageButton).setImageBitmap(bookmarkOn)
                    }
                }
            }

            "myPlace", "place", "nearby" -> {
                if (BookmarkStore.getInstance(this, "places").has(item)) {
                    topFragment!!.rightButton?.setImageBitmap(bookmarkOn)
                } else {
                    topFragment!!.rightButton?.setImageDrawable(bookmarkOff)
                }

                topFragment!!.rightButton?.visibility = View.VISIBLE
                topFragment!!.rightButton?.setOnClickListener { v ->
                    if (BookmarkStore.getInstance(this, "places").has(item)) {
                        BookmarkStore.getInstance(this, "places").remove(item)
                        (v as FadeOutImageButton).setImageDrawable(bookmarkOff)
                    } else {
                        BookmarkStore.getInstance(this, "places").put(item)
                        (v as FadeOutImageButton).setImageBitmap(bookmarkOn)
                    }
                }
            }
        }
    }

    // Draws a filled triangle pointing down: the full width along the top edge, with the apex at
    // the bottom centre.
    private fun drawTriangle(color: String): Bitmap {
        val triWidth = getDimen(R.dimen.station_popup_triangle_width)
        val triHeight = getDimen(R.dimen.station_popup_triangle_height)
        val bm = Bitmap.createBitmap(triWidth, triHeight, Bitmap.Config.ARGB_8888)
        val tempCanvas = Canvas(bm)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.parseColor(color)
        paint.style = Paint.Style.FILL
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(triWidth.toFloat(), 0f)
        path.lineTo((triWidth / 2).toFloat(), triHeight.toFloat())
        path.lineTo(0f, 0f)
        tempCanvas.drawPath(path, paint)
        return bm
    }

    // The button shows as selected when the camera target is within 10 metres of centerLatLng.
    // Location.distanceTo returns metres, and the "gps" provider name is only a label.
    private fun setCenterButton() {
        if (centerLatLng == null) {
            return
        }

        val focusLocation = Location("gps")
        focusLocation.setLatitude(centerLatLng!!.latitude)
        focusLocation.setLongitude(centerLatLng!!.longitude)

        val cameraPos = Location("gps")
        cameraPos.latitude = map.cameraPosition.target.latitude
        cameraPos.longitude = map.cameraPosition.target.longitude

        centerBtn!!.isSelected = focusLocation.distanceTo(cameraPos) < 10f
    }

    override fun onFrom() {
        setTypeInIntent("from")
    }

    override fun onVia() {
        setTypeInIntent("via")
    }

    override fun onTo() {
        setTypeInIntent("to")
    }

    // Requires an open balloon, because selectedMarker must be set. The item is saved to the
    // stations or places store. It is then returned with action "route", its type, the chosen
    // direction under "name", and the item map, and this screen closes.
    private fun setTypeInIntent(direction: String) {
        val item: HashMap<Any, Any> = selectedMarker!!.tag as HashMap<Any, Any>
        val type = MapUtil.getString(item, "type")

        if (type == "stop") {
            StationsStore.getInstance(this@PlaceMapActivity).put(item)
        } else {
            PlacesStore.getInstance(this@PlaceMapActivity, "places").put(item)
        }

        val data = Intent()
        data.action = "route"
        data.putExtra("type", type)
        data.putExtra("name", direction)
        data.putExtra("item", item)
        setResult(Activity.RESULT_OK, data)
        finish()
        setCloseActivityBackAnimation()
    }

    // Opens the detail screen for the selected station, wrapped in a one-element "items" list, and
    // does nothing when no marker or tag is set.
    override fun ViewStationDetail() {
        if (selectedMarker != null) {
            if (selectedMarker!!.getTag() != null) {
                val stops = ArrayList<HashMap<Any, Any>>()
                stops.add(selectedMarker!!.getTag() as (HashMap<Any, Any>))
                val intent = Intent(this@PlaceMapActivity, StationDetailActivity::class.java)
                intent.putExtra("items", stops)
                startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
            }
        }
    }

    // Returns the selected stop to the caller with action "subway_map", so it can be shown on the
    // subway map, then closes.
    override fun ShowOnMap() {
        val stops = ArrayList<HashMap<Any, Any>>()
        stops.add(selectedMarker!!.getTag() as (HashMap<Any, Any>))
        val data = Intent()
        data.action = "subway_map"
        data.putExtra("items", stops)
        setResult(Activity.RESULT_OK, data)
        finish()
        setCloseActivityBackAnimation()
    }

    // Only request code 0 with RESULT_OK is passed on as this Activity's own result before
    // closing; other results are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    companion object {
        /**
         * Log tag used with IdLog throughout.
         */
        val TAG = "PlaceMapActivity"
    }
}
