/*
 * Builds the horoscope screen: a header showing the user's sign, and a ViewPager of six period
 * pages with a tab strip above it. onCreateView builds the header and fills the inner pager
 * adapter in horoscopeTypes order. It also picks the starting page from ZodiacApp.channel.
 * EventBus handlers refresh the header when the sign changes, move the pager on PeriodHolder
 * events, and answer PageSelection with a PageHolder naming the visible period. Page titles,
 * analytics names and PageHolder posts all look up horoscopeTypes by pager position, so list order
 * and adapter order must stay the same.
 */
package com.mivelor.zodiac.view.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.MainActivity
import com.mivelor.zodiac.view.activity.ZodiacActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import com.mivelor.zodiac.view.fragment.horoscope.CharacteristicFragment
import com.mivelor.zodiac.view.fragment.horoscope.MonthFragment
import com.mivelor.zodiac.view.fragment.horoscope.PeriodFragment
import com.mivelor.zodiac.view.fragment.horoscope.TodayFragment
import com.mivelor.zodiac.view.fragment.horoscope.TomorrowFragment
import com.mivelor.zodiac.view.fragment.horoscope.WeekFragment
import com.mivelor.zodiac.view.fragment.horoscope.YearFragment
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.config.toLowerRoot
import app.event.ActionHolder
import app.event.PageHolder
import app.event.PageSelection
import app.event.PeriodHolder
import app.event.ZodiacChangedEvent
import app.model.HoroscopePeriod
import app.notify.ShareLinks
import app.prefs.UserPrefs
import app.typography.FontManager
import app.ui.events.PageChangeEvents
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Calendar

class HoroscopeFragment : BaseFragment() {

    private lateinit var adapter: HoroscopePagerAdapter

    /**
     * Order fixes the pager positions: 0 is CHARACTERISTIC, 1 TODAY, 2 TOMORROW, 3 WEEK, 4 MONTH
     * and 5 YEAR. Reordering it moves tabs, titles and analytics names together.
     */
    val horoscopeTypes = listOf(
        HoroscopePeriod.CHARACTERISTIC,
        HoroscopePeriod.TODAY,
        HoroscopePeriod.TOMORROW,
        HoroscopePeriod.WEEK,
        HoroscopePeriod.MONTH,
        HoroscopePeriod.YEAR
    )

