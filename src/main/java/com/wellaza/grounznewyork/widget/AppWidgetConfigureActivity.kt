/*
 * Lets the user pick a station for a home-screen widget, either when the widget is first placed or
 * when it is set up again. Typing in the search field looks up stations by name prefix. An empty
 * query shows the station already saved for this widget or, if there is none, the search history.
 * Picking a row stores it as JSON in the "widget" preferences under the widget id, then either
 * sends an update for an existing widget or returns RESULT_OK and draws the new one, and closes
 * the screen.
 */
package com.wellaza.grounznewyork.widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.search.SearchHistoryStore
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzRecyclerView
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.PreferenceUtil

import org.json.JSONException
import org.json.JSONObject

class AppWidgetConfigureActivity : GrounzActivity() {
    /**
     * Stays 0 when the launch intent has no extras, and becomes INVALID_APPWIDGET_ID when the
     * extras lack the id. It keys both the saved preference entry and the result.
     */
    private var mAppWidgetId = 0
    private lateinit var adapter: AppWidgetSearchAdapter
    public override fun onCreate(savedIntanceState: Bundle?) {
        super.onCreate(savedIntanceState)
        setContentView(R.layout.appwidget_configure_search_layout)
        // Both utilities are set up before anything queries them, including the background
        // setList("") at the end of onCreate.
        DatabaseUtil.init(this@AppWidgetConfigureActivity)
        LineUtil.init(this@AppWidgetConfigureActivity)
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            IdLog.d(TAG, "mAppWidgetId: $mAppWidgetId")
        }
        (findViewById<View>(R.id.resultList) as GrounzRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard as soon as the user starts dragging the result list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard(null)
                }
            }
        })
        adapter = AppWidgetSearchAdapter(object : AppWidgetSearchAdapter.OnItemClickListener {
            override fun click(item: HashMap<Any, Any>) {
                // An existing entry under this id means the widget is already configured, so it is
                // refreshed rather than created.
                if (PreferenceUtil.contains(this@AppWidgetConfigureActivity, "widget", mAppWidgetId.toString())) {
                    PreferenceUtil.setString(this@AppWidgetConfigureActivity, "widget", mAppWidgetId.toString(), MapUtil.mapToJsonObject(item).toString())
                    val updateIntent = Intent(this@AppWidgetConfigureActivity, NycAppWidgetProvider::class.java)
                    updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(mAppWidgetId))
                    // Using the widget id as request code keeps a separate PendingIntent per
                    // widget, and FLAG_UPDATE_CURRENT replaces the extras of any existing one.
                    val pendingIntent = PendingIntent.getBroadcast(this@AppWidgetConfigureActivity, mAppWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    try {
                        pendingIntent.send()
                    } catch (e: PendingIntent.CanceledException) {
                        e.printStackTrace()
                    }
                    IdLog.d(TAG, "widget id $mAppWidgetId update")
                } else {
                    PreferenceUtil.setString(this@AppWidgetConfigureActivity, "widget", mAppWidgetId.toString(), MapUtil.mapToJsonObject(item).toString())
                    val resultValue = Intent()
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
                    // The result carries the widget id, and UpdateData then draws the first
                    // content straight from the chosen item.
                    setResult(Activity.RESULT_OK, resultValue)
                    NycAppWidgetProvider.UpdateData(applicationContext, AppWidgetManager.getInstance(this@AppWidgetConfigureActivity), mAppWidgetId, item)
                    IdLog.d(TAG, "widget id $mAppWidgetId maked")
                }
                // Both branches save the item first and then close the screen.
                finish()
            }
        })
        (findViewById<View>(R.id.resultList) as GrounzRecyclerView).setAdapter(adapter)
        (findViewById<View>(R.id.search_input) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                setList(editable.toString())
            }
        })
        // Builds the first list off the UI thread. The empty string selects the saved item or the
        // history.
        ThreadPoolManager.run { setList("") }
    }

    fun setList(searchString: String) {
        val result: ArrayList<HashMap<Any, Any>> = ArrayList()
        if (searchString.isNotEmpty()) {
            // The spinner is shown only for a real search. The UI block at the end of this method
            // hides it again.
            UiThreadManager.runOnUiThread { if (findViewById<ProgressBar>(R.id.LoadingProgress).visibility == View.GONE) (findViewById<ProgressBar>(R.id.LoadingProgress)).visibility = View.VISIBLE }
            // 큰따옴표로 감싼 문자열 리터럴 안에서 큰따옴표를 이스케이프
            val escaped = searchString.replace("\"", "\"\"")
            // For input "Penn", this matches stop names starting with "Penn" in any letter case,
            // keeps only location_type 1 rows, and GROUP BY pointx collapses rows that share an x
            // coordinate into one.
            val query =
                "SELECT stop_id, stop_name, pointx, pointy FROM stops WHERE stop_name LIKE \"" + escaped + "%\" COLLATE NOCASE AND location_type = 1 GROUP BY pointx"
            DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, result)
        } else {
            var item: HashMap<Any, Any>? = null
            // The item is the JSON saved under the widget id.
            try {
                // If the stored text is not valid JSON, the caught exception leaves item null and
                // the history is shown instead.
                item = MapUtil.jsonObjectToMap(JSONObject(PreferenceUtil.getString(this, "widget", Integer.toString(mAppWidgetId))))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (item == null) {
                val mStore = SearchHistoryStore.getInstance(this)
                result.addAll(mStore.all)
            } else {
                // The "stations" key is dropped, and the saved map becomes the only row.
                item.remove("stations")
                result.add(item)
            }
        }
        // Rows from the database, the history or the saved entry are all tagged the same way
        // before display.
        for (item in result) {
            item["type"] = "item"
            item["folding"] = true
        }
        UiThreadManager.runOnUiThread {
            (findViewById<View>(R.id.resultList) as GrounzRecyclerView).stopScroll()
            // An empty result leaves the adapter's previous rows in place, so a search with no
            // match keeps showing the last hits.
            if (!result.isEmpty()) {
                adapter.items.clear()
                adapter.items.addAll(result)
                adapter.notifyDataSetChanged()
            }
            if (findViewById<ProgressBar>(R.id.LoadingProgress).visibility == View.VISIBLE) (findViewById<ProgressBar>(R.id.LoadingProgress)).visibility = View.GONE
        }
    }

    companion object {
        val TAG = "AppWidgetConfigureActivity"
    }
}
