/*
 * Binds a route's step list to a RecyclerView. Row 0 is a header built from the fragment's from,
 * to and via stops. Each later row renders items[position - 1], a HashMap whose "type" key picks
 * the view type and the bind method. Ride rows read neighbouring items to work out the time after
 * a walk and to decide dividers, and the destination row scans the whole list for totals. Fold
 * rows expand or collapse their "step_data" rows in place by editing items and notifying the
 * adapter. The header's refresh button clears items and asks the fragment to recalculate, spinning
 * until setCalculating(false) arrives. Dragging is switched off.
 */
package com.wellaza.grounznewyork.routes.detail

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.viewholder.FromViewHolder
import com.wellaza.grounznewyork.routes.detail.viewholder.ToViewHolder
import com.wellaza.grounznewyork.routes.detail.viewholder.TransferViewHolder
import com.wellaza.grounznewyork.routes.detail.viewholder.TransitSubwayViewHolder
import com.wellaza.grounznewyork.routes.detail.viewholder.TransitViewHolder
import com.wellaza.grounznewyork.routes.list.RouteListHeaderViewHolder
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FoldingItemAnimator
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.EmptyViewHolder
import com.wellaza.grounznewyork.view.GrounzActivity
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.util.Locale

/**
 * Uses items, context and the getDimen, getString and getColor helpers from GrounzAdapter. The
 * fragment supplies the endpoint maps, the list view and route recalculation.
 */
class RouteDetailAdapter(context: Context, private val fragment: RouteDetailFragment, private val onTimeTableListener: GoogleDirectionResultAdapter.OnTimeTableListener): GrounzAdapter(context, null) {
    /**
     * Set to true by a refresh tap and cleared only through setCalculating. While it is true,
     * every header bind gives the refresh button the counter-clockwise rolling animation.
     */
    private var isCalculating = false
    companion object {
        val TAG = "RouteDetailAdapter"

        /**
         * Copies three stop fields into a new map under keys prefixed by type, so from, to and via
         * can share one header map. With type "from", stop_id becomes from_stop_id, stop_name
         * becomes from_stop_name and cross_streets becomes from_stop_sub_name.
         */
        fun addData(type: String, input: HashMap<*, *>): HashMap<Any, Any> {
            val output = HashMap<Any, Any>()
            output[type + "_stop_id"] = MapUtil.getString(input, "stop_id")
            output[type + "_stop_name"] = MapUtil.getString(input, "stop_name")
            output[type + "_stop_sub_name"] = MapUtil.getString(input, "cross_streets")

            return output
        }
    }

