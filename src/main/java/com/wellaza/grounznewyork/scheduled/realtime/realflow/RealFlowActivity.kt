/*
 * Hosts a single RealFlowFragment below a top bar and passes the launching intent's extras
 * straight through as that fragment's arguments.
 */
package com.wellaza.grounznewyork.scheduled.realtime.realflow

import android.os.Bundle
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.view.GrounzActivity
import com.wellaza.grounznewyork.view.GrounzTopFragment

class RealFlowActivity : GrounzActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_flow)

        // The top bar is stored in topFragment before the fragment is added, because the fragment
        // reads it to set its title and subtitle.
        with(supportFragmentManager.findFragmentById(R.id.top_bar) as GrounzTopFragment) {
            topFragment = this
            setBackButton()
        }
        // Extras are required, so a launch without them throws here.
        val bundle = intent.extras!!
        // The fragment is added only on first creation, since after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .add(
                R.id.fragment,
                RealFlowFragment.newInstance(bundle)
            )
            .commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setCloseActivityBackAnimation()
    }
}
