/*
 * Shows one trend, looked up by the "trend_key" extra, as a pager of photo lists (one page per
 * sort order), and manages the floating button that leads to cropping and posting a photo.
 * onCreate calls loadTrend, which either stores currentTrend and calls bindTrend or shows a toast
 * and finishes. bindTrend marks the trend as viewed, builds the pager and tabs, then wires and
 * shows the post buttons. currentTrend is the state shared by the crop result, the draft button
 * and the bus handlers, and any photo or draft event for this trend re-runs refreshFabState so the
 * visible button matches the posted and draft state.
 */
package com.mivelor.zodiac.view.activity.trend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.config.ViewIds
import app.dao.PhotoDraftCache
import app.event.DraftDetail
import app.event.DraftHolder
import app.event.PhotoEntry
import app.event.PhotoSelection
import app.model.SortOrder
import app.config.slideIn
import app.ui.activity.HeaderActivity
import app.trend.util.TrendLabels
import app.trend.util.TrendPrefs
import app.typography.FontManager
import app.analytics.AnalyticsLogger
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.trend.Trend
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrendActivity : HeaderActivity() {

    /**
     * Set only by loadTrend and null before then; the crop result and refreshFabState return early
     * while it is null.
     */
    var currentTrend: Trend? = null
    private lateinit var adapter: PhotoPagerAdapter

    /**
     * This order fixes both the page order and the tab titles: page 0 sorts by likes and page 1 by
     * time. The PhotoSelection handler finds the time page through indexOf, so reordering this
     * list keeps it correct.
     */
    val sortKeys = listOf(SortOrder.LIKES, SortOrder.TIME)

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the crop screen's result is handled here; every other request code is left to the
        // superclass call above.
        if (requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            return
        }
        val result = CropImage.getActivityResult(data)
        // On success the cropped file's path and the trend key go to PostPhotoActivity; if no
        // trend is loaded, the result is dropped.
        if (resultCode == Activity.RESULT_OK) {
            val trend = currentTrend ?: return
            val bundle = Bundle().apply {
                putString("trend_key", trend.key)
                putString("photo_path", result.uri.path)
            }
            startActivityWithParams(
                PostPhotoActivity::class.java, bundle
            )
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // The crop error is only read for the crop's error result code.
            Toast.makeText(this, result.error.toString(), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trend)
        // Falls back to a string resource when the intent has no title extra.
        setHeaderTitle(intent.getStringExtra("trend_title") ?: getString(R.string.title_trend))
        loadTrend(intent)
    }

    private fun bindTrend(trend: Trend) {
        // The !! assumes the viewed-id set is never null and throws otherwise.
        val idSet = TrendPrefs.instance.viewedIds!!
        // Runs on the first visit only: the key is added and the set is written back through the
        // property, and openTrend is called only while the trend's offline time is still in the
        // future.
        if (!idSet.contains(trend.key)) {
            idSet.add(trend.key)
            TrendPrefs.instance.viewedIds = idSet
            if (trend.offline.time > System.currentTimeMillis()) {
                api.trends.loader.openTrend(trend.key)
            }
        }

        // One PhotoFragment per sort key, each given the trend key and its sort order as
        // arguments.
        adapter = PhotoPagerAdapter(supportFragmentManager)
        for (key in sortKeys) {
            val arg = Bundle().apply {
                putString("target_key", trend.key)
                putSerializable("sort_key", key)
            }
            val photoFragment = PhotoFragment().apply {
                arguments = arg
            }
            adapter.addFragment(photoFragment)
        }
        findViewById<ViewPager>(ViewIds.trend_pager).adapter = adapter
        // Binds the tabs after the pager has its adapter, because the tab layout builds its tabs
        // from the pager's page titles.
        findViewById<SmartTabLayout>(ViewIds.trend_tab).setViewPager(findViewById(ViewIds.trend_pager))

        // Must run after setViewPager, since the tab views only exist once the tabs are bound.
        applyTabTypeface(findViewById(ViewIds.trend_tab))

        setupFabClicks()
        refreshFabState()
    }

    private fun applyTabTypeface(tabLayout: SmartTabLayout) {
        try {
            val count = adapter.count
            for (i in 0 until count) {
                // The cast assumes each tab is a TextView; any failure is caught below and only
                // logged.
                val tv = tabLayout.getTabAt(i) as TextView
                tv.typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    private fun setupFabClicks() {
        findViewById<RelativeLayout>(ViewIds.trend_post_fab_enable).setOnClickListener {
            // Opens the crop screen, whose result returns to onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            val intent = CropImage.activity()
            intent.setGuidelines(CropImageView.Guidelines.ON)
            // Width to height is 4 : 9.
            intent.setAspectRatio(4, 9)
            intent.setActivityTitle(getString(R.string.dialog_back))
            intent.start(this@TrendActivity)
        }
        findViewById<RelativeLayout>(ViewIds.trend_post_fab_disable).setOnClickListener {
            showToast(R.string.toast_cant_post_photo_twice)
        }
        findViewById<RelativeLayout>(ViewIds.trend_post_fab_draft).setOnClickListener {
            // Opens this trend's saved draft by its id; if no draft is found, the click does
            // nothing.
            val draft = PhotoDraftCache.findDraftByTarget(currentTrend?.key) ?: return@setOnClickListener
            val bundle = Bundle().apply {
                putLong("draft_id", draft.id)
            }
            startActivityWithParams(PostPhotoActivity::class.java, bundle)
        }
    }

    private fun refreshFabState() {
        val trend = currentTrend ?: return
        val posted = TrendPrefs.instance.postedIds!!.contains(trend.key)
        val draft = PhotoDraftCache.findDraftByTarget(trend.key)
        // All three buttons are hidden first so that at most one is shown; once the trend's
        // offline time has passed, none of them is shown.
        hideViews(
            findViewById(ViewIds.trend_post_fab_draft),
            findViewById(ViewIds.trend_post_fab_enable),
            findViewById(ViewIds.trend_post_fab_disable)
        )
        if (trend.offline.time <= System.currentTimeMillis()) {
            return
        }
        // Checked in order: an already posted trend shows the disabled button even if a draft
        // exists; otherwise no draft shows the enabled button and a draft shows the draft button.
        // Example: posted false and a draft present gives the draft button.
        val view = when {
            posted -> findViewById<RelativeLayout>(ViewIds.trend_post_fab_disable)
            draft == null -> findViewById<RelativeLayout>(ViewIds.trend_post_fab_enable)
            else -> findViewById<RelativeLayout>(ViewIds.trend_post_fab_draft)
        }
        view.slideIn()
    }

    /**
     * Serves the fragments built in bindTrend instead of creating new ones, and only the visible
     * page is resumed.
     */
    private inner class PhotoPagerAdapter(
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments: MutableList<PhotoFragment> =
            ArrayList()
        override fun getItem(position: Int): PhotoFragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: PhotoFragment) {
            fragments.add(fragment)
        }

        override fun getPageTitle(position: Int): String {
            // Titles follow sortKeys by position; a position past the list or a key with no label
            // gets an empty title.
            return if (position < sortKeys.size) TrendLabels.sortLabels[sortKeys[position]] ?: ""
            else ""
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoSelection) {
        // Selections for other trends are ignored; for this trend the pager jumps to the
        // time-sorted page, which is index 1 with the current sortKeys.
        if (event.photo.target != currentTrend?.key) return
        try {
            findViewById<ViewPager>(ViewIds.trend_pager).currentItem = sortKeys.indexOf(SortOrder.TIME)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
        refreshFabState()
    }

    /**
     * This handler and the next two ignore events for other trends and only refresh the buttons
     * for this one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoEntry) {
        if (event.photo.target != currentTrend?.key) return
        refreshFabState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DraftDetail) {
        if (event.draft.target != currentTrend?.key) return
        refreshFabState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DraftHolder) {
        if (event.draft.target != currentTrend?.key) return
        refreshFabState()
    }

    // Data Load
    private fun loadTrend(intent: Intent) {
        // If findTrend returns null, the else branch shows a toast and closes the activity, so
        // bindTrend never runs without a trend.
        val trend = api.trends.reader.findTrend(intent.getStringExtra("trend_key"))
        if (trend != null) {
            currentTrend = trend
            bindTrend(trend)
        } else {
            Toast.makeText(activityContext, getString(R.string.toast_fail_load_trend), Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
