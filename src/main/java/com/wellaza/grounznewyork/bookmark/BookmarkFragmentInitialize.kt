/*
 * Callable object whose invocation does nothing and returns Unit.
 */
package com.wellaza.grounznewyork.bookmark

// 书签的初始化
internal object BookmarkFragmentInitialize : () -> Unit {
    override fun invoke() {
    }
}
