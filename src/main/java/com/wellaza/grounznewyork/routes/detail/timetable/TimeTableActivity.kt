/*
 * Hosts a schedule screen: the intent action picks a bus, subway or ferry schedule fragment, which
 * is built from the intent extras, and the top bar gets a back button and the title extra.
 */
package com.wellaza.grounznewyork.routes.detail.timetable

import android.os.Bundle

import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzTopFragment

class TimeTableActivity : GrounzActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_table)

        val topFragment = this.supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment

        // Fragments are added only on a fresh start, because after recreation the fragment manager
        // restores the one already added and adding it again would stack a second copy. An action
        // other than these three leaves the content frame empty.
        if (savedInstanceState == null) when (this.intent.action) {
            "BUS" -> {
                val fragment = BusScheduleFragment.newInstance(this.intent.extras!!)
                this.supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, BusScheduleFragment.TAG).commit()
            }
            "SUBWAY" -> {
                val fragment = SubwayScheduleFragment.newInstance(this.intent.extras!!)
                this.supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, BusScheduleFragment.TAG).commit()
            }
            "FERRY" -> {
                val fragment = FerryScheduleFragment.newInstance(this.intent.extras!!)
                this.supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, FerryScheduleFragment.TAG).commit()
            }
        }

        topFragment.setBackButton()
        // A missing title extra makes this throw.
        topFragment.setTitle(this.intent.getStringExtra("title")!!)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.setCloseActivityBackAnimation()
    }
}
