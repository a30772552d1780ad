/*
 * Shows wishes in a swipeable pager with one tab per entry in tabs: gold, silver, copper and the
 * user's own. onCreate logs the list-opened analytics event and builds one fragment per tier in
 * the order of tabs. It then attaches the adapter to the ViewPager, binds the SmartTabLayout to
 * that pager and styles the tab titles. The adapter reads the same tabs list for its titles, so
 * page order and title order come from one source.
 */
package com.mivelor.zodiac.view.activity.wish

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.config.ViewIds
import app.ui.activity.ImmersiveActivity
import app.model.tier.Tier
import app.typography.FontManager
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.wish.fragment.CopperWishFragment
import com.mivelor.zodiac.view.activity.wish.fragment.GoldWishFragment
import com.mivelor.zodiac.view.activity.wish.fragment.MyWishFragment
import com.mivelor.zodiac.view.activity.wish.fragment.SilverWishFragment
import com.mivelor.zodiac.view.activity.wish.fragment.WishListFragment

/**
 * Wish list activity - displays gold, silver and copper wishes and the user's own wishes
 */
class WishListActivity : ImmersiveActivity() {

    lateinit var adapter: WishPagerAdapter
    /**
     * Page order and titles both follow this list, and getPageTitle indexes into it by position,
     * so fragments must be added to the adapter in this same order.
     */
    val tabs = listOf(Tier.GOLD, Tier.SILVER, Tier.COPPER, Tier.MINE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wish_list)

        findViewById<LinearLayout>(ViewIds.wish_list_back).setOnClickListener { finish() }

        AnalyticsLogger.logEventMap("cta_wish", mapOf("action" to "list"))

        // Setup ViewPager
        val fragmentManager = supportFragmentManager
        adapter = WishPagerAdapter(fragmentManager)

        // Create fragments for each tab
        for (tabType in tabs) {
            val fragment = when (tabType) {
                Tier.GOLD -> GoldWishFragment()
                Tier.SILVER -> SilverWishFragment()
                Tier.COPPER -> CopperWishFragment()
                Tier.MINE -> MyWishFragment()
            }
            adapter.addFragment(fragment)
        }

        findViewById<ViewPager>(ViewIds.wish_list_pager).apply {
            clearOnPageChangeListeners()
            setAdapter(this@WishListActivity.adapter)
            // With four tabs the limit is 3, so every other page is within reach of any current
            // page. Pages are kept instead of being torn down and rebuilt while swiping.
            offscreenPageLimit = tabs.size - 1
        }
        // The tab strip takes its tabs from the pager's adapter, so this must run after
        // setAdapter, and before applyTabTypeface, which looks those tab views up.
        findViewById<SmartTabLayout>(ViewIds.wish_list_tab).setViewPager(findViewById(ViewIds.wish_list_pager))

        // Apply custom typeface to tab titles
        findViewById<SmartTabLayout>(ViewIds.wish_list_tab).let { applyTabTypeface(it) }
    }

    fun applyTabTypeface(layout: SmartTabLayout) {
        try {
            for (i in 0 until adapter.count) {
                // Each tab view is cast to TextView. If one is not, the exception stops styling of
                // that tab and every later one, and is only logged.
                val tabView = layout.getTabAt(i) as TextView
                tabView.typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
            }
        } catch (throwable: Exception) {
            AnalyticsLogger.logThrowable(throwable)
        }
    }

    /**
     * Pager adapter for managing ViewPager fragments with ArrayList
     */
    inner class WishPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * The adapter holds the fragment instances created in onCreate, and getItem returns them
         * by position rather than building new ones.
         */
        private val fragments = mutableListOf<WishListFragment>()

        fun addFragment(fragment: WishListFragment) {
            fragments.add(fragment)
        }

        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): WishListFragment = fragments[position]

        override fun getPageTitle(position: Int): String {
            // Positions past the end of tabs get an empty title instead of an index error.
            if (position >= tabs.size) return ""

            // The user's own tab takes a localized string resource. Tier tabs use their enum
            // constant name passed through AppHelper.capitalize.
            return when (val tabType = tabs[position]) {
                Tier.MINE -> ZodiacApp.instance.applicationContext.getString(R.string.label_my_wishes)
                else -> AppHelper.capitalize(tabType.name)
            }
        }
    }
}
