/*
 * Shows stored or searched stations and places, with a row layout picked from each item's "type"
 * value and an optional trailing delete-all row. Place taps go to the listener given to
 * GrounzAdapter, and station taps go to the itemControl callbacks. Long presses remove an item
 * only while the list is not showing search results. The searched flag decides both that and
 * whether the trailing slot is a delete-all button or an empty cell, so it should be set before
 * the list is redrawn.
 */
package com.wellaza.grounznewyork.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.wellaza.grounznewyork.bookmark.PlaceViewHolder
import com.wellaza.grounznewyork.bookmark.StationViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.view.EmptyViewHolder
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class SearchAdapter(context: Context, onItemEventListener: OnItemEventListener, private val control: itemControl) : GrounzAdapter(context, onItemEventListener) {
    /**
     * Read at bind time, so a change reaches only the rows bound after it.
     */
    private var searched: Boolean = false

    fun setSearched(searched: Boolean) {
        this.searched = searched
    }

    override fun getItemCount(): Int {
        // One extra slot follows the items only when isDeleteAll is on and there are more than 20
        // items: 25 items give 26 positions, while 20 items give exactly 20.
        return items.size + if (this.isDeleteAll && items.size > 20) 1 else 0
    }

    /**
     * Types map to holders in onCreateViewHolder: 0 station, 1 place, 2 delete-all, 3 empty. A
     * position past the items can only be the extra slot from getItemCount, which is a delete-all
     * row unless searched is set.
     */
    override fun getItemViewType(position: Int): Int {
        //데이터가 없으면 빈 화면 타입
        if (items.isEmpty()) return 3

        //아이템이 있으면
        if (position < items.size) {
            //타입을 가져와서
            return if (MapUtil.getString(items[position], "type") == "place") 1 else 0
        }

        //목록 뒤의 전체삭제 버튼 (검색 결과가 아닐 때만)
        return if (!searched) 2 else 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            0 -> StationViewHolder.newInstance(parent)
            1 -> PlaceViewHolder.newInstance(parent)
            2 -> DeleteAllViewHolder.newInstance(parent)

            else -> EmptyViewHolder.newInstance(parent)
        }
    }

    /**
     * Dispatches by holder class; an EmptyViewHolder gets no binding, and position indexes items
     * only for station and place holders, which exist only for positions inside the list.
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        if (holder is StationViewHolder) {
            setItemCell(holder, items.get(position), position)
        } else if (holder is PlaceViewHolder) {
            place(holder, items.get(position), position)
        } else if (holder is DeleteAllViewHolder) {
            deleteAll(holder)
        }
    }

    override fun place(holder: PlaceViewHolder, item: HashMap<Any, Any>, position: Int) {
        super.place(holder, item, position)

        // The listener must be set by now, or the !! throws when the cell is tapped.
        holder.cell.setOnClickListener(View.OnClickListener { listener!!.click(item, position) })

        // In search results the long-press listener is set to null, so a recycled cell cannot keep
        // a delete action from an earlier binding.
        holder.cell.setOnLongClickListener(when (searched) {
            true -> null
            false -> View.OnLongClickListener { control.deleteItem(item, position); true }
        })
    }

    /**
     * Station taps pass only the item to control.clickItem, unlike place taps, which also pass the
     * position.
     */
    private fun setItemCell(holder: StationViewHolder, item: HashMap<Any, Any>, position: Int) {
        // A stored station keeps only its id and name: its stops row gives the place and street.
        lookUpStop(item)
        holder.name.setText(MapUtil.getString(item, "stop_name"))
        holder.subName.setText(MapUtil.getString(item, "cross_streets"))
        LineUtil.setLineMarks(context, holder.lineMarksBox, item)
        holder.distance.setText(listener!!.distance(item))

        // The position captured here is the one at bind time, and it is what deleteItem later
        // receives.
        holder.cell.setOnClickListener(View.OnClickListener { control.clickItem(item) })

        holder.cell.setOnLongClickListener(when (searched) {
            true -> null
            false -> View.OnLongClickListener { control.deleteItem(item, position); true }
        })

        // Hidden because onCheckCanStartDrag refuses every row.
        holder.handle.visibility = View.GONE
    }

    /**
     * The host screen implements these to open a station, remove one stored item and clear the
     * whole history.
     */
    interface itemControl {
        fun clickItem(item: HashMap<Any, Any>)
        fun deleteItem(item: HashMap<Any, Any>, position: Int)
        fun deleteAllItem()
    }

    override fun deleteAll(holder: DeleteAllViewHolder) {
        holder.deleteButton.setOnClickListener(View.OnClickListener { control.deleteAllItem() })
    }

    /**
     * onCheckCanStartDrag returns false for every row, so no drag can start. These hooks therefore
     * only redraw the list, and onMoveItem has nothing to move.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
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

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }
}
