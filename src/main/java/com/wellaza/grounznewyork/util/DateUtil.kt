/*
 * Gives weekday names and service-day codes (SUN, SAT or WKD) for dates. Every calendar comes from
 * getSystemCalendar, which starts at the current time in the GrounzNewYork.NY_TIMEZONE zone, so
 * weekdays follow that zone rather than the device's. Public helpers shift a date by a day count
 * with shiftDate and then map the result to a code. Where a date is null, the current time is
 * used.
 */
package com.wellaza.grounznewyork.util

import com.wellaza.grounznewyork.GrounzNewYork
import com.ixlalix.util.StringUtil

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {
    /**
     * Returns the lowercase English weekday name, for example "monday". A null date gives today's
     * weekday.
     */
    fun getDayOfWeek(date: Date?): String {
        val cal: Calendar = getSystemCalendar()
        date?.let {
            cal.time = date
        }
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).lowercase(
            Locale.US
        )
    }

    fun getWeekDayString(startDate: Date): String {
        return getWeekdayForServiceId(
            shiftDate(startDate, 0)
        )
    }

    /**
     * Expects the string as four year digits, two month digits, then the day digits. The month is
     * reduced by 1 because Calendar months start at 0. A string that fails isValidString leaves
     * the calendar at the current time.
     */
    fun getWeekDayString(startDate: String): String {
        val calendar = getSystemCalendar()
        if (StringUtil.isValidString(startDate)) {
            val year = startDate.substring(0, 4)
            calendar[Calendar.YEAR] = year.toInt()
            val month = startDate.substring(4, 6)
            calendar[Calendar.MONTH] = month.toInt() - 1
            val day = startDate.substring(6)
            calendar[Calendar.DATE] = day.toInt()
        }
        return getWeekdayForServiceId(
            shiftDate(calendar.time, 0)
        )
    }

    /**
     * A null start means now. An addDay of 0 returns the start instant unchanged, and negative
     * values go back in time.
     */
    fun shiftDate(startDate: Date?, addDay: Int): Date {
        val calendar =
            getSystemCalendar()
        startDate?.let {
            calendar.time = startDate
        }
        if (addDay != 0) {
            calendar.add(Calendar.DATE, addDay)
        }
        val time = calendar.time
        return time
    }

    private fun getWeekdayForServiceId(start_date: Date?): String {
        val calendar = getSystemCalendar()
        start_date?.let {
            calendar.time = it
        }
        val result = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US)
            .lowercase(Locale.US)
        // Only Sunday and Saturday get their own codes; every other day maps to WKD.
        return if (result == "sunday") "SUN" else if (result == "saturday") "SAT" else "WKD"
    }

    fun getWeekdayForServiceId(weekString: String): String {
        // Names compare ignoring case, so "sunday" and "Sunday" both yield SUN.
        return if (weekString.equals("Sunday", true)) "SUN" else if (weekString.equals("Saturday", true)) "SAT" else "WKD"
    }

    fun getBeforeWeekDayString(startDate: Date?): String {
        return getWeekdayForServiceId(shiftDate(startDate, -1))
    }

    fun getNextWeekDayString(startDate: Date): String {
        return getWeekdayForServiceId(shiftDate(startDate, +1))
    }


    /**
     * The time zone is set after the current instant, so the instant stays the same and only the
     * field values are recomputed for the zone.
     */
    fun getSystemCalendar(): Calendar {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.timeZone = TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE)
        return calendar
    }
}
