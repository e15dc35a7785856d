/*
 * Null-tolerant helpers for ArrayList contents. Reading or removing the first or last element
 * returns null or does nothing when the list is null or empty. removeObjectsInArray drops every
 * map whose value under a key equals a given string. StringArrayToString joins strings into
 * quoted, comma-separated text.
 */
package com.wellaza.grounznewyork.util

object ArrayListUtil {
    fun <T> getLastObject(arrayList: ArrayList<T>?): T? {
        return if (arrayList != null && arrayList.isNotEmpty()) {
            arrayList[arrayList.size - 1]
        } else null
    }

    fun <T> getFirstObject(arrayList: ArrayList<T>?): T? {
        return if (arrayList != null && arrayList.isNotEmpty()) {
            arrayList[0]
        } else null
    }

    fun removeObjectsInArray(arrayList: ArrayList<out Map<*, *>>, key: String, remove: String) {
        // Walk backwards so a removal does not shift entries that are still to be checked
        var index = arrayList.size - 1
        while (index >= 0) {
            // A map that lacks the key, or holds a non-String value under it, makes this cast
            // throw instead of being skipped.
            if (arrayList[index][key] as String == remove) {
                arrayList.removeAt(index)
            }
            index--
        }
    }

    fun removeLastObject(arrayList: ArrayList<HashMap<Any, Any>>?) {
        if (arrayList == null || arrayList.isEmpty()) {
            return
        }
        arrayList.removeAt(arrayList.size - 1)
    }

    fun removeFirstObject(arrayList: ArrayList<HashMap<Any, Any>>?) {
        if (arrayList == null || arrayList.isEmpty()) {
            return
        }
        arrayList.removeAt(0)
    }

    /**
     * For example, ["a", "b"] gives 'a','b'. An empty list gives an empty string, because len is
     * -1 and the loop never runs.
     */
    fun StringArrayToString(list: ArrayList<String>): String {
        val sb = StringBuffer()
        var index: Int
        var i = 0
        val len = list.size - 1
        while (i <= len) {
            index = i++
            sb.append('\'')
            sb.append(list[index])
            sb.append('\'')
            // The comma is only added between entries, never after the last one.
            if (index < len) sb.append(',')
        }
        return sb.toString()
    }

}
