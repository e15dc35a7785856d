/*
 * Shows the detail screen for one subway station. The header holds the name, cross streets, line
 * marks, distance and bookmark state, and below it three tabs (real-time, scheduled, nearby
 * places) sit over a non-swiping pager. onCreate wires every button, then builds the items list
 * either from an "items" extra or by querying stations at the intent's point. setData enriches
 * those rows and installs the pager adapter. Tab buttons, cursors and pager pages share the index
 * order 0 real-time, 1 scheduled, 2 nearby, and the first row in items is the one bookmarked,
 * titled and handed back to the caller in a "subway_map" or "route" result.
 */
package com.wellaza.grounznewyork.stations.detail

import android.app.Activity
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.routes.RouteSettingDialog
import com.wellaza.grounznewyork.scheduled.ScheduledFragment
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeFragment
import com.wellaza.grounznewyork.util.BackgroundUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.ForegroundDetector
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.wellaza.grounznewyork.view.NoneSwipeViewPager
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Serves as the click listener for every button and as the route dialog's listener, whose onFrom,
 * onVia and onTo callbacks end the activity with a route result.
 */
class StationDetailActivity : GrounzActivity(), View.OnClickListener, ForegroundDetector.Listener, RouteSettingDialog.OnRouteSettingDialogListener {
	companion object {
		val TAG = "StationDetailActivity"
	}

	lateinit var header: View
	lateinit var divider: View
	lateinit var viewPager: NoneSwipeViewPager
	/**
	 * Station rows as column-name maps. setData adds "route_ids" and "stations" to each row, and
	 * the first row drives the header, the bookmark and the returned route item.
	 */
	lateinit var items: ArrayList<HashMap<Any, Any>>
	lateinit var lineMarksBox: LinearLayout
	lateinit var stationName: TextView
	lateinit var subName: TextView
	lateinit var distance: TextView

	lateinit var bookmarkBtn: FadeOutImageButton
	lateinit var viewOnMapBtn: FadeOutButton
	lateinit var subwayMapBtn: FadeOutButton
	lateinit var routeBtn: FadeOutButton

	lateinit var realtimeBtn: FadeOutButton
	lateinit var scheduledBtn: FadeOutButton
	lateinit var nearbyBtn: FadeOutButton

