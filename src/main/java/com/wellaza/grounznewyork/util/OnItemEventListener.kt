/*
 * Callbacks for deleting items, deleting all, refreshing, clicking, distance text and addVia, with
 * items passed as HashMaps.
 */
package com.wellaza.grounznewyork.util

interface OnItemEventListener {
    fun delete(item: HashMap<Any, Any>, position: Int)
    fun deleteAll()
    fun refresh()
    fun distance(item: HashMap<Any, Any>): String
    fun click(item: HashMap<Any, Any>, position: Int)
    fun addVia(): Boolean
}
