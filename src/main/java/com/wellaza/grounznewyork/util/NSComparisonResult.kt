/*
 * Integer constants for the three outcomes of an ordering comparison.
 */
package com.wellaza.grounznewyork.util

object NSComparisonResult {
    const val NSOrderedAscending = -1
    const val NSOrderedSame = 0
    const val NSOrderedDescending = 1
}
