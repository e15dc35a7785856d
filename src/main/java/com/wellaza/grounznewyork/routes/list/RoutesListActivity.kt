/*
 * Shows the transit routes found between a saved origin, optional via point and destination, and
 * lets the user bookmark the search or open a route. onCreate resolves each endpoint into a map
 * under item["from"], item["via"] and item["to"], builds the top bar and list, then calls refresh.
 * refresh fetches directions, removes redundant walking steps with WalkRemover, and hands the
 * routes to the adapter; for via trips it keeps a second route per result in secondRoutes,
 * index-aligned with the list. setDelayAlert then pulls realtime feeds on the thread pool and
 * writes "Delayed Train" text into matching routes, while onResume slides up a refresh banner once
 * a route's departure has passed.
 */
package com.wellaza.grounznewyork.routes.list

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.routes.detail.RouteDetailActivity
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.caverock.androidsvg.SVGStyle
import com.google.transit.realtime.GtfsRealtime
import com.google.transit.realtime.GtfsRealtimeNYCT
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil

class RoutesListActivity : GrounzActivity(), OnItemEventListener {
	companion object {
		val TAG = "RoutesListActivity"

		/**
		 * Drops the walking step at index1 when the step at index2 is a SUBWAY or HEAVY_RAIL
		 * transit step whose line short name appears in a route_id of one of the stations of
		 * item[type]. It only acts when item[type] has a stop_name; item[type] must exist, or the
		 * non-null assertion throws. The caller must ensure both indexes are valid for steps.
		 */
		fun WalkRemover(item: HashMap<Any, Any>, steps: ArrayList<HashMap<Any, Any>>, type: String, index1: Int, index2: Int) {
			IdLog.d(TAG, "WalkRemover type: $type")
			if (!MapUtil.getMap(item, type)!!.containsKey("stop_name")) return
			val walkStep = steps[index1]
			val walkTravelMode = MapUtil.getString(walkStep, "travel_mode")
			IdLog.d(TAG, "\t$walkTravelMode")

			if (walkTravelMode != "WALKING") return
			val transitStep = steps[index2]

			if (MapUtil.getString(transitStep, "travel_mode") != "TRANSIT") return
			val transitDetails = MapUtil.getMap(transitStep, "transit_details") ?: return
			val transitDetailsLine: HashMap<*, *> = MapUtil.getMap(transitDetails, "line") ?: return
			var name = MapUtil.getString(transitDetailsLine, "short_name")

			// The line short name is rewritten from SIR to SI before it is compared with the
			// station route ids.
			if (name == "SIR") name = "SI"

			val vehicle = MapUtil.getMap(transitDetailsLine, "vehicle") ?: return
			val vehicleType = MapUtil.getString(vehicle, "type")

			if (vehicleType != "SUBWAY" && vehicleType != "HEAVY_RAIL") return
			// The endpoint's station list is filled on first use by LineUtil.addAllRouteId and is
			// reused by later calls for the same endpoint.
			if (!MapUtil.getMap(item,type)!!.containsKey("stations")) LineUtil.addAllRouteId(MapUtil.getMap(item, type))

			val stations: ArrayList<HashMap<Any, Any>> = MapUtil.getArrayList(MapUtil.getMap(item, type), "stations")
			var contain = false

			for (station in stations) {
				val routeId = MapUtil.getString(station, "route_id")

				// This is a substring test, so any route_id that contains the line name counts as
				// serving the station.
				if (routeId.contains(name)) {
					contain = true
					break
				}
			}

			if (!contain) return

			// Only the walk is removed, so the transit step moves to index1 and the list shrinks
			// by one.
			steps.removeAt(index1)
			IdLog.d(TAG, "\t\tremove walking")

		}
	}

	/**
	 * The search parameters from the intent, enriched in place by addData and passed whole to the
	 * adapter, the bookmark store and the detail screen.
	 */
	internal lateinit var item: HashMap<Any, Any>
	/**
	 * Second routes of via trips, filled in refresh in the same order as the routes they pair
	 * with, so click can index them by list position.
	 */
	internal var secondRoutes = ArrayList<HashMap<Any, Any>>()

