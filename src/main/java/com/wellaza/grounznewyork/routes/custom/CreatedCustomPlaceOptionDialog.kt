/*
 * Follow-up dialog shown after a custom place is saved, built on RouteSettingDialog with an added
 * exit button. Every click first runs the base class handling. The set-as-from/to/via and cancel
 * buttons then dismiss the CreateCustomPlaceDialog found under its TAG and tell the host
 * CustomPlaceActivity, and exit presses the activity's close button.
 */
package com.wellaza.grounznewyork.routes.custom

import android.view.View
import androidx.fragment.app.DialogFragment
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RouteSettingDialog

class CreatedCustomPlaceOptionDialog : RouteSettingDialog() {

    override val layoutResource: Int get() {
        return R.layout.dialog_created_custom_place_popup_option;
    }


    override fun initView(view: View) {
        super.initView(view)

        // Only exit is wired here, and it goes through the same onClick.
        view.findViewById<View>(R.id.exit).setOnClickListener(this)
    }


    override fun onClick(v: View) {
        // Base handling runs first for every id, so the extra steps below come after it.
        super.onClick(v)

        when (v.id) {
            R.id.set_as_from, R.id.set_as_to, R.id.set_as_via -> {
                if (activity == null) {
                    return
                }

                if (fragmentManager == null) {
                    return
                }

                // Both branches do the same thing; if no create dialog is found under the tag,
                // nothing more happens and the activity is not told.
                if (fragmentManager!!.findFragmentByTag(CreateCustomPlaceDialog.Companion.TAG) != null) {
                    (fragmentManager!!.findFragmentByTag(CreateCustomPlaceDialog.Companion.TAG) as CreateCustomPlaceDialog)
                        .dismiss()

                    (requireActivity() as CustomPlaceActivity).dismissDialog()
                }
            }
            R.id.cancel -> {
                if (activity == null) {
                    return
                }

                if (fragmentManager == null) {
                    return
                }

                if (fragmentManager!!.findFragmentByTag(CreateCustomPlaceDialog.Companion.TAG) != null) {
                    (fragmentManager!!.findFragmentByTag(CreateCustomPlaceDialog.Companion.TAG) as CreateCustomPlaceDialog)
                        .dismiss()

                    (requireActivity() as CustomPlaceActivity).dismissDialog()
                }
            }
            // 장소 선택창 닫음
            R.id.exit -> if (activity != null) {
                (requireActivity() as CustomPlaceActivity).closeBtn.performClick()
            }
            else -> {}
        }
    }


    companion object {
        val TAG = "CreatedCustomPlaceOptionDialog"

        fun newInstance(): DialogFragment {
            return CreatedCustomPlaceOptionDialog()
        }
    }
}
