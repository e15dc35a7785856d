/*
 * Builds the dashboard screen: a logo, a clock that ticks once a second, refresh and settings
 * buttons, and a stack of child fragment sections inside R.id.listView. reset reads the section
 * order and the hidden sections from the "dashboard" preferences. It removes every tagged section,
 * then in a second posted step adds them back in that order, skipping any that are hidden or have
 * an empty store. After settings return, onActivityResult rebuilds only if the stored preferences
 * differ from the lists held in memory. refresh and refreshLocation reach only the sections
 * currently attached, looked up by tag.
 */
package com.wellaza.grounznewyork.dashboard

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.dashboard.bookmarked.arrival.BookmarkedArrivalInfoFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.places.BookmarkedPlacesFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.routes.BookmarkedRoutesFragment
import com.wellaza.grounznewyork.dashboard.bookmarked.stations.BookmarkedStationsFragment
import com.wellaza.grounznewyork.dashboard.myplaces.MyPlacesFragment
import com.wellaza.grounznewyork.dashboard.nearby.NearbyStationsFragment
import com.wellaza.grounznewyork.dashboard.setting.SettingActivity
import com.wellaza.grounznewyork.dashboard.setting.SettingAdapter
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.caverock.androidsvg.SVGStyle
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.PreferenceUtil
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import com.wellaza.grounznewyork.view.GrounzActivity

/**
 * Serves as the click listener for both header buttons, so onClick tells them apart by view id.
 */
class DashboardFragment : GrounzFragment(), View.OnClickListener {
    /**
     * The clock timer exists only between onStart and onStop; null means no ticking is scheduled.
     */
    private var timer: Timer? = null
    /**
     * Stays null until Initialize runs; the timer task checks it so early ticks write nothing.
     */
    private var timeTextView: TextView? = null
    /**
     * Assigned in Initialize; refresh and refreshLocation touch it, so calling either before
     * Initialize throws UninitializedPropertyAccessException.
     */
    lateinit var refreshBtn: FadeOutImageButton

    /**
     * Section ids parsed from the "sort" preference at the last reset, e.g. "2,0,1" gives [2, 0,
     * 1]; onActivityResult joins them back with commas to detect a settings change.
     */
    private val order = ArrayList<Int>()
    /**
     * Hidden section ids kept as strings exactly as split from the "hide" preference; reset
     * matches entries against "0" to "5".
     */
    private val hide = ArrayList<String>()

    /**
     * The raw comma-split pieces behind order and hide; they are only read inside reset.
     */
    private var sortedStrings: Array<String>? = null
    private var hideStrings: Array<String>? = null

    override val layoutResource: Int
        get() = R.layout.fragment_dashboard

