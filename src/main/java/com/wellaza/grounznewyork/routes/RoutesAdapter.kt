/*
 * Feeds a draggable RecyclerView list with one header spacer row, one row per entry in items, and
 * a delete-all footer row when isDeleteAll is set and there are more than 20 entries. Each entry's
 * "type" value picks the view type, onCreateViewHolder turns that type into a holder, and
 * onBindViewHolder fills it. Bound rows read the entry at position minus one, which skips the
 * header. Clicks and long presses go to onItemEventListener, and the inherited ordering flag
 * switches station rows between normal and reorder display.
 */
package com.wellaza.grounznewyork.routes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.PlaceViewHolder
import com.wellaza.grounznewyork.bookmark.StationViewHolder
import com.wellaza.grounznewyork.search.DeleteAllViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.util.DatabaseUtil
import java.util.HashMap

class RoutesAdapter(context: Context, val onItemEventListener: OnItemEventListener) :
    GrounzAdapter(context, onItemEventListener) {
    /**
     * Header plus items plus an optional footer: 25 items with isDeleteAll set give 27 rows, while
     * 20 items give 21 rows because the footer needs more than 20.
     */
    override fun getItemCount(): Int {
        return items.size + 1 + if (isDeleteAll && items.size > 20) 1 else 0
    }

    /**
     * Position 0 is the header and position items.size + 1 is the footer, which is only asked for
     * when getItemCount counted it.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return ITEM_VIEW_TYPE_HEADER
        } else if (position == items.size + 1) {
            return ITEM_VIEW_TYPE_FOOTER
        } else {
            val item = items[position - 1] as HashMap<Any, Any>
            val type = item["type"] as String?
            if (type != null) {
                when (type) {
                    "stop" -> return ITEM_VIEW_TYPE_STOP
                    "place", "myPlace" -> return ITEM_VIEW_TYPE_PLACE
                    "route" -> return ITEM_VIEW_TYPE_ROUTES
                }
            }
            // Entries with no type or an unrecognised type fall back to the header type, so they
            // show as an empty spacer.
            return ITEM_VIEW_TYPE_HEADER
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractDraggableItemViewHolder {
        var vh: AbstractDraggableItemViewHolder
        // The footer's -1 and any other unmatched value reach the else branch, which builds the
        // delete-all row.
        when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> vh = EmptyHeaderViewHolder.newInstance(parent)
            ITEM_VIEW_TYPE_STOP -> vh = StationViewHolder.newInstance(parent)
            ITEM_VIEW_TYPE_PLACE -> vh = PlaceViewHolder.newInstance(parent)
            ITEM_VIEW_TYPE_ROUTES -> vh = RoutesViewHolder.newInstance(parent)
            else -> vh = DeleteAllViewHolder.newInstance(parent)
        }
        return vh
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        if (holder is EmptyHeaderViewHolder) {
            // The header holds no data; its height is one of two dimensions, chosen by
            // onItemEventListener.addVia().
            holder.itemView.layoutParams.height =
                holder.itemView.resources.getDimensionPixelSize(if (onItemEventListener.addVia()) R.dimen.routes_middle_option_box_height_with_via else R.dimen.routes_middle_option_box_height_without_via)
        } else if (holder is StationViewHolder) {
            val item = items[position - 1] as HashMap<Any, Any>
            station(holder, item, position)
        } else if (holder is PlaceViewHolder) {
            val item = items[position - 1] as HashMap<Any, Any>
            place(holder, item, position)
        } else if (holder is RoutesViewHolder) {
            val item = items[position - 1] as HashMap<Any, Any>
            route(holder, item, position)
        } else if (holder is DeleteAllViewHolder) {
            deleteAll(holder)
        }
    }

    override fun onCheckCanStartDrag(
        holder: AbstractDraggableItemViewHolder,
        position: Int,
        x: Int,
        y: Int
    ): Boolean {
        // Returning false means no row here can be picked up for dragging.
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

    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }

    /**
     * Binds a stop row; while ordering is on, click and long-press listeners are removed, the
     * distance is hidden and the drag handle is shown.
     */
    override fun station(holder: StationViewHolder, item: HashMap<Any, Any>, position: Int) {
        // Items without coordinates are filled in from the stops table
        if (!item.containsKey("stop_lat")) {
            // Quotes in the stop id are doubled so the value stays inside the SQL literal, and the
            // item map itself is passed as the target.
            DatabaseUtil.getInstance().queryOnce(
                "newyork.db",
                java.lang.String.format(
                    "select * from stops where stop_id = '%s'",
                    item["stop_id"].toString().replace("'", "''")
                ),
                item
            )
        }
        holder.distance.text = onItemEventListener.distance(item)
        holder.name.setText(MapUtil.getString(item, "stop_name"))
        holder.subName.setText(MapUtil.getString(item, "cross_streets"))
        LineUtil.setLineMarksAtStopId(context, holder.lineMarksBox, item)
        holder.cell.setClickable(!ordering)
        // The lambda keeps the position from this bind, so the listener receives the row position
        // as it was when bound.
        holder.cell.setOnClickListener(if (ordering) null else View.OnClickListener { view: View? ->
            onItemEventListener.click(
                item,
                position
            )
        })
        holder.cell.setOnLongClickListener(if (ordering) null else View.OnLongClickListener { v: View? ->
            onItemEventListener.delete(item, position)
            // Returning true consumes the long press.
            true
        })
        holder.distance.visibility = if (ordering) View.GONE else View.VISIBLE
        holder.handle.visibility = if (ordering) View.VISIBLE else View.GONE
    }

    /**
     * View type codes; -1 has no branch of its own in onCreateViewHolder and is served by its else
     * case.
     */
    companion object {
        private const val ITEM_VIEW_TYPE_HEADER = 0
        private const val ITEM_VIEW_TYPE_STOP = 1
        private const val ITEM_VIEW_TYPE_PLACE = 2
        private const val ITEM_VIEW_TYPE_ROUTES = 3
        private const val ITEM_VIEW_TYPE_FOOTER = -1
    }
}
