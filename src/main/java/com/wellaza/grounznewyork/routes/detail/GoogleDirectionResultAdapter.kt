/*
 * Turns a flat list of route-step maps into the rows of a route-detail list. The list has a header
 * at adapter position 0 and then one row per entry of items, so adapter position p shows
 * items[p-1]. getItemViewType reads each map's travel_mode and type to pick a view-type code,
 * onCreateViewHolder turns that code into a holder, and onBindViewHolder sends each holder to a
 * binder method by its class. Many binders read neighbouring entries, for example adding a walk's
 * seconds to the previous leg's arrival time. Fold rows expand and collapse by inserting or
 * removing step entries in items. Row events go out through OnTimeTableListener and OnRoute.
 */
package com.wellaza.grounznewyork.routes.detail

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RoutesViewHolder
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
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.EmptyViewHolder
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.IdLog
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.StringUtil

/**
 * item is the map drawn by the header row, separate from the items list. The recyclerView lambda
 * is called at click time to check whether the list is still animating. onRoute may be null; the
 * walk-map click tolerates that, but the "from" time branches dereference it with !!.
 */
class GoogleDirectionResultAdapter(context: Context, onItemEventListener: OnItemEventListener
, val onTimeTableListener:OnTimeTableListener, private val item: HashMap<Any, Any>, val onRoute: OnRoute?, val recyclerView:() ->GrounzRecyclerView)
    : GrounzAdapter(context, onItemEventListener) {

    companion object {
        /**
         * Tag passed to IdLog in changeFoldingState.
         */
        val TAG = "GoogleDirectionResultAdapter"
    }

    init {
        // Rows are inserted and removed in place by changeFoldingState, and no ids are provided,
        // so RecyclerView tracks rows by position only.
        setHasStableIds(false)
    }

    /**
     * Callbacks to the host. clickWalkView receives the walking entry behind the walk-map button,
     * and route() must return a map whose "legs" list has a first leg with a "departure_time" map;
     * the "from" time branches read it.
     */
    interface OnRoute {
        /**
         * Called with the walking entry whose map button was tapped.
         */
        fun clickWalkView(item: HashMap<Any, Any>)
        /**
         * Its legs[0].departure_time.value is read in milliseconds and converted to seconds before
         * the walk time is added.
         */
        fun route(): HashMap<Any, Any>?
        fun secondRoute(): HashMap<Any, Any>?
    }

    /**
     * Callbacks for timetable and time-picker screens, called from click listeners set while
     * binding.
     */
    interface OnTimeTableListener {
        /**
         * type is "BUS", "FERRY" or "SUBWAY", chosen by the detail row's vehicle group; position
         * is the data index into items, not the adapter position.
         */
        fun openTimeTable(type: String, item: HashMap<Any, Any>, position: Int)
        /**
         * time is display text after insertTimeSpace, epochSeconds is the raw "value" from the
         * chosen time map, and is_departure_time is true from the start row and false from the
         * arrival row.
         */
        fun openSelectTime(time:String, epochSeconds: Long, is_departure_time:Boolean)
    }

    /**
     * One extra row for the header, so an empty items list still shows the header alone.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    /**
     * Codes: 0 header, 1 from/via, 2 to, 3 subway-or-tram start, 4 other transit start or any
     * transit end, 5 fold, 6 step, 7 detail, 8 walk/transfer, 9 place. onCreateViewHolder must use
     * the same numbering.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            // Position 0 is never looked up in items.
            return 0 // header
        else {
            // Reads items[position - 1] because of the header offset; for example, adapter
            // position 1 shows items[0].
            when (MapUtil.getString(items[position - 1],"travel_mode")) {
                "from", "via" -> return 1 // from & via
                "to" -> return 2 // to
                "place" -> return 9 // place
                "WALKING" -> return 8 // transfer
                "TRANSIT" -> when (MapUtil.getString(items[position - 1],"type")) {
                    "start" -> {
                        // vehicle_type here is a top-level key of the entry, not
                        // transit_details.line.vehicle.type, which other code reads.
                        val vehicle_type = MapUtil.getString(items[position - 1],"vehicle_type")
                        val isSubway = if (vehicle_type == "SUBWAY") true
                        else if (vehicle_type == "TRAM") true
                        else false

                        // Only SUBWAY and TRAM starts get the subway layout with line marks; BUS,
                        // FERRY, HEAVY_RAIL and others fall to the plain transit layout 4.
                        return if (isSubway) 3 // transit subway start
                        else 4 // transit not subway
                    }
                    "fold" -> return 5 // folding
                    "step" -> return 6 // step
                    "end" -> return 4 // transit not subway
                    "detail" -> return 7 // transit detail

                    else -> return 8 // transfer
                }
            }
            // Reached for any travel_mode not listed, and onCreateViewHolder then gives an
            // EmptyViewHolder.
            return -1
        }
    }

    /**
     * Every code from getItemViewType maps to a holder here; any other code, including -1, gets an
     * empty row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            0 -> RouteListHeaderViewHolder.newInstance(parent)
            1 -> FromViewHolder.newInstance(parent)
            2 -> ToViewHolder.newInstance(parent)
            3 -> TransitSubwayViewHolder.newInstance(parent)
            // Codes 4 to 7 all create TransitViewHolder through different factories, so transit()
            // must pick its layout from the entry's "type" and reset any state a reused holder may
            // carry.
            4 -> TransitViewHolder.newInstanceTransit(parent)
            5 -> TransitViewHolder.newInstanceFold(parent)
            6 -> TransitViewHolder.newInstanceStep(parent)
            7 -> TransitViewHolder.newInstanceDetail(parent)
            8 -> TransferViewHolder.newInstance(parent)
            9 -> RoutePlaceViewHolder.newInstance(parent)
            else -> EmptyViewHolder.newInstance(parent)
        }
    }

    /**
     * Dispatch is by holder class, not by view-type code. The order of the checks decides which
     * binder a holder reaches when it matches more than one class.
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {

        if (holder is RouteListHeaderViewHolder) {
            header(holder, item, position)
        }
        else {
            // 위에서 1오프셋을 붙였으므로 여기서 만들어준다.
            val i = position - 1
            // i is the data index, and every binder below receives it as position, so inside them
            // items[position] is the bound entry itself.
            val childItem= items[i]
            if (holder is FromViewHolder) {
                // A "to" entry comes in through this branch; the else arm casts the holder to
                // ToViewHolder.
                when (childItem["travel_mode"]) {
                    "from" -> from(holder, childItem, i)
                    "via" -> via(holder, childItem, i)
                    else -> to(holder as ToViewHolder, childItem, i)
                }
            }
            else if (holder is TransitSubwayViewHolder) {
                transitSubway(holder, childItem, i)
            }
            else if (holder is TransitViewHolder) {
                transit(holder, childItem, i)
            }
            else if(holder is TransferViewHolder) {
                walk(holder, childItem, i)
            }
            else if(holder is RoutePlaceViewHolder) {
                place(holder, childItem, i)
            }
        }
    }

    /**
     * Reuses the base class's route binding for the header map, then clears its click handlers and
     * refresh button so the header is display-only. The parameter named item is the constructor's
     * header map as passed by onBindViewHolder.
     */
    protected fun header(holder: RouteListHeaderViewHolder, item: java.util.HashMap<kotlin.Any, kotlin.Any>, position: kotlin.Int) {
        super.route(holder as RoutesViewHolder, item, position)
        holder.cell.setOnClickListener(null)
        holder.cell.setOnLongClickListener(null)
        holder.cell.setBackgroundResource(R.color.white100)
        holder.refreshBtn.visibility = View.GONE
        holder.title.setText(R.string.route_details)
    }
    
    /**
     * Shows the start bullet and departure_time_value as time text. The time-select button reads
     * the entry after the start, so it gets a listener only when such an entry exists.
     */
    private fun from(holder: FromViewHolder, item: HashMap<Any,Any>, position: Int) {
        holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.from_bullet, getDimen(R.dimen.from_bullet_size)))
        holder.type.setText(R.string.start)
        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(item,"departure_time_value")))
        if (position+1 < items.size) {
            holder.timeSelectButton.setOnClickListener {
                // Prefers the next entry's own "time" map, which place-like entries carry, and
                // falls back to transit_details.departure_time for a transit leg.
                var time = MapUtil.getMap(this@GoogleDirectionResultAdapter.items[position+1],"time")
                if (time == null)
                    time = MapUtil.getMap(MapUtil.getMap(this@GoogleDirectionResultAdapter.items[position+1],"transit_details"),"departure_time")
                onTimeTableListener.openSelectTime(insertTimeSpace(MapUtil.getString(time,"text"))
                    ,MapUtil.getlong(time,"value"),
                    true)
            }
        }
    }

    /**
     * A via row shows the arrival of the entry before it, so position must be at least 1. The
     * order is arrival_time_add_offset, then arrival_time_value, then a millisecond "value"
     * converted to seconds.
     */
    private fun via(holder: FromViewHolder, item: HashMap<Any,Any>, position: Int) {
        holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.via_bullet, getDimen(R.dimen.from_bullet_size)))
        holder.type.setText(R.string.via)
        if(items[position-1].containsKey("arrival_time_add_offset")) {
            holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-1],"arrival_time_add_offset")))
        }
        else if(items[position-1].containsKey("arrival_time_value")) {
            holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-1],"arrival_time_value")))
        }
        else {
            // The "time" map is tried first and transit_details.arrival_time second, the same
            // fallback order used by to() and the "via" time branches.
            var arrival_time = MapUtil.getMap(items[position-1],"time")
            if (arrival_time == null)
                arrival_time = MapUtil.getMap(MapUtil.getMap(items[position-1],"transit_details"),"arrival_time")

            val timeText= TimeUtil.getTimeText(TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(arrival_time,"value")))
            holder.time.setText(timeText)
        }
        // Via rows never offer the time picker.
        holder.timeSelectButton.visibility = View.GONE
    }

    /**
     * Binds the arrival row, whose time button opens the picker on the previous entry's arrival
     * time. It then scans the whole list to build the summary lines for total time, stops and walk
     * distance.
     */
    private fun to(holder: ToViewHolder, item: HashMap<Any,Any>, position: Int) {
        holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.to_bullet, getDimen(R.dimen.from_bullet_size)))
        holder.type.setText(R.string.arrive)
        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(item,"arrival_time_value")))
        holder.timeSelectButton.setOnClickListener {
            var arrival_time = MapUtil.getMap(items[position-1],"time")

            if (arrival_time == null)
                arrival_time = MapUtil.getMap(MapUtil.getMap(items[position-1],"transit_details"),"arrival_time")
            // Last fallback for an entry that carries only a top-level "departure_time" map, so
            // the picker still gets a time.
            if (arrival_time == null && items[position-1].containsKey("departure_time")) {
                arrival_time = MapUtil.getMap(items[position - 1],"departure_time")

            }
            onTimeTableListener.openSelectTime(insertTimeSpace(MapUtil.getString(arrival_time,"text"))
                ,MapUtil.getlong(arrival_time,"value"),
                false)

        }

        // Running totals for the summary lines: walking metres, rail stops and bus stops.
        var walkDistanceM = 0
        var subwayStop = 0
        var busStop = 0

        // Only TRANSIT entries whose type is "start" are counted, so a leg split into start, fold,
        // step, detail and end rows adds its num_stops once.
        for (i in 0..items.size-1) {
            val routeType= MapUtil.getString(items[i],"travel_mode")
            if (routeType == "TRANSIT")
            {
                if (MapUtil.getString(items[i],"type") == "start") {
                    val time = MapUtil.getMap(items[i],"duration")
                    val seconds = MapUtil.getInt(time,"value")

                    val transit_details = MapUtil.getMap(items[i],"transit_details")
                    // Groups by transit_details.line.vehicle.type. SUBWAY and HEAVY_RAIL share the
                    // rail counter, BUS has its own, and FERRY only turns on the ferry line
                    // without adding a count.
                    when (MapUtil.getString(MapUtil.getMap(MapUtil.getMap(transit_details,"line"),"vehicle"),"type")) {
                        "SUBWAY","HEAVY_RAIL" -> {
                            subwayStop += MapUtil.getInt(transit_details,"num_stops")
                            // Each summary view is made visible here when its kind appears, then
                            // hidden again below if its total stays zero.
                            holder.totalSubwayStops.visibility = View.VISIBLE
                        }
                        "BUS" -> {
                            busStop += MapUtil.getInt(transit_details, "num_stops")
                            holder.totalBusStops.visibility = View.VISIBLE
                        }
                        "FERRY" -> {
                            holder.ferryDuration.visibility = View.VISIBLE
                        }
                    }
                }
            }
            else if (routeType == "WALKING") {
                val time = MapUtil.getMap(items[i],"duration")
                val seconds = MapUtil.getInt(time,"value")

                val distanceDic = MapUtil.getMap(items[i],"distance")
                val meter = MapUtil.getInt(distanceDic,"value")
                // Walking metres are summed over every WALKING entry, including zero-length
                // transfers.
                walkDistanceM += meter
                holder.totalWalkDistance.visibility = View.VISIBLE
            }
        }

        // Total time is the first entry's departure_time_value to this row's arrival_time_value,
        // in seconds.
        var time_departure = MapUtil.getInt(items[0],"departure_time_value")
        var time_arrive = MapUtil.getInt(item,"arrival_time_value")

        // A departure later than the arrival is taken as crossing midnight. For example, departure
        // 85800 and arrival 1200 make arrival 87600, so diff is 1800 seconds, or 30 minutes.
        if (time_departure > time_arrive) time_arrive += 24 * 60 * 60
        var diff = time_arrive - time_departure // 초 단위
        // Keeps diff from exceeding one day when arrival_time_value is already more than 24 hours
        // past departure.
        if (diff > 24*60*60) diff -= 24*60*60

        holder.totalTime.setText(getString(R.string.route_total_duration, TimeUtil.getDurationSecond(context, diff)))
        // A zero total hides the line even though the loop may have made it visible.
        if (subwayStop > 0)
            holder.totalSubwayStops.setText(getString(R.string.route_total_subway_stops, subwayStop))
        else
            holder.totalSubwayStops.visibility=View.GONE

        if (busStop > 0)
            holder.totalBusStops.setText(getString(R.string.route_total_bus_stops, busStop))
        else
            holder.totalBusStops.visibility=View.GONE

        if (walkDistanceM > 0)
            holder.totalWalkDistance.setText(getString(R.string.route_total_walk_distance, DistanceUtil.getDistanceString(context, walkDistanceM.toDouble())))
        else
            holder.totalWalkDistance.visibility=View.GONE
    }

    // Binds the transit rows: detail, start, end, fold and step.
    private fun transit(holder: TransitViewHolder, item: HashMap<Any,Any>, position: Int) {
        // The divider shows only between two entries with the same travel_mode, such as
        // consecutive TRANSIT rows. At position 0 it is left as the recycled holder had it.
        if (position > 0) {
            if (MapUtil.getString(items[position-1],"travel_mode") == MapUtil.getString(item,"travel_mode"))
                holder.divider.visibility = View.VISIBLE
            else
                holder.divider.visibility = View.GONE
        }

        // type picks the row layout; vehicleType is the flattened top-level field, and it drives
        // the badge, the line colour and the step names.
        val type = MapUtil.getString(item,"type")
        val vehicleType = MapUtil.getString(item,"vehicle_type")

        val details = MapUtil.getMap(item,"transit_details")
        // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
        // for the same gray line drawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            // A new bitmap is drawn on every bind; its line segment depends on the row type, see
            // makeGrayLineImage.
            holder.lineMark.setBackground(makeGrayLineImage(type, vehicleType))
        else
            holder.lineMark.setBackgroundDrawable(makeGrayLineImage(type, vehicleType))

        // Holders of types 4 to 7 are reused across layouts, so any click listener left from a
        // fold or step row is cleared first.
        holder.cell.setOnClickListener(null)

        when (type) {
            "detail" -> {
                // Detail rows require transit_details.line to be present for BUS and HEAVY_RAIL,
                // because those branches dereference it with !!.
                val line = MapUtil.getMap(details,"line")
                holder.lineMark.setImageBitmap(makeTransitIcon(item))
                // Small badge for the line next to the headsign
                when (vehicleType) {
                    "BUS" -> {
                        if (line!!.containsKey("short_name"))
                            // A bus with a short_name gets a pill badge drawn in the line's own
                            // colours; a bus without one gets the generic bus icon.
                            holder.busNameImage?.setImageBitmap(drawBusNameImage(MapUtil.getString(line,"short_name"), MapUtil.getString(line,"color"), MapUtil.getString(line,"text_color")))
                        else
                            holder.busNameImage?.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.bus_icon_70, getDimen(R.dimen.mini_ferry_size)))
                        holder.busNameImage?.visibility = View.VISIBLE
                        // The timetable button appears only when the entry carries nextTrips;
                        // otherwise its listener is removed so a recycled holder cannot open an
                        // old timetable.
                        if (item.containsKey("nextTrips")) {
                            holder.optionButton.visibility = View.VISIBLE
                            holder.optionButton.setOnClickListener {
                                // Stores the badge bitmap into the entry so the timetable screen
                                // can show the same badge. This needs the badge drawable to be a
                                // BitmapDrawable, which setImageBitmap above gives.
                                item["image"] = (holder.busNameImage?.drawable as BitmapDrawable).bitmap
                                onTimeTableListener.openTimeTable("BUS", item, position)
                            }
                        }
                        else {
                            holder.optionButton.setOnClickListener(null)
                            holder.optionButton.visibility = View.GONE
                        }
                    }
                    "FERRY" -> {
                        holder.busNameImage?.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.mini_ferry, getDimen(R.dimen.mini_ferry_size)))
                        holder.busNameImage?.visibility = View.VISIBLE
                        if (item.containsKey("nextTrips")) {
                            holder.optionButton.visibility = View.VISIBLE
                            holder.optionButton.setOnClickListener {
                                onTimeTableListener.openTimeTable("FERRY", item, position)
                            }
                        }
                        else {
                            holder.optionButton.setOnClickListener(null)
                            holder.optionButton.visibility = View.GONE
                        }
                    }
                    "SUBWAY", "TRAM", "HEAVY_RAIL" -> {
                        // The badge follows transit_details.line.vehicle.type rather than
                        // vehicleType, so a TRAM row whose line says SUBWAY gets the subway badge
                        // for its route_id.
                        when (MapUtil.getString(MapUtil.getMap(line,"vehicle"),"type")) {
                            "SUBWAY" -> {
                                val routeId = MapUtil.getString(item,"route_id")
                                // Line images are keyed by lowercase route id, so "A" and "a" find
                                // the same image.
                                holder.busNameImage?.setImageBitmap(LineUtil.smallLineImage[routeId.lowercase()])
                            }
                            "TRAM" -> {
                                holder.busNameImage?.setImageBitmap(LineUtil.smallLineImage["t"])
                            }
                            "HEAVY_RAIL" -> {
                                // A heavy-rail line uses its short_name's badge when LineUtil has
                                // one, and the generic train mark otherwise.
                                if (line!!.containsKey("short_name")) {
                                    val shortName = MapUtil.getString(line,"short_name")
                                    if (LineUtil.smallLineImage[shortName.lowercase()] != null)
                                        holder.busNameImage?.setImageBitmap(LineUtil.smallLineImage[shortName.lowercase()])
                                    else
                                        holder.busNameImage?.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.train_mark, getDimen(R.dimen.linemark_small_size)))
                                }
                                else {
                                    holder.busNameImage?.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.train_mark, getDimen(R.dimen.linemark_small_size)))
                                }
                            }
                        }
                        holder.busNameImage?.visibility = View.VISIBLE
                        if (item.containsKey("nextTrips")) {
                            holder.optionButton.visibility = View.VISIBLE
                            holder.optionButton.setOnClickListener {
                                onTimeTableListener.openTimeTable("SUBWAY", item, position)
                            }
                        }
                        else {
                            holder.optionButton.setOnClickListener(null)
                            holder.optionButton.visibility = View.GONE
                        }
                    }
                    else -> {
                        holder.busNameImage?.visibility = View.GONE
                        holder.optionButton.setOnClickListener(null)
                        holder.optionButton.visibility = View.GONE
                    }
                }
                // The timetable icon is set on every detail row, including those where the button
                // was just hidden.
                holder.optionButton.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.route_timetable, SVGStyle("#000000", 0.3f), getDimen(R.dimen.route_timetable_size)))

                // Time source order: arrival_time_add_offset, then arrival_time_value, then
                // transit_details.departure_time.value.
                var timeText = if (item.containsKey("arrival_time_add_offset"))
                    TimeUtil.getTimeText(MapUtil.getInt(item,"arrival_time_add_offset"))
                else if (item.containsKey("arrival_time_value"))
                    TimeUtil.getTimeText(MapUtil.getInt(item,"arrival_time_value"))
                else
                    TimeUtil.getTimeText(MapUtil.getlong(MapUtil.getMap(details,"departure_time"),"value"))

                // Append the following trip time after ", "
                if (item.containsKey("nextTrips")) {
                    // Index 1 is used as the following trip, so a nextTrips list of one entry adds
                    // nothing.
                    val nextTrips = MapUtil.getArrayList(item,"nextTrips")
                    if (nextTrips.size > 1) {
                        val nextTrip = nextTrips[1]
                        if (StringUtil.isValidString(timeText))
                            timeText = timeText + ", "
                        if (nextTrip.containsKey("arrivalTime"))
                            // arrivalTime is divided by 1000 before formatting, while arrival_time
                            // and departure_time are passed unchanged. For example, "8:05 AM"
                            // becomes "8:05 AM, 8:15 AM".
                            timeText = timeText + TimeUtil.getTimeText(MapUtil.getlong(nextTrip,"arrivalTime") / 1000)
                        else if (nextTrip.containsKey("arrival_time"))
                            timeText = timeText + TimeUtil.getTimeText(MapUtil.getInt(nextTrip,"arrival_time"))
                        else if (nextTrip.containsKey("departure_time"))
                            timeText = timeText + TimeUtil.getTimeText(MapUtil.getInt(nextTrip,"departure_time"))
                    }
                }
                // sizeSpan shrinks everything after the comma, so the following trip prints
                // smaller than the current one.
                holder.time.setText(sizeSpan(timeText), TextView.BufferType.SPANNABLE)

                if (vehicleType.equals("FERRY", ignoreCase = true))
                    // Ferry rows show a fixed headsign resource chosen by whether the arrival
                    // stop's name contains "Whitehall"; other rows show the API headsign.
                    holder.name.setText(getString(R.string.ferry_string, getString(if(MapUtil.getString(MapUtil.getMap(details,"arrival_stop"),"name").contains("Whitehall")) R.string.whitehall_terminal_ferry else R.string.staten_island)))
                else
                    holder.name.setText(MapUtil.getString(details,"headsign"))
                holder.name.setSingleLine()
                // Selecting a single-line TextView lets a marquee ellipsize start scrolling. The
                // 1.5 s delay and the isSelected check mean a rebind does not restart it.
                if (!holder.name.isSelected) {
                    holder.name.postDelayed({
                        holder.name.isSelected = true
                    }, 1500)
                }
            }
            "start" -> {
                // Rail stop names pass through NameUtil.changeName, while bus names are shown as
                // given. Unlisted vehicle types leave the name unchanged.
                when (MapUtil.getString(MapUtil.getMap(MapUtil.getMap(details,"line"),"vehicle"),"type") ) {
                    "SUBWAY" -> {
                        holder.name.setText(NameUtil.changeName(MapUtil.getString(MapUtil.getMap(details,"departure_stop"),"name")))
                    }
                    "BUS" -> {
                        holder.name.setText(MapUtil.getString(MapUtil.getMap(details,"departure_stop"),"name"))
                    }
                    "TRAM" -> {
                        holder.name.setText(NameUtil.changeName(MapUtil.getString(MapUtil.getMap(details,"departure_stop"),"name")))
                    }
                    "FERRY" -> {
                        holder.name.setText(if(MapUtil.getString(MapUtil.getMap(details,"departure_stop"),"name").contains("Whitehall")) R.string.whitehall_terminal else R.string.st_george_terminal)
                    }
                    "HEAVY_RAIL" -> {
                        holder.name.setText(NameUtil.changeName(MapUtil.getString(MapUtil.getMap(details,"departure_stop"),"name")))
                    }
                }

                // After a walk, the start time is derived rather than read: the arrival of the
                // entry before the walk plus the walk's seconds. This needs position of at least
                // 2. For example, a previous arrival of 30600 plus a 300-second walk shows 30900.
                if (MapUtil.getString(items[position-1],"travel_mode") == "WALKING") {
                    val walk = MapUtil.getMap(items[position-1],"duration")
                    val walkTime = MapUtil.getInt(walk,"value")
                    when (MapUtil.getString(items[position-2],"travel_mode")) {
                        "TRANSIT" -> {
                            if (items[position-2].containsKey("arrival_time_add_offset")) {
                                holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-2],"arrival_time_add_offset")+walkTime))
                            }
                            else if (items[position-2].containsKey("arrival_time_value")) {
                                holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-2],"arrival_time_value")+walkTime))
                            }
                            else {
                                // This fallback reads a millisecond value and converts it to
                                // seconds before adding the walk time.
                                val time = TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getInt(MapUtil.getMap(MapUtil.getMap(items[position-2],"transit_details"),"arrival_time"),"value").toLong()) + walkTime
                                holder.time.setText(TimeUtil.getTimeText(time))
                            }
                        }
                        "via" -> {
                            // A via row reuses the arrival of the entry before it (see via()), so
                            // this branch reads position-3 and needs position of at least 3.
                            if (items[position-3].containsKey("arrival_time_add_offset")) {
                                holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-3],"arrival_time_add_offset")+walkTime))
                            }
                            else if (items[position-3].containsKey("arrival_time_value")) {
                                holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-3],"arrival_time_value")+walkTime))
                            }
                            else {
                                var arrival_time = MapUtil.getMap(items[position-3],"time")
                                if (arrival_time == null)
                                    arrival_time = MapUtil.getMap(MapUtil.getMap(items[position-3],"transit_details"),"arrival_time")
                                val time = TimeUtil.getTimeText(TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(arrival_time,"value")) + walkTime)
                                holder.time.setText(time)
                            }
                        }
                        "from" -> {
                            // When the walk follows the trip's origin, the base time is the first
                            // leg's departure from onRoute.route(), so onRoute must be non-null
                            // here.
                            val timeText=TimeUtil.getTimeText(
                                TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getInt(MapUtil.getMap(MapUtil.getArrayList(onRoute!!.route(),"legs")[0],"departure_time"),"value").toLong()) + walkTime)
                            holder.time.setText(timeText)
                        }
                        "place" -> {
                            val time = TimeUtil.getTimeText(
                                TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getInt(MapUtil.getMap(items[position-2],"time"),"value").toLong()) + walkTime)
                            holder.time.setText(time)
                        }
                    }
                }
                else {
                    // Without a preceding walk, the row shows the API's own departure text with a
                    // space added before AM/PM.
                    holder.time.setText(insertTimeSpace(MapUtil.getString(MapUtil.getMap(MapUtil.getMap(item,"transit_details"),"departure_time"),"text")), TextView.BufferType.SPANNABLE)
                }

                // Picks the stop bullet by line vehicle type. For a ferry it also rewrites the
                // name, repeating the terminal choice made above.
                when (MapUtil.getString(MapUtil.getMap(MapUtil.getMap(details,"line"),"vehicle"),"type") ) {
                    "SUBWAY" -> {
                        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.station_bullet_new, getDimen(R.dimen.from_bullet_size)))
                    }
                    "BUS" -> {
                        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.bus_stop, getDimen(R.dimen.bus_stop_width), getDimen(R.dimen.bus_stop_height)))
                    }
                    "TRAM" -> {
                        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.station_bullet_new, getDimen(R.dimen.from_bullet_size)))
                    }
                    "FERRY" -> {
                        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.place_location_icon, getDimen(R.dimen.from_bullet_size)))
                        holder.name.setText(if(MapUtil.getString(MapUtil.getMap(details,"departure_stop"),"name").contains("Whitehall")) R.string.whitehall_terminal else R.string.st_george_terminal)
                    }
                    "HEAVY_RAIL" -> {
                        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.station_bullet_new, getDimen(R.dimen.from_bullet_size)))
                    }
                    else -> {
                        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.station_bullet_new, getDimen(R.dimen.from_bullet_size)))
                    }
                }
                holder.cell.setOnClickListener(null)
                // Start rows have no timetable action, so the icon and listener left by a detail
                // row are cleared.
                holder.optionButton.setImageBitmap(null)
                holder.optionButton.setOnClickListener(null)
            }
            "end" -> {
                // The end row names the alighting stop with the same per-vehicle naming rules as
                // the start row.
                val endStop = MapUtil.getMap(details,"arrival_stop")
                val vehicleType = MapUtil.getString(MapUtil.getMap(MapUtil.getMap(details,"line"),"vehicle"),"type")
                when (vehicleType) {
                    "SUBWAY" -> {
                        holder.name.setText(NameUtil.changeName(MapUtil.getString(endStop,"name")))
                    }
                    "BUS" -> {
                        holder.name.setText(MapUtil.getString(endStop,"name"))
                    }
                    "TRAM" -> {
                        holder.name.setText(NameUtil.changeName(MapUtil.getString(endStop,"name")))
                    }
                    "FERRY" -> {
                        holder.name.setText(if(MapUtil.getString(endStop,"name").contains("Whitehall")) R.string.whitehall_terminal else R.string.st_george_terminal)
                    }
                    "HEAVY_RAIL" -> {
                        holder.name.setText(NameUtil.changeName(MapUtil.getString(endStop,"name")))
                    }
                }
                // items[position] is the bound entry, so the checks and the reads use the same
                // map. The order is arrival_time_add_offset, arrival_time_value, then the API
                // arrival_time text.
                if (items[position].containsKey("arrival_time_add_offset")) {
                    holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(item,"arrival_time_add_offset")))
                }
                else if (items[position].containsKey("arrival_time_value")) {
                    holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(item,"arrival_time_value")))
                }
                else {
                    val time = MapUtil.getMap(details,"arrival_time")
                    // When none of the three sources exists, the time text is not touched and
                    // keeps whatever the holder showed before.
                    if (time != null)
                        holder.time.setText(insertTimeSpace(MapUtil.getString(time,"text")))
                }

                // The end row's bullet is the line icon, and the gray line image stops at the
                // middle of the row.
                holder.lineMark.setImageBitmap(makeTransitIcon(item))
                holder.cell.setOnClickListener(null)
                holder.optionButton.setImageBitmap(null)
                holder.optionButton.setOnClickListener(null)
            }
            "fold" -> {
                // Fold rows summarise the hidden stops of a leg. num_stops is read as text so it
                // can go into the format string as given.
                val duration= MapUtil.getMap(item,"duration")
                val value= MapUtil.getString(details,"num_stops")
                when (vehicleType) {
                    "FERRY" -> {
                        holder.name.setText(MapUtil.getString(duration,"text"))
                        // Text size and typeface are set in both branches because fold holders are
                        // reused between ferry and non-ferry legs.
                        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                        holder.name.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
                    }
                    else -> {
                        holder.name.setText(getString(R.string.num_stops_duration, value, MapUtil.getString(duration,"text")))
                        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.333333f)
                        holder.name.setTypeface(Typeface.SANS_SERIF)
                    }
                }
                // Only fold entries with step_data can expand. A click adds the steps after this
                // row unless the list is still animating, which keeps a second tap from inserting
                // the steps twice.
                if (item.containsKey("step_data")) {
                    holder.time.visibility = View.VISIBLE
                    holder.cell.setOnClickListener {
                        if (!recyclerView().isAnimating) {
                            // 애니메이션 되기 전에 top을 저장 해둔다
                            FoldingItemAnimator.setOriginalY(holder.itemView.top)
                            changeFoldingState(item, position, true)
                        }
                    }
                    // The fold cell is hidden while the next entry is a step, meaning the leg is
                    // expanded. This reads items[position + 1], so a fold entry with step_data
                    // must not be last in the list.
                    holder.cell.visibility = if(MapUtil.getString(items[position + 1],"type") == "step") View.GONE else View.VISIBLE
                }
                else {
                    holder.time.visibility = View.GONE
                    holder.cell.setOnClickListener(null)
                }
                holder.optionButton.setImageBitmap(null)
                holder.optionButton.setOnClickListener(null)
                // A non-empty alert puts a notice bullet on the line mark, and tapping it opens
                // the alert dialog. Otherwise both the image and the listener are cleared for
                // reuse.
                if (StringUtil.isValidString(MapUtil.getString(item,"alert"))) {
                    holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.notice_bullet, getDimen(R.dimen.from_bullet_size)))
                    holder.lineMark.setOnClickListener {
                        showAlert(item)
                    }
                }
                else {
                    holder.lineMark.setImageBitmap(null)
                    holder.lineMark.setOnClickListener(null)
                }
            }
            "step" -> {
                // Time source order for a step: arrival_time_add_offset, arrival_time_value,
                // arrival_time, then arrivalTime. Rows with a time use the taller step height, and
                // rows without one use the shorter height.
                if (items[position].containsKey("arrival_time_add_offset")) {
                    val time = MapUtil.getInt(item,"arrival_time_add_offset")
                    holder.time.setText(TimeUtil.getTimeText(time))
                    holder.time.visibility = View.VISIBLE
                    holder.cell.layoutParams.height = getDimen(R.dimen.route_detail_step_cell_height)
                }
                else if (items[position].containsKey("arrival_time_value")) {
                    val time = MapUtil.getInt(item,"arrival_time_value")
                    holder.time.setText(TimeUtil.getTimeText(time))
                    holder.time.visibility = View.VISIBLE
                    holder.cell.layoutParams.height = getDimen(R.dimen.route_detail_step_cell_height)
                }
                else if (StringUtil.isValidString(MapUtil.getString(item,"arrival_time"))) {
                    val time = MapUtil.getInt(item,"arrival_time")
                    holder.time.setText(TimeUtil.getTimeText(time))
                    holder.time.visibility = View.VISIBLE
                    holder.cell.layoutParams.height = getDimen(R.dimen.route_detail_step_cell_height)
                }
                else if (StringUtil.isValidString(MapUtil.getString(item,"arrivalTime"))) {
                    val time = MapUtil.getInt(item,"arrivalTime")
                    holder.time.setText(TimeUtil.getTimeText(time))
                    holder.time.visibility = View.VISIBLE
                    holder.cell.layoutParams.height = getDimen(R.dimen.route_detail_step_cell_height)
                }
                else {
                    holder.time.visibility = View.GONE
                    holder.cell.layoutParams.height = getDimen(R.dimen.route_detail_step_none_time_cell_height)
                }

                // Bus steps carry "name" and subway steps carry "stop_name"; other vehicles show
                // an empty name.
                if (vehicleType == "BUS")
                    holder.name.setText(MapUtil.getString(item,"name"))
                else if (vehicleType == "SUBWAY")
                    holder.name.setText(MapUtil.getString(item,"stop_name"))
                else
                    holder.name.setText("")

                // Any step click collapses its leg by searching back for the nearest fold entry.
                // For example, with a fold at 6 and steps at 7 and 8, tapping 8 checks 8, 7, then
                // 6 and collapses there. The search stops at a start entry or at index 1, so index
                // 0 is never examined.
                holder.cell.setOnClickListener {
                    // Walk back to the fold row of this leg and collapse it
                    if (!recyclerView().isAnimating && 1 <= position) {
                        var j = position
                        while (true) {
                            val step_item= items[j]
                            if (step_item["type"] == "start") {
                                break
                            }
                            if (step_item["type"] == "fold") {
                                changeFoldingState(step_item, j, false)
                                break
                            }
                            if (1 > j - 1) break
                            j--
                        }
                    }
                }
                holder.optionButton.setImageBitmap(null)
                holder.optionButton.setOnClickListener(null)
                if (StringUtil.isValidString(MapUtil.getString(item,"alert"))) {
                    holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.notice_bullet, getDimen(R.dimen.from_bullet_size)))
                    holder.lineMark.setOnClickListener {
                        showAlert(item)
                    }
                }
                else {
                    // Steps without an alert show a plain dot as their bullet.
                    holder.lineMark.setImageResource(R.drawable.white_dot)
                    holder.lineMark.setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Shows the entry's alert text in a dialog with a single OK button; DialogManager does the
     * showing.
     */
    private fun showAlert(item: HashMap<Any, Any>) {
        val alert = AlertDialog.Builder(context)
        alert.setTitle(R.string.route_service_alert_title)
        alert.setMessage(MapUtil.getString(item,"alert"))
        alert.setPositiveButton(android.R.string.ok, null)
        DialogManager.showAlertDialog(alert)
    }

    /**
     * Binds the subway or tram boarding row. The name comes from stop_name when it is valid,
     * otherwise from transit_details.departure_stop.name. Cross streets show only when present.
     */
    private fun transitSubway(holder: TransitSubwayViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.placeType.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.station_bullet_new, getDimen(R.dimen.from_bullet_size)))
        if (StringUtil.isValidString(MapUtil.getString(item,"stop_name")))
            holder.name.setText(MapUtil.getString(item,"stop_name"))
        else {
            holder.name.setText(MapUtil.getString(MapUtil.getMap(MapUtil.getMap(item,"transit_details"),"departure_stop"),"name"))
        }

        holder.subName.setText(MapUtil.getString(item,"cross_streets"))
        holder.subName.visibility = if(StringUtil.isValidString(MapUtil.getString(item,"cross_streets"))) View.VISIBLE else View.GONE
        holder.lineMarks.visibility = View.VISIBLE
        // The line-mark container is emptied before LineUtil fills it, so a recycled holder does
        // not pile up marks from an earlier row.
        holder.lineMarks.removeAllViews()
        LineUtil.setLineMarks(context, holder.lineMarks, item)
        // The time follows the same walk-offset rules as the start branch of transit(), with the
        // same minimum positions: 2 after a transit leg and 3 after a via.
        if (MapUtil.getString(items[position-1],"travel_mode") == "WALKING") {
            val walk = MapUtil.getMap(items[position-1],"duration")
            val walkTime = MapUtil.getInt(walk,"value")
            when (MapUtil.getString(items[position-2],"travel_mode")) {
                "TRANSIT" -> {
                    if (items[position-2].containsKey("arrival_time_add_offset")) {
                        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-2],"arrival_time_add_offset")+walkTime))
                    }
                    else if (items[position-2].containsKey("arrival_time_value")) {
                        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-2],"arrival_time_value")+walkTime))
                    }
                    else {
                        val time = TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getInt(MapUtil.getMap(MapUtil.getMap(items[position-2],"transit_details"),"arrival_time"),"value").toLong()) + walkTime
                        holder.time.setText(TimeUtil.getTimeText(time))
                    }
                }
                "via" -> {
                    if (items[position-3].containsKey("arrival_time_add_offset")) {
                        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-3],"arrival_time_add_offset")+walkTime))
                    }
                    else if (items[position-3].containsKey("arrival_time_value")) {
                        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position-3],"arrival_time_value")+walkTime))
                    }
                    else {
                        var arrival_time = MapUtil.getMap(items[position-3],"time")
                        if (arrival_time == null)
                            arrival_time = MapUtil.getMap(MapUtil.getMap(items[position-3],"transit_details"),"arrival_time")
                        val time = TimeUtil.getTimeText(TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(arrival_time,"value")) + walkTime)
                        holder.time.setText(time)
                    }
                }
                "from" -> {
                    val timeText=TimeUtil.getTimeText(
                        TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getInt(MapUtil.getMap(MapUtil.getArrayList(onRoute!!.route(),"legs")[0],"departure_time"),"value").toLong()) + walkTime)
                    holder.time.setText(timeText)
                }
                "place" -> {
                    val time = TimeUtil.getTimeText(
                        TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getInt(MapUtil.getMap(items[position-2],"time"),"value").toLong()) + walkTime)
                    holder.time.setText(time)
                }
            }
        }
        else {
            holder.time.setText(insertTimeSpace(MapUtil.getString(MapUtil.getMap(MapUtil.getMap(item,"transit_details"),"departure_time"),"text")), TextView.BufferType.SPANNABLE)
        }
        // The divider appears only when the previous entry has the same travel_mode.
        if (position > 0) {
            if ((MapUtil.getString(items[position-1],"travel_mode") == MapUtil.getString(item,"travel_mode")))
                holder.divider.visibility = View.VISIBLE
            else
                holder.divider.visibility = View.GONE
        }
    }

    /**
     * Picks the bullet for a transit leg. A route_id of PATH, in any letter case, wins over the
     * vehicle type. Subway and heavy-rail lookups use the lowercase route_id, which may find no
     * image and return null. Unknown vehicle types get the notice bullet.
     */
    private fun makeTransitIcon(item: HashMap<Any,Any>):Bitmap? {
        val route_id = MapUtil.getString(item,"route_id")
        val vehicle_type = MapUtil.getString(MapUtil.getMap(MapUtil.getMap(MapUtil.getMap(item,"transit_details"),"line"),"vehicle"),"type")

        if (route_id.equals("PATH", ignoreCase = true))
            return SVGUtil.getBitmapFromSVG(context, R.raw.train_mark, getDimen(R.dimen.from_bullet_size))
        else {
            when (vehicle_type) {
                "SUBWAY" -> return LineUtil.normalLineImage[route_id.lowercase()]
                "BUS" -> return SVGUtil.getBitmapFromSVG(context, R.raw.bus_icon_70, getDimen(R.dimen.from_bullet_size))
                "TRAM" -> return LineUtil.normalLineImage["t"]
                "FERRY" -> return SVGUtil.getBitmapFromSVG(context, R.raw.line_ferry, getDimen(R.dimen.from_bullet_size))
                "HEAVY_RAIL" -> return if (StringUtil.isValidString(route_id))
                    LineUtil.normalLineImage[route_id.lowercase()] else SVGUtil.getBitmapFromSVG(context, R.raw.train_mark, getDimen(R.dimen.from_bullet_size))
            }
        }
        return SVGUtil.getBitmapFromSVG(context, R.raw.notice_bullet, getDimen(R.dimen.from_bullet_size))
    }

    /**
     * Draws the vertical connector behind a transit row as a bar of gray_line_width centred in a
     * fixed-size bitmap. The bar's colour depends on the vehicle and its extent on the row type.
     * For example, width 148 and line width 8 put the bar from x 70 to 78.
     */
    private fun makeGrayLineImage(type:String, vehicle_type:String): Drawable {
        val width = getDimen(R.dimen.margin_148px)
        val height = getDimen(R.dimen.scheduled_cell_height)
        val lineWidth = getDimen(R.dimen.gray_line_width)

        val newLineMarkImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val newCanvas = Canvas(newLineMarkImage)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // BUS and FERRY connectors get their own colours; every other vehicle is gray.
        if (vehicle_type == "BUS") {
            paint.setColor(Color.parseColor("#fdb479"))

        }
        else if (vehicle_type == "FERRY") {
            paint.setColor(Color.parseColor("#81d2ed"))
        }
        else {
            paint.setColor(Color.parseColor("#cfcfcf"))
        }
        // A start row has no segment, an end row has the top half, a detail row has the bottom
        // half, and fold and step rows run the full height, so consecutive rows join into one
        // line.
        when (type) {
            "start" -> { } // no line drawn for the start row
            "end" -> newCanvas.drawRect((width/2 - lineWidth/2).toFloat(), 0f, (width/2 + lineWidth/2).toFloat(), (height/2).toFloat(), paint)
            "detail" -> newCanvas.drawRect((width/2 - lineWidth/2).toFloat(), (height/2).toFloat(), (width/2 + lineWidth/2).toFloat(), height.toFloat(), paint)
            else -> newCanvas.drawRect((width/2 - lineWidth/2).toFloat(), 0f, (width/2 + lineWidth/2).toFloat(), height.toFloat(), paint)
        }
        return BitmapDrawable(context.resources, newLineMarkImage)
    }

    /**
     * Binds a walking entry by what comes after it, so it needs a next entry. With no next entry
     * the text stays empty and only the button and divider are set.
     */
    private fun walk(holder: TransferViewHolder, item: HashMap<Any,Any>, position: Int) {
        var transferText = ""
        if (position+1 < items.size) {
            val vehicle_type = MapUtil.getString(MapUtil.getMap(MapUtil.getMap(MapUtil.getMap(items[position+1],"transit_details"),"line"),"vehicle"),"type")

            val meter = MapUtil.getInt(MapUtil.getMap(item,"distance"),"value")
            val second = MapUtil.getInt(MapUtil.getMap(item,"duration"),"value")
            holder.onTime.setText(String.format("%s, %s", DistanceUtil.getDistanceString(context, meter.toDouble()), TimeUtil.getDurationSecond(context, second)))

            // A zero distance or zero duration marks an in-station transfer. It gets the transfer
            // bullet, a shorter tinted cell, no distance text and no map button.
            if (meter <= 0 || second <= 0) {
                holder.walkMan.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.transfer_bullet, getDimen(R.dimen.walk_bullet_width)))
                holder.onTime.visibility = View.GONE
                holder.bodyCell.setBackgroundResource(R.color.route_detail_transfer_cell)
                holder.bodyCell.layoutParams.height = getDimen(R.dimen.route_detail_transfer_height)
                holder.walkMapViewButton.visibility = View.GONE
                transferText = getString(
                    R.string.transfer_string,
                    getString(
                        R.string.take_direction_line_train,
                        MapUtil.getString(items[position + 1], "direction"),
                        MapUtil.getString(
                            MapUtil.getMap(MapUtil.getMap(items[position + 1], "transit_details"), "line"),
                            "short_name"
                        )
                    )
                )
            }
            else {
                holder.walkMan.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.walk_bullet, getDimen(R.dimen.walk_bullet_width), getDimen(R.dimen.walk_bullet_height)))
                holder.onTime.visibility = View.VISIBLE
                holder.bodyCell.setBackgroundResource(R.color.route_detail_walk_cell)
                holder.bodyCell.layoutParams.height = getDimen(R.dimen.route_detail_departure_height)
                holder.walkMapViewButton.visibility = View.VISIBLE
                // For a real walk, the wording follows the next leg: rail gives a direction and
                // line, bus gives a bus number, and anything else falls back to a place name or
                // the walk's instructions.
                when (vehicle_type) {
                    "SUBWAY","HEAVY_RAIL" -> {
                        transferText = getString(
                            R.string.walk_string,
                            getString(
                                R.string.take_direction_line_train,
                                MapUtil.getString(items[position + 1], "direction"),
                                MapUtil.getString(MapUtil.getMap(MapUtil.getMap(items[position + 1],"transit_details"),"line"), "short_name")
                            )
                        )
                    }
                    "BUS" -> {
                        transferText = getString(
                            R.string.walk_string,
                            getString(R.string.take_bus, MapUtil.getString(MapUtil.getMap(MapUtil.getMap(items[position+1],"transit_details"), "line"), "short_name"))
                        )
                    }
                    else -> {

                        val ret: String
                        val to= MapUtil.getString(items[position + 1],"place_name")
                        if (StringUtil.isValidString(to))
                            ret= getString(R.string.walk_string, getString(R.string.default_to, to))
                        else {
                            val instructions = MapUtil.getString(item,"html_instructions")
                            // "Walk to Penn Station" becomes "Walk (Penn Station)", which
                            // changeSizeForTake then prints smaller from the " (".
                            if (instructions.startsWith( "Walk to"))
                                ret=instructions.replace("Walk to ","Walk (") + ")"
                            else
                                ret=instructions
                        }
                        transferText=ret
                    }
                }
            }
        }
        holder.typeText.setText(changeSizeForTake(transferText, holder.typeText.textSize), TextView.BufferType.SPANNABLE)
        holder.walkMapViewButton.setOnClickListener { onRoute?.clickWalkView(item) }
        // getItemViewType takes adapter positions, so getItemViewType(position) is the previous
        // entry's row type and getItemViewType(position+1) is this row's. The divider therefore
        // shows only after an entry of the same row type.
        if (position > 0 && getItemViewType(position) == getItemViewType(position+1)) {
            holder.divider.visibility = View.VISIBLE
        }
        else {
            holder.divider.visibility = View.GONE
        }
    }

    /**
     * Expands (folding = true) or collapses a fold entry in items, then tells RecyclerView about
     * the change. The "folding" key is stored as the opposite of the argument.
     */
    private fun changeFoldingState(item: HashMap<Any, Any>, position: Int, folding: Boolean) {
        item.put("folding",!folding)

        val foldedSteps = MapUtil.getArrayList(item,"step_data")

        val foldedSize = foldedSteps.size
        if (folding) {
            // The step maps from step_data are inserted right after the fold entry, at data index
            // position+1. For example, a fold at data 6 with 3 steps fills data 7 to 9, which are
            // adapter positions 8 to 10.
            items.addAll(position+1, foldedSteps)
            // Adapter positions are one past the data indexes, for the header.
            notifyItemRangeInserted(position+2, foldedSize)
            IdLog.d(TAG, "notifyItemRangeInserted(${position+2}, $foldedSize)")
        }
        else {
            // Collapse scans forward from the first entry after the fold until it finds one whose
            // type is not "step", then removes the run [i, j).
            val i = position + 1
            val len= items.size
            if (i < len) {
                var j = i
                do {
                    val j2 = j + 1
                    val item1 = items[j]
                    if (item1.get("type") != "step") {
                        items.subList(i, j).clear()
                        // The removal is reported with step_data's size, which matches only while
                        // the run of step entries equals step_data in length. If every entry to
                        // the end is a step, the loop ends without removing anything.
                        notifyItemRangeRemoved(i+1, foldedSize)
                        IdLog.d(TAG, "notifyItemRangeRemoved(${i+1}, $foldedSize)")
                        break
                    }
                    if (j2 >= len) break
                    j = j2
                }
                while (true)
            }
        }

        // After 500 ms the whole list is rebound, so rows whose look depends on a neighbour, such
        // as the fold cell that hides while a step follows, are refreshed.
        UiThreadManager.runOnUiThread(Runnable {
            notifyDataSetChanged()
        }, 500)
    }

    /**
     * From the first " (" to the end, the text is set in a light face at 75% of the given pixel
     * size; for example, size 40 gives 30. Text without " (" is returned unstyled.
     */
    private fun changeSizeForTake(take:String, size:Float):SpannableStringBuilder {
        val spanString = SpannableStringBuilder(take)
        // "Take TRAIN/LIRR (XX)" 부분의 사이즈를 작게한다.
        if (take.contains(" (")) {
            spanString.setSpan(AbsoluteSizeSpan((size * 0.75f).toInt(), false), take.indexOf(" ("), take.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanString.setSpan(TypefaceSpan("sans-serif-light"), take.indexOf(" ("), take.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spanString
    }

    /**
     * Puts a space and capitals before the meridiem, so "8:05am" becomes "8:05 AM". Text that
     * already has " am" or " pm" comes back unchanged. Only the first of am and pm that needs
     * changing is handled, and every occurrence of it is replaced.
     */
    private fun insertTimeSpace(text:String):String {
        listOf("am","pm").forEach {
            if (text.contains(it) && !text.contains(" $it")) return text.replace(it," ${it.uppercase()}")
        }
        return text
    }

    /**
     * Draws a rounded badge with a bus line's short name, sized to the text's width plus offset on
     * each side. Empty colours default to black for the background and white for the text.
     * Non-empty ones must be strings Color.parseColor accepts, or it throws. text must be
     * non-null.
     */
    private fun drawBusNameImage(text:String?, color:String, text_color:String): Bitmap? {
        val background = Paint(Paint.ANTI_ALIAS_FLAG)
        background.setColor(Color.parseColor(if(color.isNotEmpty()) color else "#000000"))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.setColor(Color.parseColor(if(text_color.isNotEmpty()) text_color else "#ffffff"))
        paint.setTextSize(getDimen(R.dimen.routes_image_top_text_size).toFloat())

        val rect = Rect()
        paint.getTextBounds(text, 0, text!!.length, rect)

        val height = getDimen(R.dimen.routes_image_top_text_box_height)
        val offset = getDimen(R.dimen.routes_image_top_text_box_offset)
        val round = getDimen(R.dimen.routes_image_top_text_box_round)

        val newLineMarkImage = Bitmap.createBitmap(rect.width() + offset*2, height, Bitmap.Config.ARGB_8888)
        val newCanvas = Canvas(newLineMarkImage)

        // drawRoundRect with plain coordinates exists from API 21. Earlier versions build the same
        // shape from four corner circles and two overlapping rectangles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newCanvas.drawRoundRect(0f, 0f, newLineMarkImage.width.toFloat(), newLineMarkImage.height.toFloat(), round.toFloat(), round.toFloat(), background)
        }
        else {
            newCanvas.drawCircle(round.toFloat(), round.toFloat(), round.toFloat(), background)
            newCanvas.drawCircle((newLineMarkImage.width - round).toFloat(), round.toFloat(), round.toFloat(), background)
            newCanvas.drawCircle(round.toFloat(), (height - round).toFloat(), round.toFloat(), background)
            newCanvas.drawCircle((newLineMarkImage.width - round).toFloat(), (height - round).toFloat(), round.toFloat(), background)
            newCanvas.drawRect(round.toFloat(), 0f, (newLineMarkImage.width - round).toFloat(), height.toFloat(), background)
            newCanvas.drawRect(0f, round.toFloat(), newLineMarkImage.width.toFloat(), (height - round).toFloat(), background)
        }

        // The baseline is height/2 - (descent+ascent)/2, which centres the glyphs vertically. For
        // example, height 40, ascent -20 and descent 5 give 20 + 7.5 = 27.5. The horizontal
        // position centres the measured text bounds.
        newCanvas.drawText(text, (newLineMarkImage.width/2 - rect.width()/2).toFloat(),
            (height / 2 - (paint.descent() + paint.ascent()) / 2).toFloat(), paint)

        return newLineMarkImage
    }

    /**
     * Everything from the space after the first ", " to the end is set to an absolute 50 pixels,
     * because the false flag means pixels rather than dip. In "8:05 AM, 8:15 AM" the span starts
     * at index 8.
     */
    private fun sizeSpan(string:String):SpannableStringBuilder {
        val span = SpannableStringBuilder(string)
        // Shrink the part after ", " (the next trip time).
        if (string.contains(", ")) {
            var size:Int
            size = 50

            span.setSpan(AbsoluteSizeSpan(size, false), string.indexOf(", ")+1, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    /**
     * Binds a place stop with its location pin and a scrolling name. The time is the arrival of
     * the entry before a preceding walk plus the walk's seconds; otherwise it is the place's own
     * time value, converted from milliseconds.
     */
    private fun place(holder: RoutePlaceViewHolder, item: HashMap<Any,Any>, position: Int) {
        holder.lineMark.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.place_location_icon, getDimen(R.dimen.from_bullet_size)))
        holder.name.setText(MapUtil.getString(item,"place_name"))
        if (!holder.name.isSelected) {
            holder.name.postDelayed({
                holder.name.isSelected = true
            }, 1500)
        }


        // position-2 > 0 needs position of at least 3, so a place at data index 1 or 2 always uses
        // its own time even after a walk.
        if (position-2 > 0 && MapUtil.getString(items[position - 1],"travel_mode") == "WALKING") {
            val walk = MapUtil.getMap(items[position-1],"duration")
            val walkSecond = MapUtil.getInt(walk,"value")

            // Only a place or TRANSIT entry before the walk is handled; any other travel_mode
            // leaves the time text unchanged.
            if (MapUtil.getString(items[position-2],"travel_mode") == "place") {
                val time = MapUtil.getMap(items[position-2],"time")
                val currentTime: Long = TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(time,"value")).toLong()
                holder.time.setText(TimeUtil.getTimeText(currentTime + walkSecond))
            }
            else if (MapUtil.getString(items[position-2],"travel_mode") == "TRANSIT") {
                // For a transit leg, arrival_time_value is taken as seconds as given, while the
                // transit_details fallback is converted from milliseconds.
                if (items[position-2].containsKey("arrival_time_value")) {
                    holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(items[position - 2],"arrival_time_value")+walkSecond))
                }
                else {
                    val arrival_time = MapUtil.getMap(MapUtil.getMap(items[position-2],"transit_details"),"arrival_time")
                    val currentTime: Long = TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(arrival_time,"value")).toLong()
                    holder.time.setText(TimeUtil.getTimeText(currentTime + walkSecond))
                }
            }
        }
        else {
            val time = MapUtil.getMap(item,"time")
            val currentTime: Long = TimeUtil.changeMilliSecondToNormalSecond(MapUtil.getlong(time,"value")).toLong()
            holder.time.setText(TimeUtil.getTimeText(currentTime))
        }
        // Place rows never show a divider.
        holder.divider.visibility = View.GONE
    }

    /**
     * Dragging is turned off throughout: there is no drag range, no drag can start or drop, and
     * onMoveItem does nothing.
     */
    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }
    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }
    /**
     * If a drag ever starts or ends, the whole list is rebound.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }
    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }
}
