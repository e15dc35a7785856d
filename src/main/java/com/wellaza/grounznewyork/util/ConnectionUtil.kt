/*
 * Sends HTTP requests and turns the responses into HashMap trees for the rest of the app.
 * getDirection builds Google Directions transit queries, runs them on ThreadPoolManager and hands
 * route lists back on the UI thread through the listener interfaces. The requestData and
 * httpConnection methods open an HttpURLConnection, read the body through readStream and parse it
 * with JSONUtil or MapUtil, returning null when anything fails. The optional CookieManager lets
 * calls share a cookie store, and getParameters and getParametersPost encode the request
 * parameters.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.text.TextUtils
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.JSONUtil
import com.ixlalix.util.PreferenceUtil
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.CookieManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

object ConnectionUtil {
    private val TAG = javaClass.simpleName
    val POST = "POST"
    val GET = "GET"
    private val UTF8 = "UTF-8"
    /**
     * Response header name that the cookie branch of httpConnection reads to fill an empty cookie
     * store.
     */
    private val COOKIES_HEADER = "Set-Cookie"

    interface ReturnResultListener {
        fun result(resultData: HashMap<Any, Any>)
        fun fail()
    }

    /**
     * Callback for getDirection; both methods are invoked on the UI thread, and result receives
     * the "routes" list of the Directions response.
     */
    interface ReturnResultListListener {
        fun result(resultData: ArrayList<HashMap<Any, Any>>?)
        fun fail()
    }

    interface ReturnJsonResultListener {
        fun result(resultData: JSONObject)
        fun fail()
    }

    /**
     * Passes time 0, so no departure_time or arrival_time is added and the query uses the
     * service's default time.
     */
    fun getDirection(context: Context, item: HashMap<Any, Any>, alternatives: Boolean, listener: ReturnResultListListener) {
        getDirection(context, item, alternatives, 0, true, listener)
    }

    /**
     * Without "via" one query goes from origin to destination. With "via" the first query goes
     * origin to via, and for each returned route a second query goes via to destination. That
     * second query departs at the route's arrival time, and its first route is stored on the route
     * under "secondRoute".
     */
    fun getDirection(context: Context, item: HashMap<Any, Any>, alternatives: Boolean, time: Long, is_departure_time: Boolean, listener: ReturnResultListListener) {
        ThreadPoolManager.run {
            // time is sent as given in epoch seconds, e.g. time=1000 with is_departure_time=true
            // appends "&departure_time=1000"; zero or negative sends nothing.
            var timeParam = ""
            if (time > 0) {
                timeParam = if (is_departure_time) {
                    String.format("&departure_time=%s", time)
                } else {
                    String.format("&arrival_time=%s", time)
                }
            }
            var units = "metric"
            // A missing preference defaults to "mile", which selects imperial units; any other
            // stored value gives metric.
            val value = PreferenceUtil.getString(context, "setting", "units", "mile")
            if (value == "mile") {
                units = "imperial"
            }
            var routes: ArrayList<HashMap<Any, Any>>? = null
            // item must hold "from" and "to" maps, or the !! throws inside the worker task and no
            // listener method is called.
            val from = getParameter(MapUtil.getMap(item, "from")!!)
            val to = getParameter(MapUtil.getMap(item, "to")!!)

            if (item.containsKey("via")) {
                val via = getParameter(MapUtil.getMap(item, "via")!!)
                var url = String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&mode=transit&transit_mode=%s&language=%s&units=%s&alternatives=%b%s&key=YOUR_GOOGLE_API_KEY", from, via, "rail|bus", Locale.getDefault().language, units, alternatives, timeParam)
                var result = requestDataJson(url)
                if (result != null && result["status"] == "OK") {
                    routes = MapUtil.getArrayList(result, "routes")
                    for (route: HashMap<Any, Any> in routes!!) {
                        val legs = MapUtil.getArrayList(route, "legs")
                        if (legs.isNotEmpty()) {
                            val firstLeg = legs[0]
                            // The first part starts at the requested time or, when none was given,
                            // at the current time in epoch seconds.
                            var departureTime = if (time > 0) time else System.currentTimeMillis() / 1000
                            // Walking-only results carry no arrival_time, so getlong gives 0. A
                            // single WALKING step is then timed as departure plus duration, e.g.
                            // 1000 + 600 = 1600. Any other shape keeps 0, and that 0 is sent as
                            // departure_time below.
                            var arrivalTime = MapUtil.getlong(MapUtil.getMap(firstLeg, "arrival_time"), "value")
                            if (arrivalTime == 0L) {
                                val steps = MapUtil.getArrayList(firstLeg, "steps")
                                if (steps!!.size == 1 && MapUtil.getString(steps[0], "travel_mode") == "WALKING") {
                                    arrivalTime = departureTime + MapUtil.getInt(MapUtil.getMap(steps[0], "duration"), "value")
                                }
                            }
                            IdLog.d(TAG, "${MapUtil.getString(MapUtil.getMap(firstLeg, "arrival_time"), "text")}($arrivalTime)")

                            // Uses "%7C" in place of the raw "|" and forces alternatives=false, so
                            // each first-part route gets exactly one continuation that departs
                            // when that part arrives.
                            url = String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&mode=transit&transit_mode=%s&language=%s&units=%s&alternatives=%b&departure_time=%s&key=YOUR_GOOGLE_API_KEY", via, to, "rail,bus".replace(",", "%7C"), Locale.getDefault().language, units, false, arrivalTime)
                            result = requestDataJson(url)

                            if (result != null && result["status"] == "OK") {
                                val routes2 = MapUtil.getArrayList(result, "routes")
                                // Only the first route of the second response is kept; when that
                                // query is not OK the route simply has no "secondRoute" key.
                                route["secondRoute"] = routes2[0]
                                val legs2 = MapUtil.getArrayList(routes2[0], "legs")
                                departureTime = MapUtil.getInt(MapUtil.getMap(legs2!![0], "departure_time"), "value").toLong()
                                IdLog.d(TAG, "${MapUtil.getString(MapUtil.getMap(legs2[0], "departure_time"), "text")}($departureTime)")
                            }
                        }
                    }
                    // Success depends only on the first query, so the list is delivered even if
                    // some or all continuation queries failed.
                    UiThreadManager.runOnUiThread { listener.result(routes!!) }
                } else {
                    UiThreadManager.runOnUiThread { listener.fail() }
                }
            } else {
                val url = String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&mode=transit&transit_mode=%s&language=%s&units=%s&alternatives=%b%s&key=YOUR_GOOGLE_API_KEY", from, to, "rail|bus", Locale.getDefault().language, units, alternatives, timeParam)
                val result = requestDataJson(url)
                // The result or fail callback runs on the UI thread, after the blocking request
                // has finished on the worker thread.
                UiThreadManager.runOnUiThread {
                    if (result != null && result["status"] == "OK") {
                        listener.result(MapUtil.getArrayList(result, "routes"))
                    } else {
                        listener.fail()
                    }
                }
            }
        }
    }

    /**
     * Picks the first available form in this order: place_id, stop coordinates, lat/lon, address,
     * else an empty string. For example {"lat":40.7,"lon":-74.0} gives "40.7,-74.0". The stop
     * branch is chosen by "stop_name" but reads "stop_lat" and "stop_lon". Addresses only have
     * spaces replaced with %20.
     */
    private fun getParameter(item: HashMap<Any, Any>): String {
        val parameter: String
        if (item.containsKey("place_id")) {
            parameter = String.format("place_id:%s", MapUtil.getString(item, "place_id"))
        } else if (item.containsKey("stop_name")) {
            parameter = String.format("%s,%s", item["stop_lat"], item["stop_lon"])
        } else if (item.containsKey("lat") && item.containsKey("lon")) {
            parameter = String.format("%s,%s", item["lat"], item["lon"])
        } else if (item.containsKey("address")) {
            parameter = MapUtil.getString(item, "address").replace(" ","%20")
        } else {
            parameter = ""
        }
        return parameter
    }

    /**
     * Joins the body lines without separators, parses it as XML and returns the "data" map only
     * when response/text equals "OK". It returns null on any other response, a bad URL or an I/O
     * error.
     */
    fun requestDataXml(urlString: String): HashMap<Any, Any>? {
        IdLog.i(TAG,"getData url: $urlString")
        val startTime = System.currentTimeMillis()
        var resultData: HashMap<Any, Any>? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            urlConnection = url.openConnection() as HttpURLConnection
            val inputStream = BufferedInputStream(urlConnection.inputStream)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val sb = StringBuilder()
            var line = bufferedReader.readLine()
            while (line != null) {
                sb.append(line)
                line = bufferedReader.readLine()
            }
            val xml = sb.toString()
            val map = MapUtil.xmlToMap(xml)
            val timeDiff = System.currentTimeMillis() - startTime
            IdLog.i(TAG,"Time taken: " + timeDiff / 1000 + "." + timeDiff % 1000 + " sec")

            val response = MapUtil.getMap(map, "response")
            if (response != null && MapUtil.getString(response, "text") == "OK") {
                IdLog.i(TAG,"SUCCESS")
                resultData = MapUtil.getMap(response, "data")
            } else {
                inputStream.close()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
        }
        return resultData
    }

    /**
     * The body goes through readStream before parsing, so flat JSON arrays arrive as strings in
     * the map; any exception leaves the result null.
     */
    fun requestDataJson(urlString: String): HashMap<Any, Any>? {
        IdLog.i(TAG,"getData url: $urlString")
        val startTime = System.currentTimeMillis()
        var resultData: HashMap<Any, Any>? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            urlConnection = url.openConnection() as HttpURLConnection
            val inputStream = BufferedInputStream(urlConnection.inputStream)
            resultData = JSONUtil.jsonStringToMap(readStream(inputStream))
            inputStream.close()
            val timeDiff = System.currentTimeMillis() - startTime
            IdLog.i(TAG,"Time taken: " + timeDiff / 1000 + "." + timeDiff % 1000 + " sec")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
        }
        return resultData
    }

    interface OnServiceListener {
        fun success(resultData: HashMap<Any, Any>?)

        fun fail()
    }

    fun httpConnection(service: String, header: Map<String, String>, params: HashMap<String, String>, type: String): HashMap<Any, Any>? {
        return httpConnection(service, header, params, type, null)
    }

    /**
     * GET puts the encoded parameters in the query string of the fixed host; other methods send
     * them later as a form body.
     */
    fun httpConnection(service: String, header: Map<String, String>, params: HashMap<String, String>, type: String, cookieManager: CookieManager?): HashMap<Any, Any>? {
        try {
            val url: URL
            if (type == GET) {
                url = URL("https://api-server.example/$service${getParameters(params)}")
            } else {
                url = URL("https://api-server.example/$service")
            }
            return httpConnection(url, header, params, type, cookieManager)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return null
    }

    fun httpConnection(url: URL, header: Map<String, String>?, params: HashMap<String, String>?, type: String): HashMap<Any, Any>? {
        return httpConnection(url, header, params, type, null)
    }

    /**
     * Sets the method and headers before anything reads the response, then adds cookies, writes
     * the body if needed and parses a 200 response. Every failure path returns null, and the
     * connection is always disconnected in finally.
     */
    fun httpConnection(url: URL, header: Map<String, String>?, params: HashMap<String, String>?, type: String, cookieManager: CookieManager?): HashMap<Any, Any>? {
        var conn: HttpURLConnection? = null
        var responseCode = -1
        var result: HashMap<Any, Any>? = null
        var responseMessage: String? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            conn!!.requestMethod = type
            if (header != null) {
                for (key: String in header.keys) {
                    conn.setRequestProperty(key, header[key])
                }
            }
            if (cookieManager != null) {
                val cookieStore = cookieManager.cookieStore
                // A non-empty store is sent as one Cookie header joined with ";". Otherwise the
                // Set-Cookie values of the response headers are parsed, and the first cookie of
                // each is stored under this URL.
                if (cookieStore.cookies.size > 0) {
                    val cookies = TextUtils.join(";", cookieStore.cookies)
                    IdLog.d(TAG,"getData cookie")
                    conn.setRequestProperty("Cookie", cookies)
                } else {
                    val headerFields = conn.headerFields
                    if (headerFields != null) {
                        val headerFieldKeys = headerFields[COOKIES_HEADER]
                        if (headerFieldKeys != null) {
                            IdLog.d(TAG,"add cookie")
                            for (headerFieldKey in headerFieldKeys) {
                                cookieStore.add(url.toURI(), HttpCookie.parse(headerFieldKey)[0])
                            }
                            IdLog.d(TAG,"\tstored: ${cookieStore.cookies.size}")
                        }
                    }
                }
            }

            if (params != null) {
                // A body is written only for POST with at least one parameter, as a UTF-8
                // form-encoded string.
                if (params!!.isNotEmpty() && type == POST) {
                    val os = conn.outputStream
                    if (os != null) {
                        val writer = BufferedWriter(OutputStreamWriter(os, UTF8))
                        writer.write(getParametersPost(params))
                        writer.flush()
                        writer.close()
                    }
                }
            }

            responseCode = conn.responseCode
            responseMessage = conn.responseMessage
            // For 4xx and 5xx codes HttpURLConnection throws here, so those cases reach the
            // IOException branch, which logs the code already read.
            val inputStream = conn.inputStream
            if (responseCode == HttpURLConnection.HTTP_OK && inputStream != null) {
                val bufferedInputStream = BufferedInputStream(inputStream)
                val data = readStream(bufferedInputStream)
                // An object body becomes the map itself; an array body or plain text is wrapped
                // under "result", e.g. "ok" gives {"result":"ok"}.
                if (data.startsWith("{")) {
                    result = JSONUtil.jsonStringToMap(data)
                } else if (data.startsWith("[")) {
                    result = HashMap()
                    result["result"] = JSONUtil.jsonStringToMapArray(data)
                } else {
                    result = HashMap()
                    result["result"] = data
                }
                bufferedInputStream.close()

                IdLog.d(TAG,"URL: $url\nparameters: $params\nresult : $result")
            } else {
                IdLog.e(TAG,String.format(Locale.getDefault(), "HTTP ERROR(%d) %s", responseCode, responseMessage))
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            IdLog.e(TAG,String.format(Locale.getDefault(), "HTTP ERROR(%d) %s", responseCode, if (responseMessage != null) responseMessage else ""))
            IdLog.e(TAG,e.message, e)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (conn != null) {
                conn.disconnect()
                IdLog.d(TAG,"HttpURLConnection disconnect")
            }
        }
        return result
    }

    /**
     * Only checks for null, so any parsed response counts as success regardless of its content.
     */
    internal fun isOk(map: HashMap<Any, Any>?): Boolean {
        return map != null
    }

    /**
     * Delivers on the UI thread: a non-null map goes to success and null goes to fail; a null
     * listener makes this a no-op.
     */
    fun result(context: Context, result: HashMap<Any, Any>?, listener: OnServiceListener?) {
        UiThreadManager.runOnUiThread {
            if (result != null) {
                if (isOk(result)) {
                    if (listener != null) {
                        listener.success(result)
                    }
                } else {
                    val message = MapUtil.getString(result, "msg")
                    if (listener != null) {
                        listener.fail()
                    }
                }
            } else {
                if (listener != null) {
                    listener.fail()
                }
            }
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun getParameters(parameters: HashMap<String, String>?): String {
        var result = ""
        if (parameters == null) {
            return result
        }
        val sb = StringBuilder()
        for (key: String in parameters.keys) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            } else {
                sb.append("?")
            }
            sb.append(key)
            sb.append("=")
            sb.append(URLEncoder.encode(parameters[key], UTF8))
        }
        return sb.toString()
    }

    @Throws(Exception::class)
    private fun getParametersPost(parameters: HashMap<String, String>): String {
        val sb = StringBuilder()
        for (key: String in parameters.keys) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            sb.append(URLEncoder.encode(key, UTF8))
            sb.append("=")
            sb.append(URLEncoder.encode(parameters[key], UTF8))
        }
        return sb.toString()
    }

    //객체가 아닌 배열 값("key":[...])은 따옴표로 감싸 문자열로 만들어줌
    fun readStream(iStream: InputStream): String {
        // Works line by line and drops line breaks; each line is rescanned from `from` after every
        // rewrite.
        val data = StringBuilder()
        try {
            val bufferedReader = BufferedReader(InputStreamReader(iStream))

            var line: String? = bufferedReader.readLine()
            while (line != null) {
                var from = 0
                while (from < line!!.length) {
                    // Trace for {"a":[1,2]}: find is 3 and "]" is at 9, so targetData is ":[1,2]
                    // and the line becomes {"a":"[1,2]"}. Scanning then resumes at index 10 of the
                    // new line.
                    val find = line!!.indexOf("\":[", from)
                    val otherFind = line!!.indexOf("\":[{", from)
                    // Skips the rewrite when an array of objects appears anywhere later in the
                    // line, so object arrays stay real JSON.
                    if (find > -1 && otherFind == -1) {
                        from = line!!.indexOf("]", find)
                        // An array without a closing bracket on the same line ends the scan,
                        // leaving that line unchanged from this point on.
                        if (from == -1) break
                        val targetData = line!!.substring(find, from + 1)
                        // Length 4 is exactly ":[] so empty arrays are left as arrays. Backslashes
                        // and quotes are escaped, so the wrapped text stays a valid JSON string.
                        if (targetData.length > 4) {
                            line = line!!.substring(0, line!!.indexOf(targetData, 0) + 2) + "\"" + targetData.substring(2).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" + line!!.substring(from + 1)
                        }
                    }
                    from++
                }
                data.append(line)
                line = bufferedReader.readLine()
            }
        } catch (e: IOException) {
            // On a read error the text gathered so far is still returned.
            e.printStackTrace()
        }

        return data.toString()
    }
}
