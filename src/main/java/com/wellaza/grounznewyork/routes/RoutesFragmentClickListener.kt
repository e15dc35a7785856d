/*
 * Service callback that only logs, writing the returned data on success and a fixed error message
 * on failure under the routes fragment's tag.
 */
package com.wellaza.grounznewyork.routes

import com.wellaza.grounznewyork.util.ConnectionUtil
import com.ixlalix.IdLog
import java.util.HashMap

class RoutesFragmentClickListener() : ConnectionUtil.OnServiceListener {
    override fun success(resultData: HashMap<Any, Any>?) {
        IdLog.i(RoutesFragment.TAG, "NearbyPlaceService.add " + resultData!!)
    }

    override fun fail() {
        IdLog.e(RoutesFragment.TAG, "NearbyPlaceService.add fail")
    }
}