	internal lateinit var recyclerView: GrounzRecyclerView
	internal lateinit var adapter: RoutesListAdapter
	internal lateinit var alert: View

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_routes_list)

		// set Item
		@Suppress("UNCHECKED_CAST")
		item = intent.getSerializableExtra("item") as HashMap<Any, Any>
		IdLog.d(TAG, item.toString())

		// Each endpoint is resolved before the adapter and bookmark check read item; an endpoint
		// that cannot be resolved leaves no map under its key.
		addData("from", item)
		addData("via", item)
		addData("to", item)

		IdLog.d(TAG, item.toString())

		// Top
		topFragment = supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment
		topFragment!!.setTitle(R.string.main_menu_routes_button_name)
		topFragment!!.setSubTitle("")
		topFragment!!.setBackButton()
		topFragment!!.rightButton.visibility = View.VISIBLE

		// Top - Right - Bookmark
		if (BookmarkStore.getInstance(this, "routes").has(item)) {
			topFragment!!.rightButton.setImageDrawable(
				SVGUtil.setSelectorForClick(
					applicationContext,
					R.raw.top_bookmark_on_icon,
					GrounzTopFragment.ReleaseStyle(0.9f),
					GrounzTopFragment.PressedStyle(1.0f),
					getDimen(R.dimen.icon_size_in_top_bar)
				)
			)
		} else {
			topFragment!!.rightButton.setImageDrawable(
				SVGUtil.setSelectorForClick(
					applicationContext,
					R.raw.top_bookmark_icon,
					GrounzTopFragment.ReleaseStyle(0.4f),
					GrounzTopFragment.PressedStyle(0.8f),
					getDimen(R.dimen.icon_size_in_top_bar)
				)
			)
		}

		// Each tap toggles the bookmark in the "routes" store and swaps the icon to match the new
		// state.
		topFragment!!.rightButton.setOnClickListener {
			if (BookmarkStore.getInstance(this, "routes").has(item)) {
				BookmarkStore.getInstance(this, "routes").remove(item)

				topFragment!!.rightButton.setImageDrawable(
					SVGUtil.setSelectorForClick(
						applicationContext,
						R.raw.top_bookmark_icon,
						GrounzTopFragment.ReleaseStyle(0.4f),
						GrounzTopFragment.PressedStyle(0.8f),
						getDimen(R.dimen.icon_size_in_top_bar)
					)
				)
			} else {
				BookmarkStore.getInstance(this, "routes").put(item)

				topFragment!!.rightButton.setImageDrawable(
					SVGUtil.setSelectorForClick(
						applicationContext,
						R.raw.top_bookmark_on_icon,
						GrounzTopFragment.ReleaseStyle(0.9f),
						GrounzTopFragment.PressedStyle(1.0f),
						getDimen(R.dimen.icon_size_in_top_bar)
					)
				)
			}
		}

		// RouteList
		recyclerView = findViewById(R.id.list)
		adapter = RoutesListAdapter(this, this, item, secondRoutes)
		recyclerView.setAdapter(adapter)

		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)

				// Any scroll pushes the refresh banner down to the list's bottom edge, hiding it
				// until onResume shows it again.
				if (newState != RecyclerView.SCROLL_STATE_IDLE) {
					alert.animate().y(recyclerView.bottom.toFloat())
				}
			}
		})

		// Alert
		alert = findViewById(R.id.alert)

		val icon: ImageView = findViewById(R.id.icon)

		icon.setImageBitmap(
			SVGUtil.getBitmapFromSVG(
				applicationContext,
				R.raw.middle_refresh,
				SVGStyle("#ffffff", 0.8f),
				getDimen(R.dimen.middle_refresh_size)
			)
		)

		// Repeat until the list has been laid out and the alert can sit below it
		UiThreadManager.runOnUiThread(object : Runnable {
			override fun run() {
				// The list bottom is 0 until layout; the runnable reposts itself until the banner
				// can be placed at a non-zero bottom edge.
				alert.y = recyclerView.bottom.toFloat()
				if (alert.y == 0f) {
					UiThreadManager.runOnUiThread(this)
				}
			}
		})

		// The banner starts hidden and only becomes visible through onResume when a departure has
		// passed.
		alert.visibility = View.GONE

		alert.setOnClickListener {
			// Tapping the banner reloads the routes and slides it back out of view.
			refresh()
			alert.animate().y(recyclerView.bottom.toFloat())
		}

		refresh()
	}

	override fun onBackPressed() {
		super.onBackPressed()
		setCloseActivityBackAnimation()
	}

	/**
	 * The detail screen gets the search item, the tapped route and, for via trips, the second
	 * route at the same position.
	 */
	override fun click(item: HashMap<Any, Any>, position: Int) {
		val intent = Intent(this@RoutesListActivity, RouteDetailActivity::class.java)
		intent.action = RouteDetailActivity.ACTION_GOOGLE_ROUTE
		intent.putExtra("item", this.item)
		intent.putExtra("route", item)

		if (secondRoutes.isNotEmpty()) {
			intent.putExtra("secondRoute", secondRoutes[position])
		}

		startActivityForResult(intent, GrounzActivity.REQUEST_ROUTE_DETAIL_ACTIVITY)

		setStartActivityBackAnimation()
	}

	/**
	 * Reports no via addition; deletion does nothing and distance text is empty for this list.
	 */
	override fun addVia(): Boolean {
		return false
	}

	override fun delete(item: HashMap<Any, Any>, position: Int) {

	}

	override fun distance(item: HashMap<Any, Any>): String {
		return ""
	}

	override fun refresh() {
		// The list is emptied and set to connecting before the request, so stale routes are not
		// shown while directions load; the clear locks the same list object that setDelayAlert
		// locks.
		recyclerView.setBackgroundResource(R.color.background)
		adapter.setConnecting(true)
		synchronized(adapter.items) { adapter.items.clear() }
		secondRoutes.clear()
		adapter.notifyDataSetChanged()

		ConnectionUtil.getDirection(this@RoutesListActivity, item, true, object : ConnectionUtil.ReturnResultListListener {
			override fun result(items: ArrayList<HashMap<Any, Any>>?) {
				// Via searches return routes carrying a "secondRoute" entry; it is copied into
				// secondRoutes and removed, so the list shows only the first leg.
				if (item.containsKey("via")) {
					for (o in items!!) {
						val route = o

						// A shallow copy of the second route is stored, so removing the key from
						// the route does not remove it from secondRoutes.
						secondRoutes.add(HashMap(route["secondRoute"] as HashMap<Any, Any>))
						route.remove("secondRoute")

						val legs = MapUtil.getArrayList(route, "legs")
						IdLog.d(TAG, "start address: " + MapUtil.getString(legs[0], "start_address") + ", end address: " + MapUtil.getString(legs[0], "end_address"))
						val steps = MapUtil.getArrayList(legs[0], "steps")

						if (steps.size > 1) {
							// For the first leg, a leading walk into the origin station and a
							// trailing walk into the via station are removed when the adjacent
							// train serves that station.
							WalkRemover(item, steps, "from", 0, 1)
							WalkRemover(item, steps, "via", steps.size - 1, steps.size - 2)
						}
					}

					val context = this@RoutesListActivity

					// The second routes are trimmed in a block posted to the UI thread, between
					// the via and destination stations, rather than inline in this callback.
					UiThreadManager.runOnUiThread {
						IdLog.d(TAG, "VIA " + secondRoutes.size)

						for (item in secondRoutes) {
							val legs = MapUtil.getArrayList(item, "legs")

							IdLog.d(TAG, "start address: " + MapUtil.getString(legs[0], "start_address") + ", end address: " + MapUtil.getString(legs[0], "end_address"))

							val steps = MapUtil.getArrayList(legs[0], "steps")

							if (steps.size > 1) {
								WalkRemover(context.item, steps, "via", 0, 1)
								WalkRemover(context.item, steps, "to", steps.size - 1, steps.size - 2)
							}
						}

						IdLog.d(TAG, "TO")
					}
				} else {
					IdLog.d(TAG, "FROM " + items!!.size)

					for (item in items) {
						val legs = MapUtil.getArrayList(item, "legs")

						// Routes without legs are skipped; the single-step branch below reads
						// steps[0], so a leg with no steps is not expected.
						if (legs.isEmpty()) continue

						IdLog.d(TAG, "start address: " + MapUtil.getString(legs[0], "start_address") + ", end address: " + MapUtil.getString(legs[0], "end_address"))

						val steps = MapUtil.getArrayList(legs[0], "steps")

						if (steps.size > 1) {
							WalkRemover(this@RoutesListActivity.item, steps, "from", 0, 1)
							WalkRemover(this@RoutesListActivity.item, steps, "to", steps.size - 1, steps.size - 2)
						} else {
							// A walk-only route carries no times, so departure is set to now and
							// arrival to now plus the leg's duration in seconds; for now = 1000
							// and duration 600, arrival value is 1600.
							if (MapUtil.getString(steps[0], "travel_mode") == "WALKING") {
								val now = System.currentTimeMillis() / 1000

								val departureTime = hashMapOf<Any, Any?>()
								departureTime["value"] = now
								departureTime["time_zone"] = "America/New_York"
								departureTime["text"] = TimeUtil.getTimeText(now)
								legs[0]["departure_time"] = departureTime

								val arrivalTime = hashMapOf<Any, Any?>()
								arrivalTime["value"] = MapUtil.getInt(MapUtil.getMap(legs[0], "duration"), "value") + now
								arrivalTime["time_zone"] = "America/New_York"
								arrivalTime["text"] = TimeUtil.getTimeText(now + MapUtil.getInt(
                MapUtil.getMap(
                    legs[0],
                    "duration"
                ), "value"
                ))
								legs[0]["arrival_time"] = arrivalTime
							}
						}
					}

					IdLog.d(TAG, "TO")
				}


				// The adapter's list is replaced with the callback's list, so secondRoutes indexes
				// match adapter positions.
				this@RoutesListActivity.adapter.items = items
				adapter.setConnecting(false)

				// The white background is applied only when at least one route came back;
				// otherwise the background color set at the start remains.
				if (!adapter.items.isEmpty()) {
					recyclerView.setBackgroundResource(R.color.white100)
				}

				// Delay lookups start only after the adapter holds the new routes, because
				// setDelayAlert reads adapter.items.
				setDelayAlert()
			}

			override fun fail() {
				adapter.setConnecting(false)
			}
		})
	}

	@Suppress("UNCHECKED_CAST")
	private fun addData(type: String, item: HashMap<Any, Any>?) {
		// The database is initialised on demand, since the station query below needs it.
		if (DatabaseUtil.getInstance() == null) {
			DatabaseUtil.init(this@RoutesListActivity)
		}

		// Nothing is added when the type is blank, item is null or item has no stop id for that
		// type.
		if (!StringUtil.isValidString(type) || item == null || !item.containsKey("${type}_stop_id")) return

		val addItem = HashMap<Any, Any?>()
		val id = MapUtil.getString(item, "${type}_stop_id")

		if (id == "my_location") {
			// The location held by MainActivity is preferred; otherwise the last known network
			// fix, then GPS, is used when either location permission is granted, and no
			// coordinates are set if none is found.
			if (MainActivity.myLocation != null) {
				addItem["lat"] = MainActivity.myLocation!!.latitude
                addItem["lon"] = MainActivity.myLocation!!.longitude
			} else {
				val locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

				if (ActivityCompat.checkSelfPermission(
						this@RoutesListActivity,
						Manifest.permission.ACCESS_FINE_LOCATION
					) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this@RoutesListActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				) {
					var location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

					if (location == null) {
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
					}

					if (location != null) {
						addItem["lat"] = location.latitude
						addItem["lon"] = location.longitude
					}
				}
			}
		} else {
			// Ids shorter than four characters are looked up as parent stations (location_type 1),
			// with a route_id taken from stop_times rows whose stop_id prefix matches; single
			// quotes are doubled before the id is placed in the query.
			if (id.length < 4) {
				val query = String.format("select *, (select route_id from stop_times where substr(stop_id, 0, 4) = stops.stop_id) as route_id from stops where location_type = 1 and stop_id = '%1\$s'", id.replace("'", "''"))
				DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, query, addItem)
			} else {
				val name = MapUtil.getString(item, "${type}_stop_name")

				// An id that starts with the place name carries coordinates after it: with a
				// colon, the text after the name and one separator splits into lat and lon;
				// without one, the rest is halved, so "12345678" gives lat "1234" and lon "5678".
				if (id.startsWith(name)) {
					IdLog.d(TAG, "id: $id")
					
					if (id.contains(":")) {
						val lat: Array<String> = id.substring(name.length + 1).split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
						addItem["lat"] = lat[0]
						addItem["lon"] = lat[1]
					} else {
						val latlng = id.substring(name.length)
						addItem["lat"] = latlng.substring(0, latlng.length / 2)
						addItem["lon"] = latlng.substring(latlng.length / 2)
					}
				} else {
					// Any other id is passed on as a place id.
					addItem["place_id"] = id
				}

				addItem["name"] = name
				addItem["address"] = MapUtil.getString(item, "${type}_stop_sub_name")
			}
		}

		addItem["travel_mode"] = type

		// travel_mode is always added, so the endpoint map is stored only when at least one other
		// field was found.
		if (addItem.size > 1) item[type] = addItem
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// The list is rebound so rows are laid out again for the new configuration.
		adapter.notifyDataSetChanged()
	}

	override fun onResume() {
		super.onResume()

		if (adapter.items.isEmpty()) return

		var isLate = false

		// One route whose first-leg departure (seconds) is earlier than now is enough to mark the
		// list as late.
		for (route: HashMap<Any, Any> in this.adapter.items) {
			val leg: HashMap<*, *> = MapUtil.getArrayList(route, "legs")[0]
			val departureTime = MapUtil.getMap(leg, "departure_time")

			if (MapUtil.getInt(departureTime, "value") < System.currentTimeMillis() / 1000) {
				isLate = true
				IdLog.d(TAG, MapUtil.getString(MapUtil.getMap(MapUtil.getArrayList(route, "legs")[0], "departure_time"), "text"))
				break
			}
		}

		if (isLate) {
			// The banner appears after a one second delay and slides up over the bottom of the
			// list in 300 ms.
			UiThreadManager.runOnUiThread({
				alert.visibility = View.VISIBLE
				alert.animate()
					.y((recyclerView.bottom - alert.height).toFloat())
					.setDuration(300)
					.setInterpolator(DecelerateInterpolator())
			}, 1000)
		}
	}

	/**
	 * Collects the distinct realtime feed URLs of the routes' subway, tram, or heavy rail steps
	 * with a short name. Each feed is then fetched on the thread pool, and "Delayed Train" text is
	 * attached to routes with a step whose train's trip id contains an alerted trip id.
	 */
	private fun setDelayAlert() {
		val urls = ArrayList<String>()

		for (route: HashMap<Any, Any> in adapter.items) {
			val legs = MapUtil.getArrayList(route, "legs")
			if (legs.isEmpty()) continue

			val leg = legs[0]
			val steps = MapUtil.getArrayList(leg, "steps")

			for (step: HashMap<*, *> in steps) {
				val transitDetails = MapUtil.getMap(step, "transit_details")
				val line = MapUtil.getMap(transitDetails, "line")
				val vehicle = MapUtil.getMap(line, "vehicle")
				val type = MapUtil.getString(vehicle, "type")

				// A step is kept when its vehicle is SUBWAY or TRAM, or HEAVY_RAIL with a short
				// name; walking steps have no vehicle type and are skipped.
				if (type != "SUBWAY" && !(type == "HEAVY_RAIL" && line!!.containsKey("short_name")) && type != "TRAM") continue

				val routeId = MapUtil.getString(line, "short_name")

				// Feed URLs are collected without duplicates, so each feed is fetched once however
				// many steps share it.
				if (StringUtil.isValidString(RealTimeConnector.getFeedUrl(routeId)) && !urls.contains(RealTimeConnector.getFeedUrl(routeId))) {
					urls.add(RealTimeConnector.getFeedUrl(routeId))
				}
			}
		}

		val routes = adapter.items

		for (url in urls) {
			IdLog.d(TAG, "url: $url")

			// Each feed is fetched on its own pool thread; all of them lock the same route list
			// while writing alerts, then post a single list refresh to the UI thread.
			ThreadPoolManager.run {
				val gtfsRealtime: GtfsRealtime.FeedMessage? = RealTimeConnector.getGtfsRealTimeToTranslation(url)

				if (gtfsRealtime != null) {
					val timestamp = gtfsRealtime.header.timestamp

					IdLog.d(TAG, "Timestamp: " + TimeUtil.getTimeText(timestamp))
					synchronized(routes) {
					for (entity in gtfsRealtime.entityList) {
						if (entity.hasAlert()) {
							for (route: HashMap<Any, Any> in routes) {
								val legs = MapUtil.getArrayList(route, "legs")
								if (legs.isEmpty()) continue

								val leg = legs[0]
								IdLog.d(TAG, "start address: " + MapUtil.getString(leg, "start_address") + ", end address: " + MapUtil.getString(leg, "end_address"))
								val steps = MapUtil.getArrayList(leg, "steps")

								for (step: HashMap<*, *> in steps) {
									val transitDetails = MapUtil.getMap(step, "transit_details")
									val line = MapUtil.getMap(transitDetails, "line")
									val vehicle = MapUtil.getMap(line, "vehicle")
									val type = MapUtil.getString(vehicle, "type")

									if (type != "SUBWAY" && !(type == "HEAVY_RAIL" && line!!.containsKey("short_name")) && type != "TRAM") continue

									// The step's trip id is found by matching the departure stop
									// and time in the feed; it is "" when no trip matches.
									val tripId = tripIdOf(gtfsRealtime, transitDetails!!)

									for (informedEntity in entity.alert.informedEntityList) {
										val tripDescriptor = informedEntity.trip
										val nyctTripDescriptor = tripDescriptor.getExtension(GtfsRealtimeNYCT.nyctTripDescriptor)
										val trainId = nyctTripDescriptor.trainId
										val feedTripId = tripDescriptor.tripId

										// Empty feed trip ids are skipped; a match appends the
										// train id under "Delayed Train", adding a blank line
										// between entries and skipping a train id the text already
										// contains.
										if (feedTripId.isNotEmpty() && tripId.contains(feedTripId)) {
											if (route.containsKey("alert")) {
												val alert = MapUtil.getString(route, "alert")

												if (!alert.contains(trainId)) {
													route["alert"] = MapUtil.getString(route, "alert") + "\n\nDelayed Train\n" + trainId
												}
												continue
											}

											route["alert"] = "Delayed Train\n$trainId"
										}
									}
								}
							}
						}
					}
					}

					UiThreadManager.runOnUiThread { adapter.notifyDataSetChanged() }
				}
			}
		}
	}

	/**
	 * Google steps carry no trip id: the step's train is the feed's trip that reaches the departure
	 * station at the step's departure time ("" when none does).
	 */
	private fun tripIdOf(feed: GtfsRealtime.FeedMessage, transitDetails: HashMap<*, *>): String {
		val line = MapUtil.getString(MapUtil.getMap(transitDetails, "line"), "short_name")
		// The departure station name and line short name are converted into a stop id, which is
		// matched as a prefix of each update's stop id.
		val stopId = NameUtil.GoogleSubwayDataToStopId(MapUtil.getString(MapUtil.getMap(transitDetails, "departure_stop"), "name"), line)
		val time = MapUtil.getlong(MapUtil.getMap(transitDetails, "departure_time"), "value")
		for (entity in feed.entityList) {
			if (!entity.hasTripUpdate() || stopId.isEmpty()) continue
			for (update in entity.tripUpdate.stopTimeUpdateList) {
				// The match needs the update's arrival time to equal the step's departure time
				// exactly, both in epoch seconds.
				if (update.stopId.startsWith(stopId) && update.arrival.time == time) return entity.tripUpdate.trip.tripId
			}
		}
		return ""
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// For request code 8 with RESULT_OK, the returned data becomes this activity's result and
		// it finishes, passing the result on to the screen that opened it.
		if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data)
				finish()
			}
		}
	}
}
