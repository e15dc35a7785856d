package com.wellaza.grounznewyork

import android.view.View
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.select
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.stations.StationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startInstallsDataShowsMapAndOpensStationToolAndMenu() {
        val activity = start()
        assertTrue(activity.getDatabasePath(GrounzNewYork.NEWYORK_DB).exists())
        assertTrue(activity.touchImage.mapImage.height >= 2690)

        val station = select(activity, "127")
        val tool = activity.supportFragmentManager.findFragmentByTag(StationToolFragment.TAG) as StationToolFragment
        assertEquals(station["stop_name"], tool.items[0]["stop_name"])

        activity.findViewById<View>(R.id.main_menu_stations_button).performClick()
        idle()
        assertTrue(activity.getMainMenuFragment(0) is StationsFragment)
        assertEquals(0, activity.mainMenuPager.currentItem)
    }
}
