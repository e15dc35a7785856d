/*
 * Base class for dashboard fragments that page content in a GrounzViewPager under a row of
 * indicator dots. The subclass must assign adapter before Initialize runs, because Initialize
 * hands it to the pager and sizes the dots from its count. The subclass also supplies refresh and
 * clickItem. The pager's disallow-intercept requests are passed to MainActivity's dashboard view,
 * and its item taps call clickItem. onPageSelected and refreshIndicator keep one dot per page,
 * with only the current page's dot shown as selected.
 */
package com.wellaza.grounznewyork.dashboard

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.view.GrounzFragment
import com.wellaza.grounznewyork.view.GrounzViewPager

abstract class DashboardViewPagerFragment : GrounzFragment() {
    /**
     * This must be set before Initialize reads it, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: FragmentStatePagerAdapter
    lateinit var indicator: LinearLayout
    lateinit var pager: GrounzViewPager
    abstract fun refresh()
    abstract fun clickItem()
    companion object {
        val TAG = "DashboardViewPagerFragment"
    }
    /**
     * This is null when the pager has no adapter or no pages. Otherwise it is the page at
     * currentItem, which getFragment may create on demand.
     */
    val currentFragment: Fragment? get() {
        return if(pager.adapter != null && pager.adapter!!.count > 0 ) getFragment(pager.currentItem)
        else null
    }
    override fun Initialize(view: View) {
        indicator                  = view.findViewById(R.id.indicator)
        pager                      = view.findViewById(R.id.listView)
        pager.onViewPagerTouchListener = object: GrounzViewPager.OnViewPagerTouchListener{
            // This relies on the host being MainActivity: requireActivity throws once the fragment
            // is detached, and the cast fails for any other host.
            override fun disallowInterceptTouchEvent(disallowIntercept: Boolean) {
                (requireActivity() as MainActivity).getDashboardView().requestDisallowInterceptTouchEvent(disallowIntercept)
            }

            override fun clickItem() {
                this@DashboardViewPagerFragment.clickItem()
            }
        }
        pager.setPageTransformer(true, DashboardPageTransformer())
        pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Restyles the dots so that the dot at position is selected and all others use the
            // base image. It assumes indicator holds at least count children, as refreshIndicator
            // builds; with fewer, getChildAt returns null and the cast throws.
            override fun onPageSelected(position: Int) {
                val count: Int = adapter.count
                if (count > 0) {
                    var index = 0
                    while (true) {
                        if(index == position) {
                            val selectedIndicatorIV = indicator.getChildAt(index) as ImageView
                            selectedIndicatorIV.setImageResource(R.drawable.indicator_selected)
                        } else {
                            val IV = indicator.getChildAt(index) as ImageView
                            IV.setImageResource(R.drawable.indicator_base)
                        }
                        if(++index >= count) break
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The adapter is attached only after both listeners are registered, and the dots are then
        // built from its page count.
        pager.setAdapter(adapter)
        this.refreshIndicator()
    }
    /**
     * Rebuilds all dots from scratch, so call it after the page count changes. For example, 3
     * pages with currentItem 1 give three dots with the middle one selected, and the second and
     * third are left-padded by indicator_dot_size.
     */
    fun refreshIndicator() {
        if(indicator.childCount > 0) {
            indicator.removeAllViews()
        }
        val count = adapter.count
        if(count > 0) {
            var index = 0
            while (true) {
                val itemForIndicator = ImageView(this.context)
                val layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                if(pager.currentItem == index) itemForIndicator.setImageResource(R.drawable.indicator_selected)
                else itemForIndicator.setImageResource(R.drawable.indicator_base)
                itemForIndicator.setPadding(if(index > 0) getDimen(R.dimen.indicator_dot_size) else 0, 0, 0, 0)
                indicator.addView(itemForIndicator, layoutParams)

                if(++index >= count) break
            }
        }
    }
    /**
     * Returns null when the pager has no adapter or the adapter has no pages.
     */
    fun getFragment(position: Int): Fragment? {
        if(pager.adapter != null && pager.adapter!!.count > 0) {
            // State pager pages carry no tag; each is found by its "position" argument
            val objectFragment : Fragment? = childFragmentManager.fragments.firstOrNull { it.arguments?.getInt("position", -1) == position }
            // When no such page is attached, instantiateItem is used instead,
            // which may create the page fragment.
            return if(objectFragment != null) objectFragment else adapter.instantiateItem(pager, position) as Fragment?
        } else {
            return null
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with an attached host closes the start-side drawer, without animation,
        // and forwards the result to MainActivity. Other results stop after super.
        if(resultCode == Activity.RESULT_OK && activity != null) {
            (activity as MainActivity).getDashboardView().closeDrawer(Gravity.START, false)

            (activity as MainActivity).onActivityResult(requestCode, resultCode, data)
        }
    }
}
