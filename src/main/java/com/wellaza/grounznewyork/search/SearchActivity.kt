/*
 * Lets the user look up subway stops and places and return a chosen one to the calling screen. The
 * result can be a route endpoint, or a set of stations for the subway map; the user can also open
 * detail and map screens. With an empty query the list shows saved stations and places, newest
 * update_time first. Typing schedules a database prefix search on a pool thread, and the keyboard
 * search action merges a place search result with the same stop query. Tapping a row stores it in
 * selectedItem and opens an option dialog, whose callbacks read that field, save the item to its
 * store, then finish or start another screen.
 */
package com.wellaza.grounznewyork.search

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.map.PlaceMapActivity
import com.wellaza.grounznewyork.places.OnViewOnMapListener
import com.wellaza.grounznewyork.places.PlacesPopupDialog
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.routes.custom.OnStationDetailListener
import com.wellaza.grounznewyork.routes.custom.StationPopupOptionDialog
import com.wellaza.grounznewyork.stations.StationsStore
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import com.wellaza.grounznewyork.util.ConnectionUtil
import com.wellaza.grounznewyork.util.DistanceUtil
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.PlaceSearchUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.ui.DialogManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil

/**
 * Acts as its own close-button listener, adapter callback, text watcher and listener for both
 * popup dialogs, so all of them call back into this one instance.
 */
