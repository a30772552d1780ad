/*
 * Shows one horoscope period as swipeable topic tabs, with a bottom panel for choosing the text
 * size. onCreate reads the period and starting topic from intent extras, builds one fragment per
 * topic in a fixed order, hands them to PredictionPagerAdapter and links the tab strip to the
 * pager. The header's right button opens the panel through showFontSettings; its buttons call
 * applyFontSize, which saves the size in UserPrefs, moves the highlight and posts a change event.
 * hideFontSettings reverses the animation and detaches the listeners. A HoroscopeLoadFailed event,
 * or missing horoscope data at startup, shows a toast and closes the screen.
 */
package com.mivelor.zodiac.view.activity

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import app.config.ViewIds
import app.event.ActionHolder
import app.event.HoroscopeLoadFailed
import app.model.HoroscopePeriod
import app.model.TextSize
import app.model.TopicCategory
import app.prefs.UserPrefs
import app.ui.activity.HeaderActivity
import app.ui.events.PageChangeEvents
import app.typography.FontManager
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper

import androidx.fragment.app.FragmentPagerAdapter

import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.mivelor.zodiac.R
import com.mivelor.zodiac.view.fragment.prediction.CareerFragment
import com.mivelor.zodiac.view.fragment.prediction.LoveFragment
import com.mivelor.zodiac.view.fragment.prediction.MoneyFragment
import com.mivelor.zodiac.view.fragment.prediction.PlanetsFragment
import com.mivelor.zodiac.view.fragment.prediction.PredictionFragment
import com.mivelor.zodiac.view.fragment.prediction.WellnessFragment

