/*
 * Loads subway line-mark bitmaps and line colours, looks up stops and routes in the New York
 * database, and turns them into line-mark rows and vertical line drawables. init must run before
 * any line-mark view is built, because setLineMarks reads its images from the shared bitmap maps
 * that init fills. Stop and route lookups build SQL text and pass it to DatabaseUtil, which fills
 * either one row map (queryOnce) or a list of row maps (query). initTimeTableArray and addGroup
 * fold each stop's routes into one entry per named line group. setLineMarks and
 * setLineMarksAtStopId work out a comma-separated route_ids string, store it on the item and
 * render one small image per id.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.LinearLayout
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.ixlalix.IdLog
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.StringUtil
import java.io.IOException

object LineUtil {
    private const val TAG = "LineUtil"
    /**
     * Route key to line-mark bitmap at the linemark_small_size dimension; setLineMarks looks keys
     * up in lowercase, so only lowercase keys from asset names are ever matched there.
     */
    var smallLineImage = HashMap<String, Bitmap>()
    /**
     * Same keys as smallLineImage, rendered at linemark_tiny_size.
     */
    var tinyLineImage = HashMap<String, Bitmap>()
    /**
     * Same keys as smallLineImage, rendered at list_cell_icon_size for list cells.
     */
    var normalLineImage = HashMap<String, Bitmap>()
    /**
     * Route name to an ARGB colour string for Color.parseColor; routes that share a trunk share
     * one value, e.g. "1", "2" and "3".
     */
    var lineColor = HashMap<String, String>()

    /**
     * Bitmaps load only while smallLineImage is empty, so repeated calls are cheap; the colour
     * table is rewritten on every call, which is harmless because the same keys get the same
     * values.
     */
    fun init(context: Context){
        if( smallLineImage.isEmpty() ) {
            val size = context.resources.getDimensionPixelSize(R.dimen.linemark_small_size)
            val tiny_size = context.resources.getDimensionPixelSize(R.dimen.linemark_tiny_size)
            val normal_size = context.resources.getDimensionPixelSize(R.dimen.list_cell_icon_size)

            try {
                // the key of each line mark is the part of the asset name between '_' and '.'
                for( file in context.assets.list("linemarks")!! ){
                    // For an asset named "mark_7x.svg" the key is "7x"; with no '_' the search
                    // gives -1, so the key starts at index 0.
                    val route_id = file.substring( file.indexOf("_") + 1, file.indexOf(".") )
                    // All three sizes render from the same SVG asset, so every key ends up in all
                    // three maps together.
                    smallLineImage[route_id] = SVGUtil.getBitmapFromSVG(context, "linemarks/$file", size )!!
                    tinyLineImage[route_id] = SVGUtil.getBitmapFromSVG(context, "linemarks/$file", tiny_size )!!
                    normalLineImage[route_id] = SVGUtil.getBitmapFromSVG(context, "linemarks/$file", normal_size )!!
                }
            } catch (e: IOException) {
                // An IOException stops the loop, so the maps may keep only the assets read before
                // it; smallLineImage is then non-empty and later init calls do not retry the load.
                e.printStackTrace()
            }
        }
        lineColor["1"] = "#b2f24242"
        lineColor["2"] = "#b2f24242"
        lineColor["3"] = "#b2f24242"
        lineColor["4"] = "#b2129c53"
        lineColor["5"] = "#b2129c53"
        lineColor["5X"] = "#b2129c53"
        lineColor["6"] = "#b2129c53"
        lineColor["6X"] = "#b2129c53"
        lineColor["7"] = "#b2984596"
        lineColor["7X"] = "#b2984596"
        lineColor["A"] = "#b2265fd2"
        lineColor["C"] = "#b2265fd2"
        lineColor["E"] = "#b2265fd2"
        lineColor["B"] = "#b2f17917"
        lineColor["D"] = "#b2f17917"
        lineColor["F"] = "#b2f17917"
        lineColor["M"] = "#b2f17917"
        lineColor["N"] = "#b2f2d408"
        lineColor["Q"] = "#b2f2d408"
        lineColor["R"] = "#b2f2d408"
        lineColor["G"] = "#b273cd41"
        lineColor["L"] = "#b2787878"
        lineColor["S"] = "#b23b3b3b"
        lineColor["GS"] = "#b23b3b3b"
        lineColor["J"] = "#b2a97815"
        lineColor["Z"] = "#b2a97815"
        lineColor["SI"] = "#b22764C8"
        lineColor["SIR"] = "#b22764C8"
    }
    /**
     * Returns the stop name for a stop id, or an empty string when no row matches.
     */
    fun getStopIdToStopName(stop_id: String): String{
        var _stop_id = stop_id
        // A directional id such as "101N" is cut to its first three characters, "101", so the
        // lookup uses the undirected stop id.
        if( stop_id.endsWith("S") || stop_id.endsWith("N") ){
            _stop_id = stop_id.substring(0, 3)
        }

        val data = java.util.HashMap<Any,Any>()
        val sql = "select stop_name from stops where stop_id = '${_stop_id}' limit 1"
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, data)
        return data["stop_name"] as String? ?: ""
    }

    /**
     * Returns the short name of a route serving the stop, lowercased so it matches the keys of the
     * line-mark maps.
     */
    fun getStopIdToRouteId(stop_id: String): String{
        var _stop_id = stop_id
        if( stop_id.endsWith("S") || stop_id.endsWith("N") ){
            _stop_id = stop_id.substring(0, 3)
        }

        var sql: String
        // Ids starting with "T", plus "H03" and "G06", are queried as they are; any other id is
        // queried through its "N" and "S" variants, e.g. "101" matches "101N" or "101S".
        if( _stop_id.startsWith("T") || _stop_id == "H03" || _stop_id == "G06" ){
            sql = "select route_short_name from routes where route_id in (select route_id from stop_times where stop_id = '${_stop_id}')"
        }else{
            sql = "select route_short_name from routes where route_id in (select route_id from stop_times where stop_id = '${_stop_id}N' or stop_id = '${_stop_id}S')"
        }
        val data = java.util.HashMap<Any,Any>()
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, data)
        // queryOnce fills a single row, so only one route name comes back even when several routes
        // serve the stop.
        return data["route_short_name"].toString().lowercase()
    }

    /**
     * Returns one row map per distinct route_id serving the stop on weekday ("WKD") schedules; a
     * null id gives an empty list.
     */
    fun getRouteIdSameStopId(stop_id: String?): ArrayList<HashMap<Any,Any>>{
        val stations = ArrayList<HashMap<Any,Any>>()
        stop_id?.let {
            // Ids starting with "140", and "S31", give a single synthetic row whose route_id is
            // "ferry" instead of a database query.
            if( it.startsWith("140") || it == "S31" ) {
                val data = HashMap<Any,Any>()
                data["route_id"] = "ferry"
                stations.add(data)
            }else {
                var sql: String
                // Directional ids and the "T", "H03" and "G06" cases match stop_times exactly; a
                // bare id like "127" matches "127S" or "127N".
                if( it.endsWith("S") || it.endsWith("N") || it.startsWith("T") || it == "H03" || it == "G06" ) {
                    sql = "select route_id from stop_times where stop_id = '${it}' and day_type = 'WKD' group by route_id"
                }else{
                    sql = "select route_id from stop_times where (stop_id = '${it}S' or stop_id = '${it}N') and day_type = 'WKD' group by route_id"
                }
                DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, stations)
            }
        }
        return stations
    }
    /**
     * Finds every stop placed at these map coordinates, plus the stops whose parent_station is one
     * of them, and returns each weekday route_id serving any of them once.
     */
    fun getRouteIdSameStopId(pointx: Int, pointy: Int ): ArrayList<HashMap<Any,Any>>{
        val sql = "select route_id from stops inner join stop_times on stops.stop_id = stop_times.stop_id where stop_times.day_type = 'WKD' and (stops.parent_station in (select stop_id from stops where pointx = $pointx and pointy = $pointy) or stops.stop_id in (select stop_id from stops where pointx = $pointx and pointy = $pointy)) group by route_id"
        val data = ArrayList<HashMap<Any,Any>>()
        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, sql, data)
        IdLog.d(TAG, "getRouteIdSameStopId\n$sql\n$data")
        return data
    }

    /**
     * Returns the route_id whose short name matches; with no matching row the input is returned
     * unchanged, and an invalid input gives an empty string.
     */
    fun getRouteIdFromRouteShortName(route_short_name: String): String{
        if( StringUtil.isValidString(route_short_name) ){
            val sql = String.format("select route_id from routes where route_short_name = '%s'", route_short_name)
            val data = HashMap<Any,Any>()
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, sql, data)
            return if( data.containsKey("route_id")){
                data["route_id"] as String
            }else{
                route_short_name
            }
        }
        return ""
    }
    /**
     * Builds one entry per line group across all the given stops; groups are named like "ACE" or
     * "NQRW", and each entry's route_ids lists the members of routeIdArray that belong to that
     * group.
     */
    fun initTimeTableArray(routeIdArray: ArrayList<String>, datas: ArrayList<HashMap<Any,Any>>): ArrayList<HashMap<Any, Any>> {
        val stops = ArrayList<HashMap<Any,Any>>()
        for( data in datas) {
            // Each row must carry non-null String values under "stop_id" and "route_ids"; a row
            // with no valid route_ids must carry a "stations" list instead, as filled by
            // addAllRouteId.
            val stop_id = data["stop_id"] as String
            val route_ids = data["route_ids"] as String
            if( StringUtil.isValidString(route_ids) ) {
                // A valid route_ids string is used directly as the group name.
                addGroup(route_ids, data, stops, routeIdArray)
            }else{
                val stations = data["stations"] as ArrayList<HashMap<Any,Any>>
                for (station in stations) {
                    // Route ids matched by none of these branches add no group.
                    when (station["route_id"] as String) {
                        "1", "2", "3" -> {
                            addGroup("123", data, stops, routeIdArray)
                        }
                        "4", "5", "5X", "6", "6X" -> {
                            addGroup("456", data, stops, routeIdArray)
                        }
                        "7", "7X" -> {
                            addGroup("7", data, stops, routeIdArray)
                        }
                        "A", "C", "E" -> {
                            addGroup("ACE", data, stops, routeIdArray)
                        }
                        "B", "D", "F", "M" -> {
                            addGroup("BDFM", data, stops, routeIdArray)
                        }
                        "G" -> {
                            addGroup("G", data, stops, routeIdArray)
                        }
                        "L" -> {
                            addGroup("L", data, stops, routeIdArray)
                        }
                        "T" -> {
                            addGroup("T", data, stops, routeIdArray)
                        }
                        "J", "Z" -> {
                            addGroup("JZ", data, stops, routeIdArray)
                        }
                        "N", "Q", "R", "W" -> {
                            addGroup("NQRW", data, stops, routeIdArray)
                        }
                        "SI", "SIR" -> {
                            addGroup("SI", data, stops, routeIdArray)
                        }
                        "S", "FS", "H", "GS" -> {
                            addGroup("S", data, stops, routeIdArray)
                        }
                    }
                }
            }
            // Stops with these prefixes also get a "ferry" group, in addition to any subway groups
            // added above.
            if( stop_id.startsWith("140") || stop_id.startsWith("142") || stop_id.startsWith("R27") || stop_id.startsWith("S31") ){
                addGroup("ferry", data, stops, routeIdArray)
            }
        }
        return stops
    }

    /**
     * A group name already present in stops ends the call, so each group appears once in the
     * result, carrying the stop_id of the first stop that produced it.
     */
    private fun addGroup(route_id: String, data: HashMap<Any, Any>, stops: ArrayList<HashMap<Any, Any>>, routeIdArray: ArrayList<String>){
        for( stop in stops ){
            if( stop["route_id"] == route_id ){
                return
            }
        }

        val stop_id = data["stop_id"] as String
        val stop = HashMap<Any, Any>()
        stop["stop_id"] = stop_id
        stop["route_id"] = route_id
        var route_ids = ""
        // "SI" and "ferry" keep their own name as route_ids, without being matched against
        // routeIdArray.
        if( route_id == "SI" || route_id == "ferry") {
            route_ids += route_id
        }else {
            // each character of the group name selects the matching routes of routeIdArray
            for (rid in route_id.split("".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                if (StringUtil.isValidString(rid)) {
                    for (r in routeIdArray) {
                        // The contains test on route_ids skips an id once its text is already
                        // somewhere in the joined string.
                        if (!route_ids.contains(r) && r.contains(rid)) {
                            if (StringUtil.isValidString(route_ids)) {
                                route_ids += ","
                            }
                            route_ids += r
                        }
                    }
                }
            }
        }
        stop["route_ids"] = route_ids
        stops.add(stop)
    }

    /**
     * Fills io["stations"] with the routes serving the stop; null input does nothing, and "SFR" or
     * "WFR" as stop_id or code leave the map unchanged.
     */
    fun addAllRouteId(io: HashMap<Any, Any>?){
        if (io == null) return

        val stop_id = io["stop_id"] as String?
        val code = io["code"] as String?
        if( stop_id == "SFR" || stop_id == "WFR" || code == "SFR" || code == "WFR"){
        }else {
            // pointx and pointy must be present as Int; the pair (0, 0) counts as no position and
            // switches to the lookup by stop_id, or by code when there is no "stop_id" key.
            val pointx = io["pointx"] as Int
            val pointy = io["pointy"] as Int
            io["stations"] = if (pointx == 0 && pointy == 0) {
                getRouteIdSameStopId(if( io.containsKey("stop_id") ) stop_id else code)
            }else{
                getRouteIdSameStopId(pointx, pointy)
            }
        }
    }

    /**
     * Clears the box, then shows one small line-mark image per id in item["route_ids"], e.g. "A,C"
     * gives two images; without that key it computes the ids, stores them on the item and calls
     * itself again, so the second pass takes the first branch and later calls reuse the stored
     * value.
     */
    fun setLineMarks(context: Context, lineMarksBox: LinearLayout, item: HashMap<Any, Any>){
        lineMarksBox.removeAllViews()
        if( item.containsKey("route_ids") ){
            val route_ids = item["route_ids"] as String
            if( StringUtil.isValidString(route_ids) ) {
                val ids: Array<String> = if (route_ids.contains(",")) {
                    route_ids.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                }else{
                    arrayOf(route_ids)
                }
                // The margin is applied as right padding, which spaces the marks in the row.
                val margin = context.resources.getDimensionPixelSize(R.dimen.linemark_small_margin)
                for (id in ids) {
                    val imageView = ImageView(context)
                    imageView.setImageBitmap( smallLineImage[id.lowercase(java.util.Locale.US)] )
                    imageView.scaleType = ImageView.ScaleType.MATRIX
                    imageView.setPadding(0,0,margin,0)
                    lineMarksBox.addView( imageView )
                }
            }
        }else{
            val stop_id = item["stop_id"] as String?
            if( stop_id != null && stop_id == "140" || stop_id == "S31" ){
                item["route_ids"] = "ferry"
            }else if( stop_id != null && stop_id.startsWith("T")  ){
                item["route_ids"] = "T"
            }else{
                // The item must carry Int pointx and pointy here, because routes are found by map
                // position.
                val pointx = item["pointx"] as Int
                val pointy = item["pointy"] as Int
                val stops = getRouteIdSameStopId(pointx, pointy)
                val sb = StringBuilder()
                for (stop in stops) {
                    if( sb.isNotEmpty() ){
                        sb.append(",")
                    }
                    sb.append(stop["route_id"] as String)
                }
                // "G06" and "H03" get a "T" mark appended when no id in the list contains that
                // letter.
                if( stop_id == "G06" || stop_id == "H03" ) {
                    if (!sb.toString().contains("T")) {
                        if( sb.isNotEmpty() ){
                            sb.append(",")
                        }
                        sb.append("T")
                    }
                }
                if( stop_id == "140" || stop_id == "S31" ){
                    if( sb.isNotEmpty() ){
                        sb.append(",")
                    }
                    sb.append("ferry")
                }
                item["route_ids"] = sb.toString()
            }
            setLineMarks(context, lineMarksBox, item)
        }
    }
    /**
     * Same flow as setLineMarks, but the routes are found by stop_id instead of by map position; a
     * null item only clears the box.
     */
    fun setLineMarksAtStopId(context: Context, lineMarksBox: LinearLayout, item: HashMap<Any, Any>?){
        lineMarksBox.removeAllViews()

        if (item == null) return
        if( item.containsKey("route_ids") ){
            setLineMarks(context, lineMarksBox, item)
        }else{
            // The item must carry a non-null String "stop_id" when it has no "route_ids".
            val stop_id = item["stop_id"] as String
            if( stop_id == "140" || stop_id == "S31" ){
                item["route_ids"] = "ferry"
            }else if( stop_id.startsWith("T")  ){
                item["route_ids"] = "T"
            }else{
                val stops = getRouteIdSameStopId(stop_id)
                if( stops.isEmpty() ){
                   // Storing an empty string still sets the key, so the recursive setLineMarks
                   // call below does not query again.
                   item["route_ids"] = ""
                }else {
                    val sb = StringBuilder()
                    for (stop in stops) {
                        if (sb.isNotEmpty()) {
                            sb.append(",")
                        }
                        sb.append(stop["route_id"] as String)
                    }
                    if( stop_id == "G06" || stop_id == "H03" ) {
                        if (!sb.toString().contains("T")) {
                            if( sb.isNotEmpty() ){
                                sb.append(",")
                            }
                            sb.append("T")
                        }
                    }
                    if( stop_id == "140" || stop_id == "S31" ){
                        if( sb.isNotEmpty() ){
                            sb.append(",")
                        }
                        sb.append("ferry")
                    }
                    item["route_ids"] = sb.toString()
                }
            }
            setLineMarks(context, lineMarksBox, item)
        }
    }

    /**
     * Draws a vertical line, centred at half of station_line_width, on a bitmap of
     * station_line_width by station_line_height; a type that matches none of the three styles
     * returns the bitmap with nothing drawn on it.
     */
    fun drawLine(resources: Resources, type: Int): Drawable{
        val lineWidth = resources.getDimensionPixelSize(R.dimen.station_line_width)
        val lineHeight = resources.getDimensionPixelSize(R.dimen.station_line_height)
        val lineStroke = resources.getDimensionPixelSize(R.dimen.station_stroke_width)
        val bitmap = Bitmap.createBitmap(lineWidth, lineHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineStroke.toFloat()
        if( type == AGO ) {
            paint.color = Color.parseColor("#4c989898")
            // Dashes are 1.3 stroke widths on and 0.8 off, e.g. a 4 px stroke gives 5.2 px dashes
            // with 3.2 px gaps.
            paint.pathEffect = DashPathEffect(floatArrayOf(lineStroke * 1.3f, lineStroke * .8f), 0f)
            val path = Path()
            path.moveTo((lineWidth / 2).toFloat(), 0f)
            path.lineTo((lineWidth / 2).toFloat(), lineHeight.toFloat())
            canvas.drawPath(path, paint)
        }else if( type == COME ) {
            paint.color = Color.parseColor("#989898")
            canvas.drawLine((lineWidth / 2).toFloat(), 0f, (lineWidth / 2).toFloat(), lineHeight.toFloat(), paint)
        }else if( type == FERRY ) {
            paint.color = Color.parseColor("#f4763e")
            // dotted line made of small circles
            val p = Path()
            p.addCircle(0f, 0f, lineStroke * .6f, Path.Direction.CW)
            // Stamps a circle of radius 0.6 stroke widths every 2 stroke widths, starting at phase
            // -5, e.g. a 4 px stroke gives 2.4 px dots every 8 px.
            val pathEffect = PathDashPathEffect(p, lineStroke * 2f, -5f, PathDashPathEffect.Style.TRANSLATE)
            val path = Path()
            path.moveTo((lineWidth / 2).toFloat(), 0f)
            path.lineTo((lineWidth / 2).toFloat(), lineHeight.toFloat())
            paint.pathEffect = pathEffect
            canvas.drawPath(path, paint)
            // This second stroke uses the same dotted paint from the top of the bitmap down to y =
            // 50 px.
            canvas.drawLine((lineWidth / 2).toFloat(), 0f, (lineWidth / 2).toFloat(), 50f, paint)
        }
        return BitmapDrawable(resources, bitmap)
    }

    // line styles for drawLine
    val AGO = 0
    val COME = 1
    val FERRY = 2
}
