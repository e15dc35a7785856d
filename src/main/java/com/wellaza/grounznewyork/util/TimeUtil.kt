/*
 * Converts between epoch seconds, seconds since midnight in the New York zone named by
 * GrounzNewYork.NY_TIMEZONE, and display strings built from them. Clock and date formatting read a
 * US-locale Calendar in that zone. The duration and countdown formatters turn a span of seconds
 * into localized hour and minute strings through Context string resources. The seconds of day
 * produced by changeMilliSecondToNormalSecond and secondTime are the same unit that
 * getTimeText(Int) and changeNormalSecondToMilliSecond accept.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeUtil {
    companion object {
        var TAG = "TimeUtil"

        /**
         * Takes epoch seconds, hence the multiply by 1000, and renders New York wall-clock time as
         * h:mm with a US AM/PM marker.
         */
        fun getTimeText(time: Long): String {
            val cal = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE), Locale.US)
            cal.timeInMillis = time * 1000
            // Calendar.HOUR runs 0 to 11, so noon and midnight show as 12.
            val hour = cal.get(Calendar.HOUR).let { if (it == 0) 12 else it }
            val minute = cal.get(Calendar.MINUTE)
            val am_pm = cal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US)
            val timeText = String.format(Locale.US, "%d:%02d %s", hour, minute, am_pm)
            return timeText
        }

        /**
         * Takes seconds since midnight; e.g. 52205 gives hour 14 and minute 30, which prints as
         * "2:30 PM".
         */
        fun getTimeText(time: Int): String {
            var tempTime = time
            while (tempTime > 86400) {
                tempTime -= 86400
            }
            var hour = tempTime / 60 / 60
            var minute = tempTime / 60 % 60
            if (tempTime % 60 > 0) {
                if (minute == 60) {
                    hour++
                    minute = 0
                }
            }
            if (hour > 24) hour -= 24
            var am_pm = "AM"
            if (hour < 24 && hour >= 12) {
                if (hour > 12) hour -= 12
                am_pm = "PM"
            } else {
                // Exactly 86400 passes the loop above as hour 24 and lands here, where it becomes
                // 0 and then "12:00 AM".
                if (hour >= 24) hour -= 24
                if (hour == 0) hour = 12
            }
            val timeText = String.format(Locale.US, "%d:%02d %s", hour, minute, am_pm)
            return timeText
        }

        /**
         * Takes epoch seconds and returns seconds since New York midnight; e.g. 14:30:05 local
         * time gives 52205.
         */
        fun changeMilliSecondToNormalSecond(epochSeconds: Long): Int {
            val tempCal = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE), Locale.US)
            tempCal.time = Date(epochSeconds * 1000)
            return tempCal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + tempCal.get(Calendar.MINUTE) * 60 + tempCal.get(Calendar.SECOND)
        }

        /**
         * Puts the given seconds of day onto today's New York date and returns that instant in
         * epoch seconds. The division by 1000 drops the milliseconds left over from the current
         * time.
         */
        fun changeNormalSecondToMilliSecond(second: Int): Long {
            val tempCal = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE), Locale.US)
            val minuteTime = second / 60
            tempCal.set(Calendar.HOUR_OF_DAY, minuteTime / 60)
            tempCal.set(Calendar.MINUTE, minuteTime % 60)
            tempCal.set(Calendar.SECOND, second % 60)
            return tempCal.getTimeInMillis() / 1000
        }

        fun secondTime(): Int {
            val time = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE), Locale.US)
            val secondFromDay = time.get(Calendar.HOUR_OF_DAY) * 60 * 60 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND)
            return secondFromDay
        }

        /**
         * Rounds down to whole minutes, except that spans under a minute still read as one minute.
         * For example, 3900 gives 1 h 5 min and 7200 gives 2 h.
         */
        fun getDurationSecond(context: Context, duration: Int): String {
            val minTotal = duration / 60
            val hour = minTotal / 60
            var durationTimeText: String
            if (hour > 0) {
                val min = minTotal % 60
                if (min == 0) {
                    durationTimeText = context.getString(R.string.hour, hour)
                } else {
                    durationTimeText = context.getString(R.string.hour_min_short, hour, min)
                }
            } else {
                if (duration < 60) {
                    durationTimeText = context.getString(R.string.min, 1)
                } else {
                    durationTimeText = context.getString(R.string.min, minTotal % 60)
                }
            }
            return durationTimeText
        }

        /**
         * Unlike getDurationSecond, this rounds partial minutes up. For example, 125 seconds gives
         * 3 min, and 3599 becomes 60 min, which rolls over into 1 hour.
         */
        fun getTimeCountdown(context: Context, time: Int): String {
            val minTotal = time / 60
            var hour = minTotal / 60
            var min = minTotal % 60
            val sec = time % 60

            var durationTimeText: String
            // Any span shorter than a full minute reads as arriving soon.
            if (hour <= 0 && min <= 0 && sec <= 60) {
                durationTimeText = context.getString(R.string.arriving_soon)
            } else if (hour > 0 && min == 0) {
                durationTimeText = context.getString(R.string.hour, hour)
            } else {
                if (sec > 0) min++
                if (min == 60) {
                    hour++
                    min = 0
                }
                if (hour > 0 && min == 0) {
                    durationTimeText = context.getString(R.string.hour, hour)
                } else if (hour > 0) {
                    durationTimeText = context.getString(R.string.hour_min_short, hour, min)
                } else {
                    durationTimeText = context.getString(R.string.min, min)
                }
            }
            return durationTimeText
        }

        /**
         * Formats year-month-day in New York time. Calendar.MONTH is zero-based, hence the +1, and
         * the fields are not zero-padded.
         */
        fun getDate(time: Long): String {
            val cal = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE), Locale.US)
            cal.timeInMillis = time * 1000
            return String.format("%s-%s-%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        }
    }
}
