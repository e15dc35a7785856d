/*
 * Callbacks the settings list uses to hand each row's action to its host.
 */
package com.wellaza.grounznewyork.dashboard.setting

interface OnSettingListItemClickListener {
    fun changeUnit()
    fun adRemover()
    fun restore()
    fun rating()
    fun license()
}
