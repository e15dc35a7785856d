package com.wellaza.grounznewyork

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixlalix.util.DatabaseUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Steps the tests share. */
object AppTests {
    // DatabaseUtil keeps the first test's context (and so its files) in a static field; the
    // location is static too.
    fun reset() {
        DatabaseUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MainActivity.myLocation = null
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The app's work runs on its pool: idles (letting ms pass each round) and waits, up to 10 s.
    fun waitFor(ms: Long = 0, done: () -> Boolean) {
        for (i in 0 until 200) {
            idle(ms)
            if (done()) return
            Thread.sleep(50)
        }
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    // The activity that `from` started last, built with the intent it was started with.
    fun <T : Activity> next(from: ContextWrapper, type: Class<T>): T = Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    // A tap on the station on the subway map; its row.
    fun select(main: MainActivity, stopId: String) = row(stopId).also {
        main.selectStationAtPoint(it["pointx"] as Int, it["pointy"] as Int)
        idle()
    }

    // A tap on the station on the subway map, then a button of the station tool.
    fun tool(stopId: String, button: Int, main: MainActivity = start()): MainActivity {
        select(main, stopId)
        main.findViewById<View>(button).performClick()
        return main
    }

    fun row(stopId: String) = HashMap<Any, Any>().also {
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "select *, 'stop' as type from stops where stop_id = '$stopId'", it)
    }

    fun dialog(activity: FragmentActivity, tag: String): View = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
}
