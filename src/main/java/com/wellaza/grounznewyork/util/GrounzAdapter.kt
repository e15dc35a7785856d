/*
 * Binds transit rows (stations, places, saved routes, a station header and a delete-all button)
 * into draggable RecyclerView holders, and reads each row from a HashMap keyed by column name.
 * Subclasses hold rows in `items` and call the protected binders from their own bind code. The
 * `ordering` flag switches every binder between two modes. In normal mode a tap reports `click`
 * and a long press reports `delete` to `listener`. In reorder mode those handlers are removed and
 * the drag handle is shown. Station rows missing stop columns are filled from the `stops` table
 * before display.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.PlaceViewHolder
import com.wellaza.grounznewyork.bookmark.StationViewHolder
import com.wellaza.grounznewyork.routes.RoutesViewHolder
import com.wellaza.grounznewyork.search.DeleteAllViewHolder
import com.wellaza.grounznewyork.stations.detail.StationDetailHeaderViewHolder
import com.wellaza.grounznewyork.util.MapUtil.getString
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil

abstract class GrounzAdapter(
    protected var context: Context,
    var listener: OnItemEventListener?
) : RecyclerView.Adapter<AbstractDraggableItemViewHolder>(), DraggableItemAdapter<AbstractDraggableItemViewHolder?> {

    companion object {
        val TAG = "GrounzAdapter"

        /**
         * Tests whether point (x, y) lies inside v's bounds shifted by its current translation,
         * with both edges inclusive. Each translation is rounded by adding 0.5 and truncating, so
         * translationX 2.6 becomes 3 and left 10 becomes 13.
         */
        fun hitTest(v: View, x: Int, y: Int): Boolean {
            val tx = (v.translationX + 0.5f).toInt()
            val ty = (v.translationY + 0.5f).toInt()
            val left = v.left + tx
            val right = v.right + tx
            val top = v.top + ty
            val bottom = v.bottom + ty

            return x in left..right && y >= top && y <= bottom
        }
    }

    var ordering: Boolean = false
    var isDeleteAll: Boolean = true


    /**
     * Queries only when `stop_lat` is absent, so a row that already carries stop columns is not
     * queried again. The row itself is passed as the last argument, and `station` then reads
     * `stop_name` and `cross_streets` from that same map. Single quotes in `stop_id` are doubled
     * to keep the SQL literal intact, so 1'2 becomes 1''2.
     */
    protected fun lookUpStop(item: HashMap<Any, Any>) {
        if (!item.containsKey("stop_lat"))
            DatabaseUtil.getInstance().queryOnce("newyork.db", String.format("select * from stops where stop_id = '%s'", item["stop_id"].toString().replace("'", "''")), item)
    }

    /**
     * Requires a non-null `listener`, because the distance text is fetched from it during binding.
     */
    protected open fun station(holder: StationViewHolder, item: HashMap<Any, Any>, position: Int) {
        lookUpStop(item)

        with(holder) {
            with(item) {
                distance.text = listener!!.distance(this)
                name.text = this.getString("stop_name")
                subName.text = this.getString("cross_streets")

                LineUtil.setLineMarks(context, lineMarksBox, this)
            }
            // Both listeners are cleared while ordering, so a tap or long press cannot fire during
            // a drag. The click and delete callbacks receive the position captured at bind time.
            cell.isClickable = ordering.not()
            cell.setOnClickListener (if (ordering) null else View.OnClickListener {listener!!.click(item, position)})
            // Returning true consumes the long-click after delete is reported.
            cell.setOnLongClickListener(if (ordering.not()) View.OnLongClickListener {listener!!.delete(item, position); return@OnLongClickListener true} else null)
            distance.visibility = if (ordering) View.GONE else View.VISIBLE
            handle.visibility = if (ordering.not()) View.GONE else View.VISIBLE
        }
    }

    protected open fun place(holder: PlaceViewHolder, item: HashMap<Any, Any>, position: Int) {
        // A row with a valid `place_id` gets the standard bullet. Any other row is marked `type =
        // "myPlace"` in the map itself, so later readers of the same row see that type.
        if (StringUtil.isValidString(item.getString("place_id"))) {
            holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.place_bullet_new, getDimen(R.dimen.list_cell_icon_size)))
        } else {
            holder.icon.setImageBitmap(SVGUtil.getBitmapFromSVG(context, R.raw.place_bullet_custom, getDimen(R.dimen.list_cell_icon_size)))
            item["type"] = "myPlace"
        }
        holder.name.text = item.getString("name")

        // `formatted_address` is used whenever the key exists, even if its value is empty. Only
        // when the key is absent does `address` apply.
        if (item.containsKey("formatted_address"))
            holder.subName.text = LocationUtil.cutAddress(item.getString("formatted_address"))
        else
            holder.subName.text = LocationUtil.cutAddress(item.getString("address"))

        holder.distance.text = listener!!.distance(item)

        (holder.name.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = getDimen(if (ordering) R.dimen.margin_148px else R.dimen.right_margin_40px)
        (holder.subName.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = getDimen(if (ordering) R.dimen.margin_148px else R.dimen.right_margin_40px)
        (holder.distance.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = getDimen(if (ordering) R.dimen.margin_148px else R.dimen.right_margin_40px)

        holder.cell.isClickable = ordering.not()
        holder.cell.setOnClickListener (if (ordering) null else View.OnClickListener {listener!!.click(item, position)})
        holder.cell.setOnLongClickListener(if (ordering.not()) View.OnLongClickListener {listener!!.delete(item, position); return@OnLongClickListener true} else null)
        holder.handle.visibility = if (ordering) View.VISIBLE else View.GONE
    }

    /**
     * Lays out the from, via and to stops the same way. The id `my_location` shows the localized
     * label instead of a stop name. A non-empty cut sub-name pins the name to the top with a
     * margin. Otherwise the name is centered vertically and the sub-name hidden.
     */
    protected fun route(holder: RoutesViewHolder, item: HashMap<Any, Any>, position: Int) {
        with(holder) {
            if(item.getString("from_stop_id") == "my_location")
                fromStopName.setText(R.string.my_location)
            else
                fromStopName.text = item.getString("from_stop_name")
            val fromSubName = LocationUtil.cutAddress(item.getString("from_stop_sub_name"))
            // Fresh LayoutParams are built on every bind, because `addRule` accumulates on one
            // params object. A recycled cell could otherwise keep both ALIGN_PARENT_TOP and
            // CENTER_VERTICAL.
            val fromLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            if(StringUtil.isValidString(fromSubName)) {
                fromLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                fromLayoutParams.topMargin = getDimen(R.dimen.routes_cell_stop_name_margin_top)
                fromStopSubName.text = fromSubName
                fromStopSubName.visibility = View.VISIBLE
            } else {
                fromLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                fromStopSubName.visibility = View.GONE
            }
            fromStopName.layoutParams = fromLayoutParams

            // Both branches set the cell height, so a recycled cell that once showed a via stop
            // shrinks back when the new row has none.
            if(StringUtil.isValidString(item.getString("via_stop_id"))) {
                val viaLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                viaCell.visibility = View.VISIBLE
                cell.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.routes_history_cell_height_with_via)

                if (item.getString("via_stop_id") == "my_location")
                    viaStopName.setText(R.string.my_location)
                else
                    viaStopName.text = item.getString("via_stop_name")

                val viaSubName = LocationUtil.cutAddress(item.getString("via_stop_sub_name"))
                if (StringUtil.isValidString(viaSubName)) {
                    viaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    viaLayoutParams.topMargin = getDimen(R.dimen.routes_cell_stop_name_margin_top)
                    viaStopSubName.text = viaSubName
                    viaStopSubName.visibility = View.VISIBLE
                } else {
                    viaLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                    viaStopSubName.visibility = View.GONE
                }
                viaStopName.layoutParams = viaLayoutParams
            } else {
                viaCell.visibility = View.GONE
                cell.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.routes_history_cell_height_without_via)
            }

            val toLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            if (item.getString("to_stop_id") == "my_location")
                toStopName.setText(R.string.my_location)
            else
                toStopName.text = item.getString("to_stop_name")
            val toSubName = LocationUtil.cutAddress(item.getString("to_stop_sub_name"))
            if (StringUtil.isValidString(toSubName)) {
                toLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                toLayoutParams.topMargin = getDimen(R.dimen.routes_cell_stop_name_margin_top)
                toStopSubName.text = toSubName
                toStopSubName.visibility = View.VISIBLE
            } else {
                toLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                toStopSubName.visibility = View.GONE
            }
            toStopName.layoutParams = toLayoutParams

            holder.cell.isClickable = ordering.not()
            holder.cell.setOnClickListener (if (ordering) null else View.OnClickListener {listener!!.click(item, position)})
            holder.cell.setOnLongClickListener(if (ordering.not()) View.OnLongClickListener {listener!!.delete(item, position); return@OnLongClickListener true} else null)
            holder.handle.visibility = if (ordering.not()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Only the first row is used, and an empty list throws on `data[0]`. The stop query runs when
     * either `stop_name` or `cross_streets` is missing, which differs from the `stop_lat` check in
     * `lookUpStop`. The distance is left untouched when there is no listener.
     */
    protected open fun stationDetailHeader(holder: StationDetailHeaderViewHolder, data: ArrayList<HashMap<Any, Any>>) {
        if(data != null) {
            data[0].let {
                if (!it.containsKey("stop_name") || !it.containsKey("cross_streets")) DatabaseUtil.getInstance().queryOnce("newyork.db", String.format("select * from stops where stop_id = '%s'", it["stop_id"].toString().replace("'", "''")), it)

                holder.stationName!!.text = it.getString("stop_name")
                holder.subName!!.text = it.getString("cross_streets")
                LineUtil.setLineMarks(this.context, holder.lineMarksBox!!, it)

                if(listener != null)
                    holder.distance!!.text = listener!!.distance(data.first())
            }
        }
    }

    protected open fun deleteAll(holder: DeleteAllViewHolder) {
        // `listener` is dereferenced at click time, not at bind time.
        holder.deleteButton.setOnClickListener { listener!!.deleteAll() }
    }

    /**
     * Rows backing the adapter. Each binder reads from and may write into these maps.
     */
    var items: ArrayList<HashMap<Any, Any>> = arrayListOf()

    fun getDimen(resId: Int): Int {
        return context.resources.getDimensionPixelSize(resId)
    }

    fun getColor(resId: Int): Int {
        // API 23 and later resolves the color against the context theme. Older versions use the
        // theme-less overload.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(resId, context.theme)
        } else {
            context.resources.getColor(resId)
        }
    }

    fun getString(resId: Int): String {
        return context.resources.getString(resId)
    }

    /**
     * Formats the resource string with `formatArgs`, as `Resources.getString` does.
     */
    fun getString(resId: Int, vararg formatArgs: Any): String {
        return context.resources.getString(resId, *formatArgs)
    }
}
