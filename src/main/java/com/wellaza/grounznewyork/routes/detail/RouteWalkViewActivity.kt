/*
 * Hosts RouteWalkViewFragment and hands it the launching intent's extras, adding it only on first
 * creation. Going back plays the close animation.
 */
package com.wellaza.grounznewyork.routes.detail

import android.os.Bundle
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.view.GrounzActivity

class RouteWalkViewActivity : GrounzActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_walk_view)

        if (savedInstanceState == null) {
            // The `!!` throws if the activity is started without extras.
            supportFragmentManager.beginTransaction().add(R.id.fragment, RouteWalkViewFragment.newInstance(intent.extras!!)).commit()
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()

        setCloseActivityBackAnimation()
    }
}
