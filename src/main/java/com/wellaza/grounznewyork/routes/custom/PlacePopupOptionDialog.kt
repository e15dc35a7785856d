/*
 * Shows a popup with a single delete option for a place and forwards that choice to the hosting
 * CustomPlaceActivity. Any other click falls through to the parent dialog's handling.
 */
package com.wellaza.grounznewyork.routes.custom

import android.view.View

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RouteSettingDialog

class PlacePopupOptionDialog : RouteSettingDialog() {

    companion object
    {
        val TAG = PlacePopupOptionDialog::class.java.simpleName
        fun newInstance() : PlacePopupOptionDialog
        {
            val dialog = PlacePopupOptionDialog()
            return dialog
        }
    }

    override val layoutResource: Int get() {
        return R.layout.dialog_place_popup_option
    }

    override fun initView(view: View) {
        super.initView(view)
        view.findViewById<View>(R.id.delete).setOnClickListener(this)
    }

    override fun onClick(view: View) {

        when(view.id)
        {
            R.id.delete ->
            {
                // An is-check is false for a null activity, so no separate null test is needed,
                // and any other host skips the call.
                if(activity is CustomPlaceActivity)
                {
                    val mapActivity = activity as CustomPlaceActivity
                    mapActivity.deletePlace(this)
                }
                dismiss()
            }
            else -> super.onClick(view)
        }

    }
}
