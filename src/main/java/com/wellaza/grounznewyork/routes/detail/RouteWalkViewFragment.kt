/*
 * Shows a walking leg on a Google map and lets the user open nearby stations from it. onCreate
 * reads either a route map ("item") or two stop codes with a time string from the arguments.
 * onMapReady then, on a worker thread, gathers encoded polylines from the database or from the
 * item's steps, decodes them into one line and computes the shared bounds. It then adds start and
 * end pins and fits the camera on the UI thread. The show-line button loads station markers and
 * route shapes into the stations and lines lists; tapping a station opens a placed balloon whose
 * dialog actions return a result to the host activity. A main-looper handler moves the user's pin
 * every 30 seconds from map-ready until onDestroy.
 */
package com.wellaza.grounznewyork.routes.detail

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
import android.os.Handler
import android.os.Looper
import android.os.Message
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
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener
import com.google.android.gms.maps.GoogleMap.OnCameraMoveCanceledListener
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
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
 * Acts as its own listener for button clicks, map readiness, camera events, map and marker taps
 * and the two dialog callback interfaces. Interaction state therefore lives in the fields below
 * and is shared between these callbacks and the UI-thread blocks posted by worker threads. bounds
 * is the one field written directly from a worker thread.
 */
class RouteWalkViewFragment : GrounzFragment(), View.OnClickListener, OnMapReadyCallback, OnCameraMoveListener, OnCameraIdleListener,
        OnCameraMoveCanceledListener, OnMapClickListener, OnMarkerClickListener, RouteSettingDialog.OnRouteSettingDialogListener,
        OnStationDetailListener {
    /**
     * Popup view currently added to contentFrame for the selected station, or null when none is
     * shown; only setBalloon and removeBalloon add or remove it.
     */
    private var balloon: View? = null
    /**
     * Route map passed under the "item" argument. When present it supplies the title text, the
     * polyline steps and the start and end locations, and code, next_code and onTimeString stay
     * null.
     */
    private var item: HashMap<Any?, Any?>? = null
    /**
     * Station marker whose balloon is showing. A second tap on it closes the balloon, and the
     * dialog actions read their row from its tag. It is cleared only when the fade-out in
     * removeBalloon completes.
     */
    private var selectedMarker: Marker? = null
    /**
     * True while a balloon is fading in, panning the camera or fading out. removeBalloon does
     * nothing while it is set, so show and hide animations cannot overlap through that path.
     */
    private var animatingBalloon: Boolean = false
    /**
     * Set the first time show_line is selected so the station and shape queries run once; later
     * toggles only change the visibility of what is already in stations and lines.
     */
    private var linesRequested: Boolean = false
    /**
     * Shows goTop2 while the camera is fitted to the route and goTop1 after the user moves the
     * map.
     */
    private var goTopBtn: FadeOutImageButton? = null
    private var showLineBtn: FadeOutImageButton? = null

    /**
     * onCameraMove compares the button's drawable with this instance by reference, so the same
     * object must be reused rather than rebuilt.
     */
    private var goTop1: Drawable? = null
    private var goTop2: Drawable? = null
    /**
     * Filled icon for a station already in the "stops" bookmark store; bookmarkOff is the
     * pressable outline used otherwise.
     */
    private var bookmarkOn: Bitmap? = null
    private var bookmarkOff: Drawable? = null

    private var contentFrame: RelativeLayout? = null
    /**
     * Box around every decoded point of the walking line, built on the worker thread in
     * onMapReady. It stays null when no polyline pieces were found, which makes the go_top button
     * do nothing.
     */
    private var bounds: LatLngBounds? = null
    /**
     * Stop ids of the walk's start and end, used to find a directions row and to place the two
     * pins; they are only used when both are valid strings.
     */
    private var code: String? = null
    private var next_code: String? = null
    /**
     * Time text for the title bar: with a comma, the part before the first comma becomes the title
     * and the next part the subtitle; without one, the whole string is the title.
     */
    private var onTimeString: String? = null

    /**
     * Station markers from the show_line load, each tagged with its database row; a tapped marker
     * opens a balloon only if it is in this list.
     */
    private val stations = ArrayList<Marker>()
    private val lines = ArrayList<Polyline>()
    /**
     * Whether a camera move counts as the user's own. It is cleared before programmatic camera
     * moves so the go-top icon keeps goTop2, and set again when the camera goes idle or a move is
     * cancelled.
     */
    private var isEnable = true

    internal lateinit var map: GoogleMap
    /**
     * Device-position marker, created on the first handler tick that has a location and moved on
     * later ticks.
     */
    internal var personPin: Marker? = null

    /**
     * Bound to the main looper, so the marker calls in handleMessage run on the UI thread.
     */
    internal val myLocationHandler: Handler by lazy {
        val looper= Looper.getMainLooper()
        object : android.os.Handler(looper)  {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Message 0 is a self-rescheduling tick. It is first sent from onMapReady and
                    // reposts itself 30 seconds later whether or not a location was available,
                    // until onDestroy removes pending messages.
                    0 -> {
                        if (map != null) {
                            if (MainActivity.myLocation != null) {
                                if (personPin == null) {
                                    addPersonPin(MainActivity.myLocation!!)
                                } else {
                                    personPin!!.position = LatLng(MainActivity.myLocation!!.latitude, MainActivity.myLocation!!.longitude)
                                }
                            }
                            myLocationHandler.sendEmptyMessageDelayed(0, (30 * 1000).toLong())
                        }
                    }
                }
            }
        }
    }


                /**
                 * Reads the route input: "item" takes priority; otherwise the two stop codes and
                 * the on_time string are read. Both bookmark icons are built here at top-bar icon
                 * size for later use in setBookmarkButton.
                 */
                override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments!!.containsKey("item")) {
                item = arguments!!.getSerializable("item") as HashMap<Any?, Any?>
            } else {
                code = arguments!!.getString("code")
                next_code = arguments!!.getString("next_code")
                onTimeString = arguments!!.getString("on_time")
            }
        }

        bookmarkOn = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.top_bookmark_on_icon, GrounzTopFragment.PressedStyle(), getDimen(R.dimen.icon_size_in_top_bar))
        bookmarkOff = SVGUtil.setSelectorForClick(requireContext(), R.raw.top_bookmark_icon, GrounzTopFragment.ReleaseStyle(0.4f), GrounzTopFragment.PressedStyle(0.8f), getDimen(R.dimen.icon_size_in_top_bar))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued location tick, so the handler stops rescheduling itself and touching
        // the map once the fragment is destroyed.
        myLocationHandler.removeMessages(0)
    }

    /**
     * Binds the child top bar to the host GrounzActivity and sets its titles. An open station
     * balloon overwrites these titles, and removeBalloon restores the same time-based text.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity != null) {
            (activity as GrounzActivity).topFragment = childFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment?
            if ((activity as GrounzActivity).topFragment != null) {
                (activity as GrounzActivity).topFragment!!.setBackButton()

                // For an item route, the title is the distance text and the subtitle the duration
                // text, each read from the nested "text" entry.
                if (item != null) {
                    (activity as GrounzActivity).topFragment!!.setTitle(MapUtil.getString( MapUtil.getMap(item, "distance"), "text"))
                    (activity as GrounzActivity).topFragment!!.setSubTitle(MapUtil.getString( MapUtil.getMap(item, "duration"), "text"))
                } else {
                    if (onTimeString!!.contains(",")) {
                        // Example: "10:05,10:20" splits into ["10:05", "10:20"], giving that title
                        // and subtitle; trailing empty parts are dropped by dropLastWhile.
                        val temp = onTimeString!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        (activity as GrounzActivity).topFragment!!.setTitle(temp[0])
                        (activity as GrounzActivity).topFragment!!.setSubTitle("${temp[1]}")
                    } else {
                        if (onTimeString != null)
                            (activity as GrounzActivity).topFragment!!.setTitle("${onTimeString}")
                        (activity as GrounzActivity).topFragment!!.setSubTitle("")
                    }

                }
            }
        }
    }

    /**
     * Runs with the inflated layout. It builds the two floating map buttons and requests the map,
     * so onMapReady can only follow this call. goTopBtn starts on goTop2 because the camera is
     * about to be fitted to the route.
     */
    override fun Initialize(view: View) {

        goTop1 = SVGUtil.setSelectorForClick(requireContext(), R.raw.go_top1, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.ReleaseStyle(1f), getDimen(R.dimen.icon_size_in_top_bar))
        goTopBtn = view.findViewById(R.id.go_top)
        goTop2 = SVGUtil.getDrawableFromSVG(requireContext(), R.raw.go_top2, getDimen(R.dimen.icon_size_in_top_bar), getDimen(R.dimen.icon_size_in_top_bar))
        goTopBtn!!.setImageDrawable(goTop2)
        goTopBtn!!.setOnClickListener(this)

        showLineBtn = view.findViewById(R.id.show_line)
        showLineBtn!!.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.show_line, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.ReleaseStyle(1f), getDimen(R.dimen.icon_size_in_top_bar)))
        showLineBtn!!.setOnClickListener(this)

        contentFrame = view.findViewById(R.id.content_frame)
        (childFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment).getMapAsync(this)

    }

    /**
     * Builds a start or stop pin for a stop id. The two special ids get fixed coordinates, and any
     * other id is looked up in the stops table. A missing row returns null instead of options
     * without a position. Anchor (.5, .85) places the point 85% down the image on the location.
     */
    private fun addMarker(svgId: Int, stop_id: String): MarkerOptions? {
        val markerOptions = MarkerOptions()
        markerOptions.icon(getIcon(SVGUtil.getBitmapFromSVG(requireContext(), svgId, requireContext().resources.getDimensionPixelSize(R.dimen.route_pin_width), requireContext().resources.getDimensionPixelSize(R.dimen.route_pin_height))))
        markerOptions.anchor(.5f, .85f)
        // The comparison ignores case, so "wfr" also takes this branch.
        if (stop_id.equals("WFR", true))
            markerOptions.position(LatLng(40.701, -74.01306))
        else if (stop_id.equals(("SFR"), true))
            markerOptions.position(LatLng(40.644169, -74.072201))
        else {
            val result:HashMap<Any?, Any?> = HashMap()
            DatabaseUtil.getInstance().queryOnce(
                    GrounzNewYork.NEWYORK_DB,
                    String.format("select stop_lat, stop_lon from stops where stop_id = \"%s\"", stop_id),
                    result
            )
            if(result.isEmpty())
                return null
            // queryOnce fills result with the row's columns; the coordinates are read as Float and
            // widened to Double for LatLng.
            val la = result["stop_lat"] as Float
            val lo = result["stop_lon"] as Float
            markerOptions.position(LatLng(la.toDouble(), lo.toDouble()))
        }
        return markerOptions
    }

    /**
     * Same pin styling as the stop-id overload, but positioned directly; item routes use it
     * because their start and end come as lat/lng maps.
     */
    private fun addMarker(resId: Int, latLng: LatLng): MarkerOptions {
        val markerOptions = MarkerOptions()
        markerOptions.icon(getIcon(SVGUtil.getBitmapFromSVG(requireContext(), resId, activity!!.resources.getDimensionPixelSize(R.dimen.route_pin_width), activity!!.resources.getDimensionPixelSize(R.dimen.route_pin_height))))
        markerOptions.anchor(.5f, .85f)
        markerOptions.position(latLng)
        return markerOptions
    }

    /**
     * Called from the location handler the first time a location is known; the pin uses the
     * person-pin size and cannot be dragged.
     */
    internal fun addPersonPin(location: Location) {
        val markerOptions = MarkerOptions()
        markerOptions.icon(getIcon(SVGUtil.getBitmapFromSVG(requireContext(), R.raw.map_person_pin1, getDimen(R.dimen.map_person_pin_width), getDimen(R.dimen.map_person_pin_height))))
        markerOptions.position(LatLng(location.latitude, location.longitude))
        markerOptions.draggable(false)
        markerOptions.snippet(getString(R.string.its_you))

        // The marker is kept in personPin so later ticks move it instead of adding another.
        personPin = map.addMarker(markerOptions)
    }

    /**
     * Converts a rendered SVG bitmap to a map icon; on any exception it prints the stack trace and
     * returns null.
     */
    private fun getIcon(image: Bitmap?): BitmapDescriptor? {
        return try {
            BitmapDescriptorFactory.fromBitmap(image)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.go_top -> {
                // Nothing to fit until onMapReady's worker has built the bounds.
                if (bounds == null)
                    return
                // Marks the coming animation as programmatic so onCameraMove keeps goTop2;
                // onCameraIdle re-enables the swap once it settles.
                isEnable = false;
                goTopBtn!!.setImageDrawable(goTop2)
                // The person-pin height in pixels is used as padding around the bounds.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, resources.getDimensionPixelSize(R.dimen.map_person_pin_height)))
            }

            R.id.show_line -> {

                // The button's selected state decides whether stations and lines are shown; it is
                // flipped before branching, so the branches see the new state.
                v.isSelected = !v.isSelected

                if (v.isSelected) {
                    // First selection starts two independent background loads. Their markers and
                    // polylines are appended on the UI thread as each is built, so the lists fill
                    // gradually.
                    if (!linesRequested) {
                        linesRequested = true
                        ThreadPoolManager.run {
                            val stationList = ArrayList<HashMap<Any, Any>>()
                            // The literal 'stop' type column marks these rows, so
                            // setBookmarkButton and setTypeInIntent treat them as stations.
                            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, "select *, 'stop' as type from stops where location_type = 1 and is_alive = 1", stationList)
                            if (stationList.isNotEmpty()) {
                                // One station bitmap is rendered once and shared by all markers.
                                val icon = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.station_on_map, getDimen(R.dimen.station_on_map_size))
                                for (item in stationList) {
                                    LineUtil.addAllRouteId(item)
                                    val options = MarkerOptions()
                                    options.anchor(.5f, .5f)
                                    options.draggable(false)
                                    options.icon(getIcon(icon))
                                    options.position(LatLng(MapUtil.getdouble(item, "stop_lat"), MapUtil.getdouble(item, "stop_lon")))
                                    options.title(MapUtil.getString(item, "stop_name"))
                                    options.snippet(MapUtil.getString(item, "cross_streets"))
                                    // Markers can only be added on the UI thread. The row map
                                    // becomes the tag, which balloons and dialog actions read
                                    // back; setBalloon reads its "stations" list after
                                    // LineUtil.addAllRouteId has processed the row.
                                    UiThreadManager.runOnUiThread {
                                        val station = map.addMarker(options)
                                        station!!.tag = item
                                        stations.add(station)
                                    }
                                }
                            }
                        }

                        ThreadPoolManager.run {
                            val shapes = ArrayList<HashMap<Any?, Any?>>()
                            // Gets each distinct non-blank shape_id used by trips, then loads that
                            // shape's points in sequence order, one query per shape.
                            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, "select shape_id from trips where length(trim(shape_id)) > 0 group by shape_id", shapes)
                            for (s in shapes) {
                                val shape_id = MapUtil.getString(s, "shape_id")
                                val shape = ArrayList<HashMap<Any?, Any?>>()
                                DatabaseUtil.getInstance().query(
                                        GrounzNewYork.NEWYORK_DB,
                                        String.format("select * from shapes where shape_id = '%s' order by shape_pt_sequence asc", shape_id),
                                        shape
                                )
                                val line = PolylineOptions()

                                for (ss in shape) {
                                    line.add(LatLng(MapUtil.getdouble(ss, "shape_pt_lat"), MapUtil.getdouble(ss, "shape_pt_lon")))
                                }
                                // The colour key is the shape_id up to its first '.', or its first
                                // three characters when there is no dot. Example: "AB.X12" gives
                                // "AB" and "ABCD" gives "ABC". Keys without a LineUtil.lineColor
                                // entry are drawn without setting a colour.
                                val index = if (shape_id.contains(".")) shape_id.indexOf(".") else 3
                                val lineColor = shape_id.substring(0, index)
                                if (LineUtil.lineColor[lineColor] != null) {
                                    line.color(Color.parseColor(LineUtil.lineColor[lineColor]))
                                }
                                line.width(10f)
                                // Visibility is read from the button again inside the UI block, so
                                // a line built after the user switched the overlay off is added
                                // hidden.
                                line.visible(v.isSelected)

                                UiThreadManager.runOnUiThread {
                                    line.visible(v.isSelected)
                                    lines.add(map.addPolyline(line))
                                }
                            }
                        }
                    } else {
                        // Later selections only re-show what the first load created.
                        for (station in stations)
                            station!!.isVisible = true

                        for (line in lines)
                            line.isVisible = true
                    }
                } else {
                    for (station in stations)
                        station!!.isVisible = false

                    for (line in lines)
                        line.isVisible = false
                }
            }
        }
    }

    /**
     * Registers this fragment for camera, click and marker events and turns off indoor and
     * building layers. It then builds the walking line off the UI thread and starts the location
     * ticks.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        if (map != null) {
            map.setOnCameraMoveListener(this)
            map.setOnCameraIdleListener(this)
            map.setOnCameraMoveCanceledListener(this)
            map.setOnMapClickListener(this)
            map.isIndoorEnabled = false
            map.isBuildingsEnabled = false
            map.setOnMarkerClickListener(this)

            ThreadPoolManager.run {
                val points = ArrayList<HashMap<Any, Any>>()
                // Stop-code route: the directions row for the from/to pair supplies a
                // direction_code, whose polylines rows are read in seq order. With no matching row
                // the worker returns and nothing is drawn.
                if (StringUtil.isValidString(code) && StringUtil.isValidString(next_code)) {
                    val directions = HashMap<Any?, Any?>()
                    DatabaseUtil.getInstance().queryOnce(
                            GrounzNewYork.NEWYORK_DB,
                            String.format("select * from directions where from_stop_id = \"%s\" and to_stop_id = \"%s\";", code, next_code),
                            directions
                    )
                    if (!directions.containsKey("direction_code"))
                        return@run
                    DatabaseUtil.getInstance().query(
                            GrounzNewYork.NEWYORK_DB,
                            String.format("select * from polylines where direction_code = \"%s\" order by seq asc;", directions["direction_code"]),
                            points
                    )
                } else {
                    // Item route: each step that carries a "polyline" map adds one entry, whose
                    // "points" string is decoded below.
                    for (step in MapUtil.getArrayList(item, "steps")) {
                        if (step.containsKey("polyline")) {
                            val polyline = MapUtil.getMap(step,"polyline")
                            points.add(polyline!!)
                        }
                    }
                }
                // Without any encoded pieces, no line, pins or bounds are created.
                if (points.isEmpty())
                    return@run
                val line = PolylineOptions()
                line.color(Color.parseColor("#CC12C4FF"))
                line.width(resources.getDimensionPixelSize(R.dimen.walking_line_width).toFloat())
                // geodesic makes each segment follow the earth's curvature instead of a straight
                // screen line.
                line.geodesic(true);

                // Decode each encoded polyline string into map points
                for (path in points) {
                    // lat, lng and index start at 0 for each string, so every piece decodes
                    // independently. Its points are appended after the previous piece's in the
                    // same line.
                    val encoded = MapUtil.getString(path,"points")
                    val len = encoded.length
                    var index = 0
                    var lat = 0
                    var lng = 0
                    // Each point is two variable-length numbers: a latitude delta, then a
                    // longitude delta.
                    while (index < len) {
                        var result = 0
                        var shift = 0
                        var b: Int
                        do {
                            // Each character minus 63 holds 5 data bits plus the continuation bit
                            // 0x20. Chunks are OR-ed in least significant first, shifting by 5
                            // each time, until a chunk below 0x20 ends the number.
                            b = encoded[index++].toInt() - 63
                            result = result or (b and 0x1f shl shift)
                            shift += 5
                        } while (b >= 0x20)
                        // The lowest bit carries the sign, and odd values are negative. Example:
                        // result 3 gives (3 shr 1).inv() = -2, and result 4 gives 4 shr 1 = 2.
                        val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                        lat += dlat

                        shift = 0
                        result = 0
                        do {
                            b = encoded[index++].toInt() - 63
                            result = result or (b and 0x1f shl shift)
                            shift += 5
                        } while (b >= 0x20)
                        val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                        lng += dlng

                        // Running totals are in units of 1e-5 degrees; a total of 1234567 becomes
                        // 12.34567.
                        val p = LatLng(
                                lat.toDouble() /
                                        1e5, lng.toDouble() /
                                1e5
                        )
                        line.add(p)
                    }
                }

                // The bounds cover every decoded point of all pieces and are reused later by the
                // go_top button.
                val builder = LatLngBounds.Builder()
                for (latLng in line.points)
                    builder.include(latLng)

                bounds = builder.build()

                // Map objects are added on the UI thread; the pins follow the same route kind as
                // the data source above.
                UiThreadManager.runOnUiThread {
                    if (StringUtil.isValidString(code) && StringUtil.isValidString(next_code)) {
                        map.addMarker(addMarker(R.raw.walking_start, code!!))
                        map.addMarker(addMarker(R.raw.walking_stop, next_code!!))
                    } else {
                        // A missing start_location or end_location skips only that pin.
                        val from = MapUtil.getMap(item, "start_location")
                        if (from != null)
                            map.addMarker(addMarker(R.raw.walking_start, LatLng(MapUtil.getdouble(from, "lat"), MapUtil.getdouble(from, "lng"))))

                        val to = MapUtil.getMap(item, "end_location")
                        if (to != null)
                            map.addMarker(addMarker(R.raw.walking_stop, LatLng(MapUtil.getdouble(to, "lat"), MapUtil.getdouble(to, "lng"))))
                    }
                    map.addPolyline(line)

                    // Fits the whole walk without animation. isEnable is cleared afterwards so the
                    // camera move this causes does not switch the go-top icon.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, resources.getDimensionPixelSize(R.dimen.map_person_pin_height)))
                    isEnable = false
                }
            }
            // Starts the 30-second location refresh; the first tick runs as soon as the main
            // looper handles it.
            myLocationHandler.sendEmptyMessage(0)
        }
    }

    /**
     * A settled camera makes later moves count as the user's again.
     */
    override fun onCameraIdle() {
        isEnable = true
    }

    /**
     * Runs repeatedly while the camera moves. A user-driven move switches the go-top icon to
     * goTop1. With the overlay shown, station markers are hidden below zoom 13 and shown from 13
     * up. An open balloon is closed unless animatingBalloon is set.
     */
    override fun onCameraMove() {

        if(isEnable) {
            if (goTopBtn!!.drawable != goTop1)
                goTopBtn!!.setImageDrawable(goTop1)
        }

        if (showLineBtn!!.isSelected) {
            // Example: at zoom 12.9 all station markers are hidden, and at 13.0 all are shown;
            // lines are not affected.
            if (map!!.cameraPosition.zoom < 13) {
                for (station in stations)
                    station.isVisible = false
            }
            else {
                for (station in stations)
                    station.isVisible = true
            }
        }

        if (selectedMarker != null) {
            if (balloon != null)
                removeBalloon()
        }
    }

    /**
     * A cancelled move also ends the programmatic phase, since onCameraIdle may not follow it.
     */
    override fun onCameraMoveCanceled() {
        isEnable = true
    }

    /**
     * Tapping empty map area closes the balloon.
     */
    override fun onMapClick(latLng: LatLng) {
        if (balloon != null)
            removeBalloon()
    }

    /**
     * Opens the station balloon for a tapped marker. A second tap on the selected marker closes it
     * instead, and a balloon for another marker is removed at once without fading. Markers not in
     * stations, such as the route pins and the person pin, only cause that removal and get no
     * balloon.
     */
    private fun setBalloon(marker: Marker?) {
        if (marker == null)
            return
        if ((selectedMarker != null) && (selectedMarker == marker)) {
            removeBalloon()
            return
        }
        if (balloon != null) {
            balloon!!.animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)
            contentFrame!!.removeView(balloon)
            balloon = null
        }
        if (stations.contains(marker)) {
            selectedMarker = marker
            animatingBalloon = true

            // The balloon starts transparent and fades in only after it is placed, so it does not
            // visibly jump.
            balloon = LayoutInflater.from(context).inflate(R.layout.popup_station_info, null, false)
            balloon!!.alpha = 0f
            contentFrame!!.addView(balloon)

            val item = marker.tag as HashMap<Any?, Any?>
            IdLog.d(TAG, "item" + item)

            val triangle = balloon!!.findViewById<ImageView>(R.id.triangle)
            // The pointer triangle is drawn at runtime by drawTriangle in the balloon colour.
            triangle.setImageBitmap(drawTriangle("#099FA4"))

            val title = balloon!!.findViewById<TextView>(R.id.stop_name)
            title.text = marker.title

            val subTitle = balloon!!.findViewById<TextView>(R.id.stop_sub_name)
            subTitle.text = marker.snippet

            // The top bar shows the station's title and snippet while the balloon is open.
            if (activity != null) {
                (activity as GrounzActivity).topFragment!!.setTitle(marker.title!!)
                (activity as GrounzActivity).topFragment!!.setSubTitle(marker.snippet!!)
            }

            val group = balloon!!.findViewById<GridLayout>(R.id.station_mark_box)

            if (group.childCount > 0)
                group.removeAllViews()

            group.setUseDefaultMargins(false)
            group.alignmentMode = GridLayout.ALIGN_BOUNDS

            // "South Ferry Loop" gets a single ferry mark and a balloon that ignores taps. Every
            // other station gets one mark per qualifying entry in its "stations" list.
            if(marker.title != "South Ferry Loop") {
                val stations = MapUtil.getArrayList(item, "stations")
                if (stations != null) {
                    for (route in stations) {
                        // Only entries whose direction_id is not 1 produce a mark.
                        if (MapUtil.getInt(route, "direction_id") == 1) {
                            continue
                        }

                        val lineCode = MapUtil.getString(route, "route_id")
                        val mark = ImageView(context)

                        // Marks are looked up by the lower-cased route_id; a route with no tiny
                        // image gives an ImageView without a bitmap.
                        mark.setImageBitmap(LineUtil.tinyLineImage[lineCode.lowercase(Locale.US)])

                        val param = GridLayout.LayoutParams()
                        param.setMargins(getDimen(R.dimen.tiny_mark_horizontal_margin),
                                getDimen(R.dimen.tiny_mark_vertical_margin),
                                getDimen(R.dimen.tiny_mark_horizontal_margin),
                                getDimen(R.dimen.tiny_mark_vertical_margin))

                        group.addView(mark, param)
                    }

                    // The grid shape follows the mark count. 1 to 3 marks make one row of that
                    // many columns, 4 to 6 make 3 columns by 2 rows, and 7 or more make 3 by 3.
                    // Example: 5 marks give 3 columns and 2 rows.
                    if (group.childCount > 3) {
                        group.columnCount = 3
                        if (group.childCount > 6) {
                            group.rowCount = 3
                        } else {
                            group.rowCount = 2
                        }
                    } else {
                        group.columnCount = group.childCount
                        group.rowCount = 1
                    }
                }
            } else {
                val mark = ImageView(context)
                mark.setImageBitmap(LineUtil.tinyLineImage["ferry"])

                val param = GridLayout.LayoutParams()
                param.setMargins(getDimen(R.dimen.tiny_mark_horizontal_margin),
                        getDimen(R.dimen.tiny_mark_vertical_margin),
                        getDimen(R.dimen.tiny_mark_horizontal_margin),
                        getDimen(R.dimen.tiny_mark_vertical_margin))
                group.addView(mark, param)
                group.columnCount = 1
                group.rowCount = 1
            }
            // Tapping the balloon opens the station options dialog with this fragment as its
            // target.
            balloon!!.findViewById<View>(R.id.balloon).setOnClickListener {
                if(marker.title != "South Ferry Loop") {
                    if (fragmentManager != null) {
                        val dialog = StationPopupOptionDialog.newInstance(getString(R.string.station))
                        dialog.setTargetFragment(this@RouteWalkViewFragment, 0)
                        dialog.show(fragmentManager!!, StationPopupOptionDialog.TAG)
                    }
                }
            }

            // Placement works in screen pixels: markerPoint is the station and cameraTarget the
            // current camera centre. left and top start at that centre and change only when the
            // balloon cannot fit unless the map is moved.
            val triangle_width = getDimen(R.dimen.station_popup_triangle_width)
            val margin = getDimen(R.dimen.station_tool_out_margin)

            val markerPoint = map.projection.toScreenLocation(marker.position)
            val cameraTarget = map.projection.toScreenLocation(map.cameraPosition.target)

            val balloon_width = getDimen(R.dimen.station_popup_width)
            val balloon_height = getDimen(R.dimen.station_popup_height) + getDimen(R.dimen.station_popup_triangle_height)

            val mark_box_width = getDimen(R.dimen.station_popup_mark_box_width)

            val screen_width = resources.displayMetrics.widthPixels
            val round_size = getDimen(R.dimen.station_popup_corner_round_size)
            val pin_height = getDimen(R.dimen.station_on_map_size)

            var cameraAnimation = false

            var left: Int = cameraTarget.x
            var top: Int = cameraTarget.y

            val horizontalOffset= balloon_width / 2

            // Near the left edge: if the marker lies right of margin + mark_box_width +
            // triangle_width/2, the balloon is pinned to the margin and only the triangle slides.
            // Example: with margin 20, mark_box_width 100 and triangle_width 40, the threshold is
            // 140. A marker at x 200 puts the triangle at 160, while a marker at x 100 moves the
            // centre 40 px left, so the marker slides right to 140.
            if (markerPoint.x - horizontalOffset <= margin) {
                if (markerPoint.x > (margin + mark_box_width + triangle_width/2)) {
                    balloon!!.x = margin.toFloat()
                    triangle!!.x = (markerPoint.x - margin - (triangle_width / 2)).toFloat()
                } else {
                    left = (cameraTarget.x - (margin + mark_box_width + triangle_width/2 - markerPoint.x))
                    balloon!!.x = margin.toFloat()
                    triangle!!.x = mark_box_width.toFloat()
                    cameraAnimation = true
                }
            }

            else if (markerPoint.x + horizontalOffset >= screen_width - margin) {
                // Right edge, mirrored: the threshold keeps the triangle clear of the rounded
                // corner. Past it, the camera centre moves right by the overshoot and the triangle
                // is fixed at balloon_width - triangle_width - round_size.
                if (markerPoint.x < screen_width - margin - triangle_width/2 - round_size) {
                    balloon!!.x = (screen_width - margin - balloon_width).toFloat()
                    triangle!!.x = (markerPoint.x - (screen_width - balloon_width - margin) - (triangle_width / 2)).toFloat()
                } else {
                    left = (cameraTarget.x + (margin + triangle_width / 2 + round_size - (screen_width - markerPoint.x)))
                    balloon!!.x = (screen_width - margin - balloon_width).toFloat()
                    triangle!!.x = (balloon_width - triangle_width - round_size).toFloat()
                    cameraAnimation = true
                }
            } else {
                // Otherwise the balloon is centred on the marker and the triangle on the balloon.
                balloon!!.x = (markerPoint.x - horizontalOffset).toFloat()
                triangle!!.x = (horizontalOffset - triangle_width / 2).toFloat()
            }

            // Too close to the top for the balloon plus pin above the marker: the balloon is
            // pinned at the top margin and the camera centre moves up by the shortfall, so the
            // marker slides down by that many pixels. Otherwise the balloon sits above the marker.
            if (markerPoint.y <= balloon_height + pin_height) {
                top = (cameraTarget.y - (balloon_height + pin_height - markerPoint.y))
                balloon!!.y = margin.toFloat()
                cameraAnimation = true
            } else
                balloon!!.y = (markerPoint.y - (balloon_height + pin_height / 2)).toFloat()

            // When the camera animates, animatingBalloon stays true until the animation ends.
            // onCameraMove then calls removeBalloon, which does nothing, so the camera move
            // started here does not close the balloon it just opened.
            if (cameraAnimation) {
                // Both finish and cancel clear animatingBalloon, so an interrupted pan does not
                // block removeBalloon.
                val point = Point(left, top)
                map!!.animateCamera(CameraUpdateFactory.newLatLng(map!!.projection.fromScreenLocation(point)), object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        animatingBalloon = false
                    }

                    override fun onCancel() {
                        animatingBalloon = false
                    }
                })
            } else
                balloon!!.postDelayed({
                    // Without a pan, the guard is still held for 300 ms while the balloon fades
                    // in.
                    animatingBalloon = false
                }, 300)

            balloon!!.animate().alpha(1f)

            // Sets the top bar's bookmark button for this station.
            setBookmarkButton(item)
        }
    }

    /**
     * Fades the balloon out over 300 ms, restores the time-based title and hides the bookmark
     * button. It does nothing while animatingBalloon is set or when the fragment has no activity.
     */
    private fun removeBalloon() {
        if (!animatingBalloon) {
            if (balloon != null) {
                if(activity == null)
                    return
                animatingBalloon = true

                balloon!!.animate().alpha(0f)
                // fading captures this balloon so the delayed step clears state only if no newer
                // balloon has replaced it. A balloon opened meanwhile by setBalloon keeps its
                // selectedMarker.
                val fading = balloon
                balloon!!.postDelayed({
                    if (balloon == null || balloon === fading) {
                        animatingBalloon = false
                        selectedMarker = null
                        contentFrame!!.removeView(fading)
                        balloon = null
                    }
                }, 300)

                // Same title rule as onActivityCreated, with extra null and empty checks.
                if (onTimeString != null && onTimeString!!.isNotEmpty() && onTimeString!!.contains(",")) {
                    val temp = onTimeString!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    (activity as GrounzActivity).topFragment!!.setTitle(temp[0])
                    (activity as GrounzActivity).topFragment!!.setSubTitle("${temp[1]}")
                } else {
                    if(onTimeString != null)
                        (activity as GrounzActivity).topFragment!!.setTitle("${onTimeString}")
                    (activity as GrounzActivity).topFragment!!.setSubTitle("")
                }
                (activity as GrounzActivity).topFragment!!.rightButton.visibility = View.GONE
            }
        }
    }

    /**
     * Draws a filled, anti-aliased triangle with its flat side at the top and its point at the
     * bottom centre, sized from the popup triangle dimensions.
     */
    private fun drawTriangle(color: String):Bitmap{
        val width = getDimen(R.dimen.station_popup_triangle_width)
        val height = getDimen(R.dimen.station_popup_triangle_height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val p = Paint()
        p.isAntiAlias = true
        p.color = Color.parseColor(color)
        p.style = Paint.Style.FILL
        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo((width / 2).toFloat(), height.toFloat())
        path.lineTo(0f, 0f)
        canvas.drawPath(path, p)
        return bitmap
    }

    /**
     * Only rows whose type is "stop" get the button. The click handler checks the "stops" store on
     * each press, so the icon follows the stored state rather than the state when the balloon
     * opened.
     */
    private fun setBookmarkButton(item: HashMap<Any?, Any?>){
        if(activity == null)
            return

        when(MapUtil.getString(item, "type")){
            "stop" ->{
                if(BookmarkStore.getInstance(requireContext(), "stops").has(item)) {
                    (activity as GrounzActivity).topFragment!!.rightButton.setImageBitmap(bookmarkOn)
                } else {
                    (activity as GrounzActivity).topFragment!!.rightButton.setImageDrawable(bookmarkOff)
                }
                (activity as GrounzActivity).topFragment!!.rightButton.visibility = View.VISIBLE
                (activity as GrounzActivity).topFragment!!.rightButton.setOnClickListener { button ->
                    if(BookmarkStore.getInstance(requireContext(), "stops").has(item)) {
                        BookmarkStore.getInstance(requireContext(), "stops").remove(item)
                        (button as FadeOutImageButton).setImageDrawable(bookmarkOff)
                    } else {
                        BookmarkStore.getInstance(requireContext(), "stops").put(item)
                        (button as FadeOutImageButton).setImageBitmap(bookmarkOn)
                    }
                }
            }
        }
    }

    /**
     * Layout used for this fragment's view.
     */
    override val layoutResource: Int get() {
        return R.layout.fragment_route_walk_view
    }

    /**
     * Returning true consumes the tap, so the map's default marker handling does not run and the
     * balloon takes its place.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        setBalloon(marker)
        return true
    }

    /**
     * The three route-setting callbacks differ only in the slot name passed back.
     */
    override fun onFrom() {
        setTypeInIntent("from")
    }

    override fun onVia() {
        setTypeInIntent("via")
    }

    override fun onTo() {
        setTypeInIntent("to")
    }

    /**
     * Needs a selected marker. It saves that marker's row to StationsStore for "stop" rows, or to
     * the "places" PlacesStore otherwise. It then returns the row as an OK "route" result with its
     * type and slot name, and closes the activity.
     */
    private fun setTypeInIntent(name: String){
        if(activity == null || selectedMarker == null)
            return

        val item = selectedMarker!!.tag as HashMap<Any, Any>
        val type = MapUtil.getString(item, "type")

        if(type == "stop") {
            StationsStore.getInstance(requireContext()).put(item)
        } else {
            PlacesStore.getInstance(requireContext(), "places").put(item)
        }

        val intent = Intent()
        intent.action = "route"
        intent.putExtra("type", type)
        intent.putExtra("name", name)
        intent.putExtra("item", item)
        activity!!.setResult(Activity.RESULT_OK, intent)
        activity!!.finish()
        (activity as GrounzActivity).setCloseActivityBackAnimation()
    }

    /**
     * Opens the station detail screen with a one-element "items" list holding the selected row;
     * the outcome arrives in onActivityResult.
     */
    override fun ViewStationDetail() {
        if (selectedMarker != null) {
            if (selectedMarker!!.tag != null) {
                val selectedStation = ArrayList<HashMap<Any?, Any?>>()
                val item = selectedMarker!!.tag as HashMap<Any?, Any?>
                selectedStation.add(item)
                val detailIntent = Intent(context, StationDetailActivity::class.java)
                detailIntent.putExtra("items", selectedStation)
                startActivityForResult(detailIntent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
            }
        }
    }

    /**
     * Returns the selected station to the caller as an OK "subway_map" result with a one-element
     * "items" list, then closes the activity.
     */
    override fun ShowOnMap() {
        if(activity == null)
            return
        if (selectedMarker != null) {
            if (selectedMarker!!.tag != null) {
                val selectedStation = ArrayList<HashMap<Any?, Any?>>()
                val item = selectedMarker!!.tag as HashMap<Any?, Any?>
                selectedStation.add(item)
                val intent = Intent()
                intent.action = "subway_map"
                intent.putExtra("items", selectedStation)
                activity!!.setResult(Activity.RESULT_OK, intent)
                activity!!.finish()
                (activity as GrounzActivity).setCloseActivityBackAnimation()
            }
        }
    }

    /**
     * For request code 0 with an OK result, passes the returned intent on as this activity's own
     * result and finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (activity != null) {
                activity!!.setResult(Activity.RESULT_OK, data)
                activity!!.finish()
            }
        }
    }

    companion object {
        val TAG = "RouteWalkViewFragment"

        /**
         * Expects either "item" as a serializable HashMap or "code", "next_code" and "on_time", as
         * read in onCreate.
         */
        fun newInstance(bundle: Bundle): RouteWalkViewFragment {
            val fragment = RouteWalkViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
