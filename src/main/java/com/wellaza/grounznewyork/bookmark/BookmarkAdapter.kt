/*
 * Shows a list of bookmark maps in a RecyclerView, choosing each row's layout from the map's
 * "type" entry and optionally adding one delete-all row after the items. Binding dispatches on the
 * holder class. Arrival rows build their stop name, direction and up to three scheduled times from
 * the map. The shared ordering flag switches arrival rows between normal mode, where taps and long
 * presses go to the listener, and reorder mode, where the handle is shown and drags are allowed. A
 * drag move rotates the shared items list in place, and each drag start and end rebinds the whole
 * list.
 */
package com.wellaza.grounznewyork.bookmark

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RoutesViewHolder
import com.wellaza.grounznewyork.search.DeleteAllViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.IdLog

import java.util.Collections

class BookmarkAdapter(context: Context, listener: OnItemEventListener) : GrounzAdapter(context, listener) {
    companion object {
        val TAG = "BookmarkAdapter"
    }

    init {
        setHasStableIds(true)
    }

    /**
     * Rendered once per adapter and reused as the leading icon of every arrival row.
     */
    private val icon: Bitmap? =
        SVGUtil.getBitmapFromSVG(context, R.raw.arrival_bullet, getDimen(R.dimen.list_cell_icon_size))

    override fun getItemCount(): Int {
        // The extra row appears only in delete-all mode with more than 20 items; for example, 21
        // items give 22 rows, and position 21 is the delete-all row.
        return items.size + if (isDeleteAll && items.size > 20) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        if (position < items.size) {
            return when (MapUtil.getString(items[position] as HashMap<Any,Any>, "type")) {
                "stop" -> 0
                "place", "myPlace" -> 1
                "route" -> 2
                "arrival_info" -> 3
                else -> -1
            }
        }
        // Positions past the items, and items with an unrecognised type, return -1, which
        // onCreateViewHolder turns into a delete-all holder.
        return -1
    }

