/*
 * Offers a bottom dialog for using a place as the route's from, via or to stop, with an optional
 * title passed through newInstance's arguments. Tapping an option calls the matching
 * OnRouteSettingDialogListener method, taken from the target fragment if one is set or else from
 * the activity, and then dismisses. A title equal to the select-this-station string switches to an
 * undimmed variant with a black40 button area.
 */
package com.wellaza.grounznewyork.routes

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.view.GrounzDialog

open class RouteSettingDialog : GrounzDialog(), View.OnClickListener {

    /**
     * Each method runs before the dialog dismisses itself.
     */
    interface OnRouteSettingDialogListener {
        fun onFrom()

        fun onTo()

        fun onVia()
    }

    override val layoutResource: Int
        get() = R.layout.dialog_my_location

    override fun initView(view: View) {
        if (arguments != null && arguments!!.containsKey("title")) {
            val title = view.findViewById<View>(R.id.TITLE) as TextView
            title.text = arguments!!.getString("title")
        }

        val from = view.findViewById<TextView>(R.id.set_as_from)
        val via = view.findViewById<TextView>(R.id.set_as_via)
        val to = view.findViewById<TextView>(R.id.set_as_to)

        // Display with bold
        from.setText(setBold(getString(R.string.set_as_from)), TextView.BufferType.SPANNABLE)
        via.setText(setBold(getString(R.string.set_as_via)), TextView.BufferType.SPANNABLE)
        to.setText(setBold(getString(R.string.set_as_to)), TextView.BufferType.SPANNABLE)

        from.setOnClickListener(this)
        via.setOnClickListener(this)
        to.setOnClickListener(this)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)

        // Same title check as in onActivityCreated, where this variant also removes the dim.
        if (arguments != null && arguments!!.containsKey("title")) {
            if (arguments!!.getString("title") == getString(R.string.select_this_station)) {
                val parent = (view.findViewById<View>(R.id.cancel).parent as View)
                parent.setBackgroundResource(R.color.black40)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestWindowFeature must come before any content is set, so it directly follows super.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (dialog != null) {
            val window = dialog!!.window

            if (window != null) {
                // Bottom gravity, full width and a transparent window background leave only the
                // layout's own backgrounds visible while SlideBottomAnimation moves it.
                window.setGravity(Gravity.BOTTOM)
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.setWindowAnimations(R.style.SlideBottomAnimation)
                if (arguments != null && arguments!!.containsKey("title")) {
                    if (arguments!!.getString("title") == getString(R.string.select_this_station)) {
                        window.setDimAmount(0f)
                    }
                }
            }
        }

    }

    override fun onClick(v: View) {

        // A set target fragment takes priority over the activity; either must implement the
        // interface or the cast throws, while a null activity leaves listener null.
        val listener: OnRouteSettingDialogListener?
        if (targetFragment != null) {
            listener = targetFragment as OnRouteSettingDialogListener
        } else {
            listener = activity as OnRouteSettingDialogListener?
        }


        when (v.id) {
            R.id.cancel -> dismiss()

            // With no listener an option tap does nothing and the dialog stays open; only cancel
            // dismisses unconditionally.
            R.id.set_as_from -> if (listener != null) {
                listener.onFrom()
                dismiss()
            }

            R.id.set_as_via -> if (listener != null) {
                listener.onVia()
                dismiss()
            }
            R.id.set_as_to -> if (listener != null) {
                listener.onTo()
                dismiss()
            }
        }
    }

    private fun setBold(s: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(s)
        // Bolds the last word: for "Set as from", i is 7 and "from" is bold; with no space, i is 0
        // and the whole text is bold.
        val i = s.lastIndexOf(" ") + 1
        builder.setSpan(StyleSpan(Typeface.BOLD), i, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the one after an option's callback, so in the route
        // map-selection state any close clears the pins and the top bar.
        if (activity is MainActivity) {
            if ((activity as MainActivity).isSelectMapForRoutesMenu) {
                (activity as MainActivity).touchImage.removeAllPins()
                (activity as MainActivity).ClickToTopBarCloseButton(null)
            }
        }
    }

    companion object {

        val TAG = "RouteSettingDialog"

        /**
         * The title travels in the arguments bundle so initView and onActivityCreated still see it
         * if the fragment is recreated.
         */
        fun newInstance(title: String): RouteSettingDialog {
            val args = Bundle()
            args.putString("title", title)

            val dialog = RouteSettingDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
