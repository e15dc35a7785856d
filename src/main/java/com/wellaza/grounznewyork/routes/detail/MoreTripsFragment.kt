/*
 * Lists alternative trips for the from, via and to stops and the date carried by the activity's
 * intent, and returns the one the user taps as the activity result. Initialize sets up the list
 * and asks CalculateRoute for trips; its completion handler stores them in routes and calls
 * setList. On a pool thread, setList turns each route's distanceRoute legs into one row map
 * holding departure and arrival text, a duration, a walking badge and a strip of line icons, then
 * creates or refreshes the adapter on the UI thread. clickItem indexes routes by row position,
 * which works because setList appends exactly one row per route, in order.
 */
package com.wellaza.grounznewyork.routes.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.PreferenceUtil

import java.util.Date
import java.util.Locale

class MoreTripsFragment: GrounzFragment() {

    companion object {
        val TAG = "MoreTripsFragment"
        fun newInstance() = MoreTripsFragment()
    }

    /**
     * Row maps built by setList, where row i comes from routes[i]; the adapter is given this same
     * list.
     */
    private var items: ArrayList<HashMap<Any, Any>>? = null
    private var list: GrounzRecyclerView? = null
    /**
     * Stays null until CalculateRoute completes, so the list has no rows before then.
     */
    private var routes: ArrayList<HashMap<Any, Any>>? = null
    private var adapter: MoreTripsAdapter? = null

    override val layoutResource = R.layout.fragment_more_trips

    // The chosen trip goes back to RouteDetailFragment (request 5) as "route".
    fun clickItem(index: Int) {
        // The row index doubles as the route index because items and routes share order.
        val mm = this!!.routes!![index]
        activity!!.setResult(Activity.RESULT_OK, Intent().putExtra("route", mm))
        // The result is set before leaving, so the caller receives it when this screen closes.
        activity!!.onBackPressed()
    }