    override fun getItemId(position: Int): Long {
        // Stable ids come from each map's content hash, so maps with equal contents share an id;
        // the delete-all row gets 0.
        return if (items.size > position)
            (items[position] as HashMap<*,*>).hashCode().toLong()
        else
            0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            0 -> StationViewHolder.newInstance(parent)
            1 -> PlaceViewHolder.newInstance(parent)
            2 -> RoutesViewHolder.newInstance(parent)
            3 -> ArrivalInfoViewHolder.newInstance(parent)
            else -> DeleteAllViewHolder.newInstance(parent)
        }
    }

    /**
     * Only the delete-all branch reads no item, so the trailing extra row never indexes past
     * items.
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        if (holder is StationViewHolder) {
            station(holder, items[position] as HashMap<Any,Any>, position)
        }
        else if (holder is PlaceViewHolder) {
            place(holder, items[position] as HashMap<Any,Any>, position)
        }
        else if (holder is RoutesViewHolder) {
            route(holder, items[position] as HashMap<Any,Any>, position)
        }
        else if (holder is ArrivalInfoViewHolder) {
            arrivalInfo(holder, items[position] as HashMap<Any,Any>, position)
        }
        else if (holder is DeleteAllViewHolder) {
            deleteAll(holder)
        }
    }

    private fun arrivalInfo(holder: ArrivalInfoViewHolder, item: HashMap<Any,Any>, position: Int) {
        holder.placeType.setImageBitmap(icon)

        IdLog.d(TAG,"route_ids: "+MapUtil.getString(item, "route_ids"))

        // The two special stop ids swap the same pair of strings between name and direction; every
        // other stop shows its own stop_name.
        val stopId = MapUtil.getString(item, "stop_id")
        if (stopId == "140") {
            holder.name.setText(R.string.whitehall_terminal_ferry)
            holder.direction.setText(R.string.staten_island_ferry)
        }
        else if (stopId == "S31") {
            holder.name.setText(R.string.staten_island_ferry)
            holder.direction.setText(R.string.whitehall_terminal_ferry)
        }
        else {
            holder.name.setText(MapUtil.getString(item, "stop_name"))
            // A trailing S or N in the stop id picks the south or north label; otherwise the
            // headsign is shown.
            if (stopId.endsWith("S")||stopId.endsWith("N")) {
                holder.direction.setText(if (stopId.endsWith("S")) R.string.south else R.string.north)
            }
            else {
                holder.direction.setText(MapUtil.getString(item, "stop_headsign"))
            }
        }

        LineUtil.setLineMarksAtStopId(context, holder.lineMarks, item)

        // The time text has three states: with no "scheduled" key it shows loading, with an empty
        // list it shows no service, and otherwise it joins the times.
        val sb = StringBuilder()
        if (item.containsKey("scheduled")) {
            val items: ArrayList<HashMap<Any,Any>> = MapUtil.getArrayList(item, "scheduled")
            if (items.isEmpty()) {
                holder.time.setText(R.string.no_service_available_now)
                holder.time.setTextColor(getColor(R.color.bookmarks_arrival_info_no_service))
            }
            else {
                // At most three times are joined with ", ", and "..." is added when more exist;
                // for example, timeString values A, B, C, D, E give "A, B, C...".
                val count = if (items.size > 3) 3 else items.size
                if (count > 0) {
                    var i=0
                    do {
                        val schedule: HashMap<Any,Any> = items[i]
                        if (i > 0) {
                            sb.append(", ")
                        }
                        sb.append(MapUtil.getString(schedule,"timeString"))
                        i++
                    } while (i < count)
                }
                if (items.size > 3) {
                    sb.append("...")
                }
                holder.time.setText(sb.toString())
                holder.time.setTextColor(getColor(R.color.bookmarks_arrival_info_yes_service))
            }
        }
        else {
            holder.time.setText(R.string.loading)
            holder.time.setTextColor(getColor(R.color.bookmarks_arrival_info_yes_service))
        }

        // While ordering, the cell is not clickable and has neither handler; otherwise a tap
        // reports click and a long press reports delete, both with this item and position, and the
        // listener must be non-null by then.
        holder.cell.setClickable(!ordering)
        holder.cell.setOnClickListener(if (ordering) null else View.OnClickListener {
            listener!!.click(item, position)
        })
        // Returning true consumes the long press.
        holder.cell.setOnLongClickListener(if (!ordering) View.OnLongClickListener {
            listener!!.delete(item, position)
            true
        } else null)

        holder.handle.setVisibility(if (ordering) View.VISIBLE else View.GONE)
    }

    /**
     * Allows a drag only in ordering mode and only when the touch lands on the row's handle; the
     * delete-all row has no handle and never starts a drag.
     */
    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        if (!ordering) {
            return false
        }
        var frontView: View? = null
        var dragHandle: View? = null
        if (holder is ArrivalInfoViewHolder) {
            frontView = holder.cell
            dragHandle = holder.handle
        }
        else if (holder is StationViewHolder) {
            frontView = holder.cell
            dragHandle = holder.handle
        }
        else if (holder is PlaceViewHolder) {
            frontView = holder.cell
            dragHandle = holder.handle
        }
        else if (holder is RoutesViewHolder) {
            frontView = holder.cell
            dragHandle = holder.handle
        }
        if (frontView != null && dragHandle != null) {
            // The touch point is shifted into the cell's frame using its left and top plus its
            // rounded translation; for example, left 0 with translationX 12.6 gives an offset of
            // 13, so x 50 becomes 37.
            val offset =
                (frontView.left + (frontView.translationX + 0.5f).toInt()).toFloat() to
                (frontView.top + (frontView.translationY + 0.5f).toInt()).toFloat()
            return hitTest(dragHandle, x - offset.first.toInt(), y - offset.second.toInt())
        }
        return false
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // Moves one item by rotating the span between the two positions; from 1 to 3 turns [a,b,c]
        // into [b,c,a], from 3 to 1 turns it into [c,a,b], and equal positions change nothing.
        if (fromPosition < toPosition) {
            Collections.rotate(items.subList(fromPosition, toPosition + 1), -1)
        } else if (fromPosition > toPosition) {
            Collections.rotate(items.subList(toPosition, fromPosition + 1), 1)
        }
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        // Drops are accepted at any position, but only while ordering.
        return ordering
    }

    override fun onItemDragStarted(position: Int) {
        // Both drag start and drag end rebind every row.
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        // Returning null means this adapter sets no range limit on dragging.
        return null
    }
}
