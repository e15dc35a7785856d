/*
 * Shows a station options popup built with a title argument and routes its two choices, opening
 * the station page or showing it on the map, to an OnStationDetailListener. The listener is the
 * target fragment when that fragment implements the interface, and otherwise the host activity. If
 * neither implements it, the choice is dropped. Either way the dialog closes after a choice.
 */
package com.wellaza.grounznewyork.routes.custom

import android.os.Bundle
import android.view.View

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RouteSettingDialog

class StationPopupOptionDialog : RouteSettingDialog() {

    companion object
    {
        val TAG: String = StationPopupOptionDialog::class.java.simpleName
        // Storing the title in the arguments Bundle rather than a field keeps it when the system
        // recreates the fragment.
        fun newInstance(title : String) : StationPopupOptionDialog
        {
            val dialog = StationPopupOptionDialog()
            val args = Bundle()
            args.putString("title",title)
            dialog.arguments = args
            return dialog
        }
    }

    override val layoutResource: Int get() {
        return R.layout.dialog_station_popup_option
    }

    override fun initView(view: View) {
        super.initView(view)
        view.findViewById<View>(R.id.go_to_station_page).setOnClickListener(this)
        view.findViewById<View>(R.id.show_on_map).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Unlike the other popup dialogs, the parent's click handling runs first for every view,
        // including the two handled below.
        super.onClick(view)

        when(view.id)
        {
            R.id.go_to_station_page ->
            {
                if(targetFragment is OnStationDetailListener)
                {
                    val listener:OnStationDetailListener = targetFragment as OnStationDetailListener
                    listener.ViewStationDetail()
                }
                else if(activity is OnStationDetailListener)
                {
                    val listener:OnStationDetailListener = activity as OnStationDetailListener
                    listener.ViewStationDetail()
                }
                dismiss()
            }
            R.id.show_on_map ->
            {
                if(targetFragment is OnStationDetailListener)
                {
                    val listener:OnStationDetailListener = targetFragment as OnStationDetailListener
                    listener.ShowOnMap()
                }
                else if(activity is OnStationDetailListener)
                {
                    val listener:OnStationDetailListener = activity as OnStationDetailListener
                    listener.ShowOnMap()
                }
                dismiss()
            }
        }
    }
}