    override fun Initialize(view: View) {
        // setList only appends to this list, so each call adds one row per route after the rows
        // already here.
        this!!.items = java.util.ArrayList()
        // Found through the activity rather than the fragment's view, so the list must already be
        // in the activity's hierarchy when Initialize runs.
        this!!.list = activity!!.findViewById(R.id.fragment_more_trips_list) as GrounzRecyclerView?
        list!!.addItemDecoration(object: RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Every row, the last included, gets a bottom gap the size of the divider
                // dimension.
                outRect.bottom = this@MoreTripsFragment!!.resources.getDimensionPixelSize(R.dimen.divider)
            }
        })

        // The trips over the stops and time that RouteDetailFragment sends.
        val intent = activity!!.intent
        // The from and to extras are cast as non-null, while via may be absent; without a date
        // extra the current time is used.
        CalculateRoute().calculateMoreTrips(intent.getSerializableExtra("from") as HashMap<Any, Any?>, intent.getSerializableExtra("via") as HashMap<Any, Any?>?,
                intent.getSerializableExtra("to") as HashMap<Any, Any?>, Date(intent.getLongExtra("date", System.currentTimeMillis())), object : CalculateRoute.CompletionHandler {
            override fun complete(routes: ArrayList<HashMap<Any, Any?>>) {
                this@MoreTripsFragment.routes = routes as ArrayList<HashMap<Any, Any>>
                setList()
            }

            // On failure routes stays null and no rows are built.
            override fun fail() {}
        })
    }

    private fun setList()  {
        // Leg parsing and bitmap drawing run on a pool thread; only the adapter work is posted
        // back to the UI thread.
        ThreadPoolManager.run({
            val maxIndex = routes!!.size - 1
            // With no routes the range is 0..-1, so no rows are built, but the adapter is still
            // created with the empty list.
            for(i in 0..maxIndex step 1) {
                val routeItem = routes!!.get(i)
                val distanceRoute = routeItem.get("distanceRoute") as ArrayList<HashMap<Any, Any>>
                val mm = HashMap<Any, Any>()
                // Holds times in the unit of arrival_time; the later division by 60 twice, into
                // minutes and hours, treats that unit as seconds.
                var startTime = 0
                for(hash in distanceRoute) {
                    if (hash.get("type") == "Station"){
                        // The first Station leg's arrival has any preceding walk or transfer value
                        // subtracted from it. Scanning stops at the first Station, train or boat leg,
                        // so later legs never change startTime.
                        startTime = ((hash.get("arrival_time") as Number).toInt()) - startTime
                        break
                    } else if (hash.get("type") == "train"){
                        // A train start is its departure minus any walk or transfer value seen
                        // before it.
                        startTime = ((hash.get("departure_time") as Number).toInt()) - startTime
                        break
                    } else if (hash.get("type") == "transfer"){
                        // Walk and transfer values replace each other rather than add up, so only
                        // the last one before the first Station or train leg is subtracted; walk
                        // 300 then Station 28800 gives 28500.
                        startTime = ((hash.get("distance") as Number).toInt())
                    } else if (hash.get("type") == "walk"){
                        startTime = ((hash.get("duration") as Number).toInt())
                    } else if (hash.get("type") == "boat"){
                        // A boat start is its departure plus its distance, and any earlier walk
                        // value is dropped; a boat with no departure time gives 0.
                        if(hash.get("departure_time") != null) {
                            startTime = ((hash.get("departure_time") as Number).toInt())
                            startTime += ((hash.get("distance") as Number).toInt())
                            break
                        } else {
                            startTime = 0
                            break
                        }
                    }
                }
                // With no Station, train or boat leg, startTime is the last walk or transfer
                // value, or 0 when there are none.
                mm.put("departure_time", TimeUtil.getTimeText(startTime))

                // arrival time of the last station, searching backwards
                val endTime: Int = run {
                    (distanceRoute.size - 1 downTo 1).forEach { i ->
                        val hash = distanceRoute[i]
                        if (hash["type"] == "Station") {
                            return@run (hash.get("arrival_time") as Number).toInt()
                        }
                    }
                    // Reached when no leg from index 1 onward is a Station; index 0 is never
                    // checked, so a one-leg route always gets 0.
                    0
                }

                mm.put("arrival_time", TimeUtil.getTimeText(endTime))
                if(routeItem!!.containsKey("distanceResult")) {
                    // Uses the absolute gap: start 28500 and end 31200 differ by 2700, giving 45
                    // minutes and hour 0, so only dimen_mins is shown; a gap of 7500 gives 125
                    // minutes, shown as 2 and 5.
                    val time = (Math.max(startTime, endTime) - Math.min(startTime, endTime)) / 60
                    val hour = time / 60
                    mm["onTime"] = if(hour > 0) getString(R.string.dimen_hour_mins, hour, time % 60) else getString(R.string.dimen_mins, time % 60)
                }

                var walkDistance = 0
                for(hash in distanceRoute) {
                    if ((hash.get("type") as String?) == "walk"){
                        // Here distance is cast to Int, not Number, so a walk leg holding another
                        // numeric type throws.
                        walkDistance += (hash.get("distance") as Int)
                    }
                }
                if(walkDistance > 0) {
                    mm["walkman"] = makeWalkman(walkDistance)
                }

                val size = resources.getDimensionPixelSize(R.dimen.linemark_small_size)
                val margin = resources.getDimensionPixelSize(R.dimen.linemark_small_margin)
                var count = 0
                for(hash in distanceRoute) {
                    // A leg with a route_id counts once even if it is also a boat, matching the
                    // drawing loop below, which checks route_id first.
                    if(hash.containsKey("route_id")) {
                        count++
                    } else if(hash.get("type") == "boat"){
                        count++
                    }
                }
                if(count > 0) {
                    // Icons of width size separated by margin: size 20, margin 4 and three legs
                    // give 60 + 8 = 68 pixels.
                    val imageWidth = ( size * count ) + ( margin * (count - 1) )
                    val result = Bitmap.createBitmap(imageWidth, size, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(result)
                    var index = 0
                    for(hash in distanceRoute) {
                        if(hash.containsKey("route_id")) {
                            val lineId = hash["route_id"]!!.toString().lowercase(Locale.ROOT)
                            // Every lowercased route_id must have an entry in smallLineImage, or
                            // the non-null assertion throws; icons are drawn at their own size
                            // from the top edge.
                            val lineImage = LineUtil.smallLineImage[lineId]!!
                            // Icon n starts at (margin + size) * n, so with size 20 and margin 4
                            // the icons start at 0, 24 and 48.
                            val left = if (index > 0) ( margin + size ) * index else 0
                            canvas.drawBitmap(lineImage, left.toFloat(), 0f, null)
                            index++
                        }else if(hash.get("type") == "boat"){
                            val lineImage = LineUtil.smallLineImage["ferry"]!!
                            val left = if (index > 0) ( margin + size ) * index else 0
                            canvas.drawBitmap(lineImage, left.toFloat(), 0f, null)
                            index++
                        }
                    }
                    // Routes without transit or boat legs get no route_ids entry.
                    mm["route_ids"] = result
                }
                items!!.add(mm)
            }

            UiThreadManager.runOnUiThread(Runnable {
                // The adapter is built once; later calls only announce changes to the list it
                // already holds.
                if (adapter == null) {
                    adapter = MoreTripsAdapter(requireActivity() as Context, items!!)
                    list!!.setAdapter(adapter)
                } else adapter!!.notifyDataSetChanged()
            })
        })
    }

    /**
     * Builds the walking badge in layers: a left circle, the walking figure over it, a right
     * circle at the far edge, then the distance text centred on that right circle.
     */
    private fun makeWalkman(distance: Int) =
        Bitmap.createBitmap(getDimen(R.dimen.walk_information_width), getDimen(R.dimen.walkingman_moretrip_size), Bitmap.Config.ARGB_8888).also { result ->
            Canvas(result).also { canvas ->
                Paint().also { paint ->
                    paint.isAntiAlias = true
                    paint.color = Color.parseColor("#4CB8E0")
                    val radius = (result.height / 2).toFloat()
                    canvas.drawCircle(radius, radius, radius, paint)
                }
                // The figure is rendered at the canvas height and drawn from the origin, covering
                // the left circle.
                canvas.drawBitmap(SVGUtil.getBitmapFromSVG(requireContext(), R.raw.walkingman_moretrip, canvas.height)!!, 0f, 0f, null)
                Paint().also { paint ->
                    paint.isAntiAlias = true
                    paint.color = Color.parseColor("#2595BF")
                    val radius = (result.height / 2).toFloat()
                    // The right circle touches the right edge: width 100 and height 40 give radius
                    // 20 and cx 80.
                    val cx = radius + (canvas.width - canvas.height)
                    canvas.drawCircle(cx, radius, radius, paint)
                }
                Paint().also { paint ->
                    paint.isAntiAlias = true
                    paint.color = Color.parseColor("#CCFFFFFF")
                    paint.typeface = Typeface.SANS_SERIF
                    paint.textAlign = Paint.Align.CENTER
                    paint.textSize = getDimen(R.dimen.walk_information_distance_text_size).toFloat()
                    val unitTextSize = getDimen(R.dimen.walk_information_distance_unit_text_size).toFloat()
                    val radius = (result.height / 2).toFloat()
                    val cx = radius + (canvas.width - canvas.height)
                    val cy = radius
                    // The unit line, at its own size, sits one unit text size below the number.
                    fun drawUnit(unit: String) {
                        paint.textSize = unitTextSize
                        // The number is drawn with its baseline at cy, so the unit's baseline is
                        // one unit text size lower.
                        canvas.drawText(unit, cx, cy + unitTextSize, paint)
                    }
                    var text = ""
                    // Any units value other than "meter", an absent one included, leads to miles
                    // or feet.
                    val pref = PreferenceUtil.getString(requireContext(), "setting", "units")
                    if (pref == "meter") {
                        // The test is strictly greater, so 1000 shows as "1000" m while 1500 shows
                        // as "1.5" km.
                        if (distance > 1000) {
                            text = String.format(Locale.getDefault(), "%.1f", distance / 1000.0f)
                            canvas.drawText(text, cx, cy, paint)
                            drawUnit("km")
                        } else {
                            text = String.format(Locale.getDefault(), "%d", distance)
                            canvas.drawText(text, cx, cy, paint)
                            drawUnit("m")
                        }
                    } else {
                        // At 200 m this gives about 0.124, shown as "0.1" mi; at 160 m it is about
                        // 0.099, below 0.1, so the feet branch shows "525".
                        val miles = distance.toFloat() * 0.0006213712.toFloat()
                        if (miles >= 0.1f) {
                            text = String.format(Locale.getDefault(), "%.1f", miles)
                            canvas.drawText(text, cx, cy, paint)
                            drawUnit("mi")
                        } else {
                            text = String.format(Locale.getDefault(), "%.0f", distance.toFloat() * 3.28084.toFloat())
                            canvas.drawText(text, cx, cy, paint)
                            drawUnit("ft")
                        }
                    }
                }
            }
        }

}
