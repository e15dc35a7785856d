/*
 * Lists the ten stations closest to the device's last known location as swipeable pages, and hands
 * the current page's station to other screens. A location query runs on a pool thread and its
 * results replace the items list on the UI thread. The pager adapter builds one
 * NearbyStationsCellFragment per entry, and each page reads its entry back through getItem. The
 * popup dialog calls back into the OnStationDetailListener methods. Those methods open station
 * detail, or send a "subway_map" or "route" Intent straight to the parent fragment's
 * onActivityResult.
 */
package com.wellaza.grounznewyork.dashboard.nearby

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.dashboard.DashboardViewPagerFragment
import com.wellaza.grounznewyork.routes.custom.OnStationDetailListener
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.wellaza.grounznewyork.view.GrounzActivity

class NearbyStationsFragment : DashboardViewPagerFragment(), OnStationDetailListener {
    /**
     * Only changed on the UI thread, inside the runOnUiThread block in get(). This shared list
     * backs both the adapter count and the cells' lookups.
     */
    private val items: ArrayList<HashMap<Any, Any>> =
        ArrayList<HashMap<Any, Any>>()
    override val layoutResource: Int
        get() = R.layout.fragment_nearby_stations

    /**
     * The adapter must be assigned before super.Initialize, since the base class may bind it to
     * the pager there.
     */
    override fun Initialize(view: View) {
        this.adapter = object :
            FragmentStatePagerAdapter(getChildFragmentManager()) {
            override fun getItem(position: Int): Fragment {
                return NearbyStationsCellFragment.newInstance(position)
            }

            override fun getCount(): Int {
                return if (items.isEmpty()) 0 else items.size
            }
        }
        super.Initialize(view)
    }

    /**
     * Reloads every time the fragment starts, so returning to it picks up a newer location.
     */
    override fun onStart() {
        super.onStart()
        this.get()
    }

    /**
     * Does nothing while no stations are loaded. Otherwise it opens the option dialog with this
     * fragment as target, so the dialog's choices arrive in the listener methods below.
     */
    override fun clickItem() {
        if (items.isEmpty()) {
            return
        }
        val title = getString(R.string.nearby_station)
        val dialog: StationPopupOptionDialog =
            StationPopupOptionDialog.newInstance(title)
        dialog.setTargetFragment(this, 0)
        dialog.show(
            fragmentManager!!,
            StationPopupOptionDialog.TAG
        )
    }

    /**
     * Callers must pass a position below items.size. Only an empty list is guarded.
     */
    fun getItem(position: Int): HashMap<Any, Any>? {
        return if (items.isEmpty()) null else items.get(position)
    }

