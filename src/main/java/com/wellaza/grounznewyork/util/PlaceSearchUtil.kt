package com.wellaza.grounznewyork.util

import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager

import java.net.URLEncoder
import java.util.Locale

object PlaceSearchUtil {
    val TAG = PlaceSearchUtil::class.java.simpleName

    fun search(searchWord: String, listener: ConnectionUtil.ReturnResultListListener)
    = ThreadPoolManager.run {
        // The search word is URL-encoded as UTF-8, so spaces become "+". " in NewYork" is
        // always appended, and results are asked for in English.
        val url = "https://maps.googleapis.com/maps/api/place/textsearch/json?query=${URLEncoder.encode(searchWord, "UTF-8")}+in+NewYork&language=en&key=YOUR_API_KEY"
        val result = ConnectionUtil.requestDataJson(url)

        // A null response or any status other than "OK", including a status meaning no results,
        // ends in fail().
        if(result!=null && MapUtil.getString(result, "status") == "OK") {
            val resultList = MapUtil.getArrayList(result, "results")
            IdLog.d(TAG, "results size: ${resultList.size}")
            // Flattens each result so callers can read type, lang, address, lat and lon straight
            // through MapUtil getters.
            resultList.forEach {
                it["type"] = "place"
                // This is the device language code, which can differ from the language=en used in
                // the request.
                it["lang"] = Locale.getDefault().language
                (it as HashMap<Any, Any?>)["address"] = it["formatted_address"]
                // lat and lng must arrive as Double; they are read from the nested
                // geometry.location map.
                it["lat"] = (((it["geometry"] as HashMap<Any, Any>)["location"] as HashMap<Any, Any>)["lat"]!!) as Double
                it["lon"] = (((it["geometry"] as HashMap<Any, Any>)["location"] as HashMap<Any, Any>)["lng"]!!) as Double
            }

            // Both outcomes are delivered through UiThreadManager.runOnUiThread, never directly
            // from the pool task.
            UiThreadManager.runOnUiThread {
                listener.result(resultList)
            }
        }
        else {
            UiThreadManager.runOnUiThread {
                listener.fail()
            }
        }

    }
}
