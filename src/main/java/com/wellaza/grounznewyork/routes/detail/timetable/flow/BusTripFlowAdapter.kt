/*
 * Binds each stop of a bus trip to a row that draws the trip as a vertical line with a bullet,
 * stop name and departure time. The bullet bitmap and the connecting line drawable are built once
 * in init and shared by every row. Drag callbacks are implemented, but dragging is switched off:
 * no item may start a drag or be dropped, and moves do nothing.
 */
package com.wellaza.grounznewyork.routes.detail.timetable.flow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class BusTripFlowAdapter(context: Context): GrounzAdapter(context, null) {
    private val TAG = BusTripFlowAdapter::class.java.simpleName

    private val full_time: Bitmap?
    private val comeLine: Drawable

    init {
        val w = context.resources.getDimensionPixelSize(R.dimen.real_flow_icon_width)
        val h = context.resources.getDimensionPixelSize(R.dimen.real_flow_icon_height)
        full_time = SVGUtil.getBitmapFromSVG(context, R.raw.fulltime_bullet, w, h)
        comeLine = LineUtil.drawLine(context.resources, LineUtil.COME)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return BusTripViewHolder.newInstance(parent)
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        // Items are cast to maps unchecked; cell reads name and departureTime from them, and
        // stop_sequence for the first row.
        this.cell(holder as BusTripViewHolder, items[position] as HashMap<Any, Any>, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }

    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }

    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {

    }

    private fun cell(holder: BusTripViewHolder, item: HashMap<Any, Any>, position: Int) {
        /* line */
        if (position == 0) {
            // Recycled holders keep this drawable, so it is created at most once per holder.
            if (holder.dotLine.drawable == null)
                holder.dotLine.setImageDrawable(LineUtil.drawLine(context.resources, LineUtil.AGO))

            if(item.containsKey("stop_sequence")) {
                if(item["stop_sequence"] as Int > 1) {
                    holder.dotLine.visibility = View.VISIBLE
                } else {
                    holder.dotLine.visibility = View.INVISIBLE
                }
            } else {
                holder.dotLine.visibility = View.INVISIBLE
            }
        } else
            holder.dotLine.visibility = View.GONE
        holder.stationLineImage.setImageDrawable(comeLine)
        // The last row hides its connecting line so the line ends at the final stop; with three
        // items, row 2 hides it.
        holder.stationLineImage.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE

        /* bullet */
        holder.stationBullet.setImageBitmap(full_time)

        /* name */
        holder.name.setText(item["name"] as String?)

        // The first row's time gets a different colour from the rest.
        if (position == 0) {
            holder.time.setTextColor(Color.parseColor("#ccf64c10"))
        } else {
            holder.time.setTextColor(Color.parseColor("#cc0c6fc2"))
        }
        // departureTime comes from the Bus Time XML as text (seconds since midnight).
        holder.time.setText(TimeUtil.getTimeText(MapUtil.getInt(item, "departureTime")))

        // Only the last row gets the extra bottom padding; a recycled row reset to any other
        // position goes back to 0.
        holder.cell.setPadding(0, 0, 0, if (position == itemCount - 1) this.getDimen(R.dimen.bus_flow_last_bottom_padding) else 0)
    }

}
