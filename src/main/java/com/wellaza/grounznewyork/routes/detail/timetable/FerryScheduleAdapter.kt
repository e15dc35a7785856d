/*
 * Shows one ferry departure per row and marks each against the current departure time given at
 * construction. The rows come from the items list, which FerryScheduleFragment fills later.
 * onBindViewHolder casts each row to a map and hands it to cell, which sets the terminal name, the
 * time text and colour, the click behaviour and the rush-hour bullet. The drag-and-drop hooks are
 * present, but onCheckCanStartDrag returns false, so a drag never begins.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

internal class FerryScheduleAdapter(context: Context, private val currentDepartureTime: Int, private val onTripListener: OnTripListener)
    : GrounzAdapter(context, null) {

    companion object {
        val TAG:String = "FerryScheduleAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return FerryScheduleViewHolder.newInstance(parent)
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        val holder = holder as FerryScheduleViewHolder
        val item = items!![position] as HashMap<Any, Any>

        cell(holder, item, position)
    }

    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun getItemCount(): Int {
        return this.items!!.size
    }


    /**
     * Only rows at or after currentDepartureTime get the selector background and a click listener
     * that passes the row map to onTripListener.clickSchedule. Earlier rows have their listener
     * removed, which matters because a recycled holder can still carry one from an earlier bind.
     */
    private fun cell(holder: FerryScheduleViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.lineMark.setImageBitmap(LineUtil.normalLineImage["ferry"])
        // A stop_id of "140" selects the Staten Island ferry label, and any other value selects
        // the Whitehall terminal label.
        if (MapUtil.getString(item, "stop_id") == "140") {
            holder.headsignName.setText(R.string.staten_island_ferry)
        } else {
            holder.headsignName.setText(R.string.whitehall_terminal_ferry)
        }

        val itemTime = MapUtil.getInt(item, "departure_time")
        val now = currentDepartureTime
        holder.arrivalTime.text = TimeUtil.getTimeText(itemTime)
        if (itemTime < now) {
            holder.arrivalTime.setTextColor(getColor(R.color.ferry_time_table_disable))
            holder.bodyCell.setBackgroundResource(R.color.white100)

            holder.bodyCell.setOnClickListener(null)

        } else {
            if (itemTime == now) {
                holder.arrivalTime.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))

            } else if (position > 0 && MapUtil.getInt(items!![position - 1] as HashMap<Any, Any>, "departure_time") == now) {
                holder.arrivalTime.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))

            } else {
                holder.arrivalTime.setTextColor(getColor(R.color.list_cell_time_text_color_release))
            }

            holder.bodyCell.setBackgroundResource(R.drawable.list_cell_selector)

            holder.bodyCell.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onTripListener.clickSchedule(item)
                }
            })
        }
        holder.rushHourBullet.visibility = if (MapUtil.getboolean(item, "rush_hour")) View.VISIBLE else View.GONE
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }

    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }
}
