package com.wellaza.grounznewyork

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.PointF
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.row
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
        // A fresh install starts as its settings switch shows: with the dashboard open.
        assertTrue(activity.dashboardView.isDrawerOpen(Gravity.START))

        val station = select(activity, "127")
        val tool = activity.supportFragmentManager.findFragmentByTag(StationToolFragment.TAG) as StationToolFragment
        assertEquals(station["stop_name"], tool.items[0]["stop_name"])

        activity.findViewById<View>(R.id.main_menu_stations_button).performClick()
        idle()
        assertTrue(activity.getMainMenuFragment(0) is StationsFragment)
        assertEquals(0, activity.mainMenuPager.currentItem)
    }

    private fun touch(view: View, action: Int, vararg xy: Float) {
        val props = Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, props.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** One frame of the map: the rectangle that the map image is drawn in. */
    private fun frame(map: View): RectF {
        val drawn = RectF()
        map.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
                if (drawn.isEmpty) drawn.set(dst)
            }
        })
        return drawn
    }

    private fun pinch(map: View, from: Float, to: Float) {
        touch(map, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(map, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 100f + from, 100f)
        touch(map, MotionEvent.ACTION_MOVE, 100f, 100f, 100f + to, 100f)
        touch(map, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 100f + to, 100f)
        touch(map, MotionEvent.ACTION_UP, 100f, 100f)
    }

    /** A tap on the map at (x, y) opens the station tool on the station. */
    private fun assertATapFinds(activity: MainActivity, x: Float, y: Float, station: HashMap<Any, Any>) {
        touch(activity.touchImage, MotionEvent.ACTION_DOWN, x, y)
        touch(activity.touchImage, MotionEvent.ACTION_UP, x, y)
        idle()
        val tool = activity.supportFragmentManager.findFragmentByTag(StationToolFragment.TAG) as StationToolFragment
        assertEquals(station["stop_name"], tool.items[0]["stop_name"])
    }

    @Test
    fun aTapAfterAPinchInFindsTheStationWhereTheMapDrawsIt() {
        val activity = start()
        val map = activity.touchImage
        val whole = frame(map)
        pinch(map, 200f, 250f)
        frame(map)
        // The second pinch goes on from the first's zoom 1.25: from 250 px apart to 160 gives
        // zoom 0.8, and the map is drawn smaller.
        pinch(map, 250f, 160f)
        val image = frame(map)
        assertEquals(0.8f * whole.width(), image.width(), 2f)
        val station = row("S31")
        // A map point (x, y) is the image pixel (4x, 4y), scaled as the image is drawn.
        val scale = image.width() / map.mapImage.width
        val x = image.left + 4 * (station["pointx"] as Int) * scale
        val y = image.top + 4 * (station["pointy"] as Int) * scale
        assertATapFinds(activity, x, y, station)
    }

    @Test
    fun aPinchLeftWithOneFingerGoesOnAsADrag() {
        val map = start().touchImage
        touch(map, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(map, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 300f, 100f)
        touch(map, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 300f, 100f)
        val before = frame(map)
        touch(map, MotionEvent.ACTION_MOVE, 140f, 100f)
        touch(map, MotionEvent.ACTION_UP, 140f, 100f)
        assertEquals(before.left + 40f, frame(map).left, 1f)
    }

    @Test
    fun aTapAfterZoomingFindsTheStationWhereItIsDrawn() {
        val activity = start()
        val map = activity.touchImage
        val station = row("A27")
        val p = PointF((station["pointx"] as Int).toFloat(), (station["pointy"] as Int).toFloat())
        // At zoom 1 a map point (x, y) is the image pixel (4x, 4y): this gives the map's offset.
        val mapX = map.getScreenPointForStation(p).x - 4 * p.x
        val mapY = map.getScreenPointForStation(p).y - 4 * p.y
        // Two fingers from 200 px apart to 320 px: zoom 1.6.
        pinch(map, 200f, 320f)
        // A frame of the map's drawing thread.
        map.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        // The station is drawn at its pixel times the zoom.
        val drawn = PointF(4 * 1.6f * p.x + mapX, 4 * 1.6f * p.y + mapY)
        // Its pin goes there ...
        val pin = map.getScreenPointForStation(p)
        assertEquals(drawn.x, pin.x, 1f)
        assertEquals(drawn.y, pin.y, 1f)
        // ... and a tap there finds it.
        assertATapFinds(activity, drawn.x, drawn.y, station)
    }
}
