/*
 * Counts down and writes the time left into the NowTime text of one app widget. Each tick builds a
 * RemoteViews that sets only that text and applies it as a partial update, so the widget's other
 * views keep their current content. When the count ends, the text is set to "0 sec". Instances
 * come from newInstance, and counting begins only when the caller calls start().
 */
package com.wellaza.grounznewyork.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.CountDownTimer
import android.widget.RemoteViews
import com.wellaza.grounznewyork.R

class Countdown
private constructor(
    private val context: Context,
    millisInFuture: Long,
    countDownInterval: Long,
    private var appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // If the manager is absent, it is fetched from the context so that the update below has
        // one to use.
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context)
        }

        // Only NowTime is set; the partial update keeps the other views.
        val remoteViews = RemoteViews(context.packageName, R.layout.appwidget_layout)
        // Integer division drops partial seconds. For example, 125,900 ms gives 125 s, which shows
        // as "2 mins 5 sec", and 59,999 ms gives "59 sec".
        val seconds = (millisUntilFinished / 1000).toInt()
        val str: String

        if (seconds >= 60) {
            str = String.format("%d mins %d sec", seconds / 60, seconds % 60)
        } else {
            str = String.format("%d sec", seconds)
        }

        remoteViews.setTextViewText(R.id.NowTime, str)
        appWidgetManager!!.partiallyUpdateAppWidget(appWidgetId, remoteViews)
    }

    // Called at the end of the count. It writes "0 sec", because the last tick may have shown a
    // value above zero.
    override fun onFinish() {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context)
        }

        val remoteViews = RemoteViews(context.packageName, R.layout.appwidget_layout)
        val str = "0 sec"
        remoteViews.setTextViewText(R.id.NowTime, str)
        appWidgetManager!!.partiallyUpdateAppWidget(appWidgetId, remoteViews)
    }

    companion object {
        fun newInstance(
            context: Context, millisInFuture: Long, countDownInterval: Long,
            appWidgetManager: AppWidgetManager, appWidgetId: Int
        ): Countdown {
            return Countdown(context, millisInFuture, countDownInterval, appWidgetManager, appWidgetId)
        }
    }
}
