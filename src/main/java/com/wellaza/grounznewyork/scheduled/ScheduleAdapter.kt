/*
 * Shows a station's scheduled departures as one list: a header row, then main rows, folding rows,
 * expanded sub rows and a footer, all driven by the inherited `items` list of maps. Each map's
 * "type" picks its view holder, and the bind methods read keys such as "scheduleds", "index",
 * "folding" and "scheduled" from it. Tapping a folding row or a sub row calls changeFoldingState,
 * which splices sub rows into or out of `items` after the folding row and refreshes the whole list
 * shortly after. The left and right buttons on a main row cycle through its alternative schedules
 * and swap in the matching folding row. Adapter positions are one higher than `items` indexes
 * because of the header.
 */
package com.wellaza.grounznewyork.scheduled

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.stations.detail.StationDetailHeaderViewHolder
import com.wellaza.grounznewyork.util.BackgroundUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.FoldingItemAnimator
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.TimeUtil
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import java.util.Locale

/**
 * `data` is passed only to the header binder, and `recyclerView` is read only to ignore taps while
 * an item animation runs; dragging is switched off in every drag callback below.
 */
class ScheduleAdapter(context: Context, private val data: ArrayList<HashMap<Any, Any>>,
                      listener: OnItemEventListener, private val recyclerView: GrounzRecyclerView)
    : GrounzAdapter(context, listener) {

    /**
     * The extra count is the header at adapter position 0, so `items[i]` sits at adapter position
     * i + 1.
     */
    override fun getItemCount(): Int = items.size + 1

    /**
     * Maps the row's "type" string to a view type: 0 header, 1 main, 2 folding, 3 sub, and 4
     * (footer) for any other value, including a "footer" entry.
     */
    override fun getItemViewType(position: Int): Int {
        when (position) {
            0 -> {
                return 0
            } else -> {
                if (items.isEmpty()) return 4

                // Position is shifted by one to skip the header; for example, adapter position 3
                // reads `items[2]`.
                val map: HashMap<Any, Any> = items[position - 1] as HashMap<Any, Any>
                return when (MapUtil.getString(map, "type")) {
                    "main" -> 1
                    "folding" -> 2
                    "sub" -> 3
                    else -> 4
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            0 -> StationDetailHeaderViewHolder.newInstance(viewGroup)
            1 -> {
                val mainView = LayoutInflater
                        .from(viewGroup.context)
                        .inflate(R.layout.fragment_scheduled_cell, viewGroup, false)
                MainItemViewHolder(mainView)
            }
            2 -> {
                val foldingView = LayoutInflater
                        .from(viewGroup.context)
                        .inflate(R.layout.fragment_scheduled_cell_folding, viewGroup, false)
                FoldingItemViewHolder(foldingView)
            }
            3 -> {
                val subView = LayoutInflater
                        .from(viewGroup.context)
                        .inflate(R.layout.fragment_scheduled_cell_subitem, viewGroup, false)
                SubItemViewHolder(subView)
            }
            else -> {
                val footerView = LayoutInflater
                        .from(viewGroup.context)
                        .inflate(R.layout.fragment_scheduled_cell_footer, viewGroup, false)
                FooterViewHolder(footerView)
            }
        }
    }

    /**
     * Footer holders match no branch and get no binding; the other rows are bound with the `items`
     * index rather than the adapter position.
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        when(holder) {
            is StationDetailHeaderViewHolder -> {
                stationDetailHeader(holder, data)
            }
            else -> {
                val item: HashMap<Any, Any> = items[position - 1] as HashMap<Any, Any>
                when(holder) {
                    is MainItemViewHolder -> {
                        setMainItemView(holder, item, position - 1)
                    }
                    is SubItemViewHolder -> {
                        setSubItemView(holder, item, position - 1)
                    }
                    is FoldingItemViewHolder -> {
                        setFoldingCell(holder, item, position - 1)
                    }
                }
            }
        }
    }

    /**
     * Left empty, so the header view keeps whatever its layout inflates.
     */
    override fun stationDetailHeader(holder: StationDetailHeaderViewHolder, data: ArrayList<HashMap<Any, Any>>) {

    }


    /**
     * A main row either stands alone or holds a "scheduleds" list, where "index" picks the
     * schedule whose title is shown and whose folding row follows it at `items[position + 1]`.
     */
    private fun setMainItemView(holder: MainItemViewHolder, item: HashMap<Any, Any>, position: Int) {
        if (item.containsKey("scheduleds")) {
            val arrayList: ArrayList<HashMap<Any, Any>> = MapUtil.getArrayList(item, "scheduleds")
            val index = MapUtil.getInt(item, "index")
            val max = arrayList.size

            setTitles(holder, arrayList[index])
            if (max > 1) {
                // Backgrounds are only replaced when the buttons already have one.
                if (holder.leftButton.background != null) {
                    val size = context.resources.getDimensionPixelSize(R.dimen.line_left_size)
                    BackgroundUtil.setButtonBackground(holder.leftButton, R.raw.line_left, SVGStyle("#ffffff", 0.6f), SVGStyle("#b2f94c", 0.9f), size)
                    BackgroundUtil.setButtonBackground(holder.rightButton, R.raw.line_right, SVGStyle("#ffffff", 0.6f), SVGStyle("#b2f94c", 0.9f), size)
                }

                holder.leftButton.visibility = View.VISIBLE
                holder.rightButton.visibility = View.VISIBLE

                // On a tap, the schedule being left is collapsed first if it is expanded
                // ("folding" false means expanded), so its sub rows are not left behind under the
                // new folding row.
                val listener = View.OnClickListener { view: View ->
                    var idx: Int = item["index"] as Int
                    if (!MapUtil.getboolean(arrayList[idx], "folding")) {
                        changeFoldingState(arrayList[idx], position + 1, false)
                    }

                    when(view.id) {
                        R.id.LeftButton -> {
                            // The index wraps around; with max = 3, left from 0 gives 2 and right
                            // from 2 gives 0.
                            if (--idx < 0) {
                                idx = max - 1
                            }
                        }
                        R.id.RightButton -> {
                            if (++idx >= max) {
                                idx = 0
                            }
                        }
                    }

                    // The folding row just below this main row is replaced with a copy of the new
                    // schedule's "foldData", so later "folding" writes to the row do not change
                    // the stored map.
                    items.removeAt(position + 1)
                    items.add(position + 1, HashMap(MapUtil.getMap(arrayList[idx], "foldData")!!))
                    // The folding row at `items[position + 1]` sits at adapter position position +
                    // 2 because of the header.
                    notifyItemChanged(position + 2)

                    item["index"] = idx
                    // Rebinding this holder refreshes the title and line marks and attaches fresh
                    // listeners for the new index.
                    setMainItemView(holder, item, position)
                }
                holder.leftButton.setOnClickListener(listener)
                holder.rightButton.setOnClickListener(listener)
            } else {
                holder.leftButton.visibility = View.GONE
                holder.rightButton.visibility = View.GONE
            }
        } else {
            setTitles(holder, item)
        }

        // When another row follows, the line marks are set again from that next row, replacing the
        // ones setTitles drew from the schedule.
        if (items.size > position + 1) {
            LineUtil.setLineMarksAtStopId(context, holder.lineMarks, items[position + 1] as HashMap<Any, Any>)
        }
    }

    /**
     * Binds one expanded trip row; it reads `items[position + 1]`, so a row such as the footer
     * entry must follow every sub row in `items`.
     */
    private fun setSubItemView(holder: SubItemViewHolder, item: HashMap<Any, Any>, position: Int) {
        if (item.containsKey("route_id")) {
            val normalMap = LineUtil.normalLineImage
            // Bitmaps are looked up by the lower-cased route id; an unknown route gives a null
            // bitmap, which clears the image.
            val bitmap = normalMap[item["route_id"]!!.toString().lowercase(Locale.US)]
            holder.lineMark.setImageBitmap(bitmap)
        }

        holder.headsignText.setText(item["trip_headsign"] as String?)
        // Selecting the TextView lets a marquee ellipsize scroll a long headsign.
        holder.headsignText.isSelected = true

        // Arrival time is preferred, with departure time as the fallback; if neither is present,
        // the recycled view keeps its old text.
        if (item.containsKey("arrival_time")) {
            val time = item["arrival_time"] as Int
            holder.scheduledTime.setText(TimeUtil.getTimeText(time))
        } else {
            if (item.containsKey("departure_time")) {
                val time = item["departure_time"] as Int
                holder.scheduledTime.setText(TimeUtil.getTimeText(time))
            }
        }

        // Rows flagged "nowTime" get a different text colour from the rest.
        if (MapUtil.getboolean(item, "nowTime")) {
            holder.scheduledTime.setTextColor(Color.parseColor("#ccf64c10"))
        } else {
            holder.scheduledTime.setTextColor(Color.parseColor("#cc0c6fc2"))
        }

        // The divider is drawn only between two consecutive sub rows, so the last sub row before a
        // main or footer row has none.
        val onNextItem: HashMap<Any, Any> = items[position + 1] as HashMap<Any, Any>
        if (onNextItem["type"] != "sub") {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            // Taps are ignored during an item animation so that `items` is not spliced while rows
            // are still moving.
            if (!recyclerView.isAnimating) {
                var idx = position

                // Walk back to the folding row this sub item belongs to and collapse it
                while (idx >= 1) {
                    // `idx` stops at 1 because the main row read at `idx - 1` must exist; the
                    // folding row's owning map is its selected schedule or the main row itself.
                    val prevItem = items[idx] as HashMap<Any, Any>
                    if (prevItem["type"] == "folding") {
                        val mainItem = items[idx - 1] as HashMap<Any, Any>
                        if (mainItem.containsKey("scheduleds")) {
                            val listIdx =  mainItem["index"] as Int
                            val arrayList = mainItem["scheduleds"] as ArrayList<HashMap<Any, Any>>
                            changeFoldingState(arrayList[listIdx], idx, false)
                        } else {
                            changeFoldingState(mainItem, idx, false)
                        }
                        break
                    }
                    idx--
                }
            }
        }
    }

    /**
     * Stop ids ending in "S" or "N" show a direction string; otherwise the stop headsign is used,
     * falling back to the trip headsign.
     */
    private fun setTitles(holder: MainItemViewHolder, item: HashMap<Any, Any>) {
        val stopId = MapUtil.getString(item, "stop_id")
        when {
            stopId.endsWith("S") -> {
                holder.title.setText(R.string.south)
            }
            stopId.endsWith("N") -> {
                holder.title.setText(R.string.north)
            }
            item.containsKey("stop_headsign") -> {
                holder.title.text = MapUtil.getString(item, "stop_headsign")
            }
            else -> {
                holder.title.text = MapUtil.getString(item, "trip_headsign")
            }
        }

        LineUtil.setLineMarksAtStopId(context, holder.lineMarks, item)
    }

    /**
     * Binds the collapsed summary of a trip list; its body is shown only while the owning map's
     * "folding" flag is true, that is, while it is collapsed.
     */
    private fun setFoldingCell(holder: FoldingItemViewHolder, item: HashMap<Any, Any>, position: Int) {

        if (item.containsKey("route_id")) {
            val normalMap = LineUtil.normalLineImage
            val bitmap = normalMap[item["route_id"]!!.toString().lowercase(Locale.US)]
            holder.lineMark.setImageBitmap(bitmap)
        }
        holder.headsignText.setText(item["trip_headsign"] as String?)
        holder.headsignText.isSelected = true

        if (item.containsKey("arrival_time")) {
            val time = item["arrival_time"] as Int
            holder.scheduledTime.setText(TimeUtil.getTimeText(time))
        } else {
            if (item.containsKey("departure_time")) {
                val time = item["departure_time"] as Int
                holder.scheduledTime.setText(TimeUtil.getTimeText(time))
            }
        }

        // The owning map is the main row just above, or its selected schedule when the main row
        // cycles through several.
        if (position > 0) {
            val mainItem = items[position - 1] as HashMap<Any, Any>

            if (mainItem.containsKey("scheduleds")) {
                val index = mainItem["index"] as Int
                val arrayList = MapUtil.getArrayList(mainItem, "scheduleds")!!
                val foldingItem = arrayList[index]
                if (foldingItem.containsKey("folding")) {
                    val folding = foldingItem["folding"] as Boolean
                    // The `folding` value captured here is what the click passes on, and it stays
                    // current because changeFoldingState rebinds every row afterwards.
                    holder.bodyCell.visibility = if (!folding) View.GONE else View.VISIBLE

                    if (foldingItem.containsKey("folding")) {
                        holder.bodyCell.setOnClickListener {
                            if (!recyclerView.isAnimating) {
                                // The row's current top is recorded before the change so the item
                                // animator can start from it.
                                FoldingItemAnimator.setOriginalY(holder.itemView.top)
                                changeFoldingState(foldingItem, position, folding)
                            }
                        }
                    }
                } else {
                    holder.bodyCell.visibility = View.GONE
                }
            } else {
                val folding = mainItem["folding"] as Boolean
                if (mainItem.containsKey("folding")) {
                    holder.bodyCell.visibility = if (!folding) View.GONE else View.VISIBLE

                    holder.bodyCell.setOnClickListener {
                        if (!recyclerView.isAnimating) {
                            FoldingItemAnimator.setOriginalY(holder.itemView.top)
                            changeFoldingState(mainItem, position, folding)
                        }
                    }
                } else {
                    holder.bodyCell.visibility = View.GONE
                }
            }
        }

        // The divider is hidden on every folding row.
        holder.divider.visibility = View.GONE
    }

    /**
     * `folding` is the flag's current value: true (collapsed) inserts the map's "scheduled" rows
     * after `position`, and false removes the rows that follow, up to the next main or footer row;
     * either way the flag is flipped.
     */
    private fun changeFoldingState(item: HashMap<Any, Any>, position: Int, folding: Boolean) {
        val arrayList = MapUtil.getArrayList(item, "scheduled")

        // For example, a collapsed schedule whose folding row is at `items[4]`, with two entries
        // in "scheduled", gets false stored here, its rows go into `items[5..6]`, and adapter
        // positions 6 and 7 are reported inserted.
        item["folding"] = !folding

        // This refreshes the folding row itself (item index `position`, adapter position + 1), so
        // its body visibility follows the new flag.
        notifyItemChanged(position + 1)
        val max = arrayList!!.size
        if (folding) {
            items.addAll(position + 1, arrayList)
            notifyItemRangeInserted(position + 2, max)
        } else {
            val start = position + 1
            // Rows are removed only when the scan reaches a main or footer row; the removal notice
            // reports the size of "scheduled" as the count.
            if (start < itemCount) {

                // Remove the expanded rows up to the next main or footer row
                var current = start
                while (true) {
                    val tmp = items[current] as HashMap<Any, Any>
                    if (tmp["type"] == "main" || tmp["type"] == "footer") {
                        items.subList(start, current).clear()
                        notifyItemRangeRemoved(start + 1, max)
                        break
                    } else {
                        if (++current >= itemCount) {
                            break
                        }
                    }
                }
            }
        }

        // After the 350 ms delay, a full refresh rebinds every row, which updates the positions
        // and `folding` values captured in click listeners after rows were inserted or removed.
        Handler().postDelayed({ notifyDataSetChanged() }, 350)
    }

    /**
     * Dragging is disabled: no drag can start or drop, so moving an item does nothing.
     */
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
    }

    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? {
        return null
    }

    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int): Boolean {
        return false
    }

    /**
     * Drag start and end each trigger a full rebind.
     */
    override fun onItemDragStarted(position: Int) {
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return false
    }

    /**
     * Holds the views of a main row; the two buttons share one click listener that tells them
     * apart by view id.
     */
    private inner class MainItemViewHolder constructor(view: View) : AbstractDraggableItemViewHolder(view) {
        internal var subTitleBar: RelativeLayout
        internal var title: TextView
        internal var lineMarks: LinearLayout
        internal var leftButton: FadeOutButton
        internal var rightButton: FadeOutButton

        init {
            subTitleBar = view.findViewById(R.id.TitleBar)
            title = view.findViewById(R.id.title)
            lineMarks = view.findViewById(R.id.LineMarks)
            leftButton = view.findViewById(R.id.LeftButton)
            rightButton = view.findViewById(R.id.RightButton)
        }
    }

    /**
     * Holds the views of a folding row; `bodyCell` is both the part hidden while expanded and the
     * tap target for toggling.
     */
    private inner class FoldingItemViewHolder constructor(view: View) : AbstractDraggableItemViewHolder(view) {
        internal var bodyCell: LinearLayout
        internal var lineMark: ImageView
        internal var headsignText: TextView
        internal var scheduledTime: TextView
        internal var divider: View

        init {
            bodyCell = view.findViewById(R.id.BodyCell)
            lineMark = view.findViewById(R.id.LineMark)
            headsignText = view.findViewById(R.id.BoundStationName)
            scheduledTime = view.findViewById(R.id.ScheduledTime)
            divider = view.findViewById(R.id.divider)
        }
    }

    /**
     * Holds the views of a sub row; the whole item view, not `bodyCell`, takes the tap that
     * collapses the group.
     */
    private inner class SubItemViewHolder constructor(view: View) : AbstractDraggableItemViewHolder(view) {
        internal var bodyCell: RelativeLayout
        internal var lineMark: ImageView
        internal var headsignText: TextView
        internal var scheduledTime: TextView
        internal var divider: View

        init {
            bodyCell = view.findViewById(R.id.BodyCell)
            lineMark = view.findViewById(R.id.LineMark)
            headsignText = view.findViewById(R.id.BoundStationName)
            scheduledTime = view.findViewById(R.id.ScheduledTime)
            divider = view.findViewById(R.id.divider)
        }
    }

    /**
     * The footer has no views to bind.
     */
    private inner class FooterViewHolder constructor(view: View) : AbstractDraggableItemViewHolder(view)

    companion object {
        /**
         * Tag string holding the class name.
         */
        val TAG = "ScheduleAdapter"
    }
}
