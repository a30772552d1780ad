/*
 * An abstract base for horoscope topic pages. On resume it fills the page's view with the
 * prediction text, date, icon and text size for the stored period and the subclass's category,
 * then shows up to two poll cards. Horoscope data is read from api.horoscopes.accessor; if it or
 * the period is missing, a refresh event is posted instead. Polls come either from the cached
 * api.polls query or from EventBus events handled on the main thread. The pollsBound flag stops
 * rebinding once cards are shown, until a PollLoadFailed event clears it.
 */
package com.mivelor.zodiac.view.fragment.prediction

import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.event.ActionHolder
import app.event.HoroscopeRefreshEvent
import app.event.PollDetail
import app.event.PollList
import app.event.PollLoadFailed
import app.model.HoroscopePeriod
import app.model.TextSize
import app.model.TopicCategory
import app.prefs.UserPrefs
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.poll.ui.PollStore
import app.report.RemoteImageView
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.horoscope.Horoscope
import com.mivelor.zodiac.model.poll.Poll
import com.mivelor.zodiac.view.activity.poll.PollActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class PredictionFragment : BaseFragment() {

	/**
	 * Stays null until setPeriod is called; while it is null, onResume only posts a refresh
	 * request and binds nothing.
	 */
	private var period: HoroscopePeriod? = null

	//-------------------------------------------------------------------------------------------

	override fun onResume() {
		super.onResume()
		// Both the cached horoscope and the period must be present; if either is missing, nothing
		// is bound on this pass.
		if (api.horoscopes.accessor.horoscope != null && period != null) {
			val h = api.horoscopes.accessor.horoscope!!
			val period = this.period!!
			bindContent(period, h)
			bindDate(period, h)
			bindIcon()
			applyTextSize(UserPrefs.getFontSize())
			refreshPolls()
		} else {
			requestHoroscopeData()
		}
	}

	//-------------------------------------------------------------------------------------------

	fun requestHoroscopeData() {
		// Posts to the default EventBus; no handler in this class receives a horoscope reply.
		EventBus.getDefault().post(HoroscopeRefreshEvent())
	}

	abstract val category: TopicCategory

	// BaseFragment.getRootView() is final, so each topic page hands its view over through getPageView().
	abstract fun getPageView(): View?
	private val rootView: View? @JvmName("predictionRootView") get() = getPageView()

	/**
	 * Resolved once, when the fragment instance is created, through the application context.
	 */
	private val unavailableText = ZodiacApp.instance.applicationContext.getString(R.string.content_not_available)

	/**
	 * True only for the LOVE category with a WEEK or MONTH period whose data the accessor reports
	 * as primary-source; for example, LOVE with TODAY is always false.
	 */
	private fun isLoveDouble(): Boolean {
		if (category == TopicCategory.LOVE) {
			if (period == HoroscopePeriod.WEEK || period == HoroscopePeriod.MONTH) {
				return api.horoscopes.accessor.isPrimarySource(period!!)
			}
		}
		return false
	}

	private fun applyTextSize(fontSize: TextSize) {
		val v = rootView ?: return
		val tv = v.findViewById<TextView>(R.id.prediction_content)
		// The sizes are applied as dp rather than sp below, so the system font scale does not
		// change them.
		val sp = when (fontSize) {
			TextSize.NORMAL -> 16f
			TextSize.LARGE -> 20f
			TextSize.XLARGE -> 24f
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp)
	}

	private fun showPolls(polls: Array<Poll>) {
		// Once a non-empty list has been bound, later PollList events and refreshes leave the
		// cards as they are until a load failure clears pollsBound.
		if (pollsBound) {
			return
		}
		val v = rootView ?: return
        val pollLayout = v.findViewById<View>(R.id.prediction_fragment_poll_layout)
		// The section is hidden first, so an empty list leaves it hidden and pollsBound stays
		// false.
		hideView(pollLayout)
        if (polls.isEmpty()) {
            return
        }
        val firstPoll = polls.getOrNull(0)
        if (firstPoll != null) {
            pollsBound = true
            showView(pollLayout)
            bindFirstPoll(v, firstPoll)
            // The second card is hidden until bindSecondPoll shows it, so a one-poll list shows
            // one card; polls after the second are ignored.
            hideView(v.findViewById(R.id.poll_2nd_card_container))
            polls.getOrNull(1)?.let { bindSecondPoll(v, it) }
        }
	}

	private fun bindFirstPoll(root: View, poll: Poll) {
		// The banner spans the screen minus 4 dp on each side, at two thirds of that width in
		// height. For example, a 1080 px screen where 4 dp is 12 px gives a width of 1056 and a
		// height of 704.
		val margin = AppHelper.dpToPx(4f)
		val bannerWidth = AppHelper.getScreenWidth() - margin * 2
		val bannerHeight = bannerWidth * 2 / 3
		val cardContainer = root.findViewById<ViewGroup>(R.id.poll_1st_card_container)
		// Only the card's height is set to the banner height; its width is left to the layout.
		AppHelper.setSize(cardContainer, height = bannerHeight)

		val bannerContainer = root.findViewById<ViewGroup>(R.id.poll_1st_card_image)
		// Clearing the container first keeps a rebind from stacking a second image view.
		bannerContainer.removeAllViews()
		val remoteImageView = RemoteImageView(
			bannerContainer.context,
			bannerWidth,
			bannerHeight,
			RemoteImageView.BannerSize.NONE,
			directLoad = false,
			statusMode = false,
			retryCallback = { openPollFromCard(poll) }
		)
		bannerContainer.addView(remoteImageView)
		remoteImageView.loadImage(poll.banner)

		root.findViewById<TextView>(R.id.poll_1st_card_title).text = poll.title

		// A poll whose offline time is now or earlier gets the closed label. Otherwise it gets an
		// ends-at label built from DateUtils at minute resolution.
		val durationText = if (poll.offline.time <= System.currentTimeMillis()) {
			getString(R.string.label_closed_at, AppHelper.formatRelativeTime(poll.offline.time))
		} else {
			getString(
				R.string.label_ends_at,
				DateUtils.getRelativeTimeSpanString(
					poll.offline.time,
					System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS
				).toString()
			)
		}
		root.findViewById<TextView>(R.id.poll_1st_card_duration).text = durationText

		cardContainer.setOnClickListener { openPollFromCard(poll) }
		// Sets the first card's button to match this poll's vote state.
		updateVoteButton(poll)
	}

	private fun bindSecondPoll(root: View, poll: Poll) {
		val cardContainer = root.findViewById<ViewGroup>(R.id.poll_2nd_card_container)
		showView(cardContainer)

		// The small banner is a third of the screen minus 15 dp, again two thirds as tall. For
		// example, 360 px minus 45 px gives 315 by 210.
		val bannerWidth = AppHelper.getScreenWidth() / 3 - AppHelper.dpToPx(15f)
		val bannerHeight = bannerWidth * 2 / 3
		val bannerContainer = root.findViewById<ViewGroup>(R.id.poll_2nd_card_image)
		AppHelper.setSize(bannerContainer, bannerWidth, bannerHeight)
		bannerContainer.removeAllViews()
		val remoteImageView = RemoteImageView(
			bannerContainer.context,
			bannerWidth,
			bannerHeight,
			RemoteImageView.BannerSize.SMALL,
			directLoad = false,
			statusMode = false,
			retryCallback = { openPollFromCard(poll) }
		)
		bannerContainer.addView(remoteImageView)
		remoteImageView.loadImage(poll.banner)

		root.findViewById<TextView>(R.id.poll_2nd_card_title).text = poll.title
		cardContainer.setOnClickListener { openPollFromCard(poll) }
	}

	/**
	 * Set when a non-empty list is bound; only the PollLoadFailed handler resets it.
	 */
	private var pollsBound = false

	private fun openPollFromCard(poll: Poll) {
		// Three analytics events are logged per tap, before the poll screen opens with the poll's
		// key under "poll_key".
		AnalyticsLogger.logEventMap("cta_poll", mapOf("action" to "click"))
		AnalyticsLogger.logEventMap("cta_poll", mapOf("from" to "prediction"))
		AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
		val args = Bundle()
		args.putString("poll_key", poll.key)
		openActivityWithParams(PollActivity::class.java, args)
	}

	// Shows the cached polls, otherwise starts loading them unless a load is already running.
	private fun refreshPolls() {
		// Polls are collected in key order, skipping keys that return no poll. Without a cached
		// list, the cards can only be bound from the PollList handler.
		if (api.polls.query.isLoaded()) {
			val polls = ArrayList<Poll>()
			api.polls.query.keys.forEach { key ->
				api.polls.query.getPoll(key)?.let { polls.add(it) }
			}
			showPolls(polls.toTypedArray())
		} else if (!api.polls.actions.isLoading()) {
			api.polls.actions.loadPolls()
		}
	}

	//-------------------------------------------------------------------------------------------

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEventMainThread(evt: ActionHolder) {
		// Only CHANGE_SIZE re-reads the stored font size; every other action kind is ignored.
		if (evt.action == ActionHolder.ActionKind.CHANGE_SIZE) {
			applyTextSize(UserPrefs.getFontSize())
		}
	}

	//-------------------------------------------------------------------------------------------

	private fun bindIcon() {
		val v = rootView ?: return
		v.findViewById<ImageView>(R.id.prediction_icon).setImageResource(
			when (category) {
				TopicCategory.LOVE -> R.drawable.horoscope_love
				TopicCategory.CAREER -> R.drawable.horoscope_career
				TopicCategory.WELLNESS -> R.drawable.horoscope_wellness
				TopicCategory.PLANETS -> R.drawable.horoscope_planets
				TopicCategory.MONEY -> R.drawable.horoscope_money
			}
		)
	}

	private fun bindDate(period: HoroscopePeriod, h: Horoscope) {
		val v = rootView ?: return
		// If a branch throws, for example on a !! against a missing period section, the exception
		// is logged and the date view is set to an empty string.
		var date = "";
		try {
			// TOMORROW, WEEK and MONTH each have their own format; TODAY and any other period fall
			// to the else branch and use today's date.
			date = when (period) {
				HoroscopePeriod.TOMORROW ->
					SimpleDateFormat("MMM.dd, EEEE", Locale.getDefault()).format(h.tomorrow!!.date)

				HoroscopePeriod.WEEK -> {
					val fmt = SimpleDateFormat("MMM.dd", Locale.getDefault())
						// A week is shown as its start and stop dates joined by " ~ ".
						fmt.format(h.week!!.date_start) + " ~ " + fmt.format(h.week!!.date_stop)
				}

				HoroscopePeriod.MONTH ->
					SimpleDateFormat("MMMM, yyyy", Locale.getDefault()).format(h.month!!.month)

				else ->
					SimpleDateFormat("MMM.dd, EEEE", Locale.getDefault()).format(h.today!!.date)
			}
		} catch (e: Exception) {
			AnalyticsLogger.logThrowable(e)
		}
		v.findViewById<TextView>(R.id.prediction_date).setText(date)
	}

	/**
	 * Open so a topic page can replace the binding; the date, icon and text size are bound
	 * separately in onResume.
	 */
	protected open fun bindContent(period: HoroscopePeriod, h: Horoscope) {
		val v = rootView ?: return
		val normalLayer = v.findViewById<ViewGroup>(R.id.prediction_normal_layout)
		val doubleLayer = v.findViewById<ViewGroup>(R.id.prediction_double_layout)

		if (isLoveDouble()) {
			doubleLayer.visibility = View.VISIBLE
			normalLayer.visibility = View.GONE
			// When called from onResume, isLoveDouble has already limited the period to WEEK or MONTH,
			// so the else branch means WEEK.
			val single = when (period) {
				HoroscopePeriod.MONTH -> h.month?.love_single
				else -> h.week?.love_single
			}
			val couple = when (period) {
				HoroscopePeriod.MONTH -> h.month?.love_couple
				else -> h.week?.love_couple
			}
			// If either text is null or blank, both labels are hidden.
			if (single.isNullOrBlank() || couple.isNullOrBlank()) {
				hideView(v.findViewById<View>(R.id.prediction_love_single_label))
				hideView(v.findViewById<View>(R.id.prediction_love_couple_label))
			}
			// Only null falls back to unavailableText; blank but non-null text is written as it
			// is.
			v.findViewById<TextView>(R.id.prediction_love_single).text = single ?: unavailableText
			v.findViewById<TextView>(R.id.prediction_love_couple).text = couple ?: unavailableText
		} else {
			doubleLayer.visibility = View.GONE
			normalLayer.visibility = View.VISIBLE
			// TODAY and any other period take the else branch and read from h.today; a null
			// section or field shows unavailableText.
			v.findViewById<TextView>(R.id.prediction_content).text = (when (period) {
				HoroscopePeriod.TOMORROW -> when (category) {
					TopicCategory.LOVE -> h.tomorrow?.love
					TopicCategory.CAREER -> h.tomorrow?.career
					TopicCategory.WELLNESS -> h.tomorrow?.wellness
					TopicCategory.PLANETS -> h.tomorrow?.planets
					TopicCategory.MONEY -> h.tomorrow?.money
				}

				HoroscopePeriod.WEEK -> when (category) {
					TopicCategory.LOVE -> h.week?.love
					TopicCategory.CAREER -> h.week?.career
					TopicCategory.WELLNESS -> h.week?.wellness
					TopicCategory.PLANETS -> h.week?.planets
					TopicCategory.MONEY -> h.week?.money
				}

				HoroscopePeriod.MONTH -> when (category) {
					TopicCategory.LOVE -> h.month?.love
					TopicCategory.CAREER -> h.month?.career
					TopicCategory.WELLNESS -> h.month?.wellness
					TopicCategory.PLANETS -> h.month?.planets
					TopicCategory.MONEY -> h.month?.money
				}

				else -> when (category) {
					TopicCategory.LOVE -> h.today?.love
					TopicCategory.CAREER -> h.today?.career
					TopicCategory.WELLNESS -> h.today?.wellness
					TopicCategory.PLANETS -> h.today?.planets
					TopicCategory.MONEY -> h.today?.money
				}
			}) ?: unavailableText
		}

		var copyright = when (period) {
			HoroscopePeriod.TOMORROW -> h.tomorrow?.copyright
			HoroscopePeriod.WEEK -> h.week?.copyright
			HoroscopePeriod.MONTH -> h.month?.copyright
			else -> h.today?.copyright
		}
		if (copyright == null) {
			copyright = getString(R.string.horoscope_data_source)
		}
		v.findViewById<TextView>(R.id.prediction_copyright).text = getString(
			R.string.copyright_from,
			copyright
		)
	}

	//-------------------------------------------------------------------------------------------

	fun setPeriod(period: HoroscopePeriod) {
		// Only stores the period; nothing is rebound until the next onResume.
		this.period = period;
	}

	//-------------------------------------------------------------------------------------------

    private fun updateVoteButton(poll: Poll) {
        val v = rootView ?: return
        // The button reads Vote only while the poll is still open and PollStore holds no vote
        // under its key; otherwise it reads View.
        val label = if (poll.offline.time > System.currentTimeMillis() && !PollStore.INSTANCE.votes.containsKey(poll.key)) {
            getString(R.string.button_vote)
        } else {
            getString(R.string.button_view)
        }
        v.findViewById<TextView>(R.id.poll_1st_card_button_text).text = label
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
	fun onEventMainThread(evt: PollList) {
		// Goes through showPolls, so it has no effect while pollsBound is set.
		showPolls(evt.polls)
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
	fun onEventMainThread(evt: PollLoadFailed) {
		val v = rootView ?: return
		val pollLayout = v.findViewById<View>(R.id.prediction_fragment_poll_layout)
		// This hides the section and clears pollsBound so the next list is bound again.
		hideView(pollLayout)
		// With the flag cleared, the next PollList event or cached refresh binds the cards again.
		pollsBound = false
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEventMainThread(evt: PollDetail) {
        // Updates the first card's button text from whichever poll the event carries.
        updateVoteButton(evt.poll)
    }
}