    /**
     * Fallback page whenever a channel or period string is not "TODAY", "MONTH" or "WEEK"; it sits
     * at index 1.
     */
    private val defaultType = HoroscopePeriod.TODAY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on each creation of the fragment, before any view exists.
        ShareLinks.instance.shareHoroscope()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ZodiacChangedEvent) {
        // Reads the sign from UserPrefs rather than from the event. If the view is not created,
        // the header updates are skipped, but the refresh event below is still posted.
        val zodiacName = UserPrefs.zodiacName
        view?.findViewById<TextView>(R.id.header_title)?.let {
            it.text = AppHelper.capitalize(zodiacName)
        }
        view?.findViewById<ImageView>(R.id.header_left_icon)?.let {
            it.setImageResource(
                AppHelper.getResourceId(
                    "zodiac_avatar_" + zodiacName,
                    "drawable"
                )
            )
        }
        // The sign change cleared the caches, so the period pages load the new sign's horoscope.
        EventBus.getDefault().post(app.event.HoroscopeRefreshEvent())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.fragment_horoscope, container, false)
        // Shared by the title and the left button, so both log the same cta_click event before
        // opening ZodiacActivity.
        val openChangeZodiac = {
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "change_zodiac"))
            openActivity(ZodiacActivity::class.java)
        }
        contentView.findViewById<TextView>(R.id.header_title).apply {
            text = AppHelper.capitalize(UserPrefs.zodiac.name)
            setOnClickListener { openChangeZodiac() }
        }
        contentView.findViewById<ImageView>(R.id.header_left_icon).apply {
            setImageResource(
                AppHelper.getResourceId(
                    "zodiac_avatar_" + UserPrefs.zodiacName,
                    "drawable"
                )
            )
        }
        contentView.findViewById<View>(R.id.header_left_button).apply {
            setOnClickListener { openChangeZodiac() }
        }
        contentView.findViewById<View>(R.id.header_right_button).apply {
            setOnClickListener(MenuButtonClickListener)
        }
        adapter = HoroscopePagerAdapter(
            childFragmentManager
        )
        // Each period gets its own PeriodFragment subclass, appended in list order, so adapter
        // position i holds the page for horoscopeTypes[i].
        for (it in horoscopeTypes) {
            val fragment = when (it) {
                HoroscopePeriod.CHARACTERISTIC -> CharacteristicFragment()
                HoroscopePeriod.TODAY -> TodayFragment()
                HoroscopePeriod.TOMORROW -> TomorrowFragment()
                HoroscopePeriod.WEEK -> WeekFragment()
                HoroscopePeriod.MONTH -> MonthFragment()
                HoroscopePeriod.YEAR -> YearFragment()
            }
            adapter.addFragment(fragment)
        }
        val pager = contentView.findViewById<ViewPager>(R.id.horoscope_pager)
        // Leaves the pager with only the analytics listener added below, plus whatever
        // setViewPager attaches afterwards.
        pager.clearOnPageChangeListeners()
        pager.adapter = adapter
        // With six periods this keeps the other five pages attached while swiping;
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT still resumes only the visible one.
        pager.offscreenPageLimit = horoscopeTypes.size - 1
        // Example: channel "WEEK" gives indexOf(WEEK) = 3. Any other value, such as "YEAR", falls
        // back to TODAY at index 1.
        pager.currentItem = horoscopeTypes.indexOf(
            when (ZodiacApp.channel) {
                "TODAY" -> HoroscopePeriod.TODAY
                "MONTH" -> HoroscopePeriod.MONTH
                "WEEK" -> HoroscopePeriod.WEEK
                else -> defaultType
            }
        )
        pager.addOnPageChangeListener(object : PageChangeEvents {
            override fun onPageSelected(position: Int) {
                // Position 3 logs view = "week", the enum name lowercased with toLowerRoot.
                AnalyticsLogger.logEventMap("cta_horoscope", mapOf("view" to horoscopeTypes[position].name.toLowerRoot()))
                hideDebugButton(contentView)
            }
        })
        val tabs = contentView.findViewById<SmartTabLayout>(R.id.horoscope_tab)
        tabs.setViewPager(pager)
        applyTabTypeface(tabs)
        hideDebugButton(contentView)
        return contentView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PageSelection) {
        // Compares the tab by identity and needs the content view to exist. The pager is found
        // through the activity, and a lookup or index failure is logged instead of thrown.
        // Example: currentItem 0 posts PageHolder(CHARACTERISTIC).
        if (event.page === MainActivity.MainTab.HOROSCOPE && view != null) {
            try {
                val pager = requireActivity().findViewById<ViewPager>(R.id.horoscope_pager)
                EventBus.getDefault().post(PageHolder(horoscopeTypes[pager.currentItem]))
            } catch (throwable: Exception) {
                AnalyticsLogger.logThrowable(throwable)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PeriodHolder) {
        view?.also {
            try {
                val pager = it.findViewById<ViewPager>(R.id.horoscope_pager)
                // Only three period strings are mapped; "TOMORROW" or any other value selects
                // TODAY. The page actually shown is then re-announced as a PageHolder.
                pager.currentItem = horoscopeTypes.indexOf(
                    when (event.period) {
                        "TODAY" -> HoroscopePeriod.TODAY
                        "MONTH" -> HoroscopePeriod.MONTH
                        "WEEK" -> HoroscopePeriod.WEEK
                        else -> defaultType
                    }
                )
                EventBus.getDefault().post(PageHolder(horoscopeTypes[pager.currentItem]))
            } catch (throwable: Exception) {
                AnalyticsLogger.logThrowable(throwable)
            }
        }
    }

    /**
     * Called once at view creation and again on every page selection.
     */
    fun hideDebugButton(parentView: View) {
        parentView.findViewById<View>(R.id.header_debug_button).apply {
            visibility = View.GONE
        }
    }

    fun applyTabTypeface(tabs: SmartTabLayout) {
        try {
            // A tab view that is not a TextView throws on the cast, which is caught and logged.
            // Tabs before it keep the new typeface and later ones are skipped.
            for (i in 0 until adapter.count) {
                (tabs.getTabAt(i) as TextView).typeface = FontManager.getTypeface(FontManager.FontStyle.MEDIUM)
            }
        } catch (throwable: Exception) {
            AnalyticsLogger.logThrowable(throwable)
        }
    }

    /**
     * Inner, so getPageTitle can read the outer horoscopeTypes. It holds the page fragments built
     * in onCreateView in a plain list.
     */
    @SuppressLint("WrongConstant")
    inner class HoroscopePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val fragments: MutableList<PeriodFragment> = ArrayList()

        override fun getCount(): Int {
            return fragments.size
        }

        fun addFragment(fragment: PeriodFragment) {
            fragments.add(fragment)
        }

        /**
         * Returns the instance built in onCreateView rather than creating a new one.
         */
        override fun getItem(position: Int): PeriodFragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): String {
            // Positions past the list get an empty title. Other periods use the enum name passed
            // through AppHelper.capitalize.
            return if (position >= horoscopeTypes.size) "" else when(val item = horoscopeTypes[position]) {
                // The YEAR tab shows the current year instead of the period name.
                HoroscopePeriod.YEAR -> Calendar.getInstance().get(Calendar.YEAR).toString()
                else -> AppHelper.capitalize(item.name)
            }
        }
    }

    /**
     * One shared listener for the menu button. It only posts SHOW_MENU on the default EventBus,
     * leaving any reaction to subscribers.
     */
    private object MenuButtonClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            EventBus.getDefault().post(ActionHolder(ActionHolder.ActionKind.SHOW_MENU))
        }
    }
}
