/*
 * Android service whose onBind returns null, so no client can bind.
 */
package com.wellaza.grounznewyork.billing

import android.app.Service
import android.content.Intent
import android.os.IBinder

class BillingService : Service() {
    override fun onBind(intent: Intent): IBinder? { return null }
}
