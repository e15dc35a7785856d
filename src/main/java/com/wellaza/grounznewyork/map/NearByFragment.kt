/*
 * Lists the stations near the device, nearest first. onResume asks for location permission once,
 * then signs up for network and GPS updates. It either sends the user to the GPS settings or
 * refreshes the list. Each fix passes through onLocationChanged to getList. getList queries the
 * stops table on a pool thread within a fixed latitude/longitude box, adds a distance to each row
 * and sorts by it, then fills the adapter on the UI thread. onPause stops the updates and drops
 * the manager, so the next onResume gets it again.
 */
package com.wellaza.grounznewyork.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.GrounzArrayAdapter
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.ViewHolder
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.PreferenceUtil

import java.util.Locale

class NearByFragment : GrounzFragment(), LocationListener {

    /**
     * Used as the log tag when updates are switched off in onPause.
     */
    val TAG: String = "NearByFragment"

    companion object {
        /**
         * The arguments bundle is empty; the fragment needs no parameters.
         */
        fun newInstance(): NearByFragment {
            val args = Bundle()
            val fragment = NearByFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_nearby
    }

    /**GPS location update*/
    var manager: LocationManager? = null
    /**
     * Latest fix from either provider; getList does nothing while this is null.
     */
    var myLocation: Location? = null
    /**
     * Makes sure the permission prompt is shown at most once per fragment instance; later resumes
     * without permission just return.
     */
    private var permissionRequested = false

    /**
     * The ListView found here is force-unwrapped when results arrive, so it must be set before any
     * getList result is posted.
     */
    override fun Initialize(view: View) {
        resultList = view.findViewById(R.id.StationList)
    }

    override fun onResume() {
        super.onResume()

        // Either permission is enough; only when both are denied are updates skipped.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
                if (!permissionRequested) {
                    permissionRequested = true
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        111)
                }
                return
        }
        // onPause sets the manager to null, so every resume that gets past the permission check
        // fetches it again.
        if (manager == null) {
            manager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        // Periodic updates come every 60000 ms or every 10 m of movement. The single updates below
        // ask each provider for one quick fix on the main looper.
        manager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10f, this)
        manager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10f, this)
        manager!!.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper())
        manager!!.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper())

        // With GPS off, network updates stay registered, so the list can still fill from a network
        // fix. Cancel leaves the screen.
        if (!manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogManager.showAlertDialogWithOkCancelButton(activity, getString(R.string.gps_alert), getString(R.string.setting),
                { d,_ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    d.dismiss()
                },
                getString(android.R.string.cancel), { d,_ ->
                    activity!!.onBackPressed()
                    d.dismiss()
                })
        } else {
            // On a first resume myLocation is still null, so nothing is shown until
            // onLocationChanged delivers a fix.
            refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        if (manager != null) {
            // If both permissions have been withdrawn since onResume, removeUpdates is skipped and
            // the manager is kept.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
                    return
            }
            manager!!.removeUpdates(this)
            manager = null
            IdLog.i(TAG, "Location off")
        }
    }

    private var resultList: ListView? = null
    private var adapter: NearbyAdapter? = null

    fun refresh() {
        getList()
    }

    fun getList() {
        if (myLocation == null) return

        ThreadPoolManager.run {
            val latitude = myLocation!!.latitude.toFloat()
            val longitude = myLocation!!.longitude.toFloat()
            // Locale-independent decimal points keep the SQL valid
            var queryString = String.format(Locale.ENGLISH, "select * from stops where location_type = 1 and " +
                    "stop_lat between %f and %f and stop_lon between %f and %f",
                latitude - 0.013488520868122578,
                latitude + 0.013488520868122578,
                longitude - 0.017585977911949158,
                longitude + 0.017585977911949158
            )

            // This local list hides the ListView field of the same name; the UI block below
            // reaches the field through this.
            val resultList: ArrayList<HashMap<Any, Any>> = arrayListOf()
            DatabaseUtil.getInstance().query("newyork.db", queryString, resultList)

            // The casts expect the database layer to return stop_lat and stop_lon as Float; any
            // other type throws ClassCastException on the pool thread.
            for (item in resultList) {
                val stopLat = item["stop_lat"] as Float
                val stopLng = item["stop_lon"] as Float
                // The copy keeps the current provider and only changes the coordinates, so
                // distanceTo returns meters between the device and the stop.
                val location = Location(myLocation)
                location.latitude = stopLat.toDouble()
                location.longitude = stopLng.toDouble()
                val distance = myLocation!!.distanceTo(location)
                item["distance"] = distance
            }

            // Sorts in ascending order by distance in meters, so the nearest stop comes first.
            resultList.sortWith(kotlin.Comparator { p0, p1 ->
                (p0["distance"] as Float).compareTo(p1["distance"] as Float)
            })

            UiThreadManager.runOnUiThread {
                // The query can finish after the fragment has been removed; an unattached fragment
                // has no context for the adapter.
                if (!isAdded) return@runOnUiThread
                // The first result creates the adapter and attaches it. Later results reuse it by
                // clearing and refilling it, which keeps the ListView bound to one adapter.
                if (adapter == null) {
                    adapter = NearbyAdapter(this.requireContext() , R.layout.fragment_nearby_cell)
                    adapter!!.addAll(resultList)
                    this.resultList!!.setAdapter(adapter)
                } else {
                    adapter!!.clear()
                    adapter!!.addAll(resultList)
                }
            }

        }
    }

    /**NearbyAdapter*/
    private inner class NearbyAdapter : GrounzArrayAdapter {
        /**
         * Drawn once from SVG at the list icon size and shared by every row.
         */
        internal var bullet: Bitmap? = null

        constructor(context: Context, resource: Int) : super(context, resource) {
            val size = resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)
            bullet = SVGUtil.getBitmapFromSVG(context, R.raw.nearby_bullet, size)
        }

        /**
         * A recycled convertView keeps its ViewHolder in the tag, so findViewById and the icon and
         * background setup run only for new rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var frontCell: RelativeLayout? = null
            var icon: ImageView? = null
            var stopName: TextView? = null
            var distance: TextView? = null
            var lineMarksBox: LinearLayout? = null

            val item = getItem(position) as HashMap<Any, Any>?

            var resultView = convertView
            val viewHolder: ViewHolder?
            if (resultView == null) {
                resultView = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_nearby_cell, null)

                frontCell = resultView.findViewById(R.id.FrontCell)
                icon = resultView.findViewById(R.id.icon)
                stopName = resultView.findViewById(R.id.stop_name)
                distance = resultView.findViewById(R.id.Distance)
                lineMarksBox = resultView.findViewById(R.id.LineMarks)
                icon!!.setImageBitmap(bullet)

                // The ripple selector is applied only from API 21 on; older devices keep the
                // layout's own background.
                if (Build.VERSION.SDK_INT >= 21) {
                    frontCell!!.background = resources.getDrawable(R.drawable.list_cell_selector_ripple, null)
                }

                viewHolder = ViewHolder()
                resultView.tag = viewHolder

                viewHolder.frontCell = frontCell
                viewHolder.icon = icon
                viewHolder.stopName = stopName
                viewHolder.distance = distance
                viewHolder.lineMarksBox = lineMarksBox

            } else {
                viewHolder = resultView.tag as ViewHolder
            }

            // stop_name must be present, or the double-bang throws.
            viewHolder.stopName!!.text = item!!.get("stop_name")!!.toString()
            // The settings' units; any value other than "meter" shows miles and feet.
            val unit = PreferenceUtil.getString(activity!!, "setting", "units", "meter")
            if (unit == "meter") {
                // For example, 1500 m shows "1.50 km" and 640 m shows "640 m"; exactly 1000 m
                // stays "1000 m".
                if (item["distance"] as Float > 1000) {
                    viewHolder.distance!!.text = String.format(Locale.ENGLISH, "%.2f km", (item["distance"] as Float).div(1000))
                } else {
                    viewHolder.distance!!.text = String.format(Locale.ENGLISH, "%.0f m", (item["distance"] as Float))
                }
            } else {
                // Meters are converted to miles; 0.1 mi is about 161 m. For example, 200 m gives
                // 0.124, shown as "0.12 mi". 100 m gives 0.062, below the limit, so it shows 100 ×
                // 3.28084 as "328 ft".
                if ((item["distance"] as Float).times(0.0006213712f) >= 0.1f) {
                    viewHolder.distance!!.text = String.format(Locale.ENGLISH, "%.2f mi", (item["distance"] as Float).times(0.0006213712f))
                } else {
                    viewHolder.distance!!.text = String.format(Locale.ENGLISH, "%.0f ft", (item["distance"] as Float).times(3.28084f))
                }
            }

            // The row's map decides which line-mark builder fills the box.
            if (item.containsKey("stations")) {
                makeLinemarks(context, viewHolder.lineMarksBox!!, item)
            } else {
                addAllRouteId(viewHolder.lineMarksBox!!, item)
            }

            val fragment = this@NearByFragment
            // The listener is reset on every bind, so a recycled row opens its current stop.
            // The station is selected before the list closes, while the fragment still has its
            // activity.
            viewHolder.frontCell!!.setOnClickListener {
                // The map point is read when the row is clicked, from the item bound at the last
                // getView, and cast to Int.
                val pointx = item.get("pointx") as Int
                val pointy = item.get("pointy") as Int
                (fragment.activity as MainActivity).selectStationAtPoint(pointx, pointy)
                fragment.close()
            }

            return resultView
        }
    }

    /**
     * Every fix, periodic or single, from either provider starts a new query and a new adapter
     * refill.
     */
    override fun onLocationChanged(location: Location) {
        myLocation = location
        getList()
    }

    /**
     * These callbacks do nothing; they are present only to satisfy LocationListener.
     */
    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }
}
