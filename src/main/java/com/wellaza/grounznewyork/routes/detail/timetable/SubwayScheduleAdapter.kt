/*
 * Binds timetable rows, each an untyped HashMap read through MapUtil, into
 * SubwayScheduleViewHolder cells of a draggable recycler list whose dragging is switched off.
 * Every row shows the scheduled sign, and taps on the row body or its flow button pass that row's
 * map to the OnTripListener.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import java.util.Locale

/**
 * The listener receives the raw row map on each tap, so the receiver sees every column the
 * fragment's query returned.
 */
class SubwayScheduleAdapter(context: Context, private val realtimeSign: Bitmap, private val scheduledSign: Bitmap, private val onTripListener: OnTripListener) : GrounzAdapter(context, null) {

    companion object {
        private val TAG = SubwayScheduleAdapter::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return SubwayScheduleViewHolder.newInstance(parent)
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        val cell = holder as SubwayScheduleViewHolder
        // Items are stored untyped; this cast assumes each one is a HashMap, as the fragment's
        // query builds, and throws ClassCastException otherwise.
        val item = items[position] as HashMap<Any, Any>

        cell(cell, item, position)
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {

    }

    /**
     * The route_id, lowercased with Locale.ROOT, picks the line bitmap from
     * LineUtil.normalLineImage, and arrival_time is formatted by TimeUtil.getTimeText. Listeners
     * are set again on every bind because holders are recycled and must point at the current row.
     */
    private fun cell(holder: SubwayScheduleViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.lineMark.setImageBitmap(LineUtil.normalLineImage.get(MapUtil.getString(item, "route_id").lowercase(Locale.ROOT)))
        holder.sign.setImageBitmap(scheduledSign)
        holder.headsignName.setText(MapUtil.getString(item, "trip_headsign"))
        holder.arrivalTime.text = TimeUtil.getTimeText(MapUtil.getInt(item, "arrival_time"))

        holder.bodyCell.setOnClickListener {
            onTripListener.clickSchedule(item)
        }

        holder.viewFlowBtn.setOnClickListener {
            onTripListener.clickTrip(item)
        }

        //기타 정보들
        when(position) {
            // The first two positions get the no-service colour and all later rows the release
            // colour; both branches set both views, so a recycled holder never keeps its previous
            // row's colour.
            0, 1 -> {
                holder.arrivalTime.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))
                holder.onTime.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))
            }
            else -> {
                holder.arrivalTime.setTextColor(getColor(R.color.list_cell_time_text_color_release))
                holder.onTime.setTextColor(getColor(R.color.list_cell_time_text_color_release))
            }
        }
    }

    /**
     * Returning false means no drag can begin from this list, which is why the move and drop hooks
     * do nothing.
     */
    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }

    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }

    /**
     * Both drag callbacks redraw the whole list rather than single rows.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }
}
