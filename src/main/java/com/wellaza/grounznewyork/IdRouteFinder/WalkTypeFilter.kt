/*
 * Predicate that accepts a map only when its "type" entry is "walk".
 */
package com.wellaza.grounznewyork.IdRouteFinder

// 步行方案
internal object WalkTypeFilter : (HashMap<Any, Any>) -> Boolean {
    override fun invoke(it: HashMap<Any, Any>): Boolean {
        return it["type"] as String == "walk"
    }
}
