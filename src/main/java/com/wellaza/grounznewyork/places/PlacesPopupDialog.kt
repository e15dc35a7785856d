/*
 * Shows the places popup, a route-settings dialog with its own layout plus a "view on map" button.
 * A click on that button first goes through the parent's click handling. It is then passed to the
 * target fragment if that fragment implements OnViewOnMapListener, or else to a hosting
 * SearchActivity, and the dialog then dismisses itself. The one-argument factory puts the title
 * into the arguments under "title".
 */
package com.wellaza.grounznewyork.places

import android.os.Bundle
import android.view.View

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RouteSettingDialog
import com.wellaza.grounznewyork.search.SearchActivity

class PlacesPopupDialog : RouteSettingDialog() {
    companion object {
        private val TAG = javaClass.simpleName

        fun getTAG(): String {
            return TAG
        }

        fun newInstance(): PlacesPopupDialog {
            return PlacesPopupDialog()
        }

        fun newInstance(title: String): PlacesPopupDialog {
            val args = Bundle()
            args.putString("title", title)
            val dialog = PlacesPopupDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override val layoutResource: Int get() {
        return R.layout.dialog_places_popup
    }

    override fun initView(view: View) {
        super.initView(view)
        view.findViewById<View>(R.id.view_on_map_button).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val i = v.id
        if (i == R.id.view_on_map_button) {
            // The target fragment wins over the activity. If neither matches, the dialog still
            // closes without showing the map.
            if (targetFragment is OnViewOnMapListener) {
                (targetFragment as OnViewOnMapListener).ViewOnMap()
            } else if (activity is SearchActivity) {
                (activity as SearchActivity).ViewOnMap()
            }
            dismiss()
        }
    }
}
