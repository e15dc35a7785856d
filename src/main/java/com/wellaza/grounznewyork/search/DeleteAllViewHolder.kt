/*
 * Builds the footer row holder for the search list, giving its button an SVG icon from the
 * delete_all resource.
 */
package com.wellaza.grounznewyork.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder

class DeleteAllViewHolder(view : View) : AbstractDraggableItemViewHolder(view) {
    var deleteButton: FadeOutButton = view.findViewById(R.id.DeleteLists)

    init {
        // Both styles share one color and differ only in the float, 0.3 here versus 0.7 for the
        // clicked one.
        val fillS = SVGStyle("#ffffff",0.3f)
        val fillSClicked = SVGStyle("#ffffff",0.7f)
        val size = itemView.resources.getDimensionPixelSize(R.dimen.delete_list_size)
        deleteButton.setCompoundDrawableTop(SVGUtil.setSelectorForClick(itemView.context,R.raw.delete_all,fillS,fillSClicked,size),size,size,0)
    }

    companion object{
        fun newInstance(parent: ViewGroup):DeleteAllViewHolder{
            // attachToRoot is false because the RecyclerView attaches the view itself; the parent
            // only resolves layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_search_footer,parent,false)
            return DeleteAllViewHolder(view)
        }
    }
}
