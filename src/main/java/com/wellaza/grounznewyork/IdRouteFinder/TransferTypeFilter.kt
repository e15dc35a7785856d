/*
 * Predicate that accepts a map only when its "type" entry is "transfer".
 */
package com.wellaza.grounznewyork.IdRouteFinder

// 转乘方案
internal object TransferTypeFilter : (HashMap<Any, Any>) -> Boolean {
    override fun invoke(it: HashMap<Any, Any>): Boolean {
        return it["type"] as String == "transfer"
    }
}
