/*
 * Shows a bottom-anchored dialog for choosing a trip time, either as a fixed offset from a
 * starting moment or through separate date and time pickers, and passes the result to the fragment
 * that launched it. newInstance packs a display string, epoch seconds and a departure flag into
 * the arguments. onCreate turns those seconds into the calendar c, and initView builds the buttons
 * and labels from that state. setDate and setTime edit c and the labels, and onClick sends c to a
 * GoogleDirectionResultFragment as epoch seconds or to a RouteDetailFragment as a Date, then
 * dismisses.
 */
package com.wellaza.grounznewyork.routes.detail

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.DateUtil
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzDialog
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.ixlalix.IdLog
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SelectTimeDialog : GrounzDialog(), View.OnClickListener {

    /**
     * Holds the selected moment; setDate and setTime overwrite its fields, the offset buttons add
     * to it in place, and every reporting branch reads it.
     */
    private var c: Calendar? = null
    /**
     * Decides whether the Now button is shown, and is forwarded unchanged with every result so the
     * receiver knows which kind of time it got.
     */
    private var is_departure_time: Boolean = false
    private var selectDate : TextView? = null
    private var selectTime : TextView? = null

    override val layoutResource: Int
        get() = R.layout.dialog_select_time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // c keeps this calendar unless the arguments carry "timeMilli", so without that key the
        // dialog starts from whatever DateUtil returns.
        c = DateUtil.getSystemCalendar()
        if(arguments != null) {
            if (arguments!!.containsKey("timeMilli")) {
                IdLog.d(TAG, "timeMilli: " + arguments!!.getLong("timeMilli"))
                // The argument is in seconds, so it is scaled to milliseconds; for example 90
                // becomes 90000 ms.
                c!!.time = Date(arguments!!.getLong("timeMilli") * 1000)
            }
            // getBoolean yields false when the key is absent, so a missing flag is treated as not
            // a departure time.
            is_departure_time = arguments!!.getBoolean("is_departure_time")
        }
    }

    override fun initView(view: View) {
        val cancel = view.findViewById<FadeOutImageButton>(R.id.close_button)
        cancel.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.top_close_icon, GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(), getDimen(R.dimen.top_close_icon)))
        cancel.setOnClickListener(this)

        val done = view.findViewById<FadeOutImageButton>(R.id.done_button)
        done.setImageDrawable(SVGUtil.setSelectorForClick(requireContext(), R.raw.setting_ordering_done, GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(), getDimen(R.dimen.top_close_icon)))
        done.setOnClickListener(this)

        val buttonList = Arrays.asList(
                view.findViewById<Button>(R.id.now_button),
                view.findViewById<Button>(R.id.min_5_button),
                view.findViewById<Button>(R.id.min_10_button),
                view.findViewById<Button>(R.id.min_20_button),
                view.findViewById<Button>(R.id.min_30_button),
                view.findViewById<Button>(R.id.min_40_button),
                view.findViewById<Button>(R.id.min_50_button),
                view.findViewById<Button>(R.id.hour_1_button)
        )

        for (button in buttonList) {
            button.setOnClickListener(this)

            // Only labels containing a line break get two sizes. For "10\nmin" the newline is at
            // index 2, so characters 0..2 use the digit size and 2..6, including the newline, use
            // the time size.
            if (button.text.toString().contains("\n")) {
                val firstLineEndIndex = button.text.toString().indexOf("\n")
                val span = SpannableStringBuilder(button.text.toString())
                // The span's second argument is false, so the size from getDimen is applied as
                // pixels rather than dip.
                span.setSpan(AbsoluteSizeSpan(getDimen(R.dimen.add_adjust_time_button_digit_size), false), 0, firstLineEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(AbsoluteSizeSpan(getDimen(R.dimen.add_adjust_time_button_time_size), false), firstLineEndIndex, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                button.setText(span, TextView.BufferType.SPANNABLE)
                // A multiplier of 0.8 pulls the two label lines closer together.
                button.setLineSpacing(0f, 0.8f)
            }
        }

        // The Now choice is offered only when picking a departure time.
        if(is_departure_time) {
            buttonList[0].visibility = View.VISIBLE
        }else{
            buttonList[0].visibility = View.GONE
        }

        // 일 설정
        selectDate = view.findViewById(R.id.date_select)
        // Locale.US keeps the day and month names in English, giving text such as "Tue, Mar 5".
        selectDate!!.text = String.format("%s, %s %s", c!!.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US), c!!.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), c!!.get(Calendar.DAY_OF_MONTH))
        selectDate!!.setOnClickListener(this)

        // 시간 설정
        selectTime = view.findViewById(R.id.time_select)
        // The time label shows the preformatted argument rather than a value read from c; it only
        // changes when setTime runs.
        selectTime!!.text = arguments!!.getString("time")
        selectTime!!.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog's window may be null, so all window styling is skipped in that case.
        val window = dialog?.window

        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            // A dim amount of 0.8 darkens the screen behind the dialog strongly.
            window.setDimAmount(0.8f)
            // 윈도우 크기 설정.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setWindowAnimations(R.style.SlideBottomAnimation)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.now_button -> {
                // Now ignores c: it sends the NOW_TIME sentinel to a GoogleDirectionResultFragment
                // and a null Date to a RouteDetailFragment. Any other target receives nothing, but
                // the dialog still closes.
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment)
                            .changeTime(NOW_TIME.toLong(), is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(null, is_departure_time)
                }
                dismiss()
            }
            R.id.min_5_button -> {
                // Offsets are added to c as it stands, so they count from any date or time already
                // set through setDate or setTime. For example, 14:50 plus 20 minutes becomes
                // 15:10, with Calendar carrying into the hour.
                c!!.add(Calendar.MINUTE, 5)
                // Every reporting branch follows this dispatch: seconds, from timeInMillis / 1000,
                // for GoogleDirectionResultFragment, and a millisecond Date for
                // RouteDetailFragment.
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.min_10_button -> {
                c!!.add(Calendar.MINUTE, 10)
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.min_20_button -> {
                c!!.add(Calendar.MINUTE, 20)
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.min_30_button -> {
                c!!.add(Calendar.MINUTE, 30)
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.min_40_button ->{
                c!!.add(Calendar.MINUTE, 40)
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.min_50_button -> {
                c!!.add(Calendar.MINUTE, 50)
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.hour_1_button -> {
                // Adding 1 to Calendar.HOUR moves the time forward by one hour, the same as adding
                // 60 minutes.
                c!!.add(Calendar.HOUR, 1)
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
            R.id.date_select -> {
                    // The date picker is seeded from the original "timeMilli" argument, still in
                    // seconds, and not from c, so it reopens on the first date even after setDate
                    // has run.
                    val newFragment = DatePickerFragment.newInstance(arguments!!.getLong("timeMilli"))
                    // Making this dialog the picker's target fragment gives the picker a reference
                    // back to it.
                    newFragment.setTargetFragment(this, 0)
                    newFragment.show(fragmentManager!!, DatePickerFragment.TAG)
            }
            R.id.time_select -> {
                // The time picker is likewise seeded from the original "time" string, and the !!
                // throws if that argument is missing.
                val newFragment = TimePickerFragment.newInstance(arguments!!.getString("time")!!)
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager!!, TimePickerFragment.TAG)
            }
            R.id.close_button -> dismiss()
            // Done reports c without adding any offset, so the result reflects only the date and
            // time changes.
            R.id.done_button -> {
                if (targetFragment is GoogleDirectionResultFragment) {
                    (targetFragment as GoogleDirectionResultFragment).changeTime(c!!.timeInMillis / 1000, is_departure_time)
                }else if(targetFragment is RouteDetailFragment){
                    (targetFragment as RouteDetailFragment).CalculateRoute(Date(c!!.timeInMillis), is_departure_time)
                }
                dismiss()
            }
        }
    }

    /**
     * Replaces only the hour and minute of c, leaving the date alone, and shows the time on a
     * 12-hour clock. Hour 13 with minute 5 shows "1:05 PM", hour 0 shows "12:05 AM", and hour 12
     * stays 12 with PM.
     */
    fun setTime(hourOfDay: Int, minute: Int){
        c!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        c!!.set(Calendar.MINUTE, minute)

        // The AM or PM marker is read from c after the hour is set, so it matches the 24-hour
        // hourOfDay given.
        var amPm: String = this.c!!.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US)
        // 12-hour clock: midnight hour shows as 12
        selectTime!!.text = String.format(Locale.US, "%d:%02d %s", if (hourOfDay > 12) hourOfDay - 12 else if (hourOfDay == 0) 12 else hourOfDay, minute, amPm.uppercase(Locale.US))
    }

    fun setDate(year: Int, month: Int, dayOfMonth: Int){
        // Calendar months are zero-based, so month must already be 0 for January; the hour and
        // minute fields of c are kept.
        c!!.set(year, month, dayOfMonth)

        selectDate!!.text = String.format("%s, %s %s", c!!.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US), c!!.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), c!!.get(Calendar.DAY_OF_MONTH))
    }

    companion object {
        val TAG = "SelectTimeDialog"
        /**
         * Sentinel sent to GoogleDirectionResultFragment in place of a time when Now is chosen.
         */
        val NOW_TIME = -1

        /**
         * The time is the display string for the time label; epochSeconds goes under "timeMilli".
         */
        fun newInstance(time: String, epochSeconds: Long, is_departure_time: Boolean): SelectTimeDialog {
            // These keys must match the names read in onCreate, initView and onClick.
            val bundle = Bundle()
            bundle.putString("time", time)
            bundle.putLong("timeMilli", epochSeconds)
            bundle.putBoolean("is_departure_time", is_departure_time)

            val dialog = SelectTimeDialog()
            dialog.arguments = bundle
            return dialog
        }
    }
}
