package com.wellaza.grounznewyork.setting

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.android.vending.billing.BillingStandInService
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.ixlalix.util.PreferenceUtil
import com.wellaza.grounznewyork.AppTests
import com.wellaza.grounznewyork.AppTests.idle
import com.wellaza.grounznewyork.AppTests.start
import com.wellaza.grounznewyork.AppTests.waitFor
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.dashboard.DashboardAdFragment
import com.wellaza.grounznewyork.dashboard.DashboardFragment
import com.wellaza.grounznewyork.dashboard.nearby.NearbyStationsFragment
import com.wellaza.grounznewyork.dashboard.setting.SettingActivity
import com.wellaza.grounznewyork.dashboard.setting.SettingAdapter
import com.wellaza.grounznewyork.dashboard.setting.lang.LangUnitSelectDialog
import com.wellaza.grounznewyork.dashboard.setting.viewholder.SettingDashboardViewHolder
import com.wellaza.grounznewyork.dashboard.setting.viewholder.SettingEtcViewHolder
import com.wellaza.grounznewyork.dashboard.setting.viewholder.SettingTitleDividerViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.Host

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    /**
     * The Robolectric application, used for preference reads and writes, permission grants and the
     * unbindable declaration.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        AppTests.reset()
        Host.setUp(app)
    }

    /**
     * The owned SKUs are held on BillingStandInService itself, not an instance, so without this
     * the ad_remover added in adRemoverOwnedHidesTheAdCard would still be owned in later cases.
     */
    @After
    fun unpaid() = BillingStandInService.ownedSkus.clear()

    /**
     * The cast throws if no fragment has the dashboard's tag, so a missing dashboard fails the
     * case here.
     */
    private fun dashboard(main: MainActivity) = main.supportFragmentManager.findFragmentByTag(DashboardFragment.TAG) as DashboardFragment

    /** Taps the dashboard's settings button and builds the SettingActivity it starts. */
    private fun openSettings(main: MainActivity): Pair<Intent, ActivityController<SettingActivity>> {
        dashboard(main).requireView().findViewById<View>(R.id.settingButton).performClick()
        // Settings is started for a result, so its intent is taken from the shadow's
        // started-for-result queue; taking it also removes it from that queue.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        // idle runs posted work so the settings list is laid out before any row is looked up.
        return intent to Robolectric.buildActivity(SettingActivity::class.java, intent).setup().also { idle() }
    }

    private fun closeSettings(main: MainActivity, started: Pair<Intent, ActivityController<SettingActivity>>) {
        started.second.pause().stop().destroy()
        // The same intent lets the shadow match the pending request, so the main activity receives
        // the cancelled result as a return from settings.
        shadowOf(main).receiveResult(started.first, android.app.Activity.RESULT_CANCELED, null)
        idle()
    }

    private fun row(setting: SettingActivity, position: Int): RecyclerView.ViewHolder {
        val list = setting.findViewById<RecyclerView>(R.id.list)
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which the !!
        // would turn into a failure; scrolling there first lays it out.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Child fragment tags in the dashboard's fragment-manager order, which the cases compare as
     * the order of sections.
     */
    private fun sectionTags(main: MainActivity) = dashboard(main).childFragmentManager.fragments.map { it.tag }

    @Test
    fun orderAndHideChangedInSettingsRebuildTheDashboard() {
        val main = start()
        // Before any change the nearby section comes ahead of the ad card.
        assertTrue(sectionTags(main).indexOf(NearbyStationsFragment.TAG) < sectionTags(main).indexOf(DashboardAdFragment.TAG))

        // Ordering mode, routes (with its ad card) dragged above nearby, ordering done.
        var settings = openSettings(main)
        val list = settings.second.get().findViewById<RecyclerView>(R.id.list)
        (row(settings.second.get(), 0) as SettingTitleDividerViewHolder).sortBtn.performClick()
        idle()
        // Row 0 is the title divider, so adapter rows sit one above their section index: moving
        // row 3 to row 2 swaps sections 2 and 1, as the saved "0,2,1,3,4,5" shows once the second
        // sort tap ends ordering mode.
        WrapperAdapterUtils.findWrappedAdapter(list.adapter, SettingAdapter::class.java).onMoveItem(3, 2)
        (row(settings.second.get(), 0) as SettingTitleDividerViewHolder).sortBtn.performClick()
        idle()
        assertEquals("0,2,1,3,4,5", PreferenceUtil.getString(app, "dashboard", "sort", ""))
        closeSettings(main, settings)
        assertTrue(sectionTags(main).indexOf(DashboardAdFragment.TAG) < sectionTags(main).indexOf(NearbyStationsFragment.TAG))

        // The nearby row tapped hides it.
        settings = openSettings(main)
        (row(settings.second.get(), 3) as SettingDashboardViewHolder).cell.performClick()
        closeSettings(main, settings)
        // After the swap, row 3 holds section 1, the nearby section, so tapping it stores "1" as
        // the hidden list.
        assertEquals("1", PreferenceUtil.getString(app, "dashboard", "hide", ""))
        assertFalse(sectionTags(main).contains(NearbyStationsFragment.TAG))
    }

    @Test
    fun unitsChangedKeepTheLanguageAndDistancesShowInMiles() {
        // Japanese is stored before start so the main activity comes up in it; the location grant
        // lets the nearby stations load for the check after settings closes.
        PreferenceUtil.setString(app, "setting", "lang", "ja")
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start()
        assertEquals("ja", main.resources.configuration.locales[0].language)

        val settings = openSettings(main)
        val setting = settings.second.get()
        (row(setting, 8) as SettingEtcViewHolder).cell.performClick()
        idle()
        val dialog = setting.supportFragmentManager.findFragmentByTag(LangUnitSelectDialog.TAG) as LangUnitSelectDialog
        // Mile is picked, then the dialog's top-right button confirms the choice.
        dialog.requireView().findViewById<View>(R.id.mile_text).performClick()
        dialog.requireView().findViewById<View>(R.id.TOP_RIGHT_BUTTON).performClick()
        idle()
        // The row is fetched again after idle to read the redrawn unit, while the stored language
        // must still be "ja".
        assertEquals("mile", (row(setting, 8) as SettingEtcViewHolder).unit.text.toString())
        assertEquals("ja", PreferenceUtil.getString(app, "setting", "lang", null))
        closeSettings(main, settings)

        // Back on the dashboard, the next nearby station swiped to shows its distance in miles or feet.
        val nearby = dashboard(main).childFragmentManager.findFragmentByTag(NearbyStationsFragment.TAG) as NearbyStationsFragment
        // The swipe to page 1 needs at least two stations, so the case polls until the adapter
        // holds more than one.
        waitFor { nearby.adapter.count > 1 }
        nearby.pager.currentItem = 1
        idle()
        val distance = nearby.currentFragment!!.requireView().findViewById<TextView>(R.id.distance).text.toString()
        // The distance text is also the failure message, so a wrong suffix shows what was drawn.
        assertTrue(distance, distance.endsWith(" ft") || distance.endsWith(" mi"))
    }

    @Test
    fun restoreAnswersNoneAndAnUnpaidBuyLeavesTheAd() {
        val main = start()
        val setting = openSettings(main).second.get()
        (row(setting, 11) as SettingEtcViewHolder).cell.performClick()
        // With no purchase owned, restore shows the none message and the banner flag stays true.
        assertEquals(setting.getString(R.string.purchase_none_data), ShadowToast.getTextOfLatestToast())
        assertTrue(PreferenceUtil.getBoolean(app, "banner", "visible", false))

        // Every queued started-for-result intent is taken off first, so the null check below sees
        // only what the buy tap starts.
        while (shadowOf(setting).nextStartedActivityForResult != null) Unit
        (row(setting, 10) as SettingEtcViewHolder).cell.performClick()
        // The buy tap starts no activity for a result, and the banner flag is still true.
        assertNull(shadowOf(setting).nextStartedActivityForResult)
        assertTrue(PreferenceUtil.getBoolean(app, "banner", "visible", false))

        // Without a Play Store to bind, restore does nothing.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        val unbound = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
        // Toasts from the first settings activity are cleared, so the null check below sees only
        // what the tap on this one shows.
        ShadowToast.reset()
        (row(unbound, 11) as SettingEtcViewHolder).cell.performClick()
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun adRemoverOwnedHidesTheAdCard() {
        BillingStandInService.ownedSkus.add("ad_remover")
        val main = start()
        // Owning ad_remover does not remove the card from the first dashboard; only after a
        // settings round trip is the banner flag false, and a main activity started after that
        // leaves the card out.
        assertTrue(sectionTags(main).contains(DashboardAdFragment.TAG))
        closeSettings(main, openSettings(main))
        assertFalse(PreferenceUtil.getBoolean(app, "banner", "visible", true))

        val again = start()
        assertFalse(sectionTags(again).contains(DashboardAdFragment.TAG))
    }
}
