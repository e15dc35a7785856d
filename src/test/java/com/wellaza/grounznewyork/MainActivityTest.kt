package com.wellaza.grounznewyork

import android.os.Looper
import android.view.View
import com.ixlalix.util.DatabaseUtil
import com.wellaza.grounznewyork.stations.StationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startInstallsDataShowsMapAndOpensStationToolAndMenu() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.getDatabasePath(GrounzNewYork.NEWYORK_DB).exists())
        assertTrue(activity.touchImage.mapImage.height >= 2690)

        val station = HashMap<Any, Any>()
        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "select * from stops where stop_id = '127'", station)
        activity.selectStationAtPoint(station["pointx"] as Int, station["pointy"] as Int)
        shadowOf(Looper.getMainLooper()).idle()
        val tool = activity.supportFragmentManager.findFragmentByTag(StationToolFragment.TAG) as StationToolFragment
        assertEquals(station["stop_name"], tool.items[0]["stop_name"])

        activity.findViewById<View>(R.id.main_menu_stations_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.getMainMenuFragment(0) is StationsFragment)
        assertEquals(0, activity.mainMenuPager.currentItem)
    }
}