    /**
     * One extra row for the header at adapter position 0, so an empty items list still shows the
     * header.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    /**
     * Adapter position p maps to items[p - 1]. Several types share a view type: from and via use
     * 1; start uses 3 for trains and 4 otherwise; detail and end also use 4; transfer, boat and
     * walk use 6. Unknown types give -1, which onCreateViewHolder turns into an empty row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return 0
        val data = items.get(position - 1) as HashMap<Any, Any>
        val type = MapUtil.getString(data, "type")
        return when (type) {
            "via" -> 1
            "from" -> 1
            "start" -> {
                if (MapUtil.getString(data, "vehicle_type") == "train") 3
                else 4
            }
            "step" -> 5
            "detail" -> 4
            "transfer" -> 6
            "end" -> 4
            "to" -> 2
            "boat" -> 6
            "walk" -> 6
            "fold" -> 7
            "place" -> 8
            else -> -1
        }
    }

    /**
     * These numbers must match the ones getItemViewType returns. View types 4, 5 and 7 are three
     * layouts of TransitViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        val holder: AbstractDraggableItemViewHolder
        when (viewType) {
            0 -> holder = RouteListHeaderViewHolder.newInstance(parent)
            1 -> holder = FromViewHolder.newInstance(parent)
            2 -> holder = ToViewHolder.newInstance(parent)
            3 -> holder = TransitSubwayViewHolder.newInstance(parent)
            4 -> holder = TransitViewHolder.newInstanceDetail(parent)
            5 -> holder = TransitViewHolder.newInstanceTransit(parent)
            6 -> holder = TransferViewHolder.newInstance(parent)
            7 -> holder = TransitViewHolder.newInstanceFold(parent)
            8 -> holder = RoutePlaceViewHolder.newInstance(parent)
            else -> holder = EmptyViewHolder.newInstance(parent)
        }

        return holder
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        // The header has no item of its own. It is rebuilt from the fragment's endpoints on every
        // bind, and the via keys are added only when a via map is present.
        if (holder is RouteListHeaderViewHolder) {
            val startData = HashMap<Any, Any>()
            startData.putAll(addData("from", fragment.getFromMap()))
            startData.putAll(addData("to", fragment.getToMap()))
            if (fragment.getViaMap() != null) startData.putAll(addData("via", fragment.getViaMap()))
            route(holder, startData, position)
            return
        }

        // From here on, bind methods receive the item index, which is one less than the adapter
        // position, and they use it to read neighbouring items.
        val data = items.get(position-1) as HashMap<Any, Any>
        val type = MapUtil.getString(data, "type")

        if (holder is FromViewHolder) {
            // View type 1 covers from and via. Any other row bound through this holder is treated
            // as the destination row.
            when (type) {
                "from" -> setFromCell(holder, data, position-1)
                "via" -> setViaCell(holder, data)
                else -> setToCell(holder as ToViewHolder, data, position-1)
            }
            return
        }

        if (holder is TransitViewHolder || holder is TransitSubwayViewHolder) {
            // A start row goes to transitSubway only when its holder is a TransitSubwayViewHolder,
            // that is a train start. Other starts, and detail, step and end rows, all use
            // setTrainCell.
            when (type) {
                "start" -> {
                    if (holder is TransitSubwayViewHolder) transitSubway(holder, data, position-1)
                    else if (holder is TransitViewHolder) setTrainCell(holder, data, position-1)
                }
                "detail", "step", "end" -> {
                    if (holder is TransitViewHolder) setTrainCell(holder, data, position-1)
                }
                "fold" -> if (holder is TransitViewHolder) setFoldingCell(holder, data, position - 1)
            }
            return
        }

        if (holder is TransferViewHolder) {
            setTransferCell(holder, data, position-1)
            return
        }

        if (holder is RoutePlaceViewHolder) {
            setPlace(holder, data, position-1)
            return
        }
    }

    /**
     * Clears the click and long-click listeners from the base binding, so the header reacts only
     * to its refresh button.
     */
    protected fun route(holder: RouteListHeaderViewHolder, item: HashMap<Any, Any>, position: Int) {
        super.route(holder, item, position)
        holder.cell.setOnClickListener(null)
        holder.cell.setOnLongClickListener(null)
        holder.cell.setBackgroundResource(R.color.white100)

        // Refresh empties the list at once, leaving only the header, then asks the fragment to
        // recalculate. isCalculating is set before notifyDataSetChanged so that the header's
        // rebind starts the spin.
        holder.refreshBtn.setOnClickListener {
            isCalculating = true
            items.clear()
            notifyDataSetChanged()
            fragment.CalculateRoute(null, true)
        }
        // Binding a null animation stops the spin on a rebound header once calculation has ended.
        holder.refreshBtn.setAnimation(if (isCalculating) AnimationUtils.loadAnimation(context, R.anim.rolling_ccw) else null)
        holder.title.setText(R.string.route_details)
    }

