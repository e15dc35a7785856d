/*
 * Shows the stops of one real-time trip as a list: train rows and ferry rows come from items, and
 * eleven fixed legend rows follow them that explain the bullet icons. The init block renders every
 * bullet and line image once, and all view holders share them. Binding a train row looks up
 * missing columns through DatabaseUtil and writes the results back into the same item map, so
 * later binds of that row skip the queries. Each drag callback refuses dragging, so rows stay in
 * their order.
 */
package com.wellaza.grounznewyork.scheduled.realtime.realflow

import android.annotation.SuppressLint
import android.content.Context
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.util.Locale

class RealFlowAdapter(context: Context)
    : GrounzAdapter(context, null) {

    /**
     * Built in init as a gray stroke from the top edge to the centre, with the station bullet SVG
     * drawn over it.
     */
    private val station:Bitmap
    /**
     * Built like station, but with an orange path one pixel left of centre and a stroke three
     * pixels wider; setFerryCell uses it for every ferry row.
     */
    private val ferry:Bitmap

    /**
     * Connector images from LineUtil. agoLine goes on the first row's dot line, ferryLine is used
     * when the next row is a ferry, and comeLine is used otherwise.
     */
    private val agoLine:Drawable
    private val ferryLine:Drawable
    private val comeLine:Drawable

    /**
     * Service-type bullets come in pairs: setTrainCell picks the _t variant when the stop has
     * transfer routes. The legend rows show the plain variants, plus full_time_t for transfers.
     */
    private val full_time: Bitmap
    private val full_time_t: Bitmap
    private val part_time: Bitmap
    private val part_time_t: Bitmap
    private val late_night_service: Bitmap
    private val late_night_service_t: Bitmap
    private val part_time_extension: Bitmap
    private val part_time_extension_t: Bitmap
    private val stop_weekdays: Bitmap
    private val stop_weekdays_t: Bitmap
    private val one_way_rush_hour: Bitmap
    private val one_way_rush_hour_t: Bitmap
    private val rush_hour_only: Bitmap
    private val rush_hour_only_t: Bitmap
    private val express_schedule: Bitmap
    private val express_schedule_t: Bitmap
    private val accessible_station: Bitmap
    private val airplane: Bitmap

    /**
     * Every SVG load is forced with !!, so a null bitmap from SVGUtil throws here and the adapter
     * is never built.
     */
    init {
        val size = context.resources.getDimensionPixelSize(R.dimen.station_bullet_size)
        val strokeWidth = context.resources.getDimensionPixelSize(R.dimen.station_stroke_width)

        val linePaint = Paint()
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE

        station = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val stationCanvas = Canvas(station)
        // With size 24 the stroke runs at x = 12 from y = 0 to 12, so it joins the row above to
        // the bullet's centre.
        linePaint.strokeWidth = strokeWidth.toFloat()
        linePaint.color = Color.parseColor("#989898")
        stationCanvas.drawLine((size/2).toFloat(), 0.toFloat(), (size/2).toFloat(), (size/2).toFloat() ,linePaint)
        val stationBullet = SVGUtil.getBitmapFromSVG(context, R.raw.station_bullet, size)!!
        stationCanvas.drawBitmap(stationBullet, 0.toFloat(), 0.toFloat(),null)

        ferry = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val ferryCanvas = Canvas(ferry)
        // The ferry stroke is widened and moved to x = size/2 - 1, so with size 24 it sits at x =
        // 11.
        linePaint.strokeWidth = (strokeWidth + 3).toFloat()
        linePaint.color = Color.parseColor("#f4763e")
        val path = Path()
        path.moveTo((size/2-1).toFloat(), 0.toFloat())
        path.lineTo((size/2-1).toFloat(), (size/2).toFloat())
        ferryCanvas.drawPath(path, linePaint)
        val ferryBullet = SVGUtil.getBitmapFromSVG(context, R.raw.ferry, size)!!
        ferryCanvas.drawBitmap(ferryBullet, 0.toFloat(), 0.toFloat(), null)

        agoLine = LineUtil.drawLine(context.resources, LineUtil.AGO)
        ferryLine = LineUtil.drawLine(context.resources, LineUtil.FERRY)
        comeLine = LineUtil.drawLine(context.resources, LineUtil.COME)

        // Service bullets use their own width and height dimensions, while the accessible and
        // airplane icons below reuse the square station size.
        val icon_width = context.resources.getDimensionPixelSize(R.dimen.real_flow_icon_width)
        val icon_height = context.resources.getDimensionPixelSize(R.dimen.real_flow_icon_height)
        full_time = SVGUtil.getBitmapFromSVG(context, R.raw.fulltime_bullet, icon_width, icon_height)!!
        full_time_t = SVGUtil.getBitmapFromSVG(context, R.raw.fulltime_bullet_t, icon_width, icon_height)!!
        part_time = SVGUtil.getBitmapFromSVG(context, R.raw.parttime_bullet, icon_width, icon_height)!!
        part_time_t = SVGUtil.getBitmapFromSVG(context, R.raw.parttime_bullet_t, icon_width, icon_height)!!
        late_night_service = SVGUtil.getBitmapFromSVG(context, R.raw.latenight_bullet, icon_width, icon_height)!!
        late_night_service_t = SVGUtil.getBitmapFromSVG(context, R.raw.latenight_bullet_t, icon_width, icon_height)!!
        part_time_extension = SVGUtil.getBitmapFromSVG(context, R.raw.parttime_extension_bullet, icon_width, icon_height)!!
        part_time_extension_t = SVGUtil.getBitmapFromSVG(context, R.raw.parttime_extension_bullet_t, icon_width, icon_height)!!
        stop_weekdays = SVGUtil.getBitmapFromSVG(context, R.raw.stop_weekdays_bullet, icon_width, icon_height)!!
        stop_weekdays_t = SVGUtil.getBitmapFromSVG(context, R.raw.stop_weekdays_bullet_t, icon_width, icon_height)!!
        one_way_rush_hour = SVGUtil.getBitmapFromSVG(context, R.raw.oneway_rushhour_bullet, icon_width, icon_height)!!
        one_way_rush_hour_t = SVGUtil.getBitmapFromSVG(context, R.raw.oneway_rushhour_bullet_t, icon_width, icon_height)!!
        rush_hour_only = SVGUtil.getBitmapFromSVG(context, R.raw.rushhour_only_bullet, icon_width, icon_height)!!
        rush_hour_only_t = SVGUtil.getBitmapFromSVG(context, R.raw.rushhour_only_bullet_t, icon_width, icon_height)!!
        express_schedule = SVGUtil.getBitmapFromSVG(context, R.raw.express_schedule_bullet, icon_width, icon_height)!!
        express_schedule_t = SVGUtil.getBitmapFromSVG(context, R.raw.express_schedule_bullet_t, icon_width, icon_height)!!

        accessible_station = SVGUtil.getBitmapFromSVG(context, R.raw.mini_accessible_bullet, size)!!
        airplane = SVGUtil.getBitmapFromSVG(context, R.raw.airplane_bullet, size)!!

    }

    // the last 11 rows are the legend of the bullet icons
    override fun getItemCount(): Int {
        // With 5 items the count is 16: positions 0 to 4 bind items, and positions 5 to 15 are
        // legend rows.
        return items.size + 11
    }

    /**
     * Rows backed by an item take their type from its "viewType" entry, which must be an Int or
     * the cast throws. Every later position is a legend row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < items.size) {
            items[position]["viewType"] as Int
        } else {
            EXPLANATION
        }
    }

    /**
     * A null range together with the refusals below keeps dragging off for every row.
     */
    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }

    /**
     * Redraws all rows when a drag starts or finishes. The other callbacks never allow a drag, so
     * this only runs if the base class starts one anyway.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    /**
     * Dispatches on the holder class rather than the view type. Legend positions lie past the end
     * of items, so only the legend branch avoids reading items[position].
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        if (holder is TrainViewHolder) {
            setTrainCell(holder, items[position], position)
        } else if (holder is FerryViewHolder) {
            setFerryCell(holder, items[position], position)
        } else {
            setAirTrainCell(holder as AirplaneViewHolder, position)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setTrainCell(holder: TrainViewHolder, item: HashMap<Any, Any>, position: Int) {
        // Only the first row gets the dashed line above its bullet. It is visible when
        // stop_sequence is over 1, meaning stops came before it. INVISIBLE keeps its space, while
        // other rows use GONE to drop it.
        if(position == 0) {
            // Recycled holders keep their drawable, so agoLine is set only once.
            if (holder.dotLine.drawable == null) {
                holder.dotLine.setImageDrawable(agoLine)
            }
            if (item.containsKey("stop_sequence") && (item["stop_sequence"] as Int) > 1) {
                holder.dotLine.visibility = View.VISIBLE
            } else {
                holder.dotLine.visibility = View.INVISIBLE
            }
        } else {
            holder.dotLine.visibility = View.GONE
        }

        // Looks up service info only when the map lacks service_type. The code below reads
        // service_type and transfer_route_ids from this same map.
        if(!item.containsKey("service_type")) {
            var stop_id = MapUtil.getString(item, "stop_id")
            val route_id = MapUtil.getString(item, "route_id")
            // Drops a trailing direction letter by keeping the first three characters, so "G06S"
            // becomes "G06".
            if(stop_id.endsWith("S") || stop_id.endsWith("N")) {
                stop_id = stop_id.substring(0, 3)
            }
            // Both ids are quoted and escaped by sqlEscapeString before they go into the SQL.
            val str = String.format("Select service_type, service_desc, transfer_route_ids from service_times where route_id = %s and stop_id = %s",
                DatabaseUtils.sqlEscapeString(route_id), DatabaseUtils.sqlEscapeString(stop_id))
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, str, item)
        }

        val isTransfer = StringUtil.isValidString(MapUtil.getString(item, "transfer_route_ids"))
        // Maps service_type to a bullet. Type 0 always shows full_time, even at transfers, and so
        // does a missing or unknown type. Types 1 to 8 switch to the _t variant when isTransfer is
        // true.
        when (MapUtil.getInt(item, "service_type")) {
            0 -> holder.stationBullet.setImageBitmap(full_time)
            1 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(full_time_t)
                } else {
                    holder.stationBullet.setImageBitmap(full_time)
                }
            }
            2 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(late_night_service_t)
                } else {
                    holder.stationBullet.setImageBitmap(late_night_service)
                }
            }
            3 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(part_time_t)
                } else {
                    holder.stationBullet.setImageBitmap(part_time)
                }
            }
            4 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(rush_hour_only_t)
                } else {
                    holder.stationBullet.setImageBitmap(rush_hour_only)
                }
            }
            5 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(stop_weekdays_t)
                } else {
                    holder.stationBullet.setImageBitmap(stop_weekdays)
                }
            }
            6 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(express_schedule_t)
                } else {
                    holder.stationBullet.setImageBitmap(express_schedule)
                }
            }
            7 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(one_way_rush_hour_t)
                } else {
                    holder.stationBullet.setImageBitmap(one_way_rush_hour)
                }
            }
            8 -> {
                if (isTransfer) {
                    holder.stationBullet.setImageBitmap(part_time_extension_t)
                } else {
                    holder.stationBullet.setImageBitmap(part_time_extension)
                }
            }
            else -> {
                holder.stationBullet.setImageBitmap(full_time)
            }
        }

        // The connector under this bullet reaches down to the next row, so it is drawn as the
        // ferry line when that row is a ferry. position + 1 is always a valid position here,
        // because at least the legend follows.
        if (item["viewType"] == TRAIN && getItemViewType(position + 1) == FERRY) {
            holder.stationLineImage.setImageDrawable(ferryLine)
        } else {
            holder.stationLineImage.setImageDrawable(comeLine)
        }
        // The last train or ferry row hides its connector, since the next row is a legend row and
        // has nothing to connect to.
        if(position < itemCount -1 && getItemViewType(position + 1) != EXPLANATION){
            holder.stationLineImage.visibility = View.VISIBLE
        }
        else {
            holder.stationLineImage.visibility = View.INVISIBLE
        }

        // arrival_time may be stored as Int or as Long. Any other type, or a missing value, makes
        // the cast throw.
        if(item["arrival_time"] is Int) {
            holder.time.text = TimeUtil.getTimeText(item["arrival_time"] as Int)
        } else {
            holder.time.text = TimeUtil.getTimeText(item["arrival_time"] as Long)
        }

        // The first row's time is colored differently from the rest; both colors are ARGB with
        // alpha cc.
        if(position == 0) {
            holder.time.setTextColor(Color.parseColor("#ccf64c10"))
        } else {
            holder.time.setTextColor(Color.parseColor("#cc0c6fc2"))
        }

        // Runs one stops query when any of the three needed keys is missing. select * brings every
        // stops column for the trimmed stop_id.
        if (!item.containsKey("is_transfer_to_airport")  || !item.containsKey("is_wheelchair_accessible") || !item.containsKey("stop_name")) {
            var stop_id = MapUtil.getString(item, "stop_id")
            if(stop_id.endsWith("S") || stop_id.endsWith("N")) {
                stop_id = stop_id.substring(0, 3)
            }
            val str = String.format("select * from stops where stop_id = %s", DatabaseUtils.sqlEscapeString(stop_id))
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, str, item)
        }

        holder.name.text = MapUtil.getString(item, "stop_name")
        holder.name.isSelected = true

        // Stop ids starting with "138" get the black30 name color and all others black50. On M and
        // later, the theme-aware getColor is used.
        if(MapUtil.getString(item, "stop_id").startsWith("138")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.name.setTextColor(context.resources.getColor(R.color.black30, context.theme))
            } else {
                @Suppress("DEPRECATION")
                holder.name.setTextColor(context.resources.getColor(R.color.black30))
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.name.setTextColor(context.resources.getColor(R.color.black50, context.theme))
            } else {
                @Suppress("DEPRECATION")
                holder.name.setTextColor(context.resources.getColor(R.color.black50))
            }
        }

        // The icon bitmaps were set once in the holder's init, so each bind only toggles
        // visibility. A missing flag reads through MapUtil.getboolean.
        holder.airplaneImageView.visibility = if (MapUtil.getboolean(item, "is_transfer_to_airport"))
            View.VISIBLE else View.GONE
        holder.accessibleStationImage.visibility = if (MapUtil.getboolean(item, "is_wheelchair_accessible"))
            View.VISIBLE else View.GONE

        // Builds route_ids once per item. The query collects the routes serving any child stop of
        // the stations at the same pointx and pointy, and group by lists each route once. The ids
        // are joined by commas, for example "A,C,E".
        if(!item.containsKey("route_ids")) {
            val stop_id = MapUtil.getString(item, "stop_id")
            // substring(0, 3) needs a stop_id of at least three characters, or it throws.
            val stationId = stop_id.substring(0, 3)
            val str = String.format(
                Locale.ENGLISH, "select route_id from stop_times where stop_id in " +
                        "(select stop_id from stops where parent_station in " +
                        "(select stop_id from stops where pointx = %d and pointy = %d)) group by route_id",
                MapUtil.getInt(item, "pointx"),
                MapUtil.getInt(item, "pointy")
            )
            val routes = arrayListOf<HashMap<Any, Any?>>()
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, str, routes)
            val route_ids = StringBuilder()
            for (route in routes) {
                if (route_ids.isNotEmpty()) route_ids.append(",")
                route_ids.append(MapUtil.getString(route, "route_id"))
            }
            // These two station ids get ",T" appended. If the query returns no routes, the result
            // is ",T" with a leading comma.
            if (stationId == "G06" || stationId == "H03") route_ids.append(",T")
            item.put("route_ids", route_ids.toString())
            IdLog.d(TAG, "getData route_ids\n" + str + "\n" + route_ids)
        }

        // Recycled holders still hold the previous row's marks, so they are cleared before
        // LineUtil adds the new ones.
        holder.lineMarks.removeAllViews()
        LineUtil.setLineMarks(context, holder.lineMarks, item)
    }

    @SuppressLint("SetTextI18n")
    private fun setFerryCell(holder: FerryViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.ferryBullet.setImageBitmap(ferry)
        holder.time.text = item["departure_time"]!!.toString()
        holder.name.text = item["name"]!!.toString()
        holder.ferryScheduled.text = item["scheduled"]!!.toString()
    }

    /**
     * Legend rows are found by their offset from the end, so they work for any number of items.
     * With 5 items, position 5 equals itemCount - 11 and shows full_time, and position 15 shows
     * airplane.
     */
    private fun setAirTrainCell(holder: AirplaneViewHolder, position: Int) {
        if(position == itemCount - 11) {
            holder.airplaneBullet.setImageBitmap(full_time)
            holder.label.setText(R.string.full_time)
        } else if(position == itemCount - 10) {
            holder.airplaneBullet.setImageBitmap(part_time)
            holder.label.setText(R.string.part_time)
        } else if(position == itemCount - 9) {
            holder.airplaneBullet.setImageBitmap(late_night_service)
            holder.label.setText(R.string.late_night_service)
        } else if(position == itemCount - 8) {
            holder.airplaneBullet.setImageBitmap(part_time_extension)
            holder.label.setText(R.string.part_time_extension)
        } else if(position == itemCount - 7) {
            holder.airplaneBullet.setImageBitmap(stop_weekdays)
            holder.label.setText(R.string.stop_weekdays)
        } else if(position == itemCount - 6) {
            holder.airplaneBullet.setImageBitmap(one_way_rush_hour)
            holder.label.setText(R.string.one_way_rush_hour)
        } else if(position == itemCount - 5) {
            holder.airplaneBullet.setImageBitmap(rush_hour_only)
            holder.label.setText(R.string.rush_hour_only)
        } else if(position == itemCount - 4) {
            holder.airplaneBullet.setImageBitmap(express_schedule)
            holder.label.setText(R.string.express_schedule)
        } else if(position == itemCount - 3) {
            holder.airplaneBullet.setImageBitmap(full_time_t)
            holder.label.setText(R.string.transfer)
        } else if(position == itemCount - 2) {
            holder.airplaneBullet.setImageBitmap(accessible_station)
            holder.label.setText(R.string.accessible_station)
        } else if(position == itemCount - 1) {
            holder.airplaneBullet.setImageBitmap(airplane)
            holder.label.setText(R.string.bus_or_airtrain_to_airport)
        }

        // Only the first and last legend rows get extra top or bottom padding. Every other row
        // resets to zero, so a recycled holder does not keep padding from another position.
        if(position == itemCount - 11) {
            holder.itemView.setPadding(0, context.resources.getDimensionPixelSize(R.dimen.airtrain_margin_top), 0, 0)
        } else if(position == itemCount - 1) {
            holder.itemView.setPadding(0, 0, 0, context.resources.getDimensionPixelSize(R.dimen.airtrain_margin_top))
        } else {
            holder.itemView.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * TRAIN and FERRY each get their own layout. Any other type, EXPLANATION included, gets the
     * airtrain layout, which matches the AirplaneViewHolder cast in onBindViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return if (viewType == TRAIN) {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.fragment_real_flow_cell, viewGroup, false)
            TrainViewHolder(view)
        } else if (viewType == FERRY) {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.fragment_real_flow_cell_ferry, viewGroup, false)
            FerryViewHolder(view)
        } else {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.fragment_real_flow_cell_airtrain, viewGroup, false)
            AirplaneViewHolder(view)
        }
    }

    /**
     * An inner class, so its init can reach the adapter's shared airplane and accessible_station
     * bitmaps. setTrainCell then only changes their visibility.
     */
    private inner class TrainViewHolder(view: View)
        : AbstractDraggableItemViewHolder(view) {
        var dotLine: ImageView = view.findViewById(R.id.dash_bullet)
        var stationBullet: ImageView = view.findViewById(R.id.bullet)
        var stationLineImage: ImageView = view.findViewById(R.id.lineImage)
        var time : TextView = view.findViewById(R.id.ScheduledTime)
        var name : TextView = view.findViewById(R.id.stop_name)
        var lineMarks: LinearLayout = view.findViewById(R.id.LineMarks)
        var airplaneImageView: ImageView = view.findViewById(R.id.AirplaneImage)
        var accessibleStationImage: ImageView = view.findViewById(R.id.AccessibleStationImage)

        init {
            airplaneImageView.setImageBitmap(airplane)
            accessibleStationImage.setImageBitmap(accessible_station)
        }
    }

    private inner class FerryViewHolder(view: View)
        : AbstractDraggableItemViewHolder(view) {
        /**
         * bullet holds the shared ferry bitmap, which setFerryCell sets on every bind.
         */
        var ferryBullet: ImageView = view.findViewById(R.id.bullet)
        var time : TextView = view.findViewById(R.id.ScheduledTime)
        var name : TextView = view.findViewById(R.id.station_name)
        var ferryScheduled: TextView = view.findViewById(R.id.FerryScheduled)
    }

    private inner class AirplaneViewHolder(view: View)
        : AbstractDraggableItemViewHolder(view) {
        /**
         * Legend rows reuse this holder: bullet shows the legend icon and airport shows its label
         * string.
         */
        var airplaneBullet: ImageView = view.findViewById(R.id.bullet)
        var label: TextView = view.findViewById(R.id.airport)
    }

    companion object {
        val TAG = this::class.java.simpleName

        /**
         * The view types that items store under "viewType". EXPLANATION is only returned for
         * positions past the end of items.
         */
        val TRAIN = 0
        val FERRY = 1
        val EXPLANATION = 2
    }
}
