/*
 * Shows the time left until a target second of the New York day as HH:MM:SS, updating once a
 * second. setTime stores the target and starts a Timer whose background task posts each refresh
 * onto the UI thread, as view updates require. Once the target has passed, the text stays at
 * 00:00:00 and the task cancels itself.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.wellaza.grounznewyork.GrounzNewYork
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class CountdownTextView: AppCompatTextView {
    private var timer: Timer? = null
    /**
     * Read once at construction; the first tick fires after this many milliseconds.
     */
    val delayTime = System.currentTimeMillis() % 1000

    private var originalTime = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun getSecondTime(): Int {
        val time = Calendar.getInstance(TimeZone.getTimeZone(GrounzNewYork.NY_TIMEZONE), Locale.US)
        val secondFromDay = time.get(Calendar.HOUR_OF_DAY) * 60 * 60 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND)
        return secondFromDay
    }

    fun setTime(time: Int) {
        originalTime = time
        setTimeString()

        // One ticking task at a time: a new time replaces the running timer.
        timer?.cancel()
        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                post {
                    setTimeString()
                    if (originalTime - getSecondTime() < 0) {
                        // Resolves to the enclosing TimerTask, so no further ticks run.
                        cancel()
                    }
                }
            }
        }, delayTime, 1000)
    }

    private fun setTimeString() {
        val remaining = originalTime - getSecondTime()
        val text =
                if (remaining >= 0) {
                    // For example, a target of 52205 with the current time at 48600 leaves 3605,
                    // shown as 01:00:05.
                    String.format(Locale.getDefault(), "%02d:%02d:%02d",
                            remaining / 60 / 60,
                            remaining / 60 % 60,
                            remaining % 60)

                } else {
                    "00:00:00"
                }
        this@CountdownTextView.setText(text)
    }
}