class SearchActivity : GrounzActivity(), View.OnClickListener,
    SearchAdapter.itemControl,
    TextWatcher, OnStationDetailListener, OnViewOnMapListener {
    lateinit var adapter :SearchAdapter
    private lateinit var searchInput : EditText
    /**
     * Row picked in the list, set by clickItem or click before a dialog opens; each dialog
     * callback that uses it sets it back to null afterwards.
     */
    private var selectedItem: HashMap<Any, Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val closeBtn = findViewById<FadeOutImageButton>(R.id.closeBtn)
        closeBtn.setImageDrawable(
            SVGUtil.setSelectorForClick(
                applicationContext,
                R.raw.top_close_icon,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )
        closeBtn.setOnClickListener(this)


        adapter = SearchAdapter(this,this,this)

        val listView = findViewById<GrounzRecyclerView>(R.id.listView)
        listView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any drag or fling hides the soft keyboard; only the idle state leaves it as it
                // is.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(searchInput.applicationWindowToken)
                }
            }

        } )
        listView.setAdapter(adapter)


        // Starting list: saved stops and places merged, then sorted descending by update_time, so
        // items stamped 300, 100 and 200 show as 300, 200, 100; the getLong result on m2 must not
        // be null or the !! throws.
        val allStations = java.util.ArrayList<java.util.HashMap<Any, Any>>()
        allStations.addAll(StationsStore.getInstance(this).all)
        allStations.addAll(PlacesStore.getInstance(this, "places").all)
        allStations.sortWith(Comparator { m1, m2 ->
            MapUtil.getLong(m2,"update_time")!!.compareTo(MapUtil.getlong(m1, "update_time"))
        })
        adapter.items = allStations
        // Same flag that searchProcess later sets from whether the input text is valid.
        adapter.setSearched(false)

        searchInput = findViewById<EditText>(R.id.search_input)
        searchInput.addTextChangedListener(this)

        searchInput.setOnEditorActionListener { textView : TextView, actionId : Int, keyEvent  ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH) { // 검색 버튼
                hideKeyboard(textView.applicationWindowToken)
                PlaceSearchUtil.search(textView.text.toString(), object: ConnectionUtil.ReturnResultListListener {
                    override fun result(
                        resultData: java.util.ArrayList<java.util.HashMap<Any, Any>>?
                    ) {
                        val stations = java.util.ArrayList<java.util.HashMap<Any, Any>>()
                        // Single quotes are doubled for SQL, so O'Ne becomes 'O''Ne%%'; the plain
                        // string keeps both percent signs, which LIKE treats as one trailing
                        // wildcard. Grouping by pointx, pointy keeps one row per coordinate pair.
                        val query = "Select *, 'stop' as type from stops where stop_name like '${textView.text.toString().replace("'", "''")}%%' COLLATE NOCASE and location_type = 1 group by pointx, pointy"
                        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, stations)

                        IdLog.d(TAG, "$query\nresult size: ${stations.size}")
                        // Place results come first and matching stops are appended after them.
                        adapter.items = resultData!!
                        adapter.items.addAll(stations)
                        adapter.notifyDataSetChanged()
                    }

                    override fun fail() {
                        // A failed place search empties the list instead of keeping earlier rows.
                        adapter.items.clear()
                        adapter.notifyDataSetChanged()

                    }

                })
            }
            // Returning false lets the editor's default action handling still run.
            return@setOnEditorActionListener false
        }


    }

    override fun onClick(v: View) {
        if (v.id == R.id.closeBtn) {
            onBackPressed()
        }
    }

    override fun clickItem(item: java.util.HashMap<Any, Any>) {
        selectedItem = item
        StationPopupOptionDialog.newInstance(getString(R.string.station)).show(supportFragmentManager, StationPopupOptionDialog.TAG)
    }

    override fun deleteItem(item: java.util.HashMap<Any, Any>, pos:Int) {
        DialogManager.showAlertDialogWithOkCancelButton(this,
            resources.getString(R.string.delete_caution),
            DialogInterface.OnClickListener { _, _ ->
                if (MapUtil.getString(item, "type") == "stop") {
                    StationsStore.getInstance(this).remove(item)
                } else {
                    PlacesStore.getInstance(this, "places").remove(item)
                }
                adapter.items.removeAt(pos)
                adapter.notifyDataSetChanged()
            },
            null
        )

    }

    override fun deleteAllItem() {
        StationsStore.getInstance(this).removeAll()
        PlacesStore.getInstance(this, "places").removeAll()
        adapter.items.clear()
        adapter.notifyDataSetChanged()
    }


    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Each text change asks the pool to stop searchProcess and posts a new run 500 ms later;
        // because the runnable reads the text when it runs, each run searches whatever the input
        // holds at that moment.
        searchProcess?.let {
            ThreadPoolManager.stop(it)
        }
        UiThreadManager.runOnUiThread(java.lang.Runnable {
            ThreadPoolManager.run(searchProcess)
        }, 500L)
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Runs on a ThreadPoolManager thread. The adapter update and notifyDataSetChanged are posted
     * back to the UI thread.
     */
    var searchProcess : java.lang.Runnable? = java.lang.Runnable {
        // Reads the input at run time, not the text of the change that scheduled this run.
        val searchText = searchInput.text.toString()
        val stations = java.util.ArrayList<java.util.HashMap<Any, Any>>()
        if (StringUtil.isValidString(searchText)) { // filter
            // String.format turns '%s%%' into the text plus one percent sign, so Ast becomes like
            // 'Ast%'.
            val query: String = java.lang.String.format(
                "Select *, 'stop' as type from stops where stop_name like '%s%%' COLLATE NOCASE and location_type = 1 group by pointx, pointy",
                searchText.replace("'", "''")
            )
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, stations)


        } else { // stored stations and places
            // Blank or invalid text rebuilds the saved history, with the same newest-first
            // ordering as onCreate.
            stations.addAll(StationsStore.getInstance(this).all)
            stations.addAll(PlacesStore.getInstance(this, "places").all)
            stations.sortWith(Comparator { m1, m2 ->
                MapUtil.getLong(m2,"update_time")!!.compareTo(MapUtil.getlong(m1, "update_time"))
            })
        }
        // The list and the adapter are only touched on the UI thread, after the query has finished
        // on the pool thread.
        UiThreadManager.runOnUiThread(java.lang.Runnable {
            adapter.items = stations
            adapter.setSearched(StringUtil.isValidString(searchText))
            adapter.notifyDataSetChanged()
        })
    }

    override fun distance(item: java.util.HashMap<Any, Any>): String {
        // Returns an empty string when no current location is known, so the row gets no distance
        // text.
        if (MainActivity.myLocation != null) {
            return DistanceUtil.getDistanceString(
                this,
                DistanceUtil.getDistance(item)
            )
        }
        return ""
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
     * Builds a "route" result whose name extra is the role: from, via or to. An item with stop_id
     * is saved as a station and typed stop. Any other item is saved as a place, typed place when
     * it has a valid place_id and myPlace otherwise. The whole item goes along as the item extra,
     * and the screen finishes with RESULT_OK.
     */
    private fun setTypeInIntent(type: String) {
        selectedItem?.let { item ->
            val intent = Intent()
            intent.action = "route"
            if (item.containsKey("stop_id")) { // subway  station
                StationsStore.getInstance(this).put(item)
                intent.putExtra("name", type)
                intent.putExtra("type", "stop")
            } else {
                PlacesStore.getInstance(this, "places").put(item)
                intent.putExtra("name", type)
                if(StringUtil.isValidString(MapUtil.getString(item, "place_id"))) {
                    intent.putExtra("type", "place")
                } else {
                    intent.putExtra("type", "myPlace")
                }
            }
            intent.putExtra("item", item)
            setResult(Activity.RESULT_OK, intent)
            finish()
            selectedItem = null
        }
    }

    override fun ViewStationDetail() {
        // Saves the item as a station, then queries every station row at its exact pointx and
        // pointy. If none match, the detail screen gets just the coordinates as ints; otherwise it
        // gets the matching rows.
        selectedItem?.let { item->
            StationsStore.getInstance(this).put(item)
            var items: ArrayList<HashMap<Any, Any>> = ArrayList()
            val pointx = item["pointx"]
            val pointy = item["pointy"]
            val query = "select *, 'stop' as type from stops where location_type = 1 and pointx = " + pointx + " and pointy = " + pointy
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, items)
            val intent = Intent(this, StationDetailActivity::class.java)
            if (items.isEmpty()) {
                intent.putExtra("pointx", MapUtil.getInt(item, "pointx"))
                intent.putExtra("pointy", MapUtil.getInt(item, "pointy"))

            } else {
                intent.putExtra("items", items)

            }
            // The detail screen's result comes back through onActivityResult and is only passed on
            // for request codes 0 or 5.
            startActivityForResult(intent, GrounzActivity.REQUEST_STATION_DETAIL_ACTIVITY)
            selectedItem = null
        }
    }

    /**
     * Saves the item as a station. It then returns the station rows at the item's coordinates to
     * the caller under the subway_map action and finishes; unlike the other callbacks it needs
     * selectedItem set, or the !! throws.
     */
    override fun ShowOnMap() {

        val item = selectedItem
        val store = StationsStore.getInstance(this)
        store.put(item!!)

        val items: ArrayList<HashMap<Any, Any>> = ArrayList()
        val pointx = item["pointx"]
        val pointy = item["pointy"]
        val query = "select *, 'stop' as type from stops where location_type = 1 and pointx = " + pointx + " and pointy = " + pointy
        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, items)
        val intent = Intent()
        intent.setAction("subway_map")
        intent.putExtra("items", items)
        setResult(RESULT_OK, intent)
        finish()
        selectedItem = null
    }

    override fun click(item: java.util.HashMap<Any, Any>, position: Int) {
        selectedItem = item
        PlacesPopupDialog.newInstance().show(supportFragmentManager, PlacesPopupDialog.getTAG())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A RESULT_OK result from request code 0 or 5 is passed unchanged to this screen's caller,
        // and this screen closes as well.
        if((requestCode == 0 || requestCode == 5) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    override fun ViewOnMap() {
        // Saves the item as a place and opens the place map with the item as its extra.
        selectedItem?.let {
            PlacesStore.getInstance(this, "places").put(it)
            val intent = Intent(this, PlaceMapActivity::class.java)
            intent.putExtra("item", it)
            startActivityForResult(intent, GrounzActivity.REQUEST_PLACE_MAP_ACTIVITY)
            selectedItem = null
        }
    }

    companion object {
        /**
         * Log tag used when the search action logs its stop query and result count.
         */
        val TAG = "SearchAdapter"
    }
}
