/*
 * Shows a date picker dialog that opens on a date taken from an epoch-seconds argument and lets
 * the user pick from the current system time up to one month later less a day. newInstance stores
 * the seconds value, onCreateDialog scales it to milliseconds and sets the bounds, and onDateSet
 * passes the year, zero-based month and day to the target fragment as a SelectTimeDialog.
 */
package com.wellaza.grounznewyork.routes.detail

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.wellaza.grounznewyork.util.DateUtil
import java.util.Calendar

class DatePickerFragment : DialogFragment(), OnDateSetListener {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setDimAmount(0.8f)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = DateUtil.getSystemCalendar()
        // Cloned so the opening date can change without moving c, which later sets both bounds.
        val initial = c.clone() as Calendar
        // The stored value is in seconds, so it is multiplied by 1000; without the key the picker
        // opens on the current date.
        arguments?.let { if (it.containsKey("timeMilli")) initial.timeInMillis = it.getLong("timeMilli") * 1000 }
        val year = initial[Calendar.YEAR]
        val month = initial[Calendar.MONTH]
        val day = initial[Calendar.DAY_OF_MONTH]

        // Create a new instance of DatePickerDialog and return it
        val dialog = DatePickerDialog(context!!, this, year, month, day)
        // Selectable range: from today up to the day before the same date next month
        dialog.datePicker.minDate = c.timeInMillis
        // For example, 15 March becomes 15 April and then 14 April.
        c[Calendar.MONTH] = c[Calendar.MONTH] + 1
        c[Calendar.DAY_OF_MONTH] = c[Calendar.DAY_OF_MONTH] - 1
        dialog.datePicker.maxDate = c.timeInMillis
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // With no target fragment the choice is dropped; a target of any other type throws a
        // ClassCastException.
        if (targetFragment != null) (targetFragment as SelectTimeDialog).setDate(year, month, dayOfMonth)
    }

    companion object {
        val TAG = "DatePickerFragment"
        fun newInstance(epochSeconds: Long): DatePickerFragment {
            val bundle = Bundle()
            // The value is kept as seconds under the "timeMilli" key.
            bundle.putLong("timeMilli", epochSeconds)
            val datePickerFragment = DatePickerFragment()
            datePickerFragment.arguments = bundle
            return datePickerFragment
        }
    }
}
