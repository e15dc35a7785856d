/*
 * Feeds a RecyclerView with a station header row followed by one row per nearby place. Position 0
 * maps to view type 0 and a StationDetailHeaderViewHolder, and every later position maps to type 1
 * and a PlaceViewHolder bound from items at position minus one. The constructor's data list is
 * passed only to stationDetailHeader, which is empty here, while add and addAll append to items.
 * The drag callbacks are overridden so that no row can start a drag or accept a drop.
 */
package com.wellaza.grounznewyork.stations.detail

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.PlaceViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class NearbyPlaceAdapter(context: Context, private val data: ArrayList<HashMap<Any, Any>>, listener: OnItemEventListener) :
    GrounzAdapter(context, listener) {

    companion object {
        val TAG = "NearbyPlaceAdapter"
    }




    /**
     * Appends to items; the new entry is shown at adapter position items.size, one past its list
     * index because of the header.
     */
    fun add(objectObjectHashMap: HashMap<Any, Any>): Boolean {
        return items.add(objectObjectHashMap)
    }

    fun addAll(c: MutableCollection<out HashMap<Any, Any>>): Boolean {
        return items.addAll(c)
    }

    // One extra row for the station header at position 0
    override fun getItemCount(): Int {
        return this.items.size + 1
    }

    /**
     * Type 0 is the header and 1 is a place row; onCreateViewHolder relies on these same two
     * values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    public override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractDraggableItemViewHolder {
        return if (viewType == 0) {
            StationDetailHeaderViewHolder.newInstance(parent)
        } else {
            PlaceViewHolder.newInstance(parent)
        }
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        val favHolder: PlaceViewHolder
        if (holder is StationDetailHeaderViewHolder) {
            stationDetailHeader(holder as StationDetailHeaderViewHolder, data)
        } else {
            favHolder = holder as PlaceViewHolder
            // Example: adapter position 3 binds items[2], since the header takes position 0.
            val i = position - 1

            cell(favHolder, items[i], i)
        }
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }

    /**
     * Returning false for every row refuses each drag start; onCheckCanDrop likewise refuses every
     * drop.
     */
    override fun onCheckCanStartDrag(
        holder: AbstractDraggableItemViewHolder,
        position: Int,
        x: Int,
        y: Int
    ): Boolean {
        return false
    }

    override fun onGetItemDraggableRange(
        holder: AbstractDraggableItemViewHolder,
        position: Int
    ): ItemDraggableRange? {
        return null
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }

    /**
     * Both drag callbacks redraw the whole list.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun stationDetailHeader(holder: StationDetailHeaderViewHolder, data: ArrayList<HashMap<Any, Any>>) {
    }

    private fun cell(holder: PlaceViewHolder, item: HashMap<Any, Any>, position: Int) {
        val iconSize = holder.itemView.resources
            .getDimensionPixelSize(R.dimen.list_cell_icon_size)
        // Items whose type is exactly "place" get the place bullet; any other or missing type gets
        // the custom bullet, drawn at the list icon size.
        holder.icon.setImageBitmap(
            SVGUtil.getBitmapFromSVG(
                context,
                if (item["type"] == "place") R.raw.place_bullet_new else R.raw.place_bullet_custom,
                iconSize
            )
        )
        // A missing name or address shows the text "null", since toString on a null map value
        // returns that string.
        holder.name.setText(item["name"].toString())
        holder.subName.setText(item["address"].toString())
        val distance = holder.distance


        // The listener must be non-null here; it supplies the distance text for the item.
        distance.text = listener!!.distance(item)

        // The click reports the index in items, not the adapter position, which is one higher.
        holder.cell.setOnClickListener(View.OnClickListener { v: View? ->
            listener!!.click(
                item,
                position
            )
        })
        // The drag handle is hidden, since rows here cannot be dragged.
        holder.handle.visibility = View.GONE
    }
}
