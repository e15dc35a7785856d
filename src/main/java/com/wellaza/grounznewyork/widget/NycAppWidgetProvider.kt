/*
 * Renders a home-screen widget that shows upcoming train arrivals for one saved stop per widget
 * instance. Each instance's stop is stored as JSON in the "widget" preferences under its widget
 * id. putWidgetData turns that JSON into a map and passes it to UpdateData, which builds the
 * RemoteViews, wires the buttons and starts a fetch through RealTimeConnector. The fetch callback,
 * putStopTimeUpdate (GTFS-realtime feed) and getSchedule (local stop_times table) all produce
 * arrival maps and end in setDataToViews, which sorts them, fills the texts and pushes the views.
 * countdownHashMap is the one state shared across calls: it keeps at most one Countdown per widget
 * id for an arrival that is close.
 */
package com.wellaza.grounznewyork.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.scheduled.realtime.RealTimeConnector
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NameUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.google.transit.realtime.GtfsRealtime
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.PreferenceUtil
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class NycAppWidgetProvider : AppWidgetProvider() {

    /**
     * Called for the ids in the update broadcast, including the refresh button's broadcast that
     * UpdateData builds with only its own id, so a tap redraws just that widget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        IdLog.d(TAG, "onUpdate appWidgetIds length:${appWidgetIds.size}" )
        for (appWidgetId in appWidgetIds) {
            putWidgetData(context, appWidgetId)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * The framework calls this after the last instance is removed, so the whole "widget"
     * preference group is dropped instead of the per-id keys.
     */
    override fun onDisabled(context: Context) {
        PreferenceUtil.remove(context, "widget")
        super.onDisabled(context)
    }

    /**
     * Drops each deleted widget's saved stop, so a later update for a reused id finds an empty
     * string and draws nothing.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            PreferenceUtil.removeKey(context, "widget", appWidgetId.toString())
            IdLog.d(TAG,"onDeleted ID $appWidgetId 위젯 삭제")
        }

        super.onDeleted(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Enter relevant functionality for when the first widget is created
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
    }

    /**
     * Resizing or other option changes redraw the widget from the saved stop, the same way
     * onUpdate does.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        putWidgetData(context, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Loads the saved stop for one widget and renders it. A missing key is skipped without
     * rendering, and malformed JSON is only logged, so in both cases the widget keeps its previous
     * views.
     */
    private fun putWidgetData(context: Context, appWidgetId: Int) {
        IdLog.d(TAG, "add widget id : $appWidgetId")
        try {
            val jsonString: String = PreferenceUtil.getString(context, "widget", appWidgetId.toString())
            IdLog.d(TAG, "json string: $jsonString")
            // An empty string means no stop has been saved for this id yet, so UpdateData is not
            // called at all.
            if(jsonString.isNotEmpty()) {
                val jsonObject = JSONObject(jsonString)
                UpdateData(context, AppWidgetManager.getInstance(context), appWidgetId, MapUtil.jsonObjectToMap(jsonObject))
            }
        }catch (e: JSONException){
            // Only JSONException is caught here; errors thrown inside UpdateData still propagate
            // to the framework.
            IdLog.e(TAG, "해당 위젯 ID에 대한 데이터 없음", e)
        }
    }

    companion object {
        val REQUEST_REFRESH = 0
        val TAG = NycAppWidgetProvider::class.java.simpleName

        /**
         * Maps widget id to its running Countdown. In this code it is only read or written inside
         * the block posted to the main looper in setDataToViews, so a new countdown always cancels
         * the old one for the same widget first.
         */
        var countdownHashMap =hashMapOf<Int, Countdown>()

        /**
         * Builds the complete RemoteViews for one widget. The buttons and icons are set every
         * time, because each updateAppWidget call replaces the previous views. When item is
         * non-null, its stop name and direction are shown, the spinner is switched on, and the
         * arrival fetch is started. item must then contain "stop_id", which is read with a
         * non-null assertion.
         */
        internal fun UpdateData(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, item: HashMap<Any, Any>?) {
            // Later steps go through DatabaseUtil.getInstance(), and a broadcast may arrive before
            // anything else has set it up.
            if(DatabaseUtil.getInstance() == null){
                DatabaseUtil.init(context)
            }

            val views= RemoteViews(context.packageName, R.layout.appwidget_layout)
            // Targets this provider with ACTION_APPWIDGET_UPDATE, so the tap comes back as
            // onUpdate for this single id.
            val refreshIntent= Intent(context, NycAppWidgetProvider::class.java)
            refreshIntent.action= AppWidgetManager.ACTION_APPWIDGET_UPDATE
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            // The request code is the widget id so that each widget gets its own PendingIntent.
            // Intents that differ only in extras match the same PendingIntent, so without it every
            // widget's button would carry the first widget's EXTRA_APPWIDGET_IDS.
            views.setOnClickPendingIntent(R.id.RefreshButton,PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, 0))

            // Opens the configuration screen for this widget id. It differs from the other
            // PendingIntents by component, so it can share the same request code.
            val configIntent= Intent(context, AppWidgetConfigureActivity::class.java)
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            views.setOnClickPendingIntent(R.id.SettingButton,PendingIntent.getActivity(context, appWidgetId, configIntent, 0))

            // The logo and body intents share the request code and the component but differ in
            // action, so they resolve to two separate PendingIntents.
            val intentByLogo= Intent(context, MainActivity::class.java)
            intentByLogo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            views.setOnClickPendingIntent(R.id.logo,PendingIntent.getActivity(context, appWidgetId, intentByLogo, 0))

            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent. The
            // activity therefore receives the current extras, not those stored by an earlier call.
            val mainIntent= Intent(context, MainActivity::class.java)
            mainIntent.action = "realtime"
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            views.setOnClickPendingIntent(R.id.WidgetBody,PendingIntent.getActivity(context, appWidgetId, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT))

            views.setImageViewBitmap(R.id.logo,
                SVGUtil.getBitmapFromSVG(context, R.raw.logo_on_widget,
                    context.resources.getDimensionPixelSize(R.dimen.widget_logo_width),
                    context.resources.getDimensionPixelSize(R.dimen.widget_logo_height)))
            // RemoteViews has no setter for a button bitmap, so ImageView.setImageBitmap is
            // invoked by name through setBitmap.
            views.setBitmap(R.id.SettingButton,
                "setImageBitmap",
                SVGUtil.getBitmapFromSVG(context, R.raw.widget_setting, context.resources.getDimensionPixelSize(R.dimen.widget_button_size)))
            views.setBitmap(R.id.RefreshButton,"setImageBitmap",
                SVGUtil.getBitmapFromSVG(context, R.raw.widget_refresh, context.resources.getDimensionPixelSize(R.dimen.widget_button_size)))


            if(item!=null) {
                views.setTextViewText(R.id.stop_name, item["stop_name"] as String?)
                // The trailing letter of the stop id selects the label: for example "A02S" shows
                // south, and any other ending shows north.
                if(item["stop_id"]!!.toString().endsWith("S")){
                    views.setTextViewText(R.id.Direction, context.resources.getString(R.string.south))
                }else{
                    views.setTextViewText(R.id.Direction, context.resources.getString(R.string.north))
                }
                // The spinner replaces the refresh button until setDataToViews hides it again.
                views.setViewVisibility(R.id.RefreshProgress, View.VISIBLE)
                views.setViewVisibility(R.id.RefreshButton, View.GONE)

                // The views are pushed right after this call, so the labels and spinner appear
                // while the fetch is pending. The callback later fills and pushes the same
                // RemoteViews object with the current time in seconds as the reference time.
                RealTimeConnector.getData(context, item, object: RealTimeConnector.onCallback {
                    override fun result(results: ArrayList<HashMap<Any, Any>>, first: Boolean) {
                        setDataToViews(context, appWidgetManager, results, TimeUtil.secondTime().toLong(), views, appWidgetId, false)

                    }

                    override fun fail(errorCode: Int) {

                    }
                })
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Collects up to five future arrivals per station from a GTFS-realtime feed. The feed
         * header timestamp, not the device clock, is used both to drop past times and as nowTime,
         * and the results are passed on as real-time.
         */
        private fun putStopTimeUpdate(views: RemoteViews, appWidgetManager: AppWidgetManager, gtfs: GtfsRealtime.FeedMessage, stopId:String, context: Context, appWidgetId:Int, item: HashMap<Any, Any>){
            val timestamp = gtfs.header.timestamp
            val entityCount = gtfs.entityCount
            val timeTemp = arrayListOf<HashMap<Any, Any>>()

            // item["stations"] must be a list of maps, each with a "route_id". Every station scans
            // the whole feed again with its own counter.
            for (stationData in item["stations"] as ArrayList<HashMap<Any, Any>>) {
                val route_id = MapUtil.getString(stationData, "route_id")!!.lowercase()
                // at most five arrivals are collected per station
                var currentTimes = 0
                labelInner@
                // continue@labelInner moves on to the next entity, and break@labelInner ends the
                // scan for the current station only.
                for (i in 0 until entityCount) {
                    val entity = gtfs.getEntity(i)
                    if (!entity.hasTripUpdate()) continue@labelInner
                    val tripUpdate = entity.tripUpdate
                    if (!tripUpdate.hasTrip()) {
                        continue@labelInner
                    } else {
                        val trip = tripUpdate.trip
                        if (!route_id.equals(trip.routeId, true)) {
                            continue@labelInner
                        } else {
                            var direction = ""
                            // Only for route "SIR" is a direction letter taken from the trip id
                            // suffix; for other routes direction stays empty.
                            if(trip.routeId=="SIR"){
                                val trip_id:String = trip.tripId
                                if(trip_id.endsWith("..S")){
                                    direction="S"
                                }else if(trip_id.endsWith("..N")){
                                    direction="N"
                                }
                            }
                            // The headsign is the name of the trip's last listed stop; a trip
                            // with none is skipped.
                            if (tripUpdate.stopTimeUpdateCount == 0) continue@labelInner
                            val stopName = LineUtil.getStopIdToStopName(tripUpdate.getStopTimeUpdate(tripUpdate.stopTimeUpdateCount - 1).stopId)
                            for (stopTimeUpdate in tripUpdate.stopTimeUpdateList) {
                                // The feed stop id plus direction must equal stopId ignoring case.
                                // For example, with a "..S" SIR trip, feed stop "S31" becomes
                                // "S31S"; other routes must match the whole id, suffix included.
                                if (stopId.equals(String.format("%s%s", stopTimeUpdate.stopId, direction), ignoreCase = true)) {
                                    var arrivalTime: Long
                                    // When a stop has no arrival event, its departure time is used
                                    // instead.
                                    arrivalTime = if (stopTimeUpdate.hasArrival()) {
                                        stopTimeUpdate.arrival.time
                                    } else {
                                        stopTimeUpdate.departure.time
                                    }
                                    // Times at or before the feed timestamp have already passed,
                                    // so they are not collected.
                                    if (timestamp >= arrivalTime) continue
                                    var item = HashMap<Any, Any>().also{
                                        it["headsign"] = stopName
                                        it["route_id"] = route_id
                                        it["arrival"] = arrivalTime
                                    }
                                    timeTemp.add(item)
                                    // After the fifth match for this station, the labelled break
                                    // stops scanning the remaining entities.
                                    currentTimes++
                                    if(currentTimes==5){
                                        break@labelInner
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Passes the feed timestamp as nowTime, so the remaining times are measured from when
            // the feed was produced.
            setDataToViews(context, appWidgetManager, timeTemp, timestamp,views,appWidgetId, true)
        }

        /**
         * Sorts the arrivals by "arrival_time" and skips those not after nowTime. The first
         * upcoming one fills the header: countdown or remaining text, "trip_headsign", line mark
         * and source label. The next up to three are joined into OnTime, so at most four are
         * shown. The spinner is always hidden and the views pushed at the end.
         */
        fun setDataToViews(context: Context, appWidgetManager: AppWidgetManager,
                                    timeTemp: ArrayList<HashMap<Any, Any>>, nowTime: Long,
                                    views: RemoteViews, appWidgetId: Int, isRealTime: Boolean){
            // With no entries only the spinner and refresh button are restored before returning.
            if(timeTemp.isNullOrEmpty()) {
                views.setViewVisibility(R.id.RefreshProgress, View.GONE)
                views.setViewVisibility(R.id.RefreshButton, View.VISIBLE)
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }
            // Sorts in place in ascending arrival order.
            timeTemp.sortWith(Comparator { o1, o2 ->
                val arrivalTime1 = MapUtil.getlong(o1, "arrival_time")
                val arrivalTime2 = MapUtil.getlong(o2, "arrival_time")

                // Both branches produce the same ascending order of long values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return@Comparator arrivalTime1 `compareTo` arrivalTime2
                }else{
                    if(arrivalTime1 > arrivalTime2){
                        return@Comparator 1
                    }else if (arrivalTime1 == arrivalTime2){
                        return@Comparator 0
                    }
                    return@Comparator -1
                }
            })
            var onTimeText = ""

            val limit = timeTemp.size - 1
            var counter = 0
            // counter counts only the shown arrivals, because skipped past arrivals jump over
            // counter++.
            for(i in 0..limit){
                val arrival = timeTemp[i]
                // Seconds until arrival; for example arrival 1000 with nowTime 875 gives 125.
                val onTime = (MapUtil.getlong(arrival, "arrival_time") - nowTime).toInt()

                // 125 seconds gives 2 minutes, 21600 seconds still gives 360 minutes, and 25000
                // seconds gives 6 hours. From 1 to 59 seconds, the value is shown in seconds.
                val remainingText: String = if(onTime >= 60) {
                    if (onTime > 21600) {
                        context.resources.getString(R.string.dimen_hour, onTime / 3600)
                    } else {
                        context.resources.getString(R.string.dimen_mins, onTime / 60)
                    }
                }else if(onTime > 0){
                    context.resources.getString(R.string.dimen_sec, onTime)
                }else{
                    // arrivals that have already passed are skipped
                    continue
                }

                // Counter 0 is the header entry, and counters 1 to 3 build the OnTime line.
                when(counter) {
                    0 -> {
                        // For an arrival within 180 seconds, NowTime is not set here; a Countdown
                        // of onTime*1000 ms with 1000 ms steps is started instead, after any old
                        // one for this widget is cancelled.
                        if(onTime <= 180) {
                            Handler(Looper.getMainLooper()).post{
                                if(countdownHashMap.containsKey(appWidgetId)){
                                    countdownHashMap[appWidgetId]!!.cancel()
                                }
                                countdownHashMap[appWidgetId] =
                                    Countdown.newInstance(
                                        context,
                                        onTime * 1000L,
                                        1000,
                                        AppWidgetManager.getInstance(context),
                                        appWidgetId
                                    )
                                countdownHashMap[appWidgetId]!!.start()
                            }
                        }else{
                            // Farther arrivals show static text, which only changes when the
                            // widget is updated again.
                            views.setTextViewText(R.id.NowTime, remainingText)
                        }
                        views.setTextViewText(R.id.headsignText, arrival["trip_headsign"] as String?)
                        val route_id = arrival["route_id"].toString().lowercase(Locale.getDefault())
                        // The asset path comes from the lowercased route, for example "A" becomes
                        // "linemarks/line_a.svg".
                        views.setImageViewBitmap(R.id.LineMark,
                            SVGUtil.getBitmapFromSVG(context,
                                "linemarks/line_${route_id}.svg",
                                context.resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)))
                        // The realtime label appears when the whole batch is marked real-time or
                        // when this entry's "type" is "R".
                        if(isRealTime || arrival["type"] == "R"){
                            views.setTextViewText(R.id.SignText, " Realtime")
                            views.setImageViewBitmap(R.id.SignMark,
                                SVGUtil.getBitmapFromSVG(context, R.raw.realtime_bullet,
                                    context.resources.getDimensionPixelSize(R.dimen.linemark_small_size)))
                        }else{
                            views.setTextViewText(R.id.SignText, " Scheduled")
                            views.setImageViewBitmap(R.id.SignMark,
                                SVGUtil.getBitmapFromSVG(context, R.raw.scheduled_bullet,
                                    context.resources.getDimensionPixelSize(R.dimen.linemark_small_size)))
                        }
                    }
                    // The second arrival starts the OnTime line.
                    1 -> {

                        onTimeText = remainingText
                    }
                    // Appended with four spaces as the separator.
                    2 -> {
                        onTimeText = String.format("%s    %s", onTimeText, remainingText)
                    }
                    else ->{
                        // The fourth arrival is appended and the loop ends, so later entries are
                        // ignored.
                        onTimeText = String.format("%s    %s", onTimeText, remainingText)
                        break
                    }
                }
                counter++
            }
            // OnTime stays empty when only one upcoming arrival exists.
            views.setTextViewText(R.id.OnTime, onTimeText)
            views.setViewVisibility(R.id.RefreshProgress, View.GONE)
            views.setViewVisibility(R.id.RefreshButton, View.VISIBLE)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            IdLog.d(TAG, "$appWidgetId ${if(isRealTime) "realtime" else "scheduled"} 위젯 업데이트 완료")
        }

        /**
         * Reads up to five scheduled arrivals per station from the local stop_times table, using
         * the device time in seconds. The results are passed to setDataToViews as not real-time.
         */
        private fun getSchedule(views: RemoteViews, appWidgetManager: AppWidgetManager, stopId:String, route_id:String, context: Context, appWidgetId:Int, item: HashMap<Any, Any>){
            var route_id = route_id
            // The SIR-to-SI rewrite only affects the "T" comparison below, since the query takes
            // its route from stationData.
            if(route_id.equals("SIR",true)) {
                route_id = "SI"
            }
            val nowTime = TimeUtil.secondTime()
            val timeTemp = arrayListOf<HashMap<Any, Any>>()
            for(stationData in item["stations"] as ArrayList<HashMap<Any, Any>>){
                val querySet = ArrayList<HashMap<Any, Any>>()
                // For "T", rows are matched by stop and time alone; otherwise they are also
                // filtered by the station's route and the day type DateUtil returns.
                if(route_id.equals("T", true)){
                    val query = String.format(
                        "select trip_id, arrival_time, stop_id, route_id from stop_times " +
                        "where stop_id = \"%s\" and arrival_time > %d " +
                        "order by arrival_time asc", stopId, nowTime)
                    DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, querySet)
                }else{
                    // Only rows with arrival_time after now are returned, earliest first, so the
                    // first five rows are the next five trips.
                    val query = String.format(
                        "select trip_id, arrival_time, stop_id, route_id from stop_times " +
                            "where stop_id = \"%s\" and route_id = \"%s\" and day_type = \"%s\" and arrival_time > %d " +
                            "order by arrival_time asc",
                        stopId, stationData["route_id"],
                        DateUtil.getWeekDayString(""), nowTime)
                    DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, querySet)
                }

                // route_id is overwritten here, so from the second station on, the "T" check uses
                // the previous station's lowercased route.
                route_id=MapUtil.getString(stationData, "route_id")!!.lowercase()
                var currentTimes = 0
                // Rows without "arrival_time" are neither kept nor counted toward the five.
                for(trip in querySet){
                    if(trip.containsKey("arrival_time")){
                        var item = HashMap<Any, Any>().also {
                            it["headsign"] = NameUtil.getHeadsign(trip)
                            it["route_id"] = route_id
                            it["arrival"] = trip["arrival_time"]!!
                        }
                        timeTemp.add(item)
                        currentTimes++
                        if(currentTimes==5){
                            break
                        }
                    }
                }
            }
            // nowTime is the same value used in the queries, so the remaining times match the rows
            // just selected.
            setDataToViews(context, appWidgetManager, timeTemp, nowTime.toLong(), views, appWidgetId, false)
        }
    }

}
