/*
 * Callbacks for opening a station's detail page or showing it on the map.
 */
package com.wellaza.grounznewyork.routes.custom

import com.wellaza.grounznewyork.routes.RouteSettingDialog

interface OnStationDetailListener : RouteSettingDialog.OnRouteSettingDialogListener
{
    fun ViewStationDetail()
    fun ShowOnMap()
}
