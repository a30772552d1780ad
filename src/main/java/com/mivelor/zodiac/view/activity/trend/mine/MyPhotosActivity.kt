/*
 * Shows the user's photos in two swipeable tabs, owned and liked, with a header button that opens
 * the draft list. onCreate sets the layout and header, then setupViewPager makes one fragment per
 * entry of pageTypes, passes each its page type under "page_key", and binds the tab strip to the
 * pager. Each tab title joins a label with the cached photo count for its page. Titles are
 * rewritten when a KeyEntry or PhotoEntry event is handled on the main thread, and the draft
 * counter is refreshed on every resume.
 */
package com.mivelor.zodiac.view.activity.trend.mine

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import app.analytics.AnalyticsLogger
import app.dao.PhotoCache
import app.dao.PhotoDraftCache
import app.event.KeyEntry
import app.event.PhotoEntry
import app.ui.activity.HeaderActivity
import app.trend.util.draft.TrendSource
import app.trend.util.TrendLabels.getOwnershipLabels
import app.typography.FontManager

import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.mivelor.zodiac.R


import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyPhotosActivity : HeaderActivity() {

    private val my_photos_pager by lazy { findViewById<ViewPager>(R.id.my_photos_pager) }
    private val my_photos_tab by lazy { findViewById<SmartTabLayout>(R.id.my_photos_tab) }
    private val my_photos_draft_count by lazy { findViewById<TextView>(R.id.my_photos_draft_count) }
    private val header_right_icon by lazy { findViewById<View>(R.id.header_right_icon) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_photos)
        setHeaderTitle(getString(R.string.label_personal_photos))
        configureHeaderButtons(showRightButton = true)
        setRightButton(R.drawable.ic_draft) {
            startActivityThrottled(DraftListActivity::class.java)
        }
        setupViewPager()
    }


    /**
     * Order matters: the fragment at index i and the title at index i both come from entry i, so
     * reordering this list moves fragments and titles together.
     */
    val pageTypes = mutableListOf(TrendSource.OWNED, TrendSource.LIKED)
    val photoCache = PhotoCache

    private lateinit var adapter: PhotoPagerAdapter

    @SuppressLint("WrongConstant")
    private inner class PhotoPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Filled by setupViewPager before the adapter is set on the pager, so getCount already
         * matches pageTypes when the pager first asks.
         */
        private val fragments = ArrayList<MyPhotoFragment>()

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: MyPhotoFragment) {
            fragments.add(fragment)
        }

        override fun getItem(position: Int): MyPhotoFragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // A position outside pageTypes falls back to the bare number. Otherwise the page's
            // label is used, or the enum name when no label exists, so LIKED with no label and 3
            // cached photos reads "LIKED 3".
            val page = pageTypes.getOrNull(position) ?: return "$position"
            return "${getOwnershipLabels().getOrDefault(page, page.name)} ${photoCache.countByPage(page)}"
        }
    }

    private fun applyTabTypeface(tab: SmartTabLayout) {
        try {
            for (index in 0 until adapter.count) {
                // A tab that is not a TextView throws here, which is caught and logged, and the
                // tabs after it keep the default typeface.
                val label_tab = tab.getTabAt(index) as TextView
                label_tab.typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }

    }

    private fun setupViewPager() {
        adapter = PhotoPagerAdapter(supportFragmentManager)
        for (pageType in pageTypes) {
            val args = Bundle()
            args.putSerializable("page_key", pageType)

            val f = MyPhotoFragment()
            f.arguments = args
            adapter.addFragment(f)
        }
        my_photos_pager.adapter = adapter

        my_photos_tab.setViewPager(my_photos_pager)
        // Runs after setViewPager, because the tabs exist only once the strip is bound to the
        // pager.
        applyTabTypeface(my_photos_tab)
    }

    private fun refreshDraftCount() {
        val draftCount = PhotoDraftCache.countDrafts()
        val draftCounter = my_photos_draft_count
        draftCounter.text = "$draftCount"
        // With 2 drafts the icon is fully opaque and the counter shows "2"; with 0 the icon is
        // dimmed to 0.6 and the counter is hidden.
        if (draftCount > 0) {
            header_right_icon.alpha = 1f
            draftCounter.show()
        } else {
            header_right_icon.alpha = 0.6f
            draftCounter.hide()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshDraftCount()
    }

    private fun refreshTabTitles() {
        try {
            for (index in 0 until adapter.count) {
                val label_tab = my_photos_tab.getTabAt(index) as TextView
                // getPageTitle reads the count from the cache on each call, so this picks up new
                // counts without rebuilding the tabs.
                label_tab.text = adapter.getPageTitle(index)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KeyEntry) {
        refreshTabTitles()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoEntry) {
        refreshTabTitles()
    }
}
