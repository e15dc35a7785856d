/*
 * Shows one or more subway stops, received as the "items" intent extra, on a Google map with a pin
 * per stop, the user's position and the route lines passing through them. The top bar shows the
 * first stop's name, and a row of small route images lists the routes. Marker icons are built
 * inside the getMapAsync callback, and they must exist before the person and station pins are
 * added there. Station pins and polylines are built on ThreadPoolManager but added to the map
 * through UiThreadManager. Marker and map clicks swap pin icons between the pin1 and pin2 variants
 * and rebuild the route row.
 */
package com.wellaza.grounznewyork.map

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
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
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class MapActivity : GrounzActivity() {
	companion object {
		val TAG = MapActivity::class.java.simpleName
	}

	/**
	 * Assigned only inside the getMapAsync callback, so any use before then throws; the title
	 * click listener checks isInitialized for that reason.
	 */
	private lateinit var map: GoogleMap

	/**
	 * Pin1 is the normal icon and pin2 the selected one. All four stay null until the map callback
	 * builds them, and getIcon also leaves null on failure.
	 */
	private var mapPersonPin1: BitmapDescriptor? = null
	private var mapPersonPin2: BitmapDescriptor? = null
	private var mapStationPin1: BitmapDescriptor? = null
	private var mapStationPin2: BitmapDescriptor? = null

	private var personPin: Marker? = null

	/**
	 * Each entry is a stop map read through the keys stop_name, cross_streets, stop_lat, stop_lon,
	 * stop_id and stations.
	 */
	private var items = ArrayList<HashMap<Any, Any>>()

	/**
	 * Both lists are appended on the UI thread by addPolylines and addStationPin, so they can
	 * still be growing when the click and camera listeners read them.
	 */
	private val polylines = ArrayList<Polyline>()
	private val stationPins = ArrayList<Marker>()

	/**
	 * Set once in the map callback from the corners of all stops.
	 */
	lateinit var bounds: LatLngBounds

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(com.wellaza.grounznewyork.R.layout.activity_map)

		// 전달 받은 지하철 리스트
		items = intent.getSerializableExtra("items") as ArrayList<HashMap<Any, Any>>
		// The first stop supplies the title; an empty list makes this index throw.
		val item = items[0]

		// top bar
		topFragment = supportFragmentManager.findFragmentById(com.wellaza.grounznewyork.R.id.top_bar) as GrounzTopFragment?
		topFragment?.let {
			it.setCloseButton()
			it.setTitle(item["stop_name"]!!.toString())
			val crossStreets = if(item.containsKey("cross_streets")) {
				item["cross_streets"]!!.toString()
			} else {
				""
			}
			it.setSubTitle(crossStreets)
			it.requireView().findViewById<FadeOutImageButton>(R.id.RIGHT_BUTTON)
					.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext,
							R.raw.show_line,
							GrounzTopFragment.ReleaseStyle(),
							GrounzTopFragment.PressedStyle(),
							it.getDimen(R.dimen.icon_size_in_top_bar)))
			// Toggles the selected state and applies it to the lines already drawn; addPolylines
			// reads the same flag for lines added later.
			it.requireView().findViewById<FadeOutImageButton>(R.id.RIGHT_BUTTON).setOnClickListener { v ->
				v.isSelected = !v.isSelected
				polylines.forEach { polyline ->
					polyline.isVisible = v.isSelected
				}
			}
			it.requireView().findViewById<LinearLayout>(R.id.TitleView).setOnClickListener { _ ->
				if (::map.isInitialized && ::bounds.isInitialized) {
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, it.getDimen(com.wellaza.grounznewyork.R.dimen.map_person_pin_width)))
				}
			}
		}

		// Runs before the map is ready because it only needs items and the LineMarks view.
		setDefaultLines()

		val mapFragment = supportFragmentManager.findFragmentById(com.wellaza.grounznewyork.R.id.map_view) as SupportMapFragment
		mapFragment.getMapAsync { googleMap ->
			this@MapActivity.map = googleMap

			// 지도 아이콘 생성
			val personPinWidth = getDimen(com.wellaza.grounznewyork.R.dimen.map_person_pin_width)
			val personPinHeight = getDimen(com.wellaza.grounznewyork.R.dimen.map_person_pin_height)
			// Station pins are rendered with the person pin's width and height too.
			mapPersonPin1 = getIcon(SVGUtil.getBitmapFromSVG(applicationContext, com.wellaza.grounznewyork.R.raw.map_person_pin1, personPinWidth, personPinHeight))
			mapPersonPin2 = getIcon(SVGUtil.getBitmapFromSVG(applicationContext, com.wellaza.grounznewyork.R.raw.map_person_pin2, personPinWidth, personPinHeight))
			mapStationPin1 = getIcon(SVGUtil.getBitmapFromSVG(applicationContext, com.wellaza.grounznewyork.R.raw.map_station_pin1, personPinWidth, personPinHeight))
			mapStationPin2 = getIcon(SVGUtil.getBitmapFromSVG(applicationContext, com.wellaza.grounznewyork.R.raw.map_station_pin2, personPinWidth, personPinHeight))

			map.isBuildingsEnabled = false

			// My Location, 내 위치 표시
			setMyLocation()
			// Both calls return at once and their markers and lines appear later.
			addStationPin()
			addPolylines()

			// Returning false lets the map's default marker handling run after the icons are
			// swapped.
			map.setOnMarkerClickListener { marker ->
				if (personPin != null && personPin == marker) {
					// 클릭된 마커이면 pin1을 pin2로 해준다
					marker.setIcon(this@MapActivity.mapPersonPin2)
					stationPins.forEach { stationPin ->
						stationPin.setIcon(this@MapActivity.mapStationPin1)
					}
				} else {
					personPin?.setIcon(this@MapActivity.mapPersonPin1)
					stationPins.forEach { stationPin ->
						if (stationPin == marker) {
							stationPin.setIcon(this@MapActivity.mapStationPin2)
						} else {
							stationPin.setIcon(this@MapActivity.mapStationPin1)
						}
						// The station snippet carries the stop_id set in addStationPin.
						val stop_id = marker.snippet
						setSelectedLines(stop_id)
					}
				}
				false
			}

			// Returning null from both methods makes the map fall back to its default info window,
			// which shows the marker snippet.
			map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
				override fun getInfoWindow(marker: Marker): View? {
					return null
				}

				override fun getInfoContents(marker: Marker): View? {
					return null
				}

			})

			// Tapping empty map resets every pin to its normal icon and restores the full route
			// row.
			map.setOnMapClickListener { latLng ->
				personPin?.setIcon(mapPersonPin1)
				stationPins.forEach { marker ->
					marker.setIcon(mapStationPin1)
				}
				setDefaultLines()
			}


			// 지도 확대 레벨에 따라 노선의 두께를 변경
			map.setOnCameraMoveListener {
				// Maps zoom to line width with the first matching bound. For example, zoom 15.5
				// fails 15 but passes 16, giving 20f, and zoom 10 gives 1f.
				val lastLevel = map.cameraPosition.zoom
				when {
					lastLevel <= 10 -> changeLineWidth(1f)
					lastLevel <= 15 -> changeLineWidth(10f)
					lastLevel <= 16 -> changeLineWidth(20f)
					lastLevel <= 17 -> changeLineWidth(30f)
					lastLevel <= 18 -> changeLineWidth(40f)
					lastLevel <= 19 -> changeLineWidth(50f)
					lastLevel <= 20 -> changeLineWidth(60f)
					else -> changeLineWidth(70f)
				}
			}

			// The first stop seeds both corners, then each stop widens them. For example, stops at
			// (40.7, -74.0) and (40.8, -73.9) give southwest (40.7, -74.0) and northeast (40.8,
			// -73.9).
			var southwest: LatLng? = null
			var northeast: LatLng? = null
			items.forEach { item ->
				val lat = (item["stop_lat"] as Float).toDouble()
				val lon = (item["stop_lon"] as Float).toDouble()

				if (southwest == null) {
					southwest = LatLng(lat, lon)
				}
				if (northeast == null) {
					northeast = LatLng(lat, lon)
				}
				southwest = LatLng(min(southwest!!.latitude, lat), min(southwest!!.longitude, lon))
				northeast = LatLng(max(northeast!!.latitude, lat), max(northeast!!.longitude, lon))
			}


			if (southwest != null) {
				bounds = LatLngBounds(southwest!!, northeast!!)
				// The padding is the pin width in pixels, so edge pins are not cut off.
				UiThreadManager.runOnUiThread {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, resources.getDimensionPixelSize(com.wellaza.grounznewyork.R.dimen.map_person_pin_width)))
				}
			}
		}
	}

	// My Location, 내 위치 표시
	fun setMyLocation() {
		// A null shared location means no person pin. A later call moves the existing pin instead
		// of adding a second one.
		if (MainActivity.myLocation != null) {
			if (personPin == null) {
				addPersonPin(MainActivity.myLocation!!)
			} else {
				personPin!!.position = LatLng(MainActivity.myLocation!!.latitude, MainActivity.myLocation!!.longitude)
			}
		}
	}

	/**
	 * Clears the route row and adds one image per station entry of every stop, skipping entries
	 * whose direction_id is 0; entries without direction_id are always shown.
	 */
	private fun setDefaultLines() {
		val line_marks = findViewById<LinearLayout>(com.wellaza.grounznewyork.R.id.LineMarks)
		if (line_marks != null) {
			if (line_marks.childCount > 0) {
				line_marks.removeAllViews()
			}
			items.forEach {
				val stationList = (it["stations"] as ArrayList<HashMap<Any, Any>>)
				stationList.forEach {
					if (it.containsKey("direction_id")) {
						val direction = it["direction_id"] as Int
						if (direction == 0) {
							// This return only skips the current entry, like continue.
							return@forEach
						}
					}
					val route_id = it["route_id"]!!.toString()
					val iv = ImageView(this)
					// Route ids are lowercased with Locale.US to match the image map's keys.
					iv.setImageBitmap(LineUtil.smallLineImage[route_id.lowercase(Locale.US)])
					iv.setPadding(4, 0, 4, 0)
					line_marks.addView(iv)
				}
			}
		}
	}

	private fun addPersonPin(location: Location) {
		IdLog.d(TAG, "My location : ${location.latitude}, ${location.longitude}")
		val markerOptions = MarkerOptions()
		// The anchor puts the location 85% down the icon, near its tip.
		markerOptions.icon(this.mapPersonPin1).anchor(0.5f, 0.85f)
				.position(LatLng(location.latitude, location.longitude)).draggable(false)
				.snippet(getString(com.wellaza.grounznewyork.R.string.its_you))
		personPin = map.addMarker(markerOptions)
	}

	private fun addStationPin() {
		// Each marker is added on the UI thread; mapStationPin1 is read when the options are
		// built, so it must already be set.
		ThreadPoolManager.run {
			items.forEach { item ->
				// 대합실의 위치를 지정
				val lat: Float = item["stop_lat"] as Float
				val lon: Float = item["stop_lon"] as Float
				IdLog.d(TAG, "${item["stop_id"]} station location : $lat, $lon")
				val markerOptions = MarkerOptions()
				markerOptions.apply {
					icon(mapStationPin1)
							.anchor(0.5f, 0.85f)
							.position(LatLng(lat.toDouble(), lon.toDouble()))
							.draggable(false)
							.snippet(item["stop_id"]!!.toString())
				}
				UiThreadManager.runOnUiThread {
					stationPins.add(map.addMarker(markerOptions))
				}
			}
		}
	}

	private fun addPolylines() {
		ThreadPoolManager.run {
			items.forEach {
				// Each stop_id is queried with "S" appended and with "N" appended, and group by
				// returns each shape once.
				val stop_id = it["stop_id"] as String
				// 작은따옴표는 SQL 문자열 안에서 이스케이프
				val sql = String.format("select shape_id from stop_times where stop_id = '%s' or stop_id = '%s' group by shape_id",
						stop_id.replace("'", "''") + "S",
						stop_id.replace("'", "''") + "N")
				val shapeIds = ArrayList<HashMap<Any, Any>>()
				DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, shapeIds)
				IdLog.d(TAG, "$sql : ${shapeIds.size}")
				shapeIds.forEach {
					val shape_id = it["shape_id"]!!.toString()
					val shapePoints = ArrayList<HashMap<Any, Any>>()
					// Points are ordered by shape_pt_sequence so the polyline follows the path.
					val pointsSql = String.format("select * from shapes where shape_id = '%s' order by shape_pt_sequence asc", shape_id.replace("'", "''"))
					DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, pointsSql, shapePoints)
					IdLog.d(TAG, "$pointsSql : ${shapePoints.size}")
					if (shapePoints.isEmpty()) {
						// A shape with no points is skipped and draws no line.
						return@forEach
					}
					val polylineOptions = PolylineOptions()
					shapePoints.forEach {
						val ptLat = (it["shape_pt_lat"] as Float).toDouble()
						val ptLon = (it["shape_pt_lon"] as Float).toDouble()
						polylineOptions.add(LatLng(ptLat, ptLon))
					}
					// The route prefix of shape_id is the text before the first '.', or else its
					// first three characters. "A..N43R" gives "A". A line LineUtil.lineColor has no
					// color for is not drawn.
					val index = if (shape_id.contains(".")) shape_id.indexOf(".") else 3
					polylineOptions.color(Color.parseColor(LineUtil.lineColor[shape_id.substring(0, index)] ?: return@forEach))
					// Starting width, replaced by changeLineWidth on the next camera move.
					polylineOptions.width(30f)
					// New lines start with the same visibility as the toggle button. Its click
					// listener updates the lines already added.
					polylineOptions.visible(findViewById<FadeOutImageButton>(R.id.RIGHT_BUTTON).isSelected)
					UiThreadManager.runOnUiThread {
						polylines.add(map.addPolyline(polylineOptions))
					}
				}
			}
		}
	}

	/**
	 * Runs only when more than one stop is shown. It rebuilds the row from the first stop matching
	 * stop_id and skips entries whose direction_id is 1, the opposite of setDefaultLines. If no
	 * stop matches, the row is left empty.
	 */
	private fun setSelectedLines(stop_id: String) {
		if (items.size > 1) {
			val line_marks = findViewById<LinearLayout>(com.wellaza.grounznewyork.R.id.LineMarks)
			if (line_marks != null) {
				if (line_marks.childCount > 0) {
					line_marks.removeAllViews()
				}
				items.forEach {
					if (it["stop_id"] == stop_id) {
						val stationList = (it["stations"] as ArrayList<HashMap<Any, Any>>)
						stationList.forEach {
							if (it.containsKey("direction_id")) {
								val direction = it["direction_id"] as Int
								if (direction == 1) {
									return@forEach
								}
							}
							val route_id = it["route_id"]!!.toString()
							val iv = ImageView(this)
							iv.setImageBitmap(LineUtil.smallLineImage[route_id.lowercase(Locale.US)])
							iv.setPadding(4, 0, 4, 0)
							line_marks.addView(iv)
						}
						return
					}
				}
			}
		}
	}

	/**
	 * Converts the bitmap into a map icon; on an exception it prints the stack trace and returns
	 * null.
	 */
	private fun getIcon(image: Bitmap?): BitmapDescriptor? {
		try {
			return BitmapDescriptorFactory.fromBitmap(image)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
	}

	/**
	 * Widths below 1 are ignored. Lines added after this call keep 30f until the camera moves
	 * again.
	 */
	private fun changeLineWidth(width: Float) {
		if (width < 1) {
			return
		}
		val count = polylines.size
		if (count > 0) {
			(0 until count).forEach { i ->
				polylines[i].width = width
			}
		}
	}
}
