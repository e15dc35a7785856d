/*
 * Binds a list of bus trip maps to schedule rows, each showing the bus bitmap, the trip headsign
 * and the departure time. BusScheduleFragment supplies the items and acts as the OnTripListener,
 * so a tap on a row or on its flow button goes back to it with that row's map. The base adapter's
 * drag hooks are answered so that no row can start a drag or accept a drop.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class BusScheduleAdapter(context: Context, private val busImage: Bitmap, private val onTripListener: OnTripListener):GrounzAdapter(context, null) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return BusScheduleViewHolder.newInstance(parent)
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        (holder as BusScheduleViewHolder).apply{
            // The base adapter holds items untyped, so each one is cast to the key/value map that
            // cell reads.
            this@BusScheduleAdapter.cell(this, items[position] as HashMap<Any, Any>, position)
        }
    }

    override fun getItemCount() = items.size

    private fun cell(holder: BusScheduleViewHolder,
                        item: HashMap<Any, Any>,
                        position: Int){
        holder.apply {
            lineMark.setImageBitmap(busImage)
            headsignName.text = MapUtil.getString(item, "tripHeadsign")

            val time = MapUtil.getlong(item, "departureTime")
            // departureTime is divided by 1000 before formatting, the same scaling the fragment
            // applies to the arrival_time it returns.
            arrivalTime.text = TimeUtil.getTimeText(time/1000)

            bodyCell.setOnClickListener {
                onTripListener.clickSchedule(item)
            }

            viewFlowBtn.setOnClickListener {
                onTripListener.clickTrip(item)
            }

            // The first two rows get the no-service color. The else branch is needed because a
            // recycled holder keeps the color it was last given.
            if(position < 2){
                arrivalTime.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))
                onTime.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))
            }else {
                arrivalTime.setTextColor(getColor(R.color.list_cell_time_text_color_release))
                onTime.setTextColor(getColor(R.color.list_cell_time_text_color_release))
            }
        }
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {

    }

    /**
     * Whenever a drag starts or ends, every row is redrawn rather than only the moved one.
     */
    override fun onItemDragStarted(position: Int) = notifyDataSetChanged()
    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) = notifyDataSetChanged()
    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean = false
    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int) = false
    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? = null

    companion object {
        private val TAG = this::class.java.simpleName
        fun getTAG() = TAG

    }
}