    /**
     * Called with the inflated layout; it must run before refresh, which relies on refreshBtn.
     */
    override fun Initialize(view: View) {
        // Renders the SVG logo into a bitmap at the dimension-resource size rather than scaling a
        // fixed image.
        val logoImageView = view.findViewById<ImageView>(R.id.dashboard_logo)
        logoImageView.setImageBitmap(
            SVGUtil.getBitmapFromSVG(
                requireContext(), R.raw.dashboard_logo,
                resources.getDimensionPixelSize(R.dimen.dashboard_logo_width),
                resources.getDimensionPixelSize(R.dimen.dashboard_logo_height)
            )
        )

        timeTextView = view.findViewById(R.id.timeView)
        refreshBtn = view.findViewById(R.id.refreshButton)
        val settingButton = view.findViewById<FadeOutImageButton>(R.id.settingButton)

        val buttonSize = getDimen(R.dimen.dashboard_button_size)
        // The two styles share the colour and differ only in the second value, 0.4 for the normal
        // state and 0.8 for pressed; they feed the selector built for each button.
        val normal = SVGStyle("#FFFFFF", 0.4f)
        val pressed = SVGStyle("#FFFFFF", 0.8f)
        // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices take the
        // deprecated setBackgroundDrawable path with the same selector.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            refreshBtn.background =
                SVGUtil.setSelectorForClick(
                    requireContext(),
                    R.raw.dashboard_refresh,
                    normal,
                    pressed,
                    buttonSize
                )
            settingButton.background =
                SVGUtil.setSelectorForClick(
                    requireContext(),
                    R.raw.dashboard_setting,
                    normal,
                    pressed,
                    buttonSize
                )
        } else {
            refreshBtn.setBackgroundDrawable(
                SVGUtil.setSelectorForClick(
                    requireContext(),
                    R.raw.dashboard_refresh,
                    normal,
                    pressed,
                    buttonSize
                )
            )
            settingButton.setBackgroundDrawable(
                SVGUtil.setSelectorForClick(
                    requireContext(),
                    R.raw.dashboard_setting,
                    normal,
                    pressed,
                    buttonSize
                )
            )
        }
        refreshBtn.setOnClickListener(this)
        settingButton.setOnClickListener(this)
    }

    /**
     * Builds the sections once the host activity exists, because reset needs a non-null context
     * for its preference reads.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        reset()
    }

    override fun onStart() {
        super.onStart()
        // The null guard stops a second onStart from stacking another timer. onStop nulls the
        // field because a cancelled java.util.Timer cannot be scheduled again.
        if (timer == null) {
            timer = Timer()
            // Fires every 1000 ms at fixed rate after delayTime, on the timer's own background
            // thread, never on the UI thread.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Skips work while the fragment is not visible, so nothing is formatted or
                    // posted when the clock cannot be seen.
                    if (isVisible && timeTextView != null) {
                        val calendar = Calendar.getInstance()
                        // Calendar.HOUR runs 0 to 11, so midnight and noon read 0 and are shown as
                        // 12. For example, 00:05 becomes "12:05 AM" and 13:07 becomes "1:07 PM".
                        var hour = calendar.get(Calendar.HOUR)
                        if (hour == 0) {
                            hour = 12
                        }
                        // Hour and zero-padded minute use the default locale's digits, while the
                        // AM/PM marker is always taken from Locale.ENGLISH.
                        val timeText = String.format(
                            Locale.getDefault(), "%1\$d:%2\$02d %3\$s",
                            hour, calendar.get(Calendar.MINUTE),
                            calendar.getDisplayName(
                                Calendar.AM_PM, Calendar.SHORT, Locale.ENGLISH
                            )
                        )
                        // Views may be changed only on the main thread, so the finished text is
                        // posted there instead of set from the timer thread.
                        UiThreadManager.runOnUiThread { timeTextView!!.text = timeText }
                    }
                }
            }, delayTime, 1000)
        }
    }

    override fun onStop() {
        super.onStop()
        if (timer != null) {
            // cancel stops future runs and purge drops the cancelled tasks from the queue before
            // the field is cleared.
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.refreshButton -> refresh()
            R.id.settingButton -> {
                val startSettingIntent = Intent(context, SettingActivity::class.java)
                // Started for a result so that onActivityResult can reload the sections once
                // settings close.
                startActivityForResult(startSettingIntent, GrounzActivity.REQUEST_SETTING_ACTIVITY)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 2, the lists from the last reset are joined with commas and compared
        // with the stored "sort" and "hide" strings. reset runs only when either differs, so
        // closing settings with no change keeps the current fragments.
        if (requestCode == 2) {
            val newSortedString = StringBuilder()
            for (number in order) {
                if (newSortedString.isNotEmpty()) newSortedString.append(",")
                newSortedString.append(number)
            }
            val newHideString = StringBuilder()
            for (number in hide) {
                if (newHideString.isNotEmpty()) newHideString.append(",")
                newHideString.append(number)
            }
            // The default "0,1,2,3,4,5" matches reset's default, so with no stored value an
            // untouched order compares equal.
            val oldSortedString =
                PreferenceUtil.getString(context!!, "dashboard", "sort", "0,1,2,3,4,5")
            val oldHideString = PreferenceUtil.getString(context!!, "dashboard", "hide", "")
            if (oldSortedString != newSortedString.toString() || oldHideString != newHideString.toString()) {
                reset()
            }
        } else if (resultCode == Activity.RESULT_OK && activity != null) {
            (activity as MainActivity).dashboardView!!.closeDrawer(Gravity.START, false)
            (activity as MainActivity).onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The whole rebuild is posted to the UI thread, so callers on any thread get the fragment
     * transactions on the main thread.
     */
    fun reset() {
        UiThreadManager.runOnUiThread {
            // dropLastWhile removes trailing empty pieces, so "1,2," yields ["1","2"]. toInt
            // throws NumberFormatException on any non-numeric entry.
            sortedStrings = PreferenceUtil.getString(
                context!!,
                "dashboard",
                "sort",
                "0,1,2,3,4,5"
            ).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // An empty "hide" string splits to [""], which dropLastWhile empties, leaving hide
            // empty rather than holding one blank entry.
            hideStrings = PreferenceUtil.getString(context!!, "dashboard", "hide", "").split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            order!!.clear()
            for (sortedStr in sortedStrings!!) {
                order!!.add(sortedStr.toInt())
            }
            hide.clear()

            if (hideStrings!!.isNotEmpty()) {
                Collections.addAll(hide, *hideStrings!!)
            }

            // Every section tag is removed before anything is added back, so the add pass can
            // rebuild them in the new order. DashboardUpdateDbFragment is not in the list and
            // stays attached across resets.
            val manager = childFragmentManager
            val removeTransaction = manager.beginTransaction()
            val fragmentTagList = arrayOf<String>(
                DashboardNoticeFragment.TAG,
                DashboardAdFragment.TAG,
                BookmarkedArrivalInfoFragment.TAG,
                BookmarkedStationsFragment.TAG,
                BookmarkedPlacesFragment.TAG,
                BookmarkedRoutesFragment.TAG,
                MyPlacesFragment.TAG,
                NearbyStationsFragment.TAG
            )
            for (tag in fragmentTagList) {
                val fragment = manager.findFragmentByTag(tag)
                if (fragment != null) {
                    removeTransaction.remove(fragment)
                }
            }
            // commitAllowingStateLoss lets the rebuild proceed even after state has been saved.
            // The removal may then be lost on restore, which the next reset repairs.
            removeTransaction.commitAllowingStateLoss()
            // Re-adds the sections in the configured order once the removals are posted
            UiThreadManager.runOnUiThread {
                val addTransaction = manager.beginTransaction()
                // Added only when absent, and always before the notice and ordered sections, so it
                // sits first in the container.
                if (manager.findFragmentByTag(DashboardUpdateDbFragment.TAG) == null) {
                    addTransaction.add(
                        R.id.listView,
                        DashboardUpdateDbFragment.newInstance(),
                        DashboardUpdateDbFragment.TAG
                    )
                }
                // The notice is shown while the "notice" flag is still true (default true), and on
                // every reset while there are no arrival-info bookmarks. Clearing the flag right
                // after limits it to once once bookmarks exist.
                if (manager.findFragmentByTag(DashboardNoticeFragment.TAG) == null && (PreferenceUtil.getBoolean(
                        context!!,
                        "dashboard",
                        "notice",
                        true
                    ) || BookmarkStore.getInstance(requireContext(), "arrival_info")
                        .all.isEmpty())
                ) {
                    addTransaction.add(
                        R.id.listView,
                        DashboardNoticeFragment.newInstance(),
                        DashboardNoticeFragment.TAG
                    )
                    PreferenceUtil.setBoolean(context!!, "dashboard", "notice", false)
                }
                // Adds to one container in sequence, so the visual order follows order; an id that
                // matches no branch is skipped.
                var i = 0
                val stop = order!!.size - 1
                while (i <= stop) {
                    // Each branch adds its fragment only if its tag is absent and its hide string
                    // is not listed. Every branch except NEARBY also needs a non-empty store.
                    when (order!![i]) {
                        SettingAdapter.ARRIVAL_INFO -> if (manager.findFragmentByTag(BookmarkedArrivalInfoFragment.TAG) == null && !hide.contains(
                                "0"
                            )
                        ) {
                            if (!BookmarkStore.getInstance(requireContext(), "arrival_info")
                                    .all.isEmpty()
                            ) {
                                addTransaction.add(
                                    R.id.listView,
                                    BookmarkedArrivalInfoFragment.newInstance(),
                                    BookmarkedArrivalInfoFragment.TAG
                                )
                            }
                        }
                        // Nearby stations skip the emptiness check because they do not read a
                        // store here.
                        SettingAdapter.NEARBY -> if (manager.findFragmentByTag(NearbyStationsFragment.TAG) == null && !hide.contains(
                                "1"
                            )
                        ) {
                            addTransaction.add(
                                R.id.listView,
                                NearbyStationsFragment.newInstance(),
                                NearbyStationsFragment.TAG
                            )
                        }
                        // The ad fragment is placed directly after the routes slot even when
                        // routes are hidden or empty. It is added only while the "com.wellaza.iden"
                        // package is absent and the banner preference, default true, is set.
                        SettingAdapter.ROUTES -> {
                            if (manager.findFragmentByTag(BookmarkedRoutesFragment.TAG) == null && !hide.contains(
                                    "2"
                                )
                            ) {
                                if (!BookmarkStore.getInstance(requireContext(), "routes")
                                        .all.isEmpty()
                                ) {
                                    addTransaction.add(
                                        R.id.listView,
                                        BookmarkedRoutesFragment.newInstance(),
                                        BookmarkedRoutesFragment.TAG
                                    )
                                }
                            }
                            // activity!! throws if the fragment is detached by the time this
                            // posted block runs.
                            val pm = activity!!.packageManager
                            if (!isPackageInstalled("com.wellaza.iden", pm)) {
                                if (PreferenceUtil.getBoolean(context!!, "banner", "visible", true)) {
                                    addTransaction.add(
                                        R.id.listView,
                                        DashboardAdFragment.newInstance(),
                                        DashboardAdFragment.TAG
                                    )
                                }
                            }
                        }
                        SettingAdapter.STATIONS -> if (manager.findFragmentByTag(BookmarkedStationsFragment.TAG) == null && !hide.contains(
                                "3"
                            )
                        ) {
                            if (!BookmarkStore.getInstance(requireContext(), "stops")
                                    .all.isEmpty()
                            ) {
                                addTransaction.add(
                                    R.id.listView,
                                    BookmarkedStationsFragment.newInstance(),
                                    BookmarkedStationsFragment.TAG
                                )
                            }
                        }
                        SettingAdapter.MY_PLACES -> if (manager.findFragmentByTag(MyPlacesFragment.TAG) == null && !hide.contains(
                                "4"
                            )
                        ) {
                            if (!PlacesStore.getInstance(requireContext(), "myPlaces")
                                    .all.isEmpty()
                            ) {
                                addTransaction.add(
                                    R.id.listView,
                                    MyPlacesFragment.newInstance(),
                                    MyPlacesFragment.TAG
                                )
                            }
                        }
                        SettingAdapter.PLACES -> if (manager.findFragmentByTag(BookmarkedPlacesFragment.TAG) == null && !hide.contains(
                                "5"
                            )
                        ) {
                            if (!BookmarkStore.getInstance(requireContext(), "places")
                                    .all.isEmpty()
                            ) {
                                addTransaction.add(
                                    R.id.listView,
                                    BookmarkedPlacesFragment.newInstance(),
                                    BookmarkedPlacesFragment.TAG
                                )
                            }
                        }
                    }
                    ++i
                }
                // The add transaction is committed separately from the removals, inside the nested
                // post.
                addTransaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Returns true unless getPackageInfo throws NameNotFoundException; flags 0 asks for no extra
     * package data.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        var found = true
        try {
            packageManager.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            found = false
        }
        return found
    }

    /**
     * Does nothing unless the arrival-info section is attached. When it is, the refresh button
     * spins and that section is asked to fetch its schedule again.
     */
    fun refresh() {
        if (childFragmentManager.findFragmentByTag(BookmarkedArrivalInfoFragment.TAG) != null) {
            refreshBtn.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.rolling_ccw
                )
            )
            val bookmarkedArrivalInfoFragment =
                childFragmentManager.findFragmentByTag(BookmarkedArrivalInfoFragment.TAG)
            (bookmarkedArrivalInfoFragment as BookmarkedArrivalInfoFragment).getSchedule()
        }
    }

    /**
     * Each section currently attached is told to refresh: arrival info through refreshLocation,
     * the others through refresh. Absent sections are skipped by the type checks.
     */
    fun refreshLocation() {
        var fragment = childFragmentManager.findFragmentByTag(
            BookmarkedArrivalInfoFragment.TAG
        )
        if (fragment is BookmarkedArrivalInfoFragment) {
            fragment.refreshLocation()
        }
        fragment = childFragmentManager.findFragmentByTag(
            NearbyStationsFragment.TAG
        )
        if (fragment is NearbyStationsFragment) {
            fragment.refresh()
        }
        fragment = childFragmentManager.findFragmentByTag(
            MyPlacesFragment.TAG
        )
        if (fragment is MyPlacesFragment) {
            fragment.refresh()
        }
        fragment = childFragmentManager.findFragmentByTag(
            BookmarkedStationsFragment.TAG
        )
        if (fragment is BookmarkedStationsFragment) {
            fragment.refresh()
        }
        fragment = childFragmentManager.findFragmentByTag(
            BookmarkedPlacesFragment.TAG
        )
        if (fragment is BookmarkedPlacesFragment) {
            fragment.refresh()
        }
        fragment = childFragmentManager.findFragmentByTag(
            BookmarkedRoutesFragment.TAG
        )
        if (fragment is BookmarkedRoutesFragment) {
            fragment.refresh()
        }

        // The spin started in refresh is cleared here only when arrival info is absent; otherwise
        // it is left running.
        if (childFragmentManager.findFragmentByTag(BookmarkedArrivalInfoFragment.TAG) == null) {
            refreshBtn.animation = null
        }
    }

    companion object {
        /**
         * Tag under which the host can find this fragment.
         */
        val TAG: String = "DashboardFragment"
    }
}
