/*
 * Binds arrival entries, each stored as a key-value map, into a list with a header row at position
 * 0. When there are no items a loading row follows; otherwise there is one arrival row per item. A
 * row shows a title bar only when its stop, or its headsign for route "T", differs from the
 * previous item, which groups consecutive arrivals under one heading. Tapping a row opens
 * RealFlowActivity, the clock button flips a stored preference between two time texts and rebinds
 * every row, and the widget button passes the item to OnWidgetListener.
 */
package com.wellaza.grounznewyork.scheduled.realtime

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.scheduled.realtime.realflow.RealFlowActivity
import com.wellaza.grounznewyork.stations.detail.StationDetailHeaderViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.view.LoadingViewHolder
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.util.PreferenceUtil
import com.ixlalix.util.StringUtil

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class RealtimeAdapter(context: Context,
                      private val data: ArrayList<HashMap<Any,Any>>,
                      private val realtimeSign: Bitmap,
                      private val scheduledSign: Bitmap,
                      listener: OnItemEventListener,
                      private val onWidgetListener: OnWidgetListener): GrounzAdapter(context, listener) {

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {}

    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }
    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    /**
     * The count includes the header row: empty items give 2 rows (header plus loading), and three
     * items give 4.
     */
    override fun getItemCount() = if (items.isEmpty()) 2 else items.size +1
    override fun getItemViewType(position: Int) =
            when (position) {
                0 -> 0
                // Position 1 is the loading row (type 2) only while items is empty; otherwise
                // every position after 0 is an arrival row.
                1 -> if (items.isEmpty()) 2 else 1
                else -> 1
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            0 -> StationDetailHeaderViewHolder.newInstance(parent)
            1 -> RealtimeViewHolder.newInstance(parent)
            else -> LoadingViewHolder.newInstance(parent)
        }
    }

    /**
     * Arrival rows are shifted by one for the header, so adapter position 3 binds items[2]; the
     * loading row gets no binding.
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        if (holder is StationDetailHeaderViewHolder) {
            stationDetailHeader(holder, data)
        } else if (holder is RealtimeViewHolder) {
            cell(holder, items[position-1], position-1)
        }
    }


    /**
     * Every row refuses to start a drag, and every drop is refused as well.
     */
    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int) = false

    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? = null

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int) = false

    /**
     * Overridden with an empty body, so no data is bound to the header row.
     */
    override fun stationDetailHeader(holder: StationDetailHeaderViewHolder, data: ArrayList<HashMap<Any,Any>>) {
    }

    /**
     * position is the index into items, not the adapter position, so items[position-1] is the
     * previous arrival.
     */
    private fun cell(holder: RealtimeViewHolder, item: HashMap<Any, Any>, position: Int) {
        val stopId = MapUtil.getString(item, "stop_id")
        val routeId = MapUtil.getString(item, "route_id")
        // The first item always shows its title. Later items hide it when their key matches the
        // previous item. For example, stop ids "101N", "101N", "101S" show a title on items 0 and
        // 2 only.
        if (position > 0) {
            if (routeId == "T") {
                if (MapUtil.getString(item, "stop_headsign") ==
                        MapUtil.getString(items[position-1], "stop_headsign"))
                    holder.titleBar.visibility = View.GONE
                else
                    holder.titleBar.visibility = View.VISIBLE
            } else {
                if (stopId == MapUtil.getString(items[position-1], "stop_id"))
                    holder.titleBar.visibility = View.GONE
                else
                    holder.titleBar.visibility = View.VISIBLE
            }
        } else {
            holder.titleBar.visibility = View.VISIBLE
        }

        if (holder.titleBar.visibility == View.VISIBLE) {
            // A stop id ending in "S" or "N" picks the south or north label. Otherwise the stop
            // headsign is used if that key exists, and the trip headsign if it does not.
            if (stopId.endsWith("S")) {
                holder.title.setText(R.string.south)
            } else if (stopId.endsWith("N")) {
                holder.title.setText(R.string.north)
            } else if (item.containsKey("stop_headsign")) {
                holder.title.text = MapUtil.getString(item, "stop_headsign")
            } else {
                holder.title.text = MapUtil.getString(item, "trip_headsign")
            }
            LineUtil.setLineMarksAtStopId(context, holder.lineMarksBox, item)
        }

        // The route id is lower-cased with Locale.US before the lookup, so "A" and "a" use the
        // same key.
        holder.lineMark.setImageBitmap(LineUtil.normalLineImage[MapUtil.getString(item, "route_id").lowercase(Locale.US)])
        // Type "S" marks a scheduled entry; any other type gets the realtime sign.
        holder.sign.setImageBitmap(if (MapUtil.getString(item, "type") == "S") scheduledSign else realtimeSign )
        holder.headsignName.text = MapUtil.getString(item, "trip_headsign")
        val arrivalSpan: SpannableStringBuilder
        // The preference defaults to true, so timeString shows until the user toggles it; false
        // switches the text to onTime.
        if (PreferenceUtil.getBoolean(context, "RealTime", "ChangeTime",true)) {
            arrivalSpan = SpannableStringBuilder(MapUtil.getString(item, "timeString"))
        } else {
            arrivalSpan = SpannableStringBuilder(MapUtil.getString(item, "onTime"))
        }
        // The main time text is set at 18 dip. A smaller 13 dip suffix follows: the vehicle
        // position in parentheses if valid, otherwise " Scheduled" for type "S" entries.
        arrivalSpan.setSpan(AbsoluteSizeSpan(18, true), 0, arrivalSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (StringUtil.isValidString(MapUtil.getString(item, "vehiclePosition"))) {
            // start marks where the suffix begins, so only the appended text gets the smaller
            // span.
            val start = arrivalSpan.length
            arrivalSpan.append(" (").append(MapUtil.getString(item, "vehiclePosition")).append(")")
            arrivalSpan.setSpan(AbsoluteSizeSpan(13, true), start, arrivalSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else if (MapUtil.getString(item, "type") == "S") {
            val start = arrivalSpan.length
            arrivalSpan.append(" Scheduled")
            arrivalSpan.setSpan(AbsoluteSizeSpan(13, true),start,arrivalSpan.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.arrivalTime.setText(arrivalSpan, TextView.BufferType.SPANNABLE)
        // Open the real-time flow screen, except for ferries
        if (routeId != "ferry")
            // Holders are reused, so the ferry branch clears any listener left from an earlier
            // row.
            holder.bodyCell.setOnClickListener {
                val intent = Intent(context, RealFlowActivity::class.java)
                // The item map and the full data list travel as Serializable extras, so the values
                // stored in them must be serializable too.
                intent.putExtra("item", item)
                intent.putExtra("data", data)
                context.startActivity(intent)
            }
        else
            holder.bodyCell.setOnClickListener(null)
        // Change time button
        holder.changeTimeBtn.setOnClickListener {
            // The flag is toggled using the same true default as the read above. Every row is then
            // rebound, so all arrivals switch their time text together.
            PreferenceUtil.setBoolean(context, "RealTime", "ChangeTime",
                    !PreferenceUtil.getBoolean(context, "RealTime", "ChangeTime", true))
            notifyDataSetChanged()
        }
        // Widget button
        holder.widgetBtn.setOnClickListener { onWidgetListener.clickWidget(item) }
    }

    /**
     * Receives the map of the row whose widget button was tapped.
     */
    interface OnWidgetListener {
        fun clickWidget(item: HashMap<Any,Any>)
    }
    companion object { val TAG = RealtimeAdapter::class.java.simpleName }

}
