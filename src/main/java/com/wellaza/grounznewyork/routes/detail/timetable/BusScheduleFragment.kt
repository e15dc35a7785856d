/*
 * Lists the bus trips passed in its arguments and turns a tap into either a result for the calling
 * activity or a trip-flow screen. Initialize reads the "image" bitmap and the "trips" list from
 * the arguments and hands them to BusScheduleAdapter, whose rows call back clickSchedule and
 * clickTrip. The arguments must be set, through newInstance, before Initialize runs, because both
 * reads force non-null.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.detail.timetable.flow.BusTripFlowActivity
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.ixlalix.IdLog

class BusScheduleFragment: GrounzFragment(), OnTripListener {

    override val layoutResource = R.layout.fragment_bus_schedule
    internal lateinit var busImage: Bitmap
    override fun Initialize(view: View) {
        // The bitmap is kept in a field because clickTrip forwards the same bitmap to the
        // trip-flow activity.
        busImage = arguments!!.getParcelable("image")!!
        view.findViewById<GrounzRecyclerView>(R.id.list)
            .adapter = BusScheduleAdapter(requireContext(),
            busImage, this
        ).apply {
            items = arguments!!.getSerializable("trips") as ArrayList<HashMap<Any, Any>>
        }
    }

    override fun clickSchedule(item: HashMap<Any, Any>) {
        activity?.let{
            IdLog.d(TAG, "item: $item")
            // The result carries the chosen trip's stop, route and trip ids and its departure time
            // divided by 1000 as arrival_time. It also carries the endItem map from the arguments,
            // plus the lat/lon pair only when lat was supplied.
            val intent = Intent().apply {
                this.action = "change_schedule"
                this.putExtra("schedule_type", "BUS")
                this.putExtra("stop_id", MapUtil.getString(item, "stop_id"))
                this.putExtra("route_id", MapUtil.getString(item, "route_id"))
                this.putExtra("arrival_time", MapUtil.getlong(item, "departureTime")/1000)
                this.putExtra("trip_id", MapUtil.getString(item, "tripId"))
                arguments?.let{ argument ->
                    this.putExtra("endItem", argument.get("endItem") as HashMap<Any, Any>)
                    if(argument.containsKey("lat")){
                        this.putExtra("lat", argument.getDouble("lat"))
                        this.putExtra("lon", argument.getDouble("lon"))
                    }
                }
            }
            // The result is set before finish so that the caller can read it in its
            // activity-result callback. The close animation is applied after the activity
            // finishes.
            it.setResult(Activity.RESULT_OK, intent)
            it.finish()
            (activity as GrounzActivity?)?.setCloseActivityBackAnimation()
        }
    }

    override fun clickTrip(item: HashMap<Any, Any>) {
        val intent = Intent(context, BusTripFlowActivity::class.java).apply{
            this.putExtra("item", item)
            this.putExtra("busImage", busImage)
        }
        startActivity(intent)
        (activity as GrounzActivity?)?.setStartActivityBackAnimation()
    }

    companion object {
        const val TAG = "BusScheduleFragment"
        fun getTAG() = TAG
        fun newInstance(extras: Bundle): BusScheduleFragment {
            val fragment = BusScheduleFragment()
            fragment.arguments = extras
            return fragment
        }
    }
}