    /**
     * Needs the view to exist, because the alert view is reached through getView()!!.
     */
    fun get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && requireActivity().checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                getView()!!.findViewById<View>(R.id.no_location_alert).setVisibility(View.GONE)
            } else {
                getView()!!.findViewById<View>(R.id.no_location_alert)
                    .setVisibility(View.VISIBLE)
            }
        } else {
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                getView()!!.findViewById<View>(R.id.no_location_alert).setVisibility(View.GONE)
            } else {
                getView()!!.findViewById<View>(R.id.no_location_alert)
                    .setVisibility(View.VISIBLE)
            }
        }
        // This check decides the alert's final state. With no known location the alert stays
        // visible and no query runs. Otherwise it is hidden.
        if (MainActivity.myLocation == null) {
            getView()!!.findViewById<View>(R.id.no_location_alert).setVisibility(View.VISIBLE)
            return
        }
        getView()!!.findViewById<View>(R.id.no_location_alert).setVisibility(View.GONE)
        ThreadPoolManager.run(object : Runnable {
            override fun run() {
                val res: ArrayList<HashMap<Any, Any>> =
                    ArrayList<HashMap<Any, Any>>()
                val location: Location = MainActivity.myLocation!!
                // The coordinates are narrowed to Float before being written into the SQL text.
                val latPoint: Float = location.latitude.toFloat()
                val lonPoint: Float = location.longitude.toFloat()
                val latKmToMile: Double = 0.013488520868122578
                val lonKmToMile: Double = 0.017585977911949158
                // Ten closest stations, ordered by a weighted squared coordinate difference
                val sql: String =
                    """select *, (${latPoint} - stop_lat) * (${latPoint} - stop_lat) * $latKmToMile + (${lonPoint} - stop_lon) * (${lonPoint} - stop_lon) * $lonKmToMile AS distance from stops where location_type = 1 order by distance asc limit 10"""
                // Runs the query on the pool thread. res is filled here and only handed to the UI
                // thread afterwards.
                DatabaseUtil.getInstance().query(
                    GrounzNewYork.NEWYORK_DB, sql, res
                )
                IdLog.d(TAG, sql)
                // Swaps the whole list at once, then notifies the adapter, so getCount and the
                // cells never see a half-filled list.
                UiThreadManager.runOnUiThread(Runnable {
                    items.clear()
                    items.addAll(res)
                    adapter.notifyDataSetChanged()
                    refreshIndicator()
                })
            }
        })
    }

    /**
     * Sends every stop that shares the current station's pointx and pointy, not just the selected
     * map. For example, two rows with the same pointx and pointy would both go into "items".
     */
    override fun ViewStationDetail() {
        if (items.isEmpty()) {
            return
        }

        // The current pager page index doubles as the index into items.
        val item = items.get(pager.getCurrentItem())
        StationsStore.getInstance(
            requireActivity()
        ).put(item)

        val res: ArrayList<HashMap<Any, Any>> =
            ArrayList<HashMap<Any, Any>>()
        val pointx = item.get("pointx")
        val pointy = item.get("pointy")
        // pointx and pointy are inlined as raw values. A missing key would become the text null
        // and match no rows.
        val sql =
            "select *, 'stop' as type from stops where location_type = 1 and pointx = $pointx and pointy = $pointy"
        // This query runs on the calling thread, not through ThreadPoolManager.
        DatabaseUtil.getInstance().query(
            GrounzNewYork.NEWYORK_DB, sql, res
        )

        val detail = Intent(
            context, StationDetailActivity::class.java
        )
        detail.putExtra("items", res)
        startActivityForResult(detail, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
    }

    override fun ShowOnMap() {
        if (parentFragment == null || items.isEmpty()) {
            return
        }

        val res: ArrayList<HashMap<Any, Any>> =
            ArrayList<HashMap<Any, Any>>()
        res.add(items.get(pager.getCurrentItem()))

        val data = Intent()
        data.setAction("subway_map")
        data.putExtra("items", res)

        // Calls the parent's onActivityResult directly with request code 0. The parent tells this
        // apart from the route case by the action string.
        parentFragment!!.onActivityResult(0, Activity.RESULT_OK, data)
    }

    override fun onFrom() {
        setTypeInIntent("from")
    }

    override fun onVia() {
        setTypeInIntent("via")
    }

    override fun onTo() {
        setTypeInIntent("to")
    }

    /**
     * Shared by onFrom, onVia and onTo. The role name travels in "name" and the station map in
     * "item", under action "route".
     */
    private fun setTypeInIntent(name: String) {
        if (parentFragment == null || items.isEmpty()) {
            return
        }

        val item = items.get(pager.getCurrentItem())
        // Records the station in StationsStore before handing it to the parent, as
        // ViewStationDetail also does.
        IdLog.d(TAG, "" + item)
        StationsStore.getInstance(
            requireContext()
        ).put(item)

        val result = Intent()
        result.setAction("route")
        result.putExtra("name", name)
        result.putExtra("type", "stop")
        result.putExtra("item", item)
        parentFragment!!.onActivityResult(0, Activity.RESULT_OK, result)
    }

    /**
     * Same path as onStart: checks permissions and location, then reloads the list.
     */
    override fun refresh() {
        this.get()
    }

    companion object {
        val TAG: String = "NearbyStationsFragment"

        fun newInstance(): NearbyStationsFragment {
            val fragment =
                NearbyStationsFragment()

            return fragment
        }
    }
}
