/*
 * Shows a cancelable list dialog of weekday groups and passes the chosen group to a listener as a
 * short code. The listener is notified again each time the dialog is dismissed. The listener is
 * set only through the one-argument constructor or newInstance. An instance built with the empty
 * constructor has no listener, so both callbacks are skipped.
 */
package com.wellaza.grounznewyork.scheduled

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.wellaza.grounznewyork.R

class WeekSelectorDialog() : DialogFragment() {
    lateinit var onSelectListener: OnSelectListener

    constructor(onSelectListener: OnSelectListener) : this() {
        this.onSelectListener = onSelectListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle(R.string.select_weekday_title)
        builder.setCancelable(true)
        // The list position maps to a code in array order, so 0 gives "WKD" and 2 gives "SUN"; any
        // other index passes an empty string.
        builder.setItems(R.array.day_of_week) { dialog, position ->
            val day = when(position) {
                0 -> "WKD"
                1 -> "SAT"
                2 -> "SUN"
                else -> {""}
            }
            if (::onSelectListener.isInitialized) onSelectListener.itemSelect(day)
            dialog.dismiss() }
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs after a selection as well as after cancel, so picking a day calls itemSelect
        // first and then dismiss.
        if (::onSelectListener.isInitialized) onSelectListener.dismiss()
    }

    interface OnSelectListener {
        fun itemSelect(day: String)
        fun dismiss()
    }

    companion object {
        val TAG = WeekSelectorDialog::class.java.simpleName

        fun newInstance(onSelectListener: OnSelectListener) = WeekSelectorDialog(onSelectListener)
    }
}