	/**
	 * Tab underline cursors in tab order, matched to tabs by position and in setCursor by view id.
	 */
	lateinit var cursors: Array<View>
	/**
	 * Stays true until setData has scheduled the one-time cursor placement, so later calls do not
	 * reposition or reselect tabs.
	 */
	var setButtonFirst = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_station_detail)
		// Registered here and removed in onDestroy, so the shared detector stops holding this
		// activity once it is destroyed.
		ForegroundDetector.getInstance()!!.addListener(this)

		header = findViewById(R.id.header)
		headerY = header.y
		divider = findViewById(R.id.divider)
		cursors = arrayOf(findViewById(R.id.realtime_cursor), findViewById(R.id.schedule_cursor), findViewById(R.id.nearby_cursor))
		for (view: View in cursors) {
			// Resting height for every cursor; setCursor later lifts only the selected one above
			// this line.
			view.y = getDimen(R.dimen.station_detail_header_height).toFloat()
		}

		lineMarksBox = findViewById(R.id.LineMarks)
		stationName = findViewById(R.id.station_name)
		subName = findViewById(R.id.station_sub_name)
		distance = findViewById(R.id.distance)

		val closeBtn: FadeOutImageButton = findViewById(R.id.close_button)
		bookmarkBtn = findViewById(R.id.bookmark_button)

		BackgroundUtil.setButtonBackground(closeBtn, R.raw.top_close_icon, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle(), getDimen(R.dimen.icon_size_in_top_bar))
		closeBtn.setOnClickListener(this)
		bookmarkBtn.setOnClickListener(this)

		viewOnMapBtn = findViewById(R.id.view_on_map_button)
		subwayMapBtn = findViewById(R.id.subway_map_button)
		routeBtn = findViewById(R.id.route_button)

		var buttons:Array<FadeOutButton> = arrayOf(viewOnMapBtn, subwayMapBtn, routeBtn)
		for (button in buttons) {
			button.compoundDrawablePadding = getDimen(R.dimen.up_line_fade_button_drawable_padding)
		}

		var selectedColorStyle = SVGStyle("#FFCC96", 1.0f)
		var releasedColorStyle = SVGStyle("#B2F94C", 1.0f)

		viewOnMapBtn.setCompoundDrawables(null, SVGUtil.setSelectorForClick(applicationContext, R.raw.map_icon, selectedColorStyle, releasedColorStyle, getDimen(R.dimen.main_menu_drawable_size)), null, null)
		subwayMapBtn.setCompoundDrawables(null, SVGUtil.setSelectorForClick(applicationContext, R.raw.subway_map_icon, selectedColorStyle, releasedColorStyle, getDimen(R.dimen.main_menu_drawable_size)), null, null)
		routeBtn.setCompoundDrawables(null, SVGUtil.setSelectorForClick(applicationContext, R.raw.route_icon, selectedColorStyle, releasedColorStyle, getDimen(R.dimen.main_menu_drawable_size)), null, null)

		viewOnMapBtn.setOnClickListener(this)
		subwayMapBtn.setOnClickListener(this)
		routeBtn.setOnClickListener(this)

		realtimeBtn = findViewById(R.id.realtime_button)
		scheduledBtn = findViewById(R.id.scheduled_button)
		nearbyBtn = findViewById(R.id.nearby_button)

		buttons = arrayOf(realtimeBtn, scheduledBtn, nearbyBtn)
		for (button in buttons)
			button.compoundDrawablePadding = getDimen(R.dimen.down_line_fade_button_drawable_padding)

		selectedColorStyle = SVGStyle("#000000", 0.4f)
		releasedColorStyle = SVGStyle("#32A6E2", 1.0f)

		realtimeBtn.setCompoundDrawables(null, SVGUtil.setSelectorForClick(applicationContext, R.raw.middle_arrival_info, selectedColorStyle, releasedColorStyle, getDimen(R.dimen.main_menu_drawable_size)), null, null)
		scheduledBtn.setCompoundDrawables(null, SVGUtil.setSelectorForClick(applicationContext, R.raw.middle_arrival_info, selectedColorStyle, releasedColorStyle, getDimen(R.dimen.main_menu_drawable_size)), null, null)
		nearbyBtn.setCompoundDrawables(null, SVGUtil.setSelectorForClick(applicationContext, R.raw.places_icon, selectedColorStyle, releasedColorStyle, getDimen(R.dimen.main_menu_drawable_size)), null, null)

		realtimeBtn.setOnClickListener(this)
		scheduledBtn.setOnClickListener(this)
		nearbyBtn.setOnClickListener(this)

		// Matches pager page 0, which the pager shows until setCurrentItem is called.
		realtimeBtn.isSelected = true

		viewPager = findViewById(R.id.viewPager)
		// With three pages, a limit of 2 keeps every created page attached, so switching tabs does
		// not rebuild them.
		viewPager.offscreenPageLimit = 2

		val bun: Bundle? = intent.extras
		// setData runs only when the intent carries extras.
		bun?.let {
			if (it.containsKey("items")) {
				items = intent.getSerializableExtra("items") as ArrayList<HashMap<Any, Any>>
			} else {
				items = ArrayList()
				val pointX = intent.getIntExtra("pointx", 0)
				val pointY = intent.getIntExtra("pointy", 0)

				// location_type = 1 keeps only station rows at that exact point. The ints are
				// formatted straight in, so the SQL reads, for example, "pointx = 1234".
				val sql = String.format(Locale.getDefault(),
						"select *, 'stop' as type" +
						" from stops" +
						" where location_type = 1" +
						" and pointx = %s" +
						" and pointy = %s",
						pointX, pointY)

				DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, items)
			}
			setData()
		}
	}

	private fun setData() {
		if (items.isNotEmpty()) {
			val store: BookmarkStore = BookmarkStore.getInstance(this, "stops")

			// Shows a filled, non-selector bookmark icon when the first row is already stored;
			// otherwise it shows the dimmed outline selector.
			if (store.has(items[0])) bookmarkBtn.setImageBitmap(SVGUtil.getBitmapFromSVG(applicationContext, R.raw.top_bookmark_on_icon, GrounzTopFragment.PressedStyle(1.0f), getDimen(R.dimen.icon_size_in_top_bar))) else bookmarkBtn.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.top_bookmark_icon, GrounzTopFragment.ReleaseStyle(0.4f), GrounzTopFragment.PressedStyle(0.8f), getDimen(R.dimen.icon_size_in_top_bar)))
			// For each row, joins the route ids of stops at the same point with commas, e.g. rows
			// A, C, E give "A,C,E". No rows give an empty string, and the raw rows are kept under
			// "stations".
			for (map in items) {
				val pointX = MapUtil.getInt(map, "pointx")
				val pointY = MapUtil.getInt(map, "pointy")
				val results = LineUtil.getRouteIdSameStopId(pointX, pointY)
				when (results.count()) {
					0 -> {
						map["route_ids"] = ""
					}
					else -> {
						val sb = StringBuilder()
						for (row in results) {
							if (sb.isNotEmpty())
								sb.append(",")
							sb.append(MapUtil.getString(row, "route_id"))
						}
						map["route_ids"] = sb.toString()
					}
				}
				map["stations"] = results
			}

			val map = items.first()
			val stopId = MapUtil.getString(map, "stop_id")
			val quotedStopId = DatabaseUtils.sqlEscapeString(stopId)
			// Rows that came from the intent may lack the name columns, so queryOnce fills them
			// into the same map by stop_id. sqlEscapeString wraps the id in single quotes.
			if (!map.containsKey("stop_name") || !map.containsKey("cross_streets")) {
				val sql = String.format("select stop_name, cross_streets from stops where stop_id = %s", quotedStopId)
				DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, map)
			}
			stationName.text = MapUtil.getString(map, "stop_name")
			if (map.containsKey("cross_streets")) subName.text = MapUtil.getString(map, "cross_streets") else subName.text = ""

			// %1$s is reused for both coordinates. The query collects distinct route ids served by
			// child stops of any stop sharing the first station's point.
			val sql = String.format(Locale.ENGLISH,
					"select route_id" +
							" from stops inner join stop_times" +
							" on stops.stop_id = stop_times.stop_id" +
							" where stops.parent_station in (" +
							" select stop_id from stops where pointx = " +
							"(select pointx from stops where stop_id = %1\$s) " +
							"and pointy = (select pointy from stops where stop_id = %1\$s)" +
							") group by route_id", quotedStopId)
			val routeIds = ArrayList<HashMap<Any, Any?>>()
			DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, routeIds)

			LineUtil.setLineMarks(this, lineMarksBox, map)

			// Distance is filled only when a current location is known; otherwise the view keeps
			// its layout text.
			if (MainActivity.myLocation != null) {
				distance.text = DistanceUtil.getDistanceString(this, DistanceUtil.getDistance(map))
			}

			// The page count is fixed at 3 and every page gets the same items list. Only the
			// visible page is resumed.
			viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
				override fun getCount(): Int {
					return 3
				}

				override fun getItem(position: Int): Fragment {
					when (position) {
						0 -> {
							return RealTimeFragment.newInstance(items) as Fragment
						}
						1->{
							return ScheduledFragment.newInstance(items) as Fragment
						}
						else -> {
							return NearbyPlaceFragment.newInstance(items) as Fragment
						}
					}
				}
			}
		}
		// The adapter is installed only when items is non-empty, but the cursor and tab setup
		// below runs either way.
		if(setButtonFirst) {
			// Cursors are positioned once the tab buttons have been laid out
			UiThreadManager.runOnUiThread(Runnable {
				cursors[0].x = (realtimeBtn.parent as View).x + realtimeBtn.x + realtimeBtn.width / 2 - getDimen(R.dimen.menu_cursor_width) / 2
				cursors[1].x = (scheduledBtn.parent as View).x + scheduledBtn.x + scheduledBtn.width / 2 - getDimen(R.dimen.menu_cursor_width) / 2
				cursors[2].x = (nearbyBtn.parent as View).x + nearbyBtn.x + nearbyBtn.width / 2 - getDimen(R.dimen.menu_cursor_width) / 2

				// An intent flag "nearby" opens straight on page 2. The cursor animation follows
				// 500 ms later, after the positions above are set.
				if (intent.getBooleanExtra("nearby", false)) {
					setSelected(nearbyBtn, realtimeBtn, scheduledBtn)

					UiThreadManager.runOnUiThread(Runnable {
						setCursor(cursors[2])
					}, 500L)
					viewPager.setCurrentItem(2, false)
				} else {
					setSelected(realtimeBtn, scheduledBtn, nearbyBtn)

					UiThreadManager.runOnUiThread(Runnable {
						setCursor(cursors[0])
					}, 500L)
				}
			}, 100L)
			setButtonFirst = false
		}
	}

	override fun onDestroy() {
		// Invoked before super so background handling happens while the activity is still intact.
		onBecameBackground()
		super.onDestroy()
		ForegroundDetector.getInstance()!!.removeListener(this)
	}

	override fun onBecameForeground() {

	}

	override fun onBecameBackground() {
	}

	override fun onClick(v: View) {
		when (v.id) {
			R.id.close_button -> {
				finish()
			}
			R.id.bookmark_button -> {
				// Toggles the first row in the "stops" bookmark store and swaps the icon to match
				// the new state.
				if (items.isNotEmpty()) {
					val store = BookmarkStore.getInstance(this, "stops")
					if (store.has(items[0])) {
						BookmarkStore.getInstance(this, "stops").remove(items[0])
						(v as FadeOutImageButton).setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.top_bookmark_icon, GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle(), getDimen(R.dimen.icon_size_in_top_bar)))
					} else {
						BookmarkStore.getInstance(this, "stops").put(items[0])
						(v as FadeOutImageButton).setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.top_bookmark_on_icon, GrounzTopFragment.ReleaseStyle(0.9f), GrounzTopFragment.PressedStyle(1.0f), getDimen(R.dimen.icon_size_in_top_bar)))
					}
				}
			}

			// Each tab handler selects its button, moves the cursor, jumps to the page without
			// animation and resets that page's scroll. The divider shows only on the nearby tab.
			R.id.realtime_button -> {
				setSelected(v, scheduledBtn, nearbyBtn)

				setCursor(cursors[0])
				viewPager.setCurrentItem(0, false)
				setListScrollY(0)
				divider.setVisibility(View.GONE)
			}

			R.id.scheduled_button -> {
				setSelected(v, realtimeBtn, nearbyBtn)

				setCursor(cursors[1])
				viewPager.setCurrentItem(1, false)
				setListScrollY(1)
				divider.setVisibility(View.GONE)
			}

			R.id.nearby_button -> {
				setSelected(v, realtimeBtn, scheduledBtn)

				setCursor(cursors[2])
				viewPager.setCurrentItem(2, false)
				setListScrollY(2)
				divider.setVisibility(View.VISIBLE)
			}

			R.id.view_on_map_button -> {
				val intent = Intent(this, PlaceMapActivity::class.java)
				intent.putExtra("items", items as Serializable)
				startActivity(intent)
				setStartActivityBackAnimation()
			}

			R.id.subway_map_button -> {
				val intent = Intent()
				// Returns the items to the caller under action "subway_map" instead of starting a
				// screen here.
				intent.action = "subway_map"
				intent.putExtra("items", items as Serializable)
				setResult(Activity.RESULT_OK, intent)
				finish()
			}

			// The dialog reports its choice through onFrom, onVia or onTo.
			R.id.route_button -> RouteSettingDialog.newInstance(getString(R.string.route)).show(supportFragmentManager, RouteSettingDialog.TAG)
		}
	}

	private fun setListScrollY(index: Int) {
		// getFragment dereferences the adapter, which is null when no station matched, so the
		// check guards it. The header slides back to y 0 in every case.
		if (viewPager.adapter != null) getFragment(index).recyclerView.scrollToPosition(0)
		header.animate().y(0f)
	}

	var headerY = 0f
	/**
	 * Places the header immediately, without animation, and remembers the value in headerY.
	 */
	fun setHeaderY(y: Int) {
		headerY = y.toFloat()
		header.y = headerY
	}

	private fun setCursor(view: View) {
		for (cursor in cursors) {
			if (cursor.id == view.id) {
				// With a header height of 200 and a cursor height of 8, the selected cursor moves
				// to y 192 while the others return to 200.
				cursor.animate().y((getDimen(R.dimen.station_detail_header_height) - getDimen(R.dimen.menu_cursor_height)).toFloat())
			} else {
				cursor.animate().y(getDimen(R.dimen.station_detail_header_height).toFloat())
			}
		}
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

	private fun setTypeInIntent(name: String) {
		// Does nothing when no station matched. The first station is returned to the caller for
		// the chosen route slot.
		val map = items.getOrNull(0) ?: return
		val intent = Intent()
		intent.action = "route"
		intent.putExtra("type", "stop")
		intent.putExtra("name", name)
		intent.putExtra("item", map as Serializable)
		setResult(Activity.RESULT_OK, intent)
		finish()
	}

	// Looks up the page by the tag FragmentPagerAdapter assigns, creating it if not attached yet
	fun getFragment(index: Int): GrounzFragment {
		// The cast is nullable because the tag lookup returns null before the page has been
		// attached.
		var frag = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$index") as GrounzFragment?
		if (frag == null) frag = viewPager.adapter!!.instantiateItem(viewPager, index) as GrounzFragment
		return frag
	}
}
