package com.wellaza.grounznewyork.util

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Folds rows open and closed at the tapped row: added rows slide from its top to their place, and
 * removed rows slide back to it before they go. The adapters set that top with setOriginalY just
 * before they change the list.
 */
class FoldingItemAnimator : DefaultItemAnimator() {

    companion object {
        private var originalY = 0

        fun setOriginalY(y: Int) {
            originalY = y
        }
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView
        // A move from originalY to the row's laid-out top; the base class animates it back to 0.
        return animateMove(holder, view.left, originalY, view.left, view.top)
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView
        val top = view.top
        // The row is laid out at originalY and moved there from where it was shown.
        view.layout(view.left, originalY, view.right, originalY + view.height)
        return animateMove(holder, view.left, top, view.left, originalY)
    }
}
