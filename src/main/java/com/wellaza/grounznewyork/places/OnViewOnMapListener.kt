/*
 * Declares the callback for showing the chosen place on a map.
 */
package com.wellaza.grounznewyork.places

import com.wellaza.grounznewyork.routes.RouteSettingDialog

interface OnViewOnMapListener : RouteSettingDialog.OnRouteSettingDialogListener {
    fun ViewOnMap()
}
