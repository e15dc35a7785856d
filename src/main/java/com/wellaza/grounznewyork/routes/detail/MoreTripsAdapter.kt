/*
 * Binds trip rows from a list of maps into RecyclerView cells. Each cell shows departure and
 * arrival times, an on-time label, a between-mark bitmap, and optional walk and line-mark bitmaps.
 * The between-mark bitmap is rendered once from SVG in init and shared by all cells. A click on a
 * cell finds the MoreTripsFragment by tag in the host MoreTripsActivity and passes it the row
 * position.
 */
package com.wellaza.grounznewyork.routes.detail

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.wellaza.grounznewyork.FragmentTag
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.SVGUtil

class MoreTripsAdapter(private val context: Context, private val items: ArrayList<HashMap<Any, Any>>) : Adapter<ViewHolder>() {
    /**
     * Rendered once when the adapter is built and reused for every row.
     */
    private val betweenmark: Bitmap?
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // Each holder comes from onCreateViewHolder, so the cast holds.
        val holder = viewHolder as MoreTripsViewHolder
        val item = items[i]
        holder.departureTime.text = item["departure_time"] as String?
        holder.arrivalTime.text = item["arrival_time"] as String?
        holder.betweenmark.setImageBitmap(betweenmark)
        holder.onTime.text = item["onTime"] as String?
        if (item.containsKey("walkman")) {
            if (holder.walkInfo.visibility == View.GONE) holder.walkInfo.visibility = View.VISIBLE
            holder.walkInfo.setImageBitmap(item["walkman"] as Bitmap?)
        } else {
            if (holder.walkInfo.visibility == View.VISIBLE) holder.walkInfo.visibility = View.GONE
        }
        // The listener keeps the position from bind time; context must be a MoreTripsActivity or
        // the cast throws.
        holder.bodyCell.setOnClickListener {
            val fragment =
                (context as MoreTripsActivity).supportFragmentManager.findFragmentByTag(FragmentTag.more_trip.name) as MoreTripsFragment?
            fragment?.clickItem(i)
        }
        // Set to null when the key is absent so a recycled holder drops the previous row's line
        // marks.
        if (item.containsKey("route_ids")) holder.linemarks.setImageBitmap(item["route_ids"] as Bitmap?) else holder.linemarks.setImageBitmap(
            null
        )
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.fragment_more_trips_cell, viewGroup, false)
        return MoreTripsViewHolder(view)
    }

    class MoreTripsViewHolder(view: View) : ViewHolder(view) {
        var bodyCell: RelativeLayout
        var departureTime: TextView
        var arrivalTime: TextView
        var onTime: TextView
        var betweenmark: ImageView
        var linemarks: ImageView
        var walkInfo: ImageView

        init {
            bodyCell = view.findViewById(R.id.BodyCell)
            departureTime = view.findViewById(R.id.DepartureTime)
            arrivalTime = view.findViewById(R.id.ArrivalTime)
            onTime = view.findViewById(R.id.OnTime)
            betweenmark = view.findViewById(R.id.BetweenMark)
            linemarks = view.findViewById(R.id.LineMarks)
            walkInfo = view.findViewById(R.id.WalkInfomation)
            // On Lollipop and later the cell background becomes the ripple selector.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bodyCell.background =
                    view.resources.getDrawable(R.drawable.list_cell_selector_ripple, null)
            }
        }
    }

    init {
        // The bitmap is sized in pixels from the betweenmark_width and betweenmark_height
        // dimensions.
        betweenmark = SVGUtil.getBitmapFromSVG(
            context,
            R.raw.betweenmark,
            context.resources.getDimensionPixelSize(R.dimen.betweenmark_width),
            context.resources.getDimensionPixelSize(R.dimen.betweenmark_height)
        )
    }
}
