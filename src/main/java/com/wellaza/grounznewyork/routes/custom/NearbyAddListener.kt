/*
 * Logs the outcome of a nearby-place add request under CustomPlaceActivity's tag: the result map
 * on success, an error line on failure.
 */
package com.wellaza.grounznewyork.routes.custom

import com.wellaza.grounznewyork.util.ConnectionUtil
import com.ixlalix.IdLog

internal class NearbyAddListener : ConnectionUtil.OnServiceListener {
    override fun success(resultData: HashMap<Any, Any>?) {
        IdLog.i(
            CustomPlaceActivity.Companion.TAG,
            "NearbyPlaceService.add ${resultData!!}"
        )
    }

    override fun fail() {
        IdLog.e(CustomPlaceActivity.Companion.TAG, "NearbyPlaceService.add fail")
    }
}
