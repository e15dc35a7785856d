package com.wellaza.grounznewyork.routes

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.stations.detail.NearbyPlaceService
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.LocationUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.PlaceSearchUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.StringUtil
import java.io.Serializable

/**
 * The routes tab: recent routes, or while a from/via/to field holds typed text, the places,
 * stations and my places matching it. A chosen end is kept as its stop id, name and sub name.
 */
class RoutesFragment : GrounzFragment(), OnItemEventListener,
    RouteSettingDialog.OnRouteSettingDialogListener {
    companion object {
        val TAG: String = "RoutesFragment"
    }

    override val layoutResource = R.layout.fragment_routes

    lateinit var adapter: RoutesAdapter
    private var inputs = HashMap<String, EditText>()
    private val ends = HashMap<String, HashMap<Any, Any>>()
    private var showVia = false
    private var settingText = false
    private var selectedItem: HashMap<Any, Any>? = null

    override fun Initialize(view: View) {
        setTouchDragToClose(view) {}
        inputs["from"] = view.findViewById(R.id.routes_from_input)
        inputs["via"] = view.findViewById(R.id.routes_via_input)
        inputs["to"] = view.findViewById(R.id.routes_to_input)
        for ((type, input) in inputs) {
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (settingText) return
                    // Typing over an end drops it; the typed text is searched.
                    ends.remove(type)
                    search(s.toString().trim())
                }
            })
        }
        view.findViewById<FadeOutButton>(R.id.routes_via_button).setOnClickListener {
            showVia = !showVia
            if (!showVia) ends.remove("via")
            setOptionBox()
        }
        adapter = RoutesAdapter(requireContext(), this)
        adapter.items = RoutesStore.getInstance(requireContext()).all
        view.findViewById<GrounzRecyclerView>(R.id.list).adapter = adapter
        setOptionBox()
    }

    /**
     * An empty query shows the recent routes with the delete-all row; otherwise the search results.
     */
    private fun search(query: String) {
        if (query.isEmpty()) {
            adapter.isDeleteAll = true
            adapter.items = RoutesStore.getInstance(requireContext()).all
            adapter.notifyDataSetChanged()
        } else {
            adapter.isDeleteAll = false
            PlaceSearchUtil.search(query, RoutesFragmentSetQueryListener(query, this))
        }
    }

    /**
     * Shows each end's name in its field, and the via field and the taller option box when via is on.
     */
    private fun setOptionBox() {
        val root = view ?: return
        settingText = true
        for ((type, input) in inputs) {
            val end = ends[type]
            if (end != null) input.setText(MapUtil.getString(end, "name"))
        }
        settingText = false
        inputs["via"]!!.visibility = if (showVia) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.routes_option_box).layoutParams.height =
            getDimen(if (showVia) R.dimen.routes_middle_option_box_height_with_via else R.dimen.routes_middle_option_box_height_without_via)
        root.findViewById<View>(R.id.routes_option_box).requestLayout()
        adapter.notifyItemChanged(0)
    }

    /**
     * Sets one end from a stop, place or my place. With from and to set, the route is stored and
     * RoutesListActivity opens on it.
     */
    private fun setEnd(name: String, type: String, item: HashMap<Any, Any>) {
        val end = HashMap<Any, Any>()
        when (type) {
            "stop" -> {
                // Platform ids (R01N) are sent as their station (R01).
                val id = MapUtil.getString(item, "stop_id")
                end["stop_id"] = if (id.length > 3) id.substring(0, 3) else id
                end["name"] = MapUtil.getString(item, "stop_name")
                end["sub_name"] = MapUtil.getString(item, "cross_streets")
            }
            else -> {
                val latLng = LocationUtil.getLatLng(item)
                end["name"] = MapUtil.getString(item, "name")
                end["sub_name"] = MapUtil.getString(item, if (item.containsKey("address")) "address" else "formatted_address")
                // A place goes by its place_id; a my place by "name:lat:lon", which
                // RoutesListActivity reads back.
                val placeId = MapUtil.getString(item, "place_id")
                end["stop_id"] = if (type == "place" && StringUtil.isValidString(placeId)) placeId
                else "${end["name"]}:${latLng.latitude}:${latLng.longitude}"
            }
        }
        ends[name] = end
        if (name == "via") showVia = true
        setOptionBox()
        if (ends["from"] != null && ends["to"] != null) {
            val route = HashMap<Any, Any>()
            for (t in arrayOf("from", "via", "to")) {
                val e = ends[t] ?: continue
                route["${t}_stop_id"] = e["stop_id"]!!
                route["${t}_stop_name"] = e["name"]!!
                route["${t}_stop_sub_name"] = e["sub_name"]!!
            }
            openRoute(route)
        }
    }

    private fun openRoute(route: HashMap<Any, Any>) {
        RoutesStore.getInstance(requireContext()).put(route)
        startActivity(Intent(context, RoutesListActivity::class.java).putExtra("item", route as Serializable))
        if (activity is GrounzActivity) (activity as GrounzActivity).setStartActivityBackAnimation()
    }

    private fun addNearbyPlace(item: HashMap<Any, Any>, listener: com.wellaza.grounznewyork.util.ConnectionUtil.OnServiceListener) {
        val latLng = LocationUtil.getLatLng(item)
        NearbyPlaceService.add(
            requireContext(), MapUtil.getString(item, "lang"), MapUtil.getString(item, "name"),
            MapUtil.getString(item, "address"), latLng.latitude, latLng.longitude,
            MapUtil.getString(item, "place_id"), listener
        )
    }

    /**
     * Request 1 carries a from/via/to choice made elsewhere: "name" is the end, "type" stop, place
     * or myPlace, "item" the chosen row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val name = data.getStringExtra("name") ?: return
            val type = data.getStringExtra("type") ?: return
            @Suppress("UNCHECKED_CAST")
            val item = data.getSerializableExtra("item") as HashMap<Any, Any>? ?: return
            if (type == "place") addNearbyPlace(item, RoutesFragmentActivityResultListener())
            setEnd(name, type, item)
        }
    }

    /**
     * A recent route opens again; a stop or place asks which end it becomes.
     */
    override fun click(item: HashMap<Any, Any>, position: Int) {
        if (MapUtil.getString(item, "type") == "route") {
            val route = HashMap<Any, Any>()
            for (key in item.keys) if (key.toString().contains("_stop_")) route[key] = item[key]!!
            openRoute(route)
            return
        }
        if (MapUtil.getString(item, "type") == "place") addNearbyPlace(item, RoutesFragmentClickListener())
        selectedItem = item
        val title = MapUtil.getString(item, if (item.containsKey("stop_name")) "stop_name" else "name")
        val dialog = RouteSettingDialog.newInstance(title)
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, RouteSettingDialog.TAG)
    }

    override fun onFrom() {
        setSelected("from")
    }

    override fun onVia() {
        setSelected("via")
    }

    override fun onTo() {
        setSelected("to")
    }

    private fun setSelected(name: String) {
        val item = selectedItem ?: return
        selectedItem = null
        setEnd(name, MapUtil.getString(item, "type"), item)
    }

    override fun delete(item: HashMap<Any, Any>, position: Int) {
        // Only recent routes are deleted; item i sits at adapter position i + 1.
        if (MapUtil.getString(item, "type") != "route") return
        DialogManager.showAlertDialogWithOkCancelButton(
            activity,
            getString(R.string.delete_caution),
            { _, _ ->
                RoutesStore.getInstance(requireContext()).remove(item)
                adapter.items.remove(item)
                adapter.notifyDataSetChanged()
            },
            null
        )
    }

    override fun deleteAll() {
        DialogManager.showAlertDialogWithOkCancelButton(
            activity,
            getString(R.string.delete_lists_caution),
            { _, _ ->
                RoutesStore.getInstance(requireContext()).removeAll()
                adapter.items.clear()
                adapter.notifyDataSetChanged()
            },
            null
        )
    }

    override fun refresh() {
        if (adapter.isDeleteAll) search("")
    }

    override fun distance(item: HashMap<Any, Any>): String {
        return if (MainActivity.myLocation != null &&
            (item.containsKey("stop_lat") || item.containsKey("lat") || item.containsKey("geometry"))
        ) DistanceUtil.getDistanceString(requireContext(), DistanceUtil.getDistance(item)) else ""
    }

    override fun addVia(): Boolean {
        return showVia
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // With no search typed, the tab reloads its recent routes from RoutesStore when it comes
        // back, so routes stored elsewhere (a bookmarked route opened) show.
        if (isVisibleToUser && this::adapter.isInitialized) refresh()
    }
}
