/*
 * Shows a popup with edit and delete options for a custom place and forwards each choice to the
 * hosting CustomPlaceActivity. initView wires both buttons to this dialog's onClick, which checks
 * that the host is that activity before calling it. Any other click goes to the parent dialog's
 * handling.
 */
package com.wellaza.grounznewyork.routes.custom

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RouteSettingDialog

class CustomPlacePopupOptionDialog : RouteSettingDialog() {

    companion object
    {
        val TAG = CustomPlacePopupOptionDialog::class.java.simpleName
        fun newInstance() : CustomPlacePopupOptionDialog
        {
            val dialog = CustomPlacePopupOptionDialog()
            return dialog
        }
    }

    override val layoutResource: Int get() {
        return R.layout.dialog_custom_place_popup_option
    }

    override fun initView(view: View) {
        super.initView(view)
        view.findViewById<View>(R.id.edit).setOnClickListener(this)
        view.findViewById<View>(R.id.delete).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when(view.id)
        {
            R.id.edit ->
            {
                if(activity!=null && activity is CustomPlaceActivity)
                {
                    val mapActivity = activity as CustomPlaceActivity
                    mapActivity.editMyPlace()
                }
                // Edit closes the dialog here, whether or not the host activity handled the
                // request.
                dismiss()
            }
            R.id.delete ->
            {
                if(activity!=null && activity is CustomPlaceActivity)
                {
                    val mapActivity = activity as CustomPlaceActivity
                    // Delete hands this dialog to the activity and, unlike edit, does not dismiss
                    // it here.
                    mapActivity.deleteMyPlace(this)
                }
            }
            else -> super.onClick(view)
        }

    }
}
