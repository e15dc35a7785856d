/*
 * Shows a time picker dialog that opens at a time parsed from the "time" argument and passes the
 * chosen hour and minute to its target fragment. newInstance stores the string in the arguments,
 * onCreateDialog parses it into hour and min before it builds the TimePickerDialog, and onTimeSet
 * hands the result on. Without a "time" string, the dialog opens at 0:00.
 */
package com.wellaza.grounznewyork.routes.detail

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import com.ixlalix.IdLog
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

class TimePickerFragment: DialogFragment(), TimePickerDialog.OnTimeSetListener {

    private var hour:Int = 0
    private var min:Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setDimAmount(0.8f)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val timeStr = arguments!!.getString("time")
        timeStr?.let{
            val split = it.split(" ")
            // The clock token is the first word unless that word has no colon: "9:05 PM" gives
            // offset 0, while "PM 9:05" gives offset 1. The AM/PM word sits at the other index,
            // abs(offset - 1).
            val offset = if(!split[0].contains(":")) 1 else 0
            hour = split[offset].substring(0, split[offset].indexOf(":")).toInt()
            min = split[offset].substring(split[offset].indexOf(":") + 1, split[offset].length).toInt()
            val amPm = Calendar.getInstance().getDisplayNames(Calendar.AM_PM,
                Calendar.ALL_STYLES,
                Locale.getDefault())
            IdLog.d(TAG, "pm string: $amPm")
            // Converts the 12-hour value with the locale's AM/PM names: "9:05 PM" becomes 21:05,
            // "12:30 AM" becomes 0:30, and a word that matches neither name leaves hour as parsed.
            if(amPm[split[abs(offset-1)]] == Calendar.PM && hour != 12) hour += 12
            else if(amPm[split[abs(offset-1)]] == Calendar.AM && hour == 12) hour = 0
        }
        return TimePickerDialog(activity, this, hour, min, DateFormat.is24HourFormat(activity)).apply {
            this.setTitle("Select time")
        }
    }

    //Method of the OnTimeSetListener
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The target fragment is cast to SelectTimeDialog without a check, so it must be one.
        targetFragment?.let{ (it as SelectTimeDialog).setTime(hourOfDay, minute) }
    }

    companion object {
        const val TAG = "TimePickerFragment"
        fun getTAG() = TAG
        fun newInstance(time: String):TimePickerFragment{
            val args = Bundle().apply { putString("time", time) }
            return TimePickerFragment().apply { arguments = args }
        }
    }
}