import java.util.ArrayList
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PredictionActivity : HeaderActivity() {

    /**
     * Read in onCreate to check that horoscope data exists and to pick which topic fills the last
     * tab.
     */
    private val horoscopeRep = api.horoscopes

    /**
     * Set once in onCreate and passed to every page fragment.
     */
    private var mPeriod = HoroscopePeriod.TODAY
    /**
     * Starts as the tab to open first, then follows the pager so it always names the visible
     * topic.
     */
    var mField = TopicCategory.LOVE
    /**
     * Snapshot of the preference when the activity is created; hideFontSettings brings it back in
     * line with UserPrefs.
     */
    private var fontSize = UserPrefs.fontSize

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prediction)
        configureHeaderButtons(showLeftIcon = true, showRightButton = true)
        setRightButton(R.drawable.ic_font_setting) { showFontSettings() }

        // A missing extra makes !! throw and an unknown name makes valueOf throw, so both fall
        // back to TODAY. Locale.ROOT keeps the uppercasing independent of the device language;
        // "today" becomes "TODAY".
        mPeriod = try {
            HoroscopePeriod.valueOf(intent?.getStringExtra("horoscope_period")!!.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            HoroscopePeriod.TODAY
        }

        val periodTitle = AppHelper.instance.capitalize(mPeriod.name)
        setHeaderTitle(title = periodTitle)

        // Same fallback pattern as the period: a missing or unknown topic opens the LOVE tab.
        mField = try {
            TopicCategory.valueOf(intent?.getStringExtra("horoscope_field")!!.uppercase(Locale.ROOT))
        } catch (e: Exception) {
            TopicCategory.LOVE
        }

        // Without loaded data the pages have nothing to show; returning stops the pager setup on
        // an activity that is already finishing.
        if (horoscopeRep.accessor.horoscope == null) {
            showLoadError()
            return
        }

        // the last tab shows planets or money depending on the period
        val pageTypes = if (horoscopeRep.accessor.isPrimarySource(mPeriod)) listOf(TopicCategory.LOVE, TopicCategory.WELLNESS, TopicCategory.CAREER, TopicCategory.PLANETS)
        else listOf(TopicCategory.LOVE, TopicCategory.WELLNESS, TopicCategory.CAREER, TopicCategory.MONEY)
        // The order of pageTypes fixes tab positions; fragments are added in that same order so
        // getItem(i) and getPageTitle(i) describe the same topic.
        val adapter = PredictionPagerAdapter(supportFragmentManager, pageTypes)
        for (pageType in pageTypes) {
            // The when has no else branch, so it must cover every TopicCategory constant; a new
            // constant needs a branch here.
            val fragment = when (pageType) {
                TopicCategory.LOVE -> LoveFragment()
                TopicCategory.WELLNESS -> WellnessFragment()
                TopicCategory.CAREER -> CareerFragment()
                TopicCategory.MONEY -> MoneyFragment()
                TopicCategory.PLANETS -> PlanetsFragment()
            }
            fragment.setPeriod(mPeriod)
            adapter.addFragment(fragment)
        }

        // Clearing first leaves the listener added below as the only one on the pager.
        findViewById<ViewPager>(ViewIds.prediction_pager).clearOnPageChangeListeners()
        findViewById<ViewPager>(ViewIds.prediction_pager).adapter = adapter
        // With four tabs this is 3, so every page stays alive and none is destroyed while swiping.
        findViewById<ViewPager>(ViewIds.prediction_pager).offscreenPageLimit = pageTypes.size - 1
        // indexOf gives -1 when the requested topic is not in the list, e.g. MONEY when the last
        // tab is PLANETS; ViewPager clamps a negative item to 0, so the first tab opens.
        findViewById<ViewPager>(ViewIds.prediction_pager).currentItem = pageTypes.indexOf(mField)
        findViewById<ViewPager>(ViewIds.prediction_pager).addOnPageChangeListener(object : PageChangeEvents {
            override fun onPageSelected(page: Int) {
                mField = pageTypes[page]
            }
        })

        // Must run after the adapter is set, because the tab strip reads the page count and titles
        // from it.
        findViewById<SmartTabLayout>(ViewIds.prediction_tab).setViewPager(findViewById(ViewIds.prediction_pager))
        // change font
        try {
            // The cast assumes each tab view is a TextView; any failure is logged and the tabs
            // keep their default font instead of crashing the screen.
            val typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
            val size = adapter.count
            for (i in 0 until size) {
                val v = findViewById<SmartTabLayout>(ViewIds.prediction_tab).getTabAt(i) as TextView
                v.typeface = typeface
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    /**
     * Runs on the main thread because showing a Toast and finishing the activity need the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: HoroscopeLoadFailed) = showLoadError()

    private fun showLoadError() {
        Toast.makeText(this, R.string.toast_fail_to_load, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Slides the panel out and fades the dark overlay from 0.6 to 0 over 180 ms. Only once the
     * fade ends are the overlay and close listeners removed and the whole layout hidden.
     */
    private fun hideFontSettings() {
        if (fontSize != UserPrefs.fontSize) {
            fontSize = UserPrefs.fontSize
        }

        var animation: Animation = AnimationUtils.loadAnimation(this, R.anim.view_slide_out_down)
        animation.duration = 180
        findViewById<LinearLayout>(ViewIds.prediction_font_setting_visible).startAnimation(animation)

        val animatorQueue = AnimatorQueue()

        animatorQueue.addAnimator(ObjectAnimator.ofFloat(findViewById<View>(ViewIds.prediction_font_setting_dark), "alpha", 0.6f, 0.0f))
        animatorQueue.duration = 180
        animatorQueue.start {
            findViewById<View>(ViewIds.prediction_font_setting_dark).setOnClickListener(null)
            findViewById<LinearLayout>(ViewIds.prediction_font_setting_close).setOnClickListener(null)
            findViewById<RelativeLayout>(ViewIds.prediction_font_setting_layout).visibility = View.GONE
        }
    }

    /**
     * Saves the size even when notifyListener is false, then moves the highlight: NORMAL aligns it
     * to the start, LARGE centres it, XLARGE aligns it to the end. Each branch removes the other
     * two rules, so only one alignment is ever active. Reassigning layoutParams makes the view lay
     * out again.
     */
    private fun applyFontSize(size: TextSize, notifyListener: Boolean) {
        UserPrefs.fontSize = size
        when (size) {
            TextSize.NORMAL -> {
                var looks = findViewById<View>(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams
                looks.removeRule(RelativeLayout.ALIGN_PARENT_END)
                looks.removeRule(RelativeLayout.CENTER_IN_PARENT)
                looks.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                findViewById<View>(ViewIds.font_setting_highlight).layoutParams = looks
            }
            TextSize.LARGE -> {
                var looks = findViewById<View>(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams
                looks.removeRule(RelativeLayout.ALIGN_PARENT_END)
                looks.removeRule(RelativeLayout.ALIGN_PARENT_START)
                looks.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                findViewById<View>(ViewIds.font_setting_highlight).layoutParams = looks
            }
            TextSize.XLARGE -> {
                var looks = findViewById<View>(ViewIds.font_setting_highlight).layoutParams as RelativeLayout.LayoutParams
                looks.removeRule(RelativeLayout.ALIGN_PARENT_START)
                looks.removeRule(RelativeLayout.CENTER_IN_PARENT)
                looks.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                findViewById<View>(ViewIds.font_setting_highlight).layoutParams = looks
            }
            else -> {
            }
        }

        // Only user choices notify; the sync call made when the panel opens passes false so
        // listeners are not told about a size that did not change.
        if (notifyListener) {
            EventBus.getDefault().post(ActionHolder(ActionHolder.ActionKind.CHANGE_SIZE))
        }
    }

    /**
     * Alpha is set to 0 before the layout becomes visible so the overlay does not flash at full
     * darkness. The panel slides in and the overlay fades to 0.6 over 240 ms. The listeners are
     * attached only after the fade ends, so taps during the opening animation do nothing.
     */
    private fun showFontSettings() {
        findViewById<View>(ViewIds.prediction_font_setting_dark).alpha = 0.0f
        findViewById<RelativeLayout>(ViewIds.prediction_font_setting_layout).visibility = View.VISIBLE

        var animation: Animation = AnimationUtils.loadAnimation(this, R.anim.view_slide_in_up)
        animation.duration = 240
        findViewById<LinearLayout>(ViewIds.prediction_font_setting_visible).startAnimation(animation)

        val animatorQueue = AnimatorQueue()

        animatorQueue.addAnimator(ObjectAnimator.ofFloat(findViewById<View>(ViewIds.prediction_font_setting_dark), "alpha", 0.0f, 0.6f))
        animatorQueue.duration = 240
        animatorQueue.start {
            findViewById<View>(ViewIds.prediction_font_setting_dark).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    hideFontSettings()
                }
            })

            findViewById<LinearLayout>(ViewIds.prediction_font_setting_close).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    hideFontSettings()
                }
            })

            // Places the highlight on the stored size without posting a change event.
            applyFontSize(UserPrefs.fontSize, notifyListener = false)

            // The dot and the label for each size select the same value, giving a larger touch
            // target.
            findViewById<LinearLayout>(ViewIds.font_setting_normal_dot).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    applyFontSize(TextSize.NORMAL, notifyListener = true)
                }
            })
            findViewById<LinearLayout>(ViewIds.font_setting_normal_text).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    applyFontSize(TextSize.NORMAL, notifyListener = true)
                }
            })
            findViewById<LinearLayout>(ViewIds.font_setting_large_dot).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    applyFontSize(TextSize.LARGE, notifyListener = true)
                }
            })
            findViewById<LinearLayout>(ViewIds.font_setting_large_text).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    applyFontSize(TextSize.LARGE, notifyListener = true)
                }
            })
            findViewById<LinearLayout>(ViewIds.font_setting_xlarge_dot).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    applyFontSize(TextSize.XLARGE, notifyListener = true)
                }
            })
            findViewById<LinearLayout>(ViewIds.font_setting_xlarge_text).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    applyFontSize(TextSize.XLARGE, notifyListener = true)
                }
            })

            // Steps down one level: XLARGE becomes LARGE, LARGE becomes NORMAL. At NORMAL nothing
            // happens.
            findViewById<ImageView>(ViewIds.font_setting_decrease).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    when (UserPrefs.fontSize) {
                        TextSize.LARGE -> {
                            applyFontSize(TextSize.NORMAL, notifyListener = true)
                        }
                        TextSize.XLARGE -> {
                            applyFontSize(TextSize.LARGE, notifyListener = true)
                        }
                        else -> {
                        }
                    }
                }
            })
            // Steps up one level: NORMAL becomes LARGE, LARGE becomes XLARGE. At XLARGE nothing
            // happens.
            findViewById<ImageView>(ViewIds.font_setting_increase).setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    when (UserPrefs.fontSize) {
                        TextSize.NORMAL -> {
                            applyFontSize(TextSize.LARGE, notifyListener = true)
                        }
                        TextSize.LARGE -> {
                            applyFontSize(TextSize.XLARGE, notifyListener = true)
                        }
                        else -> {
                        }
                    }
                }
            })
        }
    }

    /**
     * Holds fragments built in advance instead of creating them in getItem. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state.
     * pageTypes is used only for titles.
     */
    inner class PredictionPagerAdapter(fm: FragmentManager, private val pageTypes: List<TopicCategory>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val fragments: ArrayList<PredictionFragment>

        init {
            fragments = ArrayList()
        }

        fun addFragment(fragment: PredictionFragment) {
            fragments.add(fragment)
        }

        /**
         * Returns the instance added at that position; the position must be below getCount.
         */
        override fun getItem(position: Int): PredictionFragment {
            return fragments[position]
        }

        override fun getCount(): Int = fragments.size

        /**
         * A position beyond the topic list gets an empty title. Otherwise the title is the
         * capitalised enum name, e.g. LOVE through AppHelper.capitalize.
         */
        override fun getPageTitle(position: Int): String {
            if (position >= pageTypes.size) {
                return ""
            }
            return AppHelper.instance.capitalize(pageTypes[position].name)
        }
    }
}
