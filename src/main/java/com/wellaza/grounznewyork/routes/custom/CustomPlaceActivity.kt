/*
 * Shows a Google map where the user picks a point under a fixed centre target, sees saved places,
 * searches for places and can overlay transit route shapes and stations read from the local
 * database. onCreate wires the buttons and the debounced search box and requests the map.
 * onMapReady registers this activity as the map's listener, then adds the user pin and the saved
 * place markers. Tapping a station or place marker builds a balloon view over the map, and a tap
 * on that balloon opens an option dialog for that kind of marker. Marker tags hold the row maps
 * that the edit, delete and result methods read, and selectedMarker, editPlaceMarker, balloon and
 * animatingBalloon are state shared across these callbacks.
 */
package com.wellaza.grounznewyork.routes.custom

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Intent
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.routes.RouteSettingDialog
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.NearbyPlaceService
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.BackgroundUtil
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.LocationUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.PlaceSearchUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.BlurAndDimView
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.caverock.androidsvg.SVGStyle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.io.IOException
import java.io.Serializable
import java.util.Locale

/**
 * Handles clicks, camera, marker, info window and map click events, plus route setting, list item,
 * search result and station detail callbacks, so every one of these paths reads and writes the
 * fields below.
 */
class CustomPlaceActivity : GrounzActivity(),
    View.OnClickListener,
    OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.InfoWindowAdapter,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMapClickListener,
    RouteSettingDialog.OnRouteSettingDialogListener,
    OnItemEventListener,
    SearchPlacesAdapter.OnItemLocationListener,
    OnStationDetailListener {

    /**
     * Assigned only in onMapReady, so any method that touches the map must run after the
     * asynchronous map load has finished.
     */
    lateinit var map: GoogleMap
    /**
     * setMyLocationBtnStatus picks between these two icons: On when the camera centre is within 5
     * metres of the known location, Off otherwise.
     */
    lateinit var myLocationOn: Drawable
    lateinit var myLocationOff: Drawable

    lateinit var closeBtn: FadeOutImageButton
    lateinit var searchBtn: FadeOutImageButton
    lateinit var myLocationBtn: FadeOutImageButton
    lateinit var cancelEditPlace: FadeOutImageButton
    lateinit var showLineBtn: FadeOutImageButton
    lateinit var title: TextView
    lateinit var searchEditText: EditText

    /**
     * Read from MainActivity.myLocation when the activity is constructed and never reassigned in
     * this class; while null there is no user pin, the location button does nothing and
     * distanceToMe returns 0.0.
     */
    var location: Location? = MainActivity.myLocation
    /**
     * Set only when location is non-null, which is why setBalloon checks isInitialized before
     * comparing a tapped marker with it.
     */
    lateinit var personPin: Marker
    /**
     * Station markers, added on the UI thread by the processStops task; their visibility follows
     * the show_line selection and the camera zoom.
     */
    var stations: MutableList<Marker>? = mutableListOf<Marker>()
    /**
     * One polyline per distinct shape id, filled the first time show_line is switched on; later
     * toggles only change visibility.
     */
    var lines: MutableList<Polyline> = mutableListOf<Polyline>()
    /**
     * Saved place, new custom place and search result markers; each tag is the row map read by the
     * option dialogs, the edit and delete methods and setTypeInIntent.
     */
    var places: MutableList<Marker> = mutableListOf<Marker>()

    /**
     * True while a balloon is being set up or faded out, or while the camera moves to fit one;
     * removeBalloon does nothing while it is set, and onCameraIdle, a 300 ms delayed post or the
     * removal block clears it.
     */
    var animatingBalloon = false
    lateinit var addressView: TextView
    /**
     * The popup view currently added to contentFrame, or null when none is shown.
     */
    var balloon: View? = null
    lateinit var contentFrame: RelativeLayout

    lateinit var recyclerView: GrounzRecyclerView
    lateinit var adapter: SearchPlacesAdapter

    /**
     * The saved place being edited: hidden on the map while set, and shown again by editedMyPlace
     * or the edit_cancel button.
     */
    var editPlaceMarker: Marker? = null
    /**
     * The marker whose balloon is open; the option dialog callbacks such as onFrom, deleteMyPlace
     * and ViewStationDetail act on it.
     */
    var selectedMarker: Marker? = null

    /**
     * The pending delayed search posted on the search field, replaced on every text change.
     */
    var searching: Runnable? = null

    lateinit var blurrer: BlurAndDimView

    /**
     * Inflates the layout, gives each button SVG drawables for its released and pressed states and
     * makes this activity its click listener, then starts the asynchronous map load; the map field
     * stays unset until onMapReady runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_place)

        blurrer = findViewById(R.id.blurrer)

        closeBtn = findViewById(R.id.close_button)
        closeBtn.setImageDrawable(
            SVGUtil.setSelectorForClick(
                applicationContext,
                R.raw.top_back_icon,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )
        closeBtn.setOnClickListener(this)

        searchBtn = findViewById(R.id.search_button)
        searchBtn.setImageDrawable(
            SVGUtil.setSelectorForClick(
                applicationContext,
                R.raw.top_search_icon,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )
        searchBtn.setOnClickListener(this)

        title = findViewById(R.id.title)
        cancelEditPlace = findViewById(R.id.edit_cancel)
        cancelEditPlace.setImageDrawable(
            SVGUtil.setSelectorForClick(
                applicationContext,
                R.raw.edit_cancel_1,
                R.raw.edit_cancel_2,
                getDimen(R.dimen.mainMenuButtonSize)
            )
        )
        BackgroundUtil.setButtonBackground(
            cancelEditPlace,
            R.raw.edit_cancel_1,
            null,
            null,
            getDimen(R.dimen.mainMenuButtonSize)
        )
        cancelEditPlace.setOnClickListener(this)

        // Both location icons are built once here so setMyLocationBtnStatus can swap them on every
        // camera move without rebuilding the SVG bitmaps.
        myLocationOn = SVGUtil.setSelectorForClick(
            applicationContext, R.raw.gps2,
            GrounzTopFragment.ReleaseStyle(1.0f),
            GrounzTopFragment.PressedStyle(),
            getDimen(R.dimen.icon_size_in_top_bar)
        )
        myLocationOff = SVGUtil.setSelectorForClick(
            applicationContext,
            R.raw.gps1,
            GrounzTopFragment.ReleaseStyle(1.0f),
            GrounzTopFragment.PressedStyle(),
            getDimen(R.dimen.icon_size_in_top_bar)
        )
        myLocationBtn = findViewById(R.id.my_location_button)
        // Starts in the Off state; the first camera move or idle event re-evaluates it against the
        // known location.
        myLocationBtn.setImageDrawable(myLocationOff)
        myLocationBtn.setOnClickListener(this)

        showLineBtn = findViewById(R.id.show_line)
        // The selected state of this button, flipped in onClick, records whether route lines and
        // stations should be shown.
        showLineBtn.setImageDrawable(
            SVGUtil.setSelectorForClick(
                applicationContext,
                R.raw.show_line,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.ReleaseStyle(1.0f),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )
        showLineBtn.setOnClickListener(this)

        val doneButton = findViewById<FadeOutImageButton>(R.id.done_button)
        doneButton.setImageDrawable(
            SVGUtil.setSelectorForClick(
                applicationContext,
                R.raw.action_done,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.action_done_button_size)
            )
        )
        doneButton.setOnClickListener(this)

        // The fixed crosshair over the map centre; its position is the point a new or edited
        // custom place gets, and showDialog later uses its background to hold a map snapshot.
        val targetCoordinate = findViewById<ImageView>(R.id.TARGET_COORDINATE)
        val bitmap = SVGUtil.getBitmapFromSVG(
            applicationContext,
            R.raw.coordinate,
            getDimen(R.dimen.coordinate_size)
        )
        targetCoordinate.setImageBitmap(bitmap)

        searchEditText = findViewById(R.id.search_place)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Removing the earlier runnable turns the delay into a debounce: four letters
                // typed quickly post four runnables, but only the last one survives to run
                // searchPlaces.
                searching?.let {
                    searchEditText.removeCallbacks(it)
                }

                // search only after the user has stopped typing for a second
                searching = Runnable {
                    IdLog.d(TAG, "searching " + s)
                    searchPlaces(s.toString())
                }
                // The runnable runs on the view's thread one second after the last change, so
                // searchPlaces is called from the UI thread.
                searchEditText.postDelayed(searching, 1000)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        addressView = findViewById(R.id.address)
        contentFrame = findViewById(R.id.content_frame)

        recyclerView = findViewById(R.id.list)
        // This activity is passed three times, once for each listener role the adapter needs, such
        // as item clicks and the distance callbacks below.
        adapter = SearchPlacesAdapter(this, this, this)
        recyclerView.adapter = adapter

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map_view) as SupportMapFragment
        // onMapReady is called back once the map exists; no map field access is valid before it.
        mapFragment.getMapAsync(this)
    }

    /**
     * Null until show_line is first switched on; because it is assigned before its task runs, its
     * non-null value is the guard that stops the shapes and stations from loading a second time.
     */
    private var processStops: Runnable? = null

    /**
     * Stops the station loading task if show_line ever started it, and drops the balloon reference
     * before the activity is torn down.
     */
    override fun onDestroy() {
        processStops?.let { ThreadPoolManager.stop(processStops) }
        balloon = null
        super.onDestroy()
    }

    /**
     * A visible search result list is closed first; back leaves the activity, with the close
     * animation, only when the list is already hidden.
     */
    override fun onBackPressed() {
        if (recyclerView.visibility == View.VISIBLE) {
            recyclerView.visibility = View.GONE
        } else {
            super.onBackPressed()
            setCloseActivityBackAnimation()
        }
    }

    /**
     * For request code 0, a result whose extras hold an item and a name of from, via or to is
     * passed on unchanged as this activity's own result, and the activity finishes; any other
     * name, or missing keys, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                data!!.apply {
                    extras?.let {
                        if (it.containsKey("name") && it.containsKey("item")) {
                            if (data.getStringExtra("name") == "from"
                                || data.getStringExtra("name") == "via"
                                || data.getStringExtra("name") == "to"
                            ) {
                                setResult(Activity.RESULT_OK, data)
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }

    //region Map

    override fun onMapReady(googleMap: GoogleMap) {
        // The progress dialog opened here is closed at the end of onMapLoaded, once the user pin
        // and camera are set.
        DialogManager.showProgressDialog(this, null, "loading")

        // Registers this activity for camera, marker, info window and map click events, which
        // drive the balloon and the address label.
        map = googleMap
        map.setOnCameraMoveListener(this)
        map.setOnCameraIdleListener(this)
        map.setOnMarkerClickListener(this)
        map.setInfoWindowAdapter(this)
        map.setOnMapClickListener(this)

        map.uiSettings.isMapToolbarEnabled = false
        map.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Called directly rather than waiting for a map loaded event, so the pin and saved places
        // are added as soon as the map object exists.
        onMapLoaded()
    }

    //region Map Listener

    override fun onCameraMove() {
        // Stations are shown only while show_line is selected and zoom is at least 13. Checking
        // only the first marker avoids looping over all of them on every camera frame when they
        // already have the right visibility. Example: at zoom 12.5 with lines on they are hidden,
        // and zooming to 13 shows them again.
        hideKeyboard(searchEditText.windowToken)
        if (stations != null && stations!!.isNotEmpty()) {
            if (map.cameraPosition.zoom < 13f || !showLineBtn.isSelected) {
                if (stations!![0].isVisible) {
                    for (station in stations!!) {
                        station.isVisible = false
                    }
                }
            } else {
                if (showLineBtn.isSelected && !stations!![0].isVisible) {
                    for (station in stations!!) {
                        station.isVisible = true
                    }
                }
            }
        }
        setMyLocationBtnStatus()
        // When setBalloon moves the camera to fit a balloon, animatingBalloon is still true, so
        // removeBalloon returns early and the balloon survives its own camera move; a move the
        // user makes later removes it.
        if (selectedMarker != null && balloon != null) {
            removeBalloon()
        }
    }

    /**
     * Runs once the camera stops: reverse geocodes the new centre and clears animatingBalloon,
     * which ends the protection described above.
     */
    override fun onCameraIdle() {
        setAddress()
        setMyLocationBtnStatus()
        animatingBalloon = false
    }

    /**
     * Returning true consumes the tap, so the map skips its default behaviour of centring on the
     * marker and opening an info window; the custom balloon is shown instead.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        setBalloon(marker)

        return true
    }

    override fun onMapClick(latLng: LatLng) {
        if (balloon != null) {
            removeBalloon()
        }
    }

    /**
     * Returns an inflated empty layout, so any info window the map does draw has no visible
     * content.
     */
    override fun getInfoWindow(marker: Marker): View {
        return LayoutInflater.from(this).inflate(R.layout.empty, null, false)
    }

    override fun getInfoContents(marker: Marker): View? {
        return null
    }

    //endregion

    //region local function of map
    fun onMapLoaded() {
        // With a known location, adds the non-draggable user pin with the its_you snippet and
        // jumps the camera to it at zoom 16; without one the camera keeps the map's default
        // position.
        if (location != null) {
            val personPinMarker = MarkerOptions()
            personPinMarker.icon(
                getIcon(
                    SVGUtil.getBitmapFromSVG(
                        applicationContext, R.raw.me_on_map, getDimen(
                            R.dimen.me_on_map_width
                        ), getDimen(R.dimen.me_on_map_height)
                    )
                )
            )
            personPinMarker.position(LatLng(location!!.latitude, location!!.longitude))
            personPinMarker.draggable(false)
            personPinMarker.snippet(getString(R.string.its_you))
            personPin = map.addMarker(personPinMarker)
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        location!!.latitude,
                        location!!.longitude
                    ), 16f
                )
            )
        }
        DialogManager.closeProgressDialog()

        // Saved places are loaded after the dialog closes and are filled in from a pool thread.
        setPlaces()
    }
    //endregion

    //region MarkerOptions
    private fun getIcon(image: Bitmap?): BitmapDescriptor? {
        // Catches any failure from fromBitmap, logs it and returns null; callers pass the result
        // straight to MarkerOptions.icon.
        var descriptor: BitmapDescriptor? = null
        try {
            descriptor = BitmapDescriptorFactory.fromBitmap(image)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return descriptor
    }
    //endregion

    //region Address
    private fun setAddress() {
        // Reverse geocodes the camera centre in the US locale, asking for up to five results, and
        // shows the first result whose address lines joined with spaces form a valid string,
        // shortened by LocationUtil.cutAddress. An IOException is only logged, and the label keeps
        // its previous text.
        val geocoder = Geocoder(this, Locale.US)

        try {
            val addresses =
                geocoder.getFromLocation(
                    map.cameraPosition!!.target!!.latitude,
                    map.cameraPosition!!.target!!.longitude,
                    5
                )
            // An empty result list also returns without touching the label, so the text shown is
            // the last address that was found.
            if (addresses.isEmpty()) {
                return
            }
            for (address in addresses) {
                var addressString = ""

                val maxIndex = address.maxAddressLineIndex

                if (maxIndex >= 0) {
                    // Example: lines "1 Main St" and "New York" become "1 Main St New York ", and
                    // the trim below removes the trailing space.
                    for (j in 0..maxIndex) {
                        addressString += address.getAddressLine(j) + " "
                    }
                }

                if (StringUtil.isValidString(addressString)) {
                    // Trimming with it <= ' ' removes spaces and control characters from both ends
                    // before the address is shortened.
                    addressView.text = LocationUtil.cutAddress(addressString.trim { it <= ' ' })

                    return
                }
            }
            // When no result yields a usable string, the label shows cutAddress of an empty
            // string.
            addressView.text = LocationUtil.cutAddress("")

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing without a known location; otherwise compares the camera target with it in
     * metres. Example: a target 3 m away shows the On icon, and 12 m away shows Off.
     */
    private fun setMyLocationBtnStatus() {
        if (location == null) {
            return
        }

        // The provider name only labels this Location, which holds the camera target for
        // distanceTo.
        val target = Location(LocationManager.GPS_PROVIDER)
        target.latitude = map.cameraPosition!!.target.latitude
        target.longitude = map.cameraPosition!!.target.longitude

        if (location!!.distanceTo(target) < 5f) {
            myLocationBtn.setImageDrawable(myLocationOn)
        } else {
            myLocationBtn.setImageDrawable(myLocationOff)
        }
    }
    //endregion

    //region places
    private fun setPlaces() {
        // Reads the saved places store on a pool thread and builds a single icon bitmap shared by
        // all markers, but adds each marker on the UI thread because the map must be changed from
        // there.
        ThreadPoolManager.run {
            val allPlaces = PlacesStore.getInstance(this, "myPlaces").all

            if (allPlaces.isNotEmpty()) {
                val bitmap = SVGUtil.getBitmapFromSVG(
                    applicationContext, R.raw.myplace_on_map, getDimen(
                        R.dimen.me_on_map_width
                    ), getDimen(R.dimen.me_on_map_height)
                )

                for (place in allPlaces) {
                    val servicePlacesMarker = MarkerOptions()
                    servicePlacesMarker.draggable(false)
                    servicePlacesMarker.icon(getIcon(bitmap))
                    servicePlacesMarker.position(
                        LatLng(
                            MapUtil.getdouble(place, "lat"),
                            MapUtil.getdouble(place, "lon")
                        )
                    )
                    servicePlacesMarker.title(MapUtil.getString(place, "name"))
                    servicePlacesMarker.snippet(MapUtil.getString(place, "address"))
                    UiThreadManager.runOnUiThread {
                        val marker = map.addMarker(servicePlacesMarker)
                        // The stored place row becomes the tag, so the balloon, edit and delete
                        // code can read its name, address and place_id.
                        marker.tag = place
                        places.add(marker)
                    }
                }
            }
        }
    }
    //endregion


    //region marker on map
    private fun drawTriangle(color: String): Bitmap {
        // Draws a filled triangle pointing down, used as the balloon's pointer: the top edge spans
        // the full width and the apex sits at the bottom centre. Example: 20 by 10 pixels gives
        // points (0,0), (20,0) and (10,10). The colour must be a string that Color.parseColor
        // accepts, or it throws.
        val width = getDimen(R.dimen.station_popup_triangle_width)
        val height = getDimen(R.dimen.station_popup_triangle_height)

        val triangle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(triangle)
        val p = Paint()
        p.isAntiAlias = true
        p.color = Color.parseColor(color)
        p.style = Paint.Style.FILL

        val path = Path()
        path.moveTo(0f, 0f)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo((width / 2).toFloat(), height.toFloat())
        path.lineTo(0f, 0f)

        c.drawPath(path, p)

        return triangle
    }
    //endregion
    //endregion

    //region balloon

    private fun setBalloon(marker: Marker) {
        // Taps on the user's own pin open no balloon.
        if (::personPin.isInitialized && marker == personPin) {
            return
        }
        // Tapping the already selected marker a second time closes its balloon, so marker taps
        // toggle it.
        if (selectedMarker != null && selectedMarker == marker) {
            removeBalloon()
            return
        }
        // An existing balloon is removed at once, without the fade that removeBalloon uses, before
        // the balloon for the new marker is built.
        if (balloon != null) {
            val a1 = AnimationUtils.loadAnimation(this, R.anim.fade_out)
            balloon!!.animation = a1
            contentFrame.removeView(balloon)
            balloon = null
        }

        // Only station and place markers get a balloon; any other marker returns here after the
        // old balloon is gone.
        if (stations!!.contains(marker)) {
            selectedMarker = marker
        } else if (places.contains(marker)) {
            selectedMarker = marker
        } else {
            return
        }

        animatingBalloon = true

        // balloon is always null at this point, so a new view is inflated for every tap, with the
        // layout chosen by marker kind, and it starts fully transparent so it can fade in once
        // placed.
        if (balloon == null) {
            val layoutId = if (stations!!.contains(marker)) {
                R.layout.popup_station_info
            } else {
                R.layout.popup_place_info
            }

            balloon = LayoutInflater.from(this)
                .inflate(layoutId, null, false)
            balloon!!.alpha = 0f
            contentFrame.addView(balloon)
        }

        val triangle = balloon!!.findViewById<ImageView>(R.id.triangle)
        // Station and place balloons use different pointer fill colours.
        if (stations!!.contains(marker)) {
            triangle.setImageBitmap(drawTriangle("#099FA4"))
        } else {
            triangle.setImageBitmap(drawTriangle("#515151"))
        }

        val name = balloon!!.findViewById<TextView>(R.id.stop_name)
        name.text = marker.title

        val subName = balloon!!.findViewById<TextView>(R.id.stop_sub_name)
        // Station snippets (cross streets) are shown as they are, while place addresses go through
        // LocationUtil.cutAddress.
        if (stations!!.contains(marker)) {
            subName.text = marker.snippet
        } else {
            subName.text = LocationUtil.cutAddress(marker.snippet)
        }

        if (stations!!.contains(marker)) {
            val mark = balloon!!.findViewById<GridLayout>(R.id.station_mark_box)
            if (mark.childCount > 0) {
                mark.removeAllViews()
            }
            mark.setUseDefaultMargins(false)
            mark.alignmentMode = GridLayout.ALIGN_BOUNDS
            // The station titled "South Ferry Loop" gets a single ferry mark. Every other station
            // shows one small route image for each entry of the "stations" list in its tag, and
            // gets no marks when that list is absent.
            if (marker.title != "South Ferry Loop") {
                val data = marker.tag as HashMap<Any, Any>
                val tmp = data["stations"] as ArrayList<HashMap<Any, Any>>?
                if (tmp != null) {
                    for (item in tmp) {
                        // skip the opposite direction of the same route
                        if (item.containsKey("direction_id")) {
                            if (item["direction_id"] as Int == 1) {
                                continue
                            }
                        }
                        val tinyMark = ImageView(this)
                        tinyMark.setImageBitmap(
                            LineUtil.tinyLineImage.get(
                                item["route_id"]!!.toString().lowercase(Locale.US)
                            )
                        )
                        val layoutParams = GridLayout.LayoutParams()
                        layoutParams.setMargins(
                            getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(
                                R.dimen.tiny_mark_vertical_margin
                            ),
                            getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(
                                R.dimen.tiny_mark_vertical_margin
                            )
                        )
                        mark.addView(tinyMark, layoutParams)
                    }

                    // Grid size from the number of marks: 2 marks give 2 columns and 1 row, 5 give
                    // 3 columns and 2 rows, and 7 give 3 columns and 3 rows.
                    if (mark.childCount > 3) {
                        mark.columnCount = 3
                        if (mark.childCount > 6)
                            mark.rowCount = 3
                        else
                            mark.rowCount = 2
                    } else {
                        mark.columnCount = mark.childCount
                        mark.rowCount = 1
                    }
                }
            } else {
                val tinyMark = ImageView(this)
                tinyMark.setImageBitmap(LineUtil.tinyLineImage.get("ferry"))
                val layoutParams = GridLayout.LayoutParams()
                layoutParams.setMargins(
                    getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(
                        R.dimen.tiny_mark_vertical_margin
                    ),
                    getDimen(R.dimen.tiny_mark_horizontal_margin), getDimen(
                        R.dimen.tiny_mark_vertical_margin
                    )
                )
                mark.addView(tinyMark, layoutParams)
                mark.columnCount = 1
                mark.rowCount = 1
            }
        } else {
            // Place balloons get a "more" icon instead of route marks; a valid place_id marks a
            // searched place and picks a different right-side background from a custom place.
            val more = balloon!!.findViewById<ImageView>(R.id.more)
            more.setImageBitmap(
                SVGUtil.getBitmapFromSVG(
                    applicationContext,
                    R.raw.place_more_action,
                    SVGStyle("#ffffff", 1.0f),
                    getDimen(R.dimen.place_more_action_size)
                )
            )
            val item = marker.tag as HashMap<Any, Any>
            if (StringUtil.isValidString(MapUtil.getString(item, "place_id"))) {
                more.setBackgroundResource(R.drawable.place_popup_right_background)
            } else {
                more.setBackgroundResource(R.drawable.custom_place_popup_right_background)
            }
        }

        // A balloon tap opens the option dialog that matches the marker: the station dialog for
        // any station except "South Ferry Loop" (which opens nothing), the place dialog when the
        // tag has a valid place_id, and the custom place dialog otherwise.
        balloon!!.findViewById<View>(R.id.balloon).setOnClickListener {
            if (stations!!.contains(marker)) {
                if (marker.title != "South Ferry Loop") {
                    StationPopupOptionDialog.newInstance(getString(R.string.station))
                        .show(
                            supportFragmentManager,
                            StationPopupOptionDialog.TAG
                        )
                }
            } else {
                val isSearchedPlace = StringUtil.isValidString(MapUtil.getString(marker.tag as HashMap<Any, Any>, "place_id"))
                if (isSearchedPlace) {
                    PlacePopupOptionDialog.newInstance()
                        .show(
                            supportFragmentManager,
                            PlacePopupOptionDialog.TAG
                        )
                } else {
                    CustomPlacePopupOptionDialog.newInstance()
                        .show(
                            supportFragmentManager,
                            CustomPlacePopupOptionDialog.TAG
                        )
                }
            }
        }

        // place the balloon above the marker, moving the map when it does not fit on screen
        if (stations!!.contains(marker)) {
            // Station balloon layout: the balloon is centred over the marker when it fits between
            // both margins. Near the right edge it is pinned to the right margin and its pointer
            // slides to sit under the marker. If the marker is even closer to the edge, the camera
            // centre also shifts right so the marker moves inward. The left edge works the same
            // way, using the mark box width as the limit.
            val outMargin = getDimen(R.dimen.station_tool_out_margin)
            val markerPoint = map.projection.toScreenLocation(marker.position)
            val focusPoint = map.projection.toScreenLocation(map.cameraPosition.target)
            var changeMapCenter = false
            var newMapCenterX = focusPoint.x
            var newMapCenterY = focusPoint.y

            val balloonWidth = getDimen(R.dimen.station_popup_width)
            val triangleWidth = getDimen(R.dimen.station_popup_triangle_width)
            val balloonHeight =
                getDimen(R.dimen.station_popup_height) + getDimen(R.dimen.station_popup_triangle_height)
            val markBoxWidth = getDimen(R.dimen.station_popup_mark_box_width)
            val windowWidth = resources.displayMetrics.widthPixels
            val rect = getDimen(R.dimen.station_popup_corner_round_size)
            // Station markers are anchored at their centre, which is why the vertical offset below
            // uses only half their height.
            val markerHeight = getDimen(R.dimen.station_on_map_size)

            if (markerPoint.x - balloonWidth / 2 > outMargin) {
                if (markerPoint.x + balloonWidth / 2 < windowWidth - outMargin) {
                    balloon!!.x = (markerPoint.x - balloonWidth / 2).toFloat()
                    triangle.x = (balloonWidth / 2 - triangleWidth / 2).toFloat()
                } else if (markerPoint.x < windowWidth - triangleWidth / 2 - outMargin - rect) {
                    balloon!!.x = (windowWidth - outMargin - balloonWidth).toFloat()
                    triangle.x =
                        (markerPoint.x - (windowWidth - balloonWidth - outMargin) - triangleWidth / 2).toFloat()
                } else {
                    // Same example with the marker at x 1050: the padding is 20 + 10 + 20 - 30 =
                    // 20, the camera centre moves 20 px right, and the triangle is fixed at 600 -
                    // 40 - 10 = 550, next to the rounded corner.
                    val focusPointPadding =
                        outMargin + rect + triangleWidth / 2 - (windowWidth - markerPoint.x)
                    newMapCenterX = focusPoint.x + focusPointPadding
                    changeMapCenter = true
                    balloon!!.x = (windowWidth - outMargin - balloonWidth).toFloat()
                    triangle.x = (balloonWidth - triangleWidth - rect).toFloat()
                }
            } else if (markerPoint.x > markBoxWidth + outMargin + triangleWidth / 2) {
                balloon!!.x = outMargin.toFloat()
                triangle.x = (markerPoint.x - outMargin - triangleWidth / 2).toFloat()
            } else {
                val focusPointPadding =
                    markBoxWidth + outMargin + triangleWidth / 2 - markerPoint.x
                // Moving the camera centre left by the padding moves the marker right on screen,
                // toward where the pointer is placed at markBoxWidth.
                newMapCenterX = focusPoint.x - focusPointPadding
                changeMapCenter = true
                balloon!!.x = outMargin.toFloat()
                triangle.x = markBoxWidth.toFloat()
            }
            // The balloon goes above the marker when there is room for its height plus the marker.
            // Otherwise it is pinned to the top margin and the camera centre moves up by the
            // shortfall, so the marker slides down beneath it. Example: height 250, marker 40,
            // marker y 200 gives a shortfall of 90 px.
            if (markerPoint.y > balloonHeight + markerHeight) {
                balloon!!.y =
                    (markerPoint.y - (balloonHeight + markerHeight / 2)).toFloat()
            } else {
                val focusPointPadding =
                    balloonHeight + markerHeight - markerPoint.y
                newMapCenterY = focusPoint.y - focusPointPadding
                changeMapCenter = true
                balloon!!.y = outMargin.toFloat()
            }

            // The balloon's x and y already assume the shifted camera. When the camera moves,
            // onCameraIdle clears animatingBalloon; when it does not, the 300 ms post clears it.
            if (changeMapCenter) {
                val focus = Point(newMapCenterX, newMapCenterY)
                val center = map.projection.fromScreenLocation(focus)
                map.animateCamera(CameraUpdateFactory.newLatLng(center))
            } else {
                balloon!!.postDelayed({ animatingBalloon = false }, 300)
            }

            // Fades the balloon in from the transparent start set at inflation.
            balloon!!.animate().alpha(1.0f)
        } else {
            // Place balloon layout follows the station case with three differences: the right edge
            // is limited by markBoxWidth and the left by the corner size, the marker height is the
            // place icon's, and the top-edge shift also adds outMargin.
            val outMargin = getDimen(R.dimen.station_tool_out_margin)
            val markerPoint = map.projection.toScreenLocation(marker.position)
            val focusPoint = map.projection.toScreenLocation(map.cameraPosition.target)
            var changeMapCenter = false
            var newMapCenterX = focusPoint.x
            var newMapCenterY = focusPoint.y

            val balloonWidth = getDimen(R.dimen.station_popup_width)
            val triangleWidth = getDimen(R.dimen.station_popup_triangle_width)
            val balloonHeight =
                getDimen(R.dimen.station_popup_height) + getDimen(R.dimen.station_popup_triangle_height)
            val markBoxWidth = getDimen(R.dimen.station_popup_mark_box_width)
            val windowWidth = resources.displayMetrics.widthPixels
            val rect = getDimen(R.dimen.station_popup_corner_round_size)
            // Place markers keep the default anchor at the bottom centre of the icon, so the
            // balloon is lifted by the full icon height instead of half.
            val markerHeight = getDimen(R.dimen.me_on_map_height)

            if (markerPoint.x - balloonWidth / 2 > outMargin) {
                if (markerPoint.x + balloonWidth / 2 < windowWidth - outMargin) {
                    balloon!!.x = (markerPoint.x - balloonWidth / 2).toFloat()
                    triangle.x = (balloonWidth / 2 - triangleWidth / 2).toFloat()
                } else if (markerPoint.x < windowWidth - triangleWidth / 2 - outMargin - markBoxWidth) {
                    balloon!!.x = (windowWidth - outMargin - balloonWidth).toFloat()
                    triangle.x =
                        (markerPoint.x - (windowWidth - balloonWidth - outMargin) - triangleWidth / 2).toFloat()
                } else {
                    val focusPointPadding =
                        outMargin + markBoxWidth + triangleWidth / 2 - (windowWidth - markerPoint.x)
                    newMapCenterX = focusPoint.x + focusPointPadding
                    changeMapCenter = true
                    balloon!!.x = (windowWidth - outMargin - balloonWidth).toFloat()
                    triangle.x = (balloonWidth - triangleWidth - markBoxWidth).toFloat()
                }
            } else if (markerPoint.x > outMargin + rect + triangleWidth / 2) {
                balloon!!.x = outMargin.toFloat()
                triangle.x = (markerPoint.x - outMargin - triangleWidth / 2).toFloat()
            } else {
                val focusPointPadding =
                    outMargin + rect + triangleWidth / 2 - markerPoint.x
                newMapCenterX = focusPoint.x - focusPointPadding
                changeMapCenter = true
                balloon!!.x = outMargin.toFloat()
                triangle.x = rect.toFloat()
            }
            if (markerPoint.y > balloonHeight + markerHeight) {
                balloon!!.y = (markerPoint.y - (balloonHeight + markerHeight)).toFloat()
            } else {
                // Example: height 250, icon 40, margin 20 and a marker at y 200 move the camera
                // centre up by 110 px, leaving the balloon at the top margin.
                val focusPointPadding =
                    outMargin + balloonHeight + markerHeight - markerPoint.y
                newMapCenterY = focusPoint.y - focusPointPadding
                changeMapCenter = true
                balloon!!.y = outMargin.toFloat()
            }

            if (changeMapCenter) {
                val focus = Point(newMapCenterX, newMapCenterY)
                val center = map.projection.fromScreenLocation(focus)
                map.animateCamera(CameraUpdateFactory.newLatLng(center))
            } else {
                balloon!!.postDelayed({ animatingBalloon = false }, 300)
            }

            balloon!!.animate().alpha(1.0f)
        }
    }

    private fun removeBalloon() {
        // While a balloon is being placed or already fading, a removal request is dropped rather
        // than queued.
        if (animatingBalloon) {
            return
        }
        balloon?.let {
            animatingBalloon = true
            it.animate().alpha(0.0f)
            // The delayed block acts only if the faded view is still the current balloon.
            it.postDelayed({
                // If another balloon replaced this one during the 300 ms fade, nothing is cleared
                // here, and the newer balloon's own setup controls animatingBalloon.
                if (balloon === it) {
                    animatingBalloon = false
                    selectedMarker = null
                    contentFrame.removeView(it)
                    balloon = null
                }
            }, 300)
        }
    }

    /**
     * Starts editing the selected saved place: hides its marker and centres the camera on it so
     * the fixed target marks its current spot, switches the title and rolls up the cancel bar. The
     * user then moves the map and presses done, which opens CreateCustomPlaceDialog with this
     * marker's tag.
     */
    fun editMyPlace() {
        if (selectedMarker != null) {
            editPlaceMarker = selectedMarker
            selectedMarker!!.isVisible = false
            map.animateCamera(CameraUpdateFactory.newLatLng(editPlaceMarker!!.position))
            title.setText(R.string.edit_custom_place)
            cancelEditPlace.parent.let {
                (it as View).visibility = View.VISIBLE
            }
            cancelEditPlace.parent.let {
                (it as View).startAnimation(
                    AnimationUtils.loadAnimation(
                        this,
                        R.anim.rolling_up
                    )
                )
            }
        }
    }

    /**
     * Applies an edit result that carries the keys "new lat", "new lon", "new name" and "new
     * address" to the edited marker, then shows it again. It does nothing unless an edit is in
     * progress, and a marker missing from places only has its visibility restored.
     */
    fun editedMyPlace(item: HashMap<Any, Any>) {
        if (editPlaceMarker == null) {
            return
        }
        for (marker in places) {
            if (marker == editPlaceMarker) {
                marker.position = LatLng(
                    MapUtil.getdouble(item, "new lat"),
                    MapUtil.getdouble(item, "new lon")
                )
                marker.title = MapUtil.getString(item, "new name")
                marker.snippet = MapUtil.getString(item, "new address")
                break
            }
        }
        editPlaceMarker!!.isVisible = true
        // The title and cancel bar are reset only when the bar is still visible, so the roll-down
        // animation does not replay on a bar that is already hidden.
        if (cancelEditPlace.parent.let {
                (it as View).visibility
            } == View.VISIBLE
        ) {
            title.setText(R.string.custom_place)
            cancelEditPlace.parent.let {
                (it as View).visibility = View.GONE
            }
            cancelEditPlace.parent.let {
                (it as View).startAnimation(
                    AnimationUtils.loadAnimation(
                        this,
                        R.anim.rolling_down
                    )
                )
            }
        }
        editPlaceMarker = null
    }
//endregion

    fun deleteMyPlace(customPlacePopupOptionDialog: CustomPlacePopupOptionDialog) {
        // After confirmation, removes the selected place from the "myPlaces" store, dismisses the
        // option dialog and removes the marker from both the list and the map. selectedMarker is
        // read when OK is pressed, not when the alert opens.
        if (selectedMarker != null) {
            DialogManager.showAlertDialogWithOkCancelButton(
                this,
                getString(R.string.delete_caution),
                { _, _ ->
                    PlacesStore.getInstance(this, "myPlaces")
                        .remove(selectedMarker!!.tag as HashMap<Any, Any>)
                    customPlacePopupOptionDialog.dismiss()
                    places.remove(selectedMarker!!)
                    selectedMarker!!.remove()
                    selectedMarker = null
                    // selectedMarker is already null here; the balloon still fades out unless an
                    // animation is running, in which case removeBalloon returns and the balloon
                    // stays.
                    removeBalloon()
                },
                null
            )
        }
    }

    /**
     * Same flow as deleteMyPlace, but removes the row from the "places" store used for searched
     * places.
     */
    fun deletePlace(placePopupOptionDialog: PlacePopupOptionDialog) {
        if (selectedMarker != null) {
            DialogManager.showAlertDialogWithOkCancelButton(
                this,
                getString(R.string.delete_caution),
                { _, _ ->
                    PlacesStore.getInstance(this, "places")
                        .remove(selectedMarker!!.tag as HashMap<Any, Any>)
                    placePopupOptionDialog.dismiss()
                    places.remove(selectedMarker!!)
                    selectedMarker!!.remove()
                    selectedMarker = null
                    removeBalloon()
                },
                null
            )
        }
    }

    //   region OnClickListener
    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> {
                finish()
                setCloseActivityBackAnimation()
            }

            // Toggles between the title and the search field; on opening, focus and the keyboard
            // are requested through UiThreadManager after the field has been made visible.
            R.id.search_button -> {
                if (searchEditText.visibility == View.VISIBLE) {
                    searchEditText.visibility = View.GONE
                    searchBtn.visibility = View.VISIBLE
                    title.visibility = View.VISIBLE
                } else {
                    searchEditText.visibility = View.VISIBLE
                    searchBtn.visibility = View.GONE
                    title.visibility = View.GONE

                    UiThreadManager.runOnUiThread {
                        searchEditText.requestFocus()
                        showKeyboard(searchEditText)
                    }
                }
            }

            // Ends an edit without saving: the hidden marker reappears where it was and the header
            // returns to the custom place title.
            R.id.edit_cancel -> {
                if (editPlaceMarker != null) {
                    editPlaceMarker!!.isVisible = true
                    editPlaceMarker = null
                    title.setText(R.string.custom_place)
                    cancelEditPlace.parent.let {
                        (it as View).visibility = View.GONE
                    }
                    cancelEditPlace.parent.let {
                        (it as View).startAnimation(
                            AnimationUtils.loadAnimation(
                                this,
                                R.anim.rolling_down
                            )
                        )
                    }
                }
            }

            R.id.show_line -> {
                // The first time this is switched on, lines are built from the database. Later
                // toggles only change visibility. processStops is set on the first load, so a
                // quick second toggle does not load them again.
                v.isSelected = !v.isSelected
                // The first activation runs the distinct shape id query on the calling thread,
                // then loads each shape's points in its own pool task.
                if (v.isSelected) {
                    if (processStops == null) {
                        val activity = this
                        val items = ArrayList<HashMap<Any, Any>>()
                        val query =
                            "select shape_id from trips where length(trim(shape_id)) > 0 group by shape_id"
                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, items)

                        for (item in items) {
                            ThreadPoolManager.run {
                                val shapeId = MapUtil.getString(item, "shape_id")
                                val line = ArrayList<HashMap<Any, Any>>()
                                val query =
                                    "select * from shapes where shape_id = '" + shapeId + "' order by shape_pt_sequence asc"
                                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, line)
                                val latLngCollection = ArrayList<LatLng>()
                                for (subItem in line) {
                                    val latlng = LatLng(
                                        MapUtil.getdouble(subItem, "shape_pt_lat"),
                                        MapUtil.getdouble(subItem, "shape_pt_lon")
                                    )
                                    // Repeated coordinates are dropped while the first occurrence
                                    // keeps its place, so the line never doubles back over a point
                                    // already added.
                                    if (!latLngCollection.contains(latlng)) {
                                        latLngCollection.add(latlng)
                                    }
                                }

                                val routePath = PolylineOptions()
                                routePath.addAll(latLngCollection)
                                // the route part of the shape id decides the line colour
                                val routeNum = if (shapeId.contains(".")) {
                                    // Example: a shape id "X.Y" gives the colour key "X", and
                                    // "ABCDEF" with no dot gives "ABC"; a key missing from
                                    // LineUtil.lineColor draws the line in black.
                                    shapeId.indexOf(".")
                                } else {
                                    3
                                }
                                val shape = shapeId.substring(0, routeNum)
                                if (LineUtil.lineColor.get(shape) != null) {
                                    routePath.color(Color.parseColor(LineUtil.lineColor.get(shape)))
                                } else {
                                    routePath.color(Color.BLACK)
                                }
                                routePath.width(20f)
                                routePath.visible(v.isSelected)
                                UiThreadManager.runOnUiThread {
                                    // Reading the selection again on the UI thread means lines
                                    // built after the user switched show_line off are added
                                    // hidden.
                                    routePath.visible(v.isSelected)
                                    lines.add(activity.map.addPolyline(routePath))
                                }
                            }
                        }

                        // Loads parent stations (location_type 1, is_alive 1), each row tagged
                        // with the type 'stop', and passes every row to LineUtil.addAllRouteId
                        // before it becomes a marker tag, the tag whose "stations" list setBalloon
                        // later reads.
                        processStops = Runnable {
                            val stops = ArrayList<HashMap<Any, Any>>()
                            DatabaseUtil.getInstance().query(
                                GrounzNewYork.NEWYORK_DB,
                                "select *, 'stop' as type from stops where location_type = 1 and is_alive = 1",
                                stops
                            )

                            if (!stops.isEmpty()) {
                                val bitmap = SVGUtil.getBitmapFromSVG(
                                    applicationContext,
                                    R.raw.station_on_map,
                                    getDimen(R.dimen.station_on_map_size)
                                )
                                for (item in stops) {
                                    LineUtil.addAllRouteId(item)

                                    val station = MarkerOptions()
                                    // Centre anchoring matches the half-height offset used when a
                                    // station balloon is placed.
                                    station.anchor(0.5f, 0.5f)
                                    station.draggable(false)
                                    station.icon(getIcon(bitmap))
                                    station.position(
                                        LatLng(
                                            MapUtil.getdouble(item, "stop_lat"),
                                            MapUtil.getdouble(item, "stop_lon")
                                        )
                                    )
                                    station.title(MapUtil.getString(item, "stop_name"))
                                    station.snippet(MapUtil.getString(item, "cross_streets"))

                                    // Each marker is created visible whatever the zoom;
                                    // onCameraMove applies the zoom 13 rule on the next camera
                                    // move.
                                    UiThreadManager.runOnUiThread {
                                        val marker =
                                            map.addMarker(station) as Marker
                                        marker.tag = item
                                        stations!!.add(marker)
                                    }
                                }
                            }

                        }
                        ThreadPoolManager.run(processStops)
                    } else {
                        // Turning lines back on shows stations only above zoom 13, a strict test,
                        // while onCameraMove also shows them at exactly 13; lines always reappear.
                        if (map.cameraPosition.zoom > 13) {
                            for (station in stations!!) {
                                station.isVisible = true
                            }
                        }
                        for (line in lines) {
                            line.isVisible = true
                        }
                    }
                } else {
                    for (station in stations!!) {
                        station.isVisible = false
                    }
                    for (line in lines) {
                        line.isVisible = false
                    }
                }
            }

            // Animates back to the known location at zoom 16, and does nothing when there is none.
            R.id.my_location_button -> {
                if (location != null) {
                    map.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                location!!.latitude,
                                location!!.longitude
                            ), 16f
                        )
                    )
                }
            }

            // The blurred snapshot is requested first; CreateCustomPlaceDialog then opens with the
            // edited marker's row, or empty for a new place at the crosshair.
            R.id.done_button -> {
                showDialog()
                if (editPlaceMarker != null) {
                    CreateCustomPlaceDialog.newInstance(editPlaceMarker!!.tag as HashMap<Any, Any>)
                        .show(
                            supportFragmentManager,
                            CreateCustomPlaceDialog.TAG
                        )
                } else {
                    CreateCustomPlaceDialog.newInstance().show(
                        supportFragmentManager,
                        CreateCustomPlaceDialog.TAG
                    )
                }
            }

        }
    }
    //endregion

    //region overlap blur
    fun showDialog() {
        // Captures the map asynchronously, puts the bitmap behind the crosshair view and then
        // calls setBlurAlpha with the root id and 1f, so the blur starts only once the snapshot is
        // ready.
        map.snapshot(object : GoogleMap.SnapshotReadyCallback {

            override fun onSnapshotReady(bitmap: Bitmap?) {
                // setBackground exists from API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<View>(R.id.TARGET_COORDINATE).background = BitmapDrawable(
                        resources,
                        bitmap
                    )
                } else {
                    findViewById<View>(R.id.TARGET_COORDINATE).setBackgroundDrawable(
                        BitmapDrawable(
                            resources, bitmap
                        )
                    )
                }

                setBlurAlpha(blurrer, R.id.root, 1f)
            }
        })
    }

    /**
     * Undoes showDialog: hides the keyboard, clears the blur image and removes the snapshot
     * background from the crosshair view.
     */
    fun dismissDialog() {
        hideKeyboard(searchEditText.windowToken)

        clearBlurImage(blurrer)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<View>(R.id.TARGET_COORDINATE).background = null
        } else {
            findViewById<View>(R.id.TARGET_COORDINATE).setBackgroundDrawable(null)
        }
    }

    /**
     * Great-circle distance in metres from the user's location to the item's coordinates; returns
     * 0.0 when no location is known.
     */
    override fun distanceToMe(item: HashMap<Any, Any>): Double {
        if (location != null) {
            val fromPosition = LatLng(location!!.latitude, location!!.longitude)
            val toPosition = LocationUtil.getLatLng(item)

            return SphericalUtil.computeDistanceBetween(fromPosition, toPosition)
        }

        return 0.0
    }

    override fun distance(item: HashMap<Any, Any>): String {
        return ""
    }

    /**
     * Distance in metres from the camera centre to the item. The array has three slots because
     * distanceBetween can also write bearings into indices 1 and 2; only index 0 is returned.
     */
    override fun distanceToVisibleLocal(item: HashMap<Any, Any>): Float {
        val results = FloatArray(3)
        val toPosition = LocationUtil.getLatLng(item)
        Location.distanceBetween(
            map.cameraPosition.target.latitude,
            map.cameraPosition.target.longitude,
            toPosition.latitude,
            toPosition.longitude,
            results
        )
        return results[0]
    }

    override fun delete(item: HashMap<Any, Any>, position: Int) {}

    override fun refresh() {}
    //endregion

    private fun setTypeInIntent(name: String) {
        selectedMarker?.let {
            val item = it.tag as HashMap<Any, Any>
            IdLog.d(TAG, "" + item)


            val intent = Intent()
            intent.action = "route"
            intent.putExtra("name", name)
            if (item.containsKey("address")) {
                PlacesStore.getInstance(this, "places").put(item)

                // is my place?
                val placeId = MapUtil.getString(item, "place_id")
                if (StringUtil.isValidString(placeId)) {
                    intent.putExtra("type", "place")
                } else {
                    intent.putExtra("type", "myPlace")
                }
            } else {
                StationsStore.getInstance(this).put(item)
                intent.putExtra("type", "stop")
            }
            intent.putExtra("item", item as Serializable)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    //region CustomPlaceActivity.OnStationDetailListener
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
     * Opens StationDetailActivity for the selected station, passing its row as a one-item list
     * under "items".
     */
    override fun ViewStationDetail() {
        selectedMarker?.let {
            val items = ArrayList<HashMap<Any, Any>>()
            items.add(it.tag as HashMap<Any, Any>)
            val intent = Intent(this, StationDetailActivity::class.java)
            intent.putExtra("items", items as Serializable)
            startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
        }
    }

    /**
     * Sets a "subway_map" result holding the selected row but does not finish, so the result is
     * delivered whenever the activity later closes; a selection must exist or the !! throws.
     */
    override fun ShowOnMap() {
        val items = ArrayList<HashMap<Any, Any>>()
        items.add(selectedMarker!!.tag as HashMap<Any, Any>)
        val intent = Intent()
        intent.action = "subway_map"
        intent.putExtra("items", items as Serializable)
        setResult(RESULT_OK, intent)
    }

    override fun addVia(): Boolean {
        return false
    }
    //endregion

    fun addNewMyPlace(item: HashMap<Any, Any>) {
        val bitmap = SVGUtil.getBitmapFromSVG(
            applicationContext, R.raw.myplace_on_map, getDimen(
                R.dimen.me_on_map_width
            ), getDimen(R.dimen.me_on_map_height)
        )

        val myPlaceMarker = MarkerOptions()
        myPlaceMarker.draggable(false)
        myPlaceMarker.icon(getIcon(bitmap))
        myPlaceMarker.position(
            LatLng(
                MapUtil.getdouble(item, "lat"),
                MapUtil.getdouble(item, "lon")
            )
        )
        myPlaceMarker.title(MapUtil.getString(item, "name"))
        myPlaceMarker.snippet(MapUtil.getString(item, "address"))

        val marker = map.addMarker(myPlaceMarker)
        marker.tag = item
        places.add(marker)
        setBalloon(marker)
    }

    private fun searchPlaces(searchTxt: String) {
        PlaceSearchUtil.search(
            searchTxt,
            object : ConnectionUtil.ReturnResultListListener {
                // A successful search replaces the adapter's list and shows it; resultData must
                // not be null, because the !! throws on null.
                override fun result(resultData: ArrayList<HashMap<Any, Any>>?) {
                    adapter.items = resultData!!
                    adapter.notifyDataSetChanged()
                    recyclerView.visibility = View.VISIBLE
                }

                // A failed search empties the list but leaves its visibility unchanged.
                override fun fail() {
                    adapter.items.clear()
                    adapter.notifyDataSetChanged()
                }
            })
    }

    /**
     * Turns a chosen search result into a place marker tagged with the result row; the row's
     * place_id later selects the searched place dialog. The camera moves to the marker, and the
     * place is passed to NearbyPlaceService with a listener that ignores both outcomes.
     */
    override fun click(item: HashMap<Any, Any>, position: Int) {
        recyclerView.visibility = View.GONE

        val position = LatLng(
            MapUtil.getdouble(item, "lat"),
            MapUtil.getdouble(item, "lon")
        )

        val placesMarker = MarkerOptions()
        placesMarker.draggable(false)
        placesMarker.icon(
            getIcon(
                SVGUtil.getBitmapFromSVG(
                    applicationContext, R.raw.place_on_map, getDimen(
                        R.dimen.me_on_map_width
                    ), getDimen(R.dimen.me_on_map_height)
                )
            )
        )
        placesMarker.position(position)
        placesMarker.title(MapUtil.getString(item, "name"))
        placesMarker.snippet(MapUtil.getString(item, "address"))

        val marker = map.addMarker(placesMarker) as Marker
        marker.tag = item
        places.add(marker)

        map.animateCamera(CameraUpdateFactory.newLatLng(position))

        val lang = MapUtil.getString(item, "lang")
        val name = MapUtil.getString(item, "name")
        val sub = MapUtil.getString(item, "address")
        val lat = MapUtil.getdouble(item, "lat")
        val lon = MapUtil.getdouble(item, "lon")
        val placeId = MapUtil.getString(item, "place_id")

        NearbyPlaceService.add(
            this,
            lang,
            name,
            sub,
            lat,
            lon,
            placeId,
            object : ConnectionUtil.OnServiceListener {
                override fun success(resultData: HashMap<Any, Any>?) {
                }

                override fun fail() {
                }
            }
        )
    }

    companion object {
        val TAG: String = CustomPlaceActivity.javaClass.simpleName
    }
}
