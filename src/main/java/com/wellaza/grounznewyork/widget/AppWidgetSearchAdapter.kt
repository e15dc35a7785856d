/*
 * Shows search results as a two-level list of station rows ("item") and, under them, direction
 * rows ("subItem") that open and close in place. When a station row is first bound, its child
 * stops are read from the NEWYORK_DB stops table by the station's pointx and pointy and cached
 * under its "sub" key. Each child is tagged "subItem" and gets the station's name and coordinates.
 * Tapping a station row inserts those cached children after it or removes them, flips its
 * "folding" flag and later refreshes every row. Tapping a direction row's widget button passes
 * that row's map to the listener.
 */
package com.wellaza.grounznewyork.widget

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil

class AppWidgetSearchAdapter(private val listener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 데이터 구조는 HashMap 의 ArrayList 형태. 아이템의 최소 키값은 type.
    var items = ArrayList<HashMap<Any, Any>>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder is ItemViewHolder) {
            setItemCell(holder, item, position)
        } else if (holder is SubItemViewHolder) {
            setSubItemCell(holder, item, position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.viewholder_station, viewGroup, false)
            ItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_realtime_cell, viewGroup, false)
            SubItemViewHolder(view)
        }
    }

    /**
     * Maps "item" to 0, "subItem" to 1 and anything else, including a missing type, to 2.
     * onCreateViewHolder treats every value other than 0 alike, so such rows are built and bound
     * as direction rows.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val type = item["type"] as String?
        return if ("item" == type) {
            0
        } else if ("subItem" == type) {
            1
        } else {
            2
        }
    }

    private fun setItemCell(holder: ItemViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.stopName.text = MapUtil.getString(item, "stop_name")
        val context = holder.itemView.context
        LineUtil.setLineMarks(context, holder.lineMarksBox, item)

        // The lookup runs once per station map because later binds find "sub" set. An empty result
        // leaves "sub" unset, so the query runs again on every bind and a tap on that row does
        // nothing.
        if (!item.containsKey("sub")) {
            // %d requires pointx and pointy to be integer values; String.format throws for other
            // types.
            var subQuery = java.lang.String.format(
                "select stop_id from stops where parent_station in (select stop_id from stops where pointx = %d and pointy = %d)",
                item["pointx"], item["pointy"])

            // stop_id 가 T 로 시작하면 parent_station 대신 stops 테이블에서 직접 가져온다.
            if (item["stop_id"]!!.toString().startsWith("T")) {
                subQuery = java.lang.String.format(
                        "select stop_id from stops where pointx = %d and pointy = %d",
                        item["pointx"], item["pointy"])
            }

            val subItems = ArrayList<HashMap<Any?, Any?>>()
            // Fills subItems with one map per stop_id row returned.
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, subQuery, subItems)

            IdLog.d(TAG, item["stop_name"].toString() + ":" + subQuery + ":" + subItems)

            if (!subItems.isEmpty()) {
                for (subItem in subItems) {
                    subItem["type"] = "subItem"
                    subItem["stop_name"] = item["stop_name"]

                    // route_id comes from the parent station's stop_id, so every child of one
                    // station gets the same route_id.
                    val stopId = item["stop_id"] as String?
                    subItem["route_id"] = LineUtil.getStopIdToRouteId(stopId!!)
                    subItem["pointx"] = item["pointx"]
                    subItem["pointy"] = item["pointy"]
                }

                item["sub"] = subItems
            }
        }

        // position is captured at bind time; the delayed full refresh below rebinds rows so that
        // listeners get positions that match the changed list.
        holder.frontCell.setOnClickListener { v ->
            val subItems = item["sub"] as ArrayList<HashMap<Any, Any>>?

            if (subItems != null) {
                val insertPosition = position + 1
                val sizeSubItems = subItems.size

                // folding 이 true 면 서브아이템을 펼치고, 아니면 접는다.
                if (item["folding"] == true) {
                    items.addAll(insertPosition, subItems)
                    notifyItemRangeInserted(insertPosition, sizeSubItems)
                } else {
                    // Collapse scans from the row after the station and clears up to the next
                    // station row or the end of the list. For example, [A, s1, s2, B] tapped at A
                    // clears indices 1–2 when B is reached. [A, s1, s2] reaches the last index at
                    // 2 and clears 1–2 including it.
                    if (insertPosition < itemCount) {
                        var nextPosition = insertPosition

                        // 다음 "item" 이 나오거나 마지막 위치에 닿을 때까지의 서브아이템을 제거한다.
                        while (true) {
                            val tempItem = items[nextPosition]

                            if ("item" == tempItem["type"] || nextPosition == itemCount - 1) {
                                // 마지막 위치가 서브아이템이면 그것까지 제거한다.
                                val endPosition = if ("item" == tempItem["type"]) nextPosition else nextPosition + 1
                                items.subList(insertPosition, endPosition).clear()
                                break
                            }

                            nextPosition++

                            if (nextPosition >= itemCount) {
                                break
                            }
                        }
                    }
                    // The removed count sent is the cached child count, which equals the rows
                    // cleared when the children sit directly after the station.
                    notifyItemRangeRemoved(insertPosition, sizeSubItems)
                }

                // Requires "folding" to hold a Boolean, and flipping it makes the next tap do the
                // opposite action.
                item["folding"] = !(item["folding"] as Boolean)

                // The 350 ms delay lets the insert or remove animation run before every row is
                // rebound.
                v.postDelayed({ notifyDataSetChanged() }, 350)
            }
        }
    }

    private fun setSubItemCell(holder: SubItemViewHolder, item: HashMap<Any, Any>, position: Int) {
        val stopId = item["stop_id"]!!

        // Stop ids ending in "S" are labelled south; every other id is labelled north.
        if (stopId.toString().endsWith("S")) {
            holder.title.setText(R.string.south)
        } else {
            holder.title.setText(R.string.north)
        }

        val context = holder.itemView.context
        LineUtil.setLineMarksAtStopId(context, holder.lineMarksBox, item)

        // The listener gets the row's own map, which holds stop_id, route_id and the stop_name,
        // pointx and pointy copied from its station.
        holder.widgetBtn.setOnClickListener {
            listener.click(item)
        }
    }

    /**
     * The bullet icon bitmap is set once when the holder is created, and the ripple background is
     * applied only on Lollipop and later.
     */
    private inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var icon: ImageView = view.findViewById(R.id.icon)
        var stopName: TextView = view.findViewById(R.id.name)
        var lineMarksBox: LinearLayout = view.findViewById(R.id.LineMarks)
        var frontCell: RelativeLayout = view.findViewById(R.id.FrontCell)

        init {
            val iconSize = view.resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)
            icon.setImageBitmap(SVGUtil.getBitmapFromSVG(itemView.context, R.raw.search_bullet, iconSize))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                frontCell.background = view.resources.getDrawable(R.drawable.list_cell_selector_ripple, null)
            }
        }
    }

    private inner class SubItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var title: TextView = view.findViewById(R.id.title)
        internal var lineMarksBox: LinearLayout = view.findViewById(R.id.LineMarks)
        internal var widgetBtn: FadeOutImageButton = view.findViewById(R.id.widget_button)
        internal var bodyCell: RelativeLayout = view.findViewById(R.id.BodyCell)

        init {
            // Hides the body area, so a direction row shows only its title, line marks and widget
            // button.
            bodyCell.visibility = View.GONE
            widgetBtn.setImageDrawable(SVGUtil.setSelectorForClick(
                    itemView.context, R.raw.widget, SVGStyle("#ffffff", 0.6f),
                    SVGStyle("#ffffff", 0.8f),
                    view.resources.getDimensionPixelSize(R.dimen.icon_size_in_top_bar)))
        }
    }

    /**
     * Receives the map of a direction row whose widget button was tapped.
     */
    interface OnItemClickListener {
        fun click(item: HashMap<Any, Any>)
    }

    companion object {

        val TAG = "AppWidgetSearchAdapter"
    }
}
