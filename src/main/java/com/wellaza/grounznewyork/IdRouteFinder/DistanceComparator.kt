/*
 * Orders maps by their Int "distance" entry, ascending; a missing entry counts as 0.
 */
package com.wellaza.grounznewyork.IdRouteFinder

import kotlin.comparisons.compareValues

// 距离的比较
class DistanceComparator<T>: Comparator<T> {
    @SuppressWarnings("unchecked")
    override fun compare(o1: T, o2: T): Int {
        return compareValues(((o1 as HashMap<*,*>)["distance"] as Int?) ?: 0, ((o2 as HashMap<*,*>)["distance"] as Int?) ?: 0)
    }
}