    private fun setFromCell(holder: FromViewHolder, item: HashMap<Any, Any>, position: Int) {

        holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.from_bullet, getDimen(R.dimen.from_bullet_size)))
        // The take value is appended right after the word and then passed to changeSizeForTake.
        // For example, take " (A)" gives "Start (A)", and the bracketed part is drawn smaller.
        if (item.containsKey("take")) {
            val take = String.format("Start%s", item.get("take"))
            holder.type.setText(changeSizeForTake(take, holder.type.textSize))
        } else {
            holder.type.setText(R.string.start)
        }
        holder.time.setText(MapUtil.getString(item, "time"))

        // Passes the row's time text, the current Unix time in seconds, and true. The destination
        // row passes false instead.
        holder.timeSelectButton.setOnClickListener {
            onTimeTableListener.openSelectTime(MapUtil.getString(item, "time"), System.currentTimeMillis() / 1000, true)
        }
    }

    private fun setViaCell(holder: FromViewHolder, item: HashMap<Any, Any>) {
        holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.via_bullet, getDimen(R.dimen.from_bullet_size)))
        if (item.containsKey("take")) {
            val take = String.format("Via%s", item.get("take"))
            holder.type.setText(changeSizeForTake(take, holder.type.textSize))
        } else {
            holder.type.setText(R.string.via)
        }
        holder.time.setText(MapUtil.getString(item, "time"))

        // Via rows have no time picker, so the button is hidden.
        holder.timeSelectButton.visibility = View.GONE
    }

    private fun setToCell(holder: ToViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.to_bullet, getDimen(R.dimen.from_bullet_size)))
        holder.type.setText(R.string.arrive)
        holder.time.setText(MapUtil.getString(item, "time"))
        holder.timeSelectButton.setOnClickListener {
            onTimeTableListener.openSelectTime(MapUtil.getString(item, "time"), System.currentTimeMillis() / 1000, false)
        }

        holder.googleDirectionMsg.visibility = View.GONE

        // total walk distance
        var totalDistance = 0
        // total subway stops
        var totalStops = 0

        // Scans every item, not just this row. Walk and transfer distances are summed. A boat
        // start only reveals the ferry line, and any other start adds its steps plus one, so a
        // ride with steps 3 counts 4 stops. Each total line is made visible here only when a
        // matching row exists.
        for (i: Int in 0..items.size-1) {
            val item = items.get(i) as HashMap<Any, Any>
            when (MapUtil.getString(item, "type")) {
                "walk" -> {
                    totalDistance += MapUtil.getInt(item, "distance")
                    holder.totalWalkDistance.visibility = View.VISIBLE
                }
                "transfer" -> {
                    totalDistance += MapUtil.getInt(item, "distance")
                    holder.totalWalkDistance.visibility = View.VISIBLE
                }
                "start" -> {
                    if (MapUtil.getString(item, "vehicle_type") == "boat") {
                        holder.ferryDuration.visibility = View.VISIBLE
                    } else {
                        totalStops += MapUtil.getInt(item, "steps") + 1
                        holder.totalSubwayStops.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Duration is the absolute gap between the first item's arrival_time and this row's
        // destinationTime. For example, 30000 and 31800 give 1800 seconds. Since this destination
        // row is itself in items, items is not empty here.
        val firstItem = items.get(0) as HashMap<Any, Any>
        val departureTimeInt = MapUtil.getInt(firstItem, "arrival_time")
        val arrivalTimeInt = MapUtil.getInt(item, "destinationTime")

        holder.totalTime.setText(getString(R.string.route_total_duration, TimeUtil.getDurationSecond(context, Math.abs(departureTimeInt - arrivalTimeInt))))
        holder.totalSubwayStops.setText(getString(R.string.route_total_subway_stops, totalStops))
        holder.totalWalkDistance.setText(getString(R.string.route_total_walk_distance, DistanceUtil.getDistanceString(context, totalDistance.toDouble())))
    }

    private fun transitSubway(holder: TransitSubwayViewHolder, item: HashMap<Any, Any>, position: Int) {
        // The line icon is a Bitmap stored in the row map. A missing icon clears the image.
        val icon = item["icon"] as Bitmap?
        holder.placeType.setImageBitmap(icon)
        holder.name.setText(changeSizeForTake(MapUtil.getString(item, "stop_name"), holder.name.textSize))
        holder.subName.setText(MapUtil.getString(item, "cross_streets"))
        holder.subName.visibility = if (StringUtil.isValidString(MapUtil.getString(item, "cross_streets"))) View.VISIBLE else View.GONE
        holder.lineMarks.visibility = View.VISIBLE

        if (!item.containsKey("pointx") && !item.containsKey("pointy")) {
            // quotes in the stop code are doubled so the literal stays intact
            val query = String.format("select pointx, pointy from stops where stop_id = '%s'", MapUtil.getString(item, "code").replace("'", "''"))
            // The lookup is keyed by the row's "code" value and receives this row map. It is
            // skipped once pointx or pointy is present in the map.
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, query, item)
        }

        LineUtil.setLineMarks(context, holder.lineMarks, item)

        // Requires position > 1 because the row two back is read below. After a walk or transfer,
        // the time is the ride's end plus the walk (timeAfterWalk).
        if (position > 1) {
            val prevStep = items.get(position-1) as HashMap<Any, Any>
            if (MapUtil.getString(prevStep, "type") != "walk" && MapUtil.getString(prevStep, "type") != "transfer") {
                // keep same time
                holder.time.setText(changeSizeForTake(MapUtil.getString(item, "time"), holder.time.textSize))
            } else {
                val start = items.get(position - 2) as HashMap<Any, Any>

                IdLog.d(TAG, "type: " + MapUtil.getString(start, "type"))

                // Math.abs is applied to the sum. For a train ride with departure 30000, arrival
                // 30600 and a 300-second walk, the shown time is 30900.
                holder.time.setText(changeSizeForTake(TimeUtil.getTimeText(Math.abs(timeAfterWalk(start, prevStep))), holder.time.textSize))
            }
        } else {
            holder.time.setText(changeSizeForTake(MapUtil.getString(item, "time"), holder.time.textSize))
        }

        // The divider shows only when the item just before is part of a ride (start, step, detail,
        // end or fold). It is hidden after a walk, transfer, endpoint or place row. At index 0 its
        // visibility is left as the holder had it.
        if (position > 0) {
            when (MapUtil.getString(items.get(position-1) as HashMap<Any, Any>, "type")) {
                "start" -> holder.divider.visibility = View.VISIBLE
                "step" -> holder.divider.visibility = View.VISIBLE
                "detail" -> holder.divider.visibility = View.VISIBLE
                "end" -> holder.divider.visibility = View.VISIBLE
                "fold" -> holder.divider.visibility = View.VISIBLE
                else -> holder.divider.visibility = View.GONE
            }
        }
    }

    /**
     * The time at which walk, the walk or transfer after the ride row start, ends. Boat legs add their
     * "distance" value to the departure: for example, departure 30000 + distance 600 + duration
     * 300 = 30900. The later of the two times is used as the base for non-boat legs.
     */
    private fun timeAfterWalk(start: HashMap<Any, Any>, walk: HashMap<Any, Any>): Int =
        if (MapUtil.getString(start, "vehicle_type") == "boat") MapUtil.getInt(start, "departure_time") + MapUtil.getInt(start, "distance") + MapUtil.getInt(walk, "duration")
        else Math.max(MapUtil.getInt(start, "departure_time"), MapUtil.getInt(start, "arrival_time")) + MapUtil.getInt(walk, "duration")

    /**
     * Step rows get a white dot and other rows get the row's line icon. The name uses
     * trip_headsign when present, except on end rows, which always show stop_name.
     */
    private fun setTrainCell(holder: TransitViewHolder, item: HashMap<Any, Any>, position: Int) {
        val type: String = MapUtil.getString(item, "type")
        val vehicleType = MapUtil.getString(item, "vehicle_type")

        if (type == "step") holder.lineMark.setImageResource(R.drawable.white_dot)
        else holder.lineMark.setImageBitmap(item["icon"] as Bitmap?)

        holder.name.setText(changeSizeForTake(MapUtil.getString(item, if (item.containsKey("trip_headsign") && type != "end") "trip_headsign" else "stop_name"), holder.name.textSize))
        holder.time.setText(changeSizeForTake(MapUtil.getString(item, "time"), holder.time.textSize))
        holder.optionButton.visibility = View.GONE

        // Only step rows are clickable, and taps are ignored while the list is animating. A tap
        // scans back from this row for the nearest fold row, stopping at index 1, and collapses
        // it, which also removes this step row.
        holder.cell.setOnClickListener(if (type != "step") null else View.OnClickListener {
            if (!fragment.list.isAnimating) {
                for (i: Int in position downTo 1) {
                    val item = items.get(i) as HashMap<Any, Any>

                    if (item["type"] == "fold") {
                        changeFoldingState(item, i, false)
                        break
                    }
                }
            }
        })

        // setBackground exists from API 16, and older versions use setBackgroundDrawable. Start
        // rows get a null background, because makeGrayLineImage returns null for them.
        if (Build.VERSION.SDK_INT >= 16) holder.lineMark.setBackground(makeGrayLineImage(type, MapUtil.getString(item, "vehicle_type")))
        else holder.lineMark.setBackgroundDrawable(makeGrayLineImage(type, MapUtil.getString(item, "vehicle_type")))

        // The view is nullable, so it is touched only when present. It is hidden here and shown
        // again only for detail rows.
        holder.busNameImage?.visibility = View.GONE

        if (type == "start") {
            // A start that follows a walk or transfer gets the same walk-adjusted time that
            // transitSubway computes.
            if (position > 1) {
                val prevStep = items.get(position - 1) as HashMap<Any, Any>
                if (MapUtil.getString(prevStep, "type") == "walk" || MapUtil.getString(prevStep, "type") == "transfer") {
                    val start = items.get(position - 2) as HashMap<Any, Any>
                    holder.time.setText(changeSizeForTake(TimeUtil.getTimeText(Math.abs(timeAfterWalk(start, prevStep))), holder.time.textSize))
                }
            }
        } else if (type == "detail") {
            if (holder.busNameImage != null) {
                holder.busNameImage!!.visibility = View.VISIBLE
                if (vehicleType == "boat") {
                    holder.busNameImage!!.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.mini_ferry, getDimen(R.dimen.mini_ferry_size)))
                } else {
                    holder.busNameImage!!.setImageBitmap(LineUtil.smallLineImage.get(MapUtil.getString(item, "route_id").lowercase(Locale.ROOT)))
                }
            }

            // Boats show their departure_time. Other rides show the earlier of departure_time and
            // arrival_time.
            val time = if (vehicleType == "boat") TimeUtil.getTimeText(MapUtil.getInt(
                    item,
                    "departure_time"
            ))
            else TimeUtil.getTimeText(Math.min(MapUtil.getInt(item, "departure_time"), MapUtil.getInt(item, "arrival_time")))
            var departureTime = time

            // When nextTrips has at least two entries, the second is appended after a comma, using
            // its arrival_time if present and otherwise its departure_time, so time A becomes "A,
            // B". The timetable button appears whenever nextTrips exists, even with a single
            // entry.
            if (item.containsKey("nextTrips")) {
                val nextTrips = MapUtil.getArrayList(item, "nextTrips")
                if (nextTrips.size > 1) {
                    val nextTrip = nextTrips.get(1)
                    if (StringUtil.isValidString(departureTime)) {
                        departureTime += ", "
                    }
                    if (nextTrip.containsKey("arrival_time")) {
                        departureTime += TimeUtil.getTimeText(MapUtil.getInt(nextTrip, "arrival_time"))
                    } else if (nextTrip.containsKey("departure_time")) {
                        departureTime += TimeUtil.getTimeText(MapUtil.getInt(nextTrip, "departure_time"))
                    }
                }

                holder.optionButton.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.route_timetable, SVGStyle("#000000", 0.3f), getDimen(R.dimen.route_timetable_size)))
                holder.optionButton.visibility = View.VISIBLE
                // Hands the listener the vehicle type, this row map and its item index.
                holder.optionButton.setOnClickListener {
                    onTimeTableListener.openTimeTable(vehicleType, item, position)
                }
            } else {
                holder.optionButton.visibility = View.GONE
            }

            // sizeSpan draws the appended next-trip part at a fixed 50 px.
            holder.time.setText(sizeSpan(departureTime), TextView.BufferType.SPANNABLE)

        } else {
            holder.optionButton.visibility = View.GONE
        }

        // Same divider rule as in transitSubway.
        if (position > 0) {
            when (MapUtil.getString(items.get(position-1) as HashMap<Any, Any>, "type")) {
                "start" -> holder.divider.visibility = View.VISIBLE
                "step" -> holder.divider.visibility = View.VISIBLE
                "detail" -> holder.divider.visibility = View.VISIBLE
                "end" -> holder.divider.visibility = View.VISIBLE
                "fold" -> holder.divider.visibility = View.VISIBLE
                else -> holder.divider.visibility = View.GONE
            }
        }
    }

    /**
     * Walk, transfer and boat rows share this layout. They differ in background, time visibility,
     * map button and cell height.
     */
    private fun setTransferCell(holder: TransferViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.walkMan.setImageBitmap(item["icon"] as Bitmap?)
        holder.typeText.setText(changeSizeForTake(MapUtil.getString(item, "take"), holder.typeText.textSize))
        holder.onTime.setText(MapUtil.getString(item, "time"))

        when (MapUtil.getString(item, "type")) {
            "transfer" -> {
                holder.onTime.visibility = View.GONE
                holder.bodyCell.setBackgroundResource(R.color.route_detail_transfer_cell)
                holder.walkMapViewButton.setOnClickListener(null)
                holder.walkMapViewButton.visibility = View.GONE

                // Each branch sets its own time visibility, height and listener, because recycled
                // holders keep whatever the last bind left.
                holder.bodyCell.layoutParams.height = getDimen(R.dimen.route_detail_transfer_height)
            }
            "walk" -> {
                holder.bodyCell.setBackgroundResource(R.color.route_detail_walk_cell)
                holder.onTime.visibility = View.VISIBLE
                holder.onTime.setTextColor(getColor(R.color.route_detail_walk_time_text))
                holder.walkMapViewButton.visibility = View.VISIBLE
                // Opens the walking map with the stop codes at both ends and the start time. The
                // result returns to the fragment under REQUEST_ROUTE_WALK_VIEW_ACTIVITY. The
                // adapter's context must be a GrounzActivity for the back animation call.
                holder.walkMapViewButton.setOnClickListener {
                    val intent = Intent(context, RouteWalkViewActivity::class.java)
                    intent.putExtra("code", MapUtil.getString(item, "code"))
                    intent.putExtra("next_code", MapUtil.getString(item, "next_code"))
                    intent.putExtra("on_time", MapUtil.getString(item, "time"))
                    fragment.startActivityForResult(intent, GrounzActivity.REQUEST_ROUTE_WALK_VIEW_ACTIVITY)
                    (context as GrounzActivity).setStartActivityBackAnimation()
                }
                holder.bodyCell.layoutParams.height = getDimen(R.dimen.route_detail_departure_height)
            }
            "boat" -> {
                // Boat legs use a fixed orange background rather than a color resource, show their
                // time in white and have no map button.
                holder.bodyCell.setBackgroundColor(Color.parseColor("#F1951E"))
                holder.onTime.visibility = View.VISIBLE
                holder.onTime.setTextColor(getColor(R.color.white80))
                holder.walkMapViewButton.visibility = View.GONE
                holder.walkMapViewButton.setOnClickListener(null)

                holder.bodyCell.layoutParams.height = getDimen(R.dimen.route_detail_departure_height)
            }
        }

        // getItemViewType takes adapter positions, so for item index i this compares items[i - 1]
        // with items[i]. The divider shows only when both have the same view type, and index 0
        // always hides it.
        if (position > 0 && getItemViewType(position) == getItemViewType(position + 1)) {
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }
    }

    /**
     * A fold row stands in for a ride's step rows, which are held under "step_data" while
     * collapsed.
     */
    private fun setFoldingCell(holder: TransitViewHolder, item: HashMap<Any, Any>, position: Int) {
        val type = MapUtil.getString(item, "type")
        val vehicleType = MapUtil.getString(item, "vehicle_type")

        if (Build.VERSION.SDK_INT >= 16) holder.lineMark.setBackground(makeGrayLineImage(type, vehicleType))
        else holder.lineMark.setBackgroundDrawable(makeGrayLineImage(type, vehicleType))

        holder.lineMark.setImageBitmap(item["icon"] as Bitmap?)
        holder.name.setText(MapUtil.getString(item, "name"))

        // Boat folds use larger light text and no time, and get neither a visibility change nor a
        // tap handler here.
        if (vehicleType == "boat") {
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            holder.name.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
            holder.time.visibility = View.GONE

        } else {
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.333333f)
            holder.name.setTypeface(Typeface.SANS_SERIF)
            holder.time.visibility = View.VISIBLE

            // "folding" is true while the steps are collapsed, and the fold row is visible only
            // then. Once the steps are expanded it is gone, and a tap on any step row collapses
            // them again.
            holder.cell.visibility = if (MapUtil.getboolean(item, "folding")) View.VISIBLE else View.GONE
            holder.cell.setOnClickListener({
                if (!fragment.list.isAnimating) {
                    // Records the row's current top for FoldingItemAnimator before the list
                    // changes.
                    FoldingItemAnimator.setOriginalY(holder.itemView.top)
                    changeFoldingState(item, position, MapUtil.getboolean(item, "folding"))
                }
            })
        }
    }

    /**
     * The name scrolls as a marquee: single line, endless repeat (-1), and selected, because a
     * TextView marquee only runs while selected or focused.
     */
    private fun setPlace(holder: RoutePlaceViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.place_location_icon, getDimen(R.dimen.from_bullet_size)))
        holder.name.setText(MapUtil.getString(item, "stop_name"))
        holder.name.setSingleLine()
        holder.name.ellipsize = TextUtils.TruncateAt.MARQUEE
        holder.name.setMarqueeRepeatLimit(-1)
        holder.name.isSelected = true
        holder.time.setText(MapUtil.getString(item, "time"))

        holder.divider.visibility = View.GONE
    }

    /**
     * Lets the fragment stop the header spinner. The header applies the change on its next bind.
     */
    fun setCalculating(isCalculating: Boolean) {
        this.isCalculating = isCalculating
    }

    /**
     * With folding true it expands: step_data is inserted right after the fold row and the flag
     * becomes false. With folding false it collapses: the step rows after the fold, up to the
     * first non-step row, are removed and the flag becomes true.
     */
    private fun changeFoldingState(item: HashMap<Any, Any>, position: Int, folding: Boolean) {
        val steps: ArrayList<HashMap<Any, Any>> = MapUtil.getArrayList(item, "step_data")

        item["folding"] = !folding
        val count = steps.size

        if (folding) {
            items.addAll(position + 1, steps)
            notifyItemRangeInserted(position + 1, count)

        } else {
            // For example, a fold at 2 followed by steps at 3, 4 and 5 and a walk at 6 removes
            // indexes 3 to 5. If every row after the fold is a step, the scan reaches the end and
            // nothing is removed.
            var i: Int = position + 1
            if (i < items.size) {
                while (true) {
                    val data = items.get(i) as HashMap<Any, Any>
                    if (MapUtil.getString(data, "type") != "step") {
                        items.subList(position + 1, i).clear()
                        notifyItemRangeRemoved(position + 1, count)
                        break
                    }
                    i += 1
                    if (i >= items.size) break
                }
            }
        }

        // Posts a full rebind 400 ms later on the current thread's looper, which recomputes
        // dividers and times that read neighbouring rows.
        Handler().postDelayed({ notifyDataSetChanged() }, 400)
    }

    /**
     * Draws everything from the first " (" onward at 75% of size, in pixels, and in a light
     * typeface. For example, size 40 and "Start (A)" render " (A)" at 30 px. Empty or invalid text
     * gives an empty builder.
     */
    private fun changeSizeForTake(take: String, size: Float): SpannableStringBuilder {
        if (StringUtil.isValidString(take)) {
            val spannable = SpannableStringBuilder(take)
            if (take.contains(" (")) {
                spannable.setSpan(AbsoluteSizeSpan((size * 0.75f).toInt(), false), take.indexOf(" ("), take.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(TypefaceSpan("sans-serif-light"), take.indexOf(" ("), take.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        } else {
            return SpannableStringBuilder()
        }
    }

    /**
     * Dragging is off: there is no draggable range, onCheckCanStartDrag and onCheckCanDrop return
     * false, and onMoveItem does nothing.
     */
    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {

    }

    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }

    /**
     * If a drag is ever reported, the start and finish callbacks still rebind every row.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }

    /**
     * Draws a centred vertical bar strokeWidth wide; for example, w 148 and stroke 4 give x from
     * 72 to 76. Detail rows draw the lower half, end rows the upper half and other rows the full
     * height. Start rows get null.
     */
    private fun makeGrayLineImage(type: String, vehicleType: String): Drawable? {
        if (type == "start") return null

        val w = getDimen(R.dimen.margin_148px)
        val h = getDimen(R.dimen.scheduled_cell_height)
        val strokeWidth: Int = getDimen(R.dimen.gray_line_width)
        val image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val can = Canvas(image)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Boats use light blue, while trains and all other vehicles share the same gray.
        if (vehicleType == "boat") {
            paint.setColor(Color.parseColor("#81d2ed"))
        } else if (vehicleType == "train") {
            paint.setColor(Color.parseColor("#cfcfcf"))
        } else {
            paint.setColor(Color.parseColor("#cfcfcf"))
        }

        if (type == "detail") {
            can.drawRect((w / 2 - strokeWidth / 2).toFloat(), (h / 2).toFloat(), (w / 2 + strokeWidth / 2).toFloat(), h.toFloat(), paint)
        } else if (type == "end") {
            can.drawRect((w / 2 - strokeWidth / 2).toFloat(), 0f, (w / 2 + strokeWidth / 2).toFloat(), (h / 2).toFloat(), paint)
        } else {
            can.drawRect((w / 2 - strokeWidth / 2).toFloat(), 0f, (w / 2 + strokeWidth / 2).toFloat(), h.toFloat(), paint)
        }

        return BitmapDrawable(context.getResources(), image)
    }

    /**
     * Draws everything from the space after the first ", " at 50 px. For "10, 20", indexOf gives 2
     * and the span covers " 20", indexes 3 to 6. Text without ", " is returned unstyled.
     */
    private fun sizeSpan(string: String): SpannableStringBuilder {
        val span: SpannableStringBuilder
        span = SpannableStringBuilder(string)
        if (string.contains(", ")) {
            val start = string.indexOf(", ")
            span.setSpan(AbsoluteSizeSpan(50, false), start + 1, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }
}
