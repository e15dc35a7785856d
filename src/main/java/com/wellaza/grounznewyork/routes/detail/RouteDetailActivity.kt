/*
 * Shows one route's details and chooses its content from the intent action. For the app-database
 * action, a background task looks up the from, to and optional via stations in the stops table. It
 * then builds a RouteDetailFragment and, on the UI thread, attaches it and shows a top-bar button
 * that opens RoutesListActivity with the same item. For the Google action, it attaches a
 * GoogleDirectionResultFragment with the item, the route and an optional second route. Going back
 * runs the default handling and then the close animation.
 */
package com.wellaza.grounznewyork.routes.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.wellaza.grounznewyork.FragmentTag
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.list.RoutesListActivity
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil

class RouteDetailActivity : GrounzActivity() {
    companion object {
        val TAG = "RouteDetailActivity"
        val ACTION_APP_DB_ROUTE = "app_db_route"
        val ACTION_GOOGLE_ROUTE = "google_route"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_detail)

        // Every `!!` below throws if the layout has no GrounzTopFragment with this id.
        topFragment = supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment?

        topFragment!!.setTopEmptySpace(false)
        topFragment!!.setTitle(R.string.route)
        topFragment!!.setSubTitle("")
        topFragment!!.setBackButton()

        // If the intent has no action, this default stays; it equals neither constant, so no
        // fragment is added.
        var action = ""
        intent.action?.let { action = it }

        val bundle = intent.extras
        // Without extras, the screen shows only the top bar.
        if (bundle != null) {
            if (action.equals(ACTION_APP_DB_ROUTE)) {
                // Stop lookups run off the main thread
                ThreadPoolManager.run(Runnable {
                    // This is an unchecked cast; the item must hold from_stop_id and to_stop_id
                    // for the lookups to find rows.
                    val item = bundle.getSerializable("item") as HashMap<Any, Any?>

                    // Each map is handed to queryOnce as the destination for its stop's row, so
                    // later code reads the results from these maps.
                    val from = HashMap<Any, Any?>()
                    val to = HashMap<Any, Any?>()
                    val via = HashMap<Any, Any?>()
                    val fromId = MapUtil.getString(item, "from_stop_id")
                    // location_type = 1 keeps only station rows in GTFS stops. Escaping turns an
                    // id such as A'B into A''B inside the quoted literal.
                    var rawQuery = String.format("select * from stops where location_type = 1 and stop_id = '%1\$s'", escapeSqlLiteral(fromId))
                    DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, rawQuery, from)
                    IdLog.d(TAG, "$rawQuery:$from")
                    val toId = MapUtil.getString(item, "to_stop_id")
                    rawQuery = String.format("select * from stops where location_type = 1 and stop_id = '%1\$s'", escapeSqlLiteral(toId))
                    DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, rawQuery, to)
                    IdLog.d(TAG, "$rawQuery:$to")

                    val fragment: RouteDetailFragment
                    // This checks only that the key exists, so a via_stop_id mapped to null still
                    // takes this branch.
                    if( item.containsKey("via_stop_id")){
                        val viaId = MapUtil.getString(item, "via_stop_id")
                        rawQuery = String.format("select * from stops where location_type = 1 and stop_id = '%1\$s'", escapeSqlLiteral(viaId))
                        DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, rawQuery, via)
                        IdLog.d(TAG, "$rawQuery:$via")

                        fragment = RouteDetailFragment.newInstance(from, via, to)
                    }else{
                        fragment = RouteDetailFragment.newInstance(from, to)
                    }

                    // This runnable runs off the main thread, so the fragment and the view changes
                    // are posted back to it.
                    UiThreadManager.runOnUiThread(Runnable {
                        // The fragment is added only on first creation, since a recreated activity
                        // already has it restored; the lookups and button setup still run each
                        // time.
                        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fragment, fragment, FragmentTag.route.name).commit()
                        topFragment!!.rightButton.setImageDrawable(SVGUtil.setSelectorForClick(applicationContext, R.raw.more_route
                                , GrounzTopFragment.ReleaseStyle(), GrounzTopFragment.PressedStyle()
                                , getDimen(R.dimen.icon_size_in_top_bar)))
                        topFragment!!.rightButton.visibility = View.VISIBLE
                        topFragment!!.rightButton.setOnClickListener {

                            // The same item is sent on to the routes list.
                            val intent = Intent(this, RoutesListActivity::class.java)
                            intent.putExtra("item", item)
                            startActivity(intent)
                            setStartActivityBackAnimation()
                        }
                    })
                })
            } else if (action.equals(ACTION_GOOGLE_ROUTE) && savedInstanceState == null) {
                val item = bundle.getSerializable("item") as HashMap<Any, Any?>
                val route = bundle.getSerializable("route") as HashMap<Any, Any?>
                // A second route is optional; its presence picks the three-argument factory.
                if( bundle.containsKey("secondRoute")) {
                    val secondRoute = bundle.getSerializable("secondRoute") as HashMap<Any, Any?>
                    supportFragmentManager.beginTransaction().add(R.id.fragment, GoogleDirectionResultFragment.newInstance(item, route, secondRoute)).commit()
                }else{
                    supportFragmentManager.beginTransaction().add(R.id.fragment, GoogleDirectionResultFragment.newInstance(item, route)).commit()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        setCloseActivityBackAnimation()
    }

    /**
     * Doubles single quotes so the id stays inside the SQL string literal. A null id returns null,
     * and String.format prints it as the text null.
     */
    private fun escapeSqlLiteral(value: String?): String? {
        return value?.replace("'", "''")
    }

}
