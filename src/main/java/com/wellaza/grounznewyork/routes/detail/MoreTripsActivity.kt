/*
 * Hosts the activity_more_trips layout; MoreTripsAdapter finds the more-trips fragment through
 * this activity's fragment manager.
 */
package com.wellaza.grounznewyork.routes.detail

import android.os.Bundle
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.view.GrounzActivity

class MoreTripsActivity : GrounzActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_trips)
    }
}
