/*
 * Lists searched places as rows of name, address and distance, and reports a tap on a row to the
 * event listener. Each item is a HashMap read by key. The distance comes from
 * onItemLocationListener's distanceToMe and is formatted by DistanceUtil. Drag support from the
 * base adapter is turned off: drags never start and drops are never accepted.
 */
package com.wellaza.grounznewyork.routes.custom

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

import java.util.HashMap

class SearchPlacesAdapter(
        context: Context, listener: OnItemEventListener, private val onItemLocationListener : OnItemLocationListener) : GrounzAdapter(context, listener) {


    /**
     * Supplies distances for an item; only distanceToMe is used in this adapter.
     */
    interface OnItemLocationListener
    {
        fun distanceToMe(item: HashMap<Any, Any>): Double
        fun distanceToVisibleLocal(item: HashMap<Any, Any>): Float
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): AbstractDraggableItemViewHolder {
        return LocationAddressViewHolder.newInstance(parent)
    }

    override fun onBindViewHolder(
            holder: AbstractDraggableItemViewHolder,
            position: Int
    ) {
        val addressHolder: LocationAddressViewHolder = holder as LocationAddressViewHolder
        // Items must be maps; any other type throws ClassCastException here.
        val item = items[position] as HashMap<Any, Any>
            addressCell(addressHolder,item,position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun addressCell(holder : LocationAddressViewHolder, item : HashMap<Any, Any>, position : Int)
    {
        holder.nameTextView.text = MapUtil.getString(item,"name")
        holder.addressTextView.text = MapUtil.getString(item,"address")




        holder.distanceTextView.text = DistanceUtil.getDistanceString(context,onItemLocationListener.distanceToMe(item))

        holder.cell.setOnClickListener {
            // Reports the item together with the position it was bound at.
            listener!!.click(item, position)
        }

        // Hides the divider on the last row only: with three items, position 2 hides it while
        // positions 0 and 1 show it.
        holder.divider.visibility = if(position==items.size-1) View.GONE else View.VISIBLE

    }

    /**
     * Returning false refuses every drag, so the range and drop checks below never come into play.
     */
    override fun onCheckCanStartDrag(
            holder: AbstractDraggableItemViewHolder,
            position: Int,
            x: Int,
            y: Int
    ): Boolean {
        return false;
    }

    override fun onGetItemDraggableRange(
            holder: AbstractDraggableItemViewHolder,
            position: Int
    ): ItemDraggableRange? {
        return null;
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false;
    }

    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged();
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged();
    }

    /**
     * Nothing to reorder, since items cannot be dragged.
     */
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {

    }
}
