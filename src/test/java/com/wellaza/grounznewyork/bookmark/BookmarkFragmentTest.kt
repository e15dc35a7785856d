/*
 * Exercises the bookmarks page of the main menu and BookmarkStore through a started MainActivity.
 * The first test fills the stops, arrival_info and routes stores directly and opens the page. It
 * then reorders stations with a drag inside ordering mode, deletes an arrival bookmark through its
 * confirm dialog, and opens a route's alternatives screen. The second test works on the stores
 * alone. It checks insertion order after removals, and that a route with a via stop is a separate
 * bookmark from the direct route.
 */
package com.wellaza.grounznewyork.bookmark

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BookmarkFragmentTest {
    @Before
    fun setUp() = AppTests.reset()

    @Test
    fun tabsReorderDeleteAndOpen() {
        val activity = start()
        val stops = BookmarkStore.getInstance(activity, "stops")
        // Each triple is a stop id with its map point; stop_name is just the id, since the
        // assertions compare ids only.
        for ((id, x, y) in listOf(Triple("127", 490, 480), Triple("R17", 510, 530), Triple("A27", 450, 480))) {
            stops.put(hashMapOf("stop_id" to id, "stop_name" to id, "pointx" to x, "pointy" to y))
        }
        for (id in listOf("127S", "A27N")) BookmarkStore.getInstance(activity, "arrival_info").put(hashMapOf("stop_id" to id))
        BookmarkStore.getInstance(activity, "routes").put(hashMapOf("from_stop_id" to "127", "from_stop_name" to "Times Sq - 42 St",
            "to_stop_id" to "142", "to_stop_name" to "South Ferry"))

        activity.findViewById<View>(R.id.main_menu_bookmarks_button).performClick()
        idle()
        // Index 3 of the menu pager is the page the bookmarks button shows, read after the click
        // and an idle.
        val view = activity.getMainMenuFragment(3)!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.list)
        // The list's adapter is wrapped by the library's adapters, so BookmarkAdapter is unwrapped
        // to read its items.
        val adapter = WrapperAdapterUtils.findWrappedAdapter(list.adapter, BookmarkAdapter::class.java)
        assertEquals(listOf("127", "R17", "A27"), adapter.items.map { it["stop_id"] })

        // Reorder: ordering on, the drag moves the first station last, ordering off saves the order.
        view.findViewById<View>(R.id.ordering_button).performClick()
        // Moves position 0 to 2 as a drag would, so 127, R17, A27 becomes R17, A27, 127; the store
        // is read after ordering is switched off again.
        adapter.onMoveItem(0, 2)
        view.findViewById<View>(R.id.ordering_button).performClick()
        idle()
        assertEquals(listOf("R17", "A27", "127"), stops.all.map { it["stop_id"] })

        // Delete: a long press on an arrival bookmark asks, OK removes it from the list and the store.
        view.findViewById<View>(R.id.arrival_info_button).performClick()
        idle()
        // Measuring and laying out the list by hand creates the row views that
        // findViewHolderForAdapterPosition returns.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.BodyCell).performLongClick()
        idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Of 127S and A27N the first row was deleted, so A27N is left in the adapter and in the
        // store alike.
        assertEquals(listOf("A27N"), adapter.items.map { it["stop_id"] })
        val arrivals = BookmarkStore.getInstance(activity, "arrival_info").all
        assertEquals(listOf("A27N"), arrivals.map { it["stop_id"] })
        // Each arrival bookmark comes with the routes serving its platform.
        assertEquals(listOf("A"), (arrivals[0]["stations"] as List<*>).map { (it as Map<*, *>)["route_id"] })

        // Open: a route row opens its alternatives.
        view.findViewById<View>(R.id.routes_button).performClick()
        idle()
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.BodyCell).performClick()
        // The shadow records the started intent, and its serializable item extra carries the route
        // bookmark's map.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RoutesListActivity::class.java.name, started.component!!.className)
        assertEquals("South Ferry", (started.getSerializableExtra("item") as HashMap<*, *>)["to_stop_name"])
    }

    @Test
    fun bookmarksKeepTheirOrderAndADirectRouteBesideAViaRoute() {
        val activity = start()
        // A bookmark added after deletions still sorts last.
        val arrivals = BookmarkStore.getInstance(activity, "arrival_info")
        for (id in listOf("127S", "R17N", "A27N", "125S")) arrivals.put(hashMapOf("stop_id" to id))
        for (id in listOf("127S", "R17N")) arrivals.remove(hashMapOf("stop_id" to id))
        // After four puts and two removes, A27N and 125S keep their relative order and the new
        // 142S goes after them.
        arrivals.put(hashMapOf("stop_id" to "142S"))
        assertEquals(listOf("A27N", "125S", "142S"), arrivals.all.map { it["stop_id"] })

        // A direct route is its own bookmark beside a via route between the same stops.
        val routes = BookmarkStore.getInstance(activity, "routes")
        val direct = hashMapOf("from_stop_id" to "127", "from_stop_name" to "Times Sq - 42 St", "to_stop_id" to "142", "to_stop_name" to "South Ferry")
        routes.put(HashMap(direct).apply { put("via_stop_id", "A27"); put("via_stop_name", "42 St - Port Authority Bus Terminal") })
        // With only the via route stored, has(direct) is false, so the two maps are told apart by
        // their via fields.
        assertEquals(false, routes.has(direct))
        routes.put(direct)
        // Removing the direct route leaves the via route, so remove matches the whole map and not
        // just the end stops.
        routes.remove(direct)
        assertEquals(listOf("A27"), routes.all.map { it["via_stop_id"] })
    }
}
