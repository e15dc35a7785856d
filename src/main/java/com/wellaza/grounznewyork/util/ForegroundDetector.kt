/*
 * Registers itself for the application's activity lifecycle callbacks when constructed and stores
 * itself as the instance that getInstance returns, which is null until one is built and is
 * replaced by any later construction. Only the started and stopped callbacks do anything; they
 * move one shared count and fire listeners on its edges.
 */
package com.wellaza.grounznewyork.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities: listeners hear onBecameForeground when the first one starts and
 * onBecameBackground when the last one stops. Built once in the Application's onCreate.
 */
class ForegroundDetector(application: Application) : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    companion object {
        private var instance: ForegroundDetector? = null

        fun getInstance(): ForegroundDetector? {
            return instance
        }
    }

    private val listeners = ArrayList<Listener>()
    /**
     * Fires events only on the 0 to 1 and 1 to 0 steps, so moving between activities fires nothing
     * when the next one starts before the previous stops.
     */
    private var started = 0

    init {
        instance = this
        application.registerActivityLifecycleCallbacks(this)
    }

    fun addListener(listener: Listener) {
        // Duplicates are kept, so a listener added twice is called twice; remove drops one
        // occurrence.
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        if (started == 1) {
            // Iterating a copy lets a listener add or remove listeners inside its callback without
            // a ConcurrentModificationException.
            for (listener in ArrayList(listeners)) listener.onBecameForeground()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        if (started == 0) {
            for (listener in ArrayList(listeners)) listener.onBecameBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
