package com.wellaza.grounznewyork.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RemoteViews
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlalix.util.PreferenceUtil
import com.wellaza.grounznewyork.util.MapUtil
import org.json.JSONObject
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.next
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.stations.detail.StationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Host

@RunWith(RobolectricTestRunner::class)
class NycAppWidgetTest {
    @Test
    fun widgetConfiguredDrawsArrivalsAndRefreshes() {
        val app = RuntimeEnvironment.getApplication()
        Host.setUp(app)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // The launcher places the widget, then opens its configure screen.
        val id = manager.createWidget(NycAppWidgetProvider::class.java, R.layout.appwidget_layout)
        val configure = Robolectric.buildActivity(AppWidgetConfigureActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetConfigureActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        idle()
        configure.findViewById<EditText>(R.id.search_input).setText("Times")
        idle()
        val list = configure.findViewById<RecyclerView>(R.id.resultList)
        // The first result is tapped, then after idle the widget button on the row at position 1
        // makes the choice, and the configure screen ends with RESULT_OK.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.FrontCell).performClick()
        idle()
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.widget_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)

        val view = manager.getViewFor(id)
        val headsign = view.findViewById<TextView>(R.id.headsignText)
        // Arrivals are loaded off the main thread, so the case polls until the headsign is drawn.
        waitFor { headsign.text.isNotEmpty() }
        assertTrue(view.findViewById<TextView>(R.id.stop_name).text.startsWith("Times"))
        assertTrue(headsign.text.isNotEmpty())
        // The timetable answers first; the feed's rows then take its place at the top.
        waitFor { view.findViewById<TextView>(R.id.SignText).text.toString() == " Realtime" }
        assertEquals(" Realtime", view.findViewById<TextView>(R.id.SignText).text.toString())

        // The refresh button redraws the arrivals (cleared here to see them come again).
        headsign.text = ""
        view.findViewById<View>(R.id.RefreshButton).performClick()
        waitFor { headsign.text.isNotEmpty() }
        assertTrue(headsign.text.isNotEmpty())

        // The widget's setting button reopens the configure screen on the current platform; another one is picked.
        view.findViewById<View>(R.id.SettingButton).performClick()
        // The setting button starts the configure screen from the application, so it is taken from
        // the application's started activities.
        val again = next(app, AppWidgetConfigureActivity::class.java)
        waitFor { again.findViewById<RecyclerView>(R.id.resultList).adapter!!.itemCount > 0 }
        val current = again.findViewById<RecyclerView>(R.id.resultList)
        assertTrue(current.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.startsWith("Times"))
        current.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.FrontCell).performClick()
        idle()
        headsign.text = ""
        // The saved value is read before the new pick so the change can be checked after it.
        val saved = PreferenceUtil.getString(app, "widget", id.toString())
        // The last row's widget button picks another platform, which must store a different
        // string.
        current.findViewHolderForAdapterPosition(current.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.widget_button).performClick()
        assertTrue(saved != PreferenceUtil.getString(app, "widget", id.toString()))
        waitFor { headsign.text.isNotEmpty() }
        assertTrue(headsign.text.isNotEmpty())

        // The widget's body opens the app on that station's realtime.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Tapping the body starts the main activity, which in turn starts the station detail.
        view.findViewById<View>(R.id.WidgetBody).performClick()
        val main = next(app, MainActivity::class.java)
        val realtime = shadowOf(main).nextStartedActivity
        assertEquals(StationDetailActivity::class.java.name, realtime.component!!.className)
        // The detail's pointx extra must equal pointx in the saved JSON, read back as a map.
        assertEquals(MapUtil.jsonObjectToMap(JSONObject(PreferenceUtil.getString(app, "widget", id.toString())))["pointx"], realtime.getIntExtra("pointx", 0))
    }

    @Test
    fun soonestArrivalLeadsWithItsRealtimeLabel() {
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(NycAppWidgetProvider::class.java, R.layout.appwidget_layout)
        val now = 40000L
        // The sooner row, at now + 600, is listed second, so only ordering by arrival_time can put
        // it first.
        val rows = arrayListOf(
            hashMapOf<Any, Any>("arrival_time" to now + 900, "type" to "S", "trip_headsign" to "Later", "route_id" to "1"),
            hashMapOf<Any, Any>("arrival_time" to now + 600, "type" to "R", "trip_headsign" to "Sooner", "route_id" to "1"))
        NycAppWidgetProvider.setDataToViews(app, manager, rows, now, RemoteViews(app.packageName, R.layout.appwidget_layout), id, false)
        val view = shadowOf(manager).getViewFor(id)
        assertEquals("Sooner", view.findViewById<TextView>(R.id.headsignText).text.toString())
        // The leading row is the one typed "R", and the label shows " Realtime" for it.
        assertEquals(" Realtime", view.findViewById<TextView>(R.id.SignText).text.toString())
    }

    @Test
    fun noArrivalsStopTheSpinnerAndShowRefresh() {
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(NycAppWidgetProvider::class.java, R.layout.appwidget_layout)
        val views = RemoteViews(app.packageName, R.layout.appwidget_layout)
        // The spinner is shown and refresh hidden, and that state is pushed so the widget's view
        // starts with it.
        views.setViewVisibility(R.id.RefreshProgress, View.VISIBLE)
        views.setViewVisibility(R.id.RefreshButton, View.GONE)
        manager.updateAppWidget(id, views)
        // An empty arrivals list must still hide the spinner and bring back the refresh button.
        NycAppWidgetProvider.setDataToViews(app, manager, arrayListOf(), 40000L, views, id, false)
        val view = shadowOf(manager).getViewFor(id)
        assertEquals(View.GONE, view.findViewById<View>(R.id.RefreshProgress).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.RefreshButton).visibility)
    }
}
