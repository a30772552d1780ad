/*
 * Shows polls in a RecyclerView through a FeedAdapter and keeps that list in step with poll
 * loading, using EventBus events handled on the main thread. onCreateView builds the adapter and
 * calls refreshData, which clears it, attaches the shared ScrollLoadListener and then copies
 * already loaded polls, shows a retry warning, or starts a load. Loads report back as PollList or
 * PollLoadFailed events, which append items and set the footer state, or swap the list for the
 * warning view. Tab and key events only move the scroll position. adapter and rootView are set in
 * onCreateView, and the handlers do nothing while they are still null.
 */
package com.mivelor.zodiac.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivelor.zodiac.R
import app.event.KeyEntry
import app.event.KeyHolder
import app.event.PageSelection
import app.event.PollDetail
import app.event.PollList
import app.event.PollLoadFailed
import app.event.StatusHolder
import app.event.TextTarget
import com.mivelor.zodiac.model.poll.Poll
import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.ResultStatus
import com.mivelor.zodiac.view.activity.MainActivity
import app.ui.activity.BaseActivity
import app.ads.mapping.FeedAdapter
import app.ads.mapping.ScrollLoadListener
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PollFragment : BaseFragment() {
    /**
     * One listener serves the fragment's whole life: refreshData attaches it to the adapter and
     * sets its load-more callback.
     */
    private val taskQueue = ScrollLoadListener()

    private var adapter: FeedAdapter? = null

    private var rootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_poll, container, false)
        rootView = view
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        val act = activity as BaseActivity
        // 设置内容适配器
        val adapter = FeedAdapter(act, {
            AnalyticsLogger.logEventMap("cta_poll", mapOf("action" to "click"))
            AnalyticsLogger.logEventMap("cta_poll", mapOf("from" to "list"))
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
        }, null, false, true, false, true)
        val r = adapter
        view.findViewById<RecyclerView>(R.id.poll_recycler).apply {
            this.adapter = r
            layoutManager = LinearLayoutManager(view.context)
            setHasFixedSize(false)
            // With no item animator, polls appended one at a time appear without per-item
            // animation.
            itemAnimator = null
        }
        // The field must be set before refreshData, which returns at once while it is null.
        this.adapter = adapter
        // 设置内容异步加载
        refreshData()
        return view
    }

    private fun addPolls(polls: Array<Poll>) {
        val r = adapter ?: return
        if (polls.isEmpty()) return
        for (e in polls) r.addItem(e, -1, true)
    }

    /**
     * indexOfPoll gives the poll's adapter position; a negative result means it is not in the
     * list, so nothing scrolls. Lookup errors are logged and are not passed back to the event
     * dispatcher.
     */
    private fun scrollToPoll(key: String) {
        val r = adapter ?: return
        try {
            val i = r.indexOfPoll(key)
            if (i >= 0) rootView?.findViewById<RecyclerView>(R.id.poll_recycler)?.scrollToPosition(i)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    /**
     * Chooses one of three starts: rebuild from loaded data, wait for a running load, or request
     * the first page. Keys whose getPoll returns null are skipped when rebuilding.
     */
    private fun refreshData() {
        val r = adapter ?: return
        r.clearItems()
        r.setLoader(taskQueue)
        if (api.polls.query.isLoaded) {
            val array = ArrayList<Poll>()
            for (key in api.polls.query.keys) api.polls.query.getPoll(key)?.let { array.add(it) }
            addPolls(array.toTypedArray())
            if (!api.polls.query.hasMore()) r.showDone()
        } else if (!api.ready || api.polls.actions.isLoading) {
            if (!api.ready) {
                bindRetryButton()
            }
        } else {
            api.polls.actions.loadPolls()
        }
        // The callback captures r, the adapter made in this onCreateView, and calls loadPolls only
        // when no load is running, so repeated scroll triggers do not stack requests.
        taskQueue.setOnLoadMore {
            try {
                r.showBusy()
            } catch (e: Exception) {
            }
            if (!api.polls.actions.isLoading) {
                api.polls.actions.loadPolls()
            }
        }
    }

    /**
     * Hides the list and shows the warning. A tap marks the footer busy, starts a load unless one
     * is running, and restores the list at once, before any result arrives.
     */
    private fun bindRetryButton() {
        rootView?.apply {
            val recycler = findViewById<View>(R.id.poll_recycler)
            val warning = findViewById<View>(R.id.poll_warning)
            hideView(recycler)
            showView(warning)

            findViewById<View>(R.id.poll_retry_button).setOnClickListener {
                try {
                    adapter?.showBusy()
                } catch (e: Exception) {
                }
                if (!api.polls.actions.isLoading) {
                    api.polls.actions.loadPolls()
                }
                showView(recycler)
                hideView(warning)
            }
        }
    }

    /*
       ---------- 来自内容更新的通知 ----------
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PollList) {
        // A batch of 7 polls calls showDone, and a batch of 10 or more calls showIdle. The footer
        // state is set before the items are appended.
        if (e.polls.size < 10) {
            adapter?.showDone()
        } else {
            adapter?.showIdle()
        }
        addPolls(e.polls)
        // Any delivered batch undoes the warning that bindRetryButton shows.
        rootView?.apply { showView(findViewById<View>(R.id.poll_recycler)); hideView(findViewById<View>(R.id.poll_warning)) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PollLoadFailed) {
        adapter?.showFail()
        rootView?.apply {
            // When earlier polls are loaded, a failure only marks the footer and keeps the list.
            // With nothing loaded, the retry warning takes its place.
            if (api.polls.query.isLoaded) {
                val recycler = findViewById<View>(R.id.poll_recycler)
                showView(recycler)
                val warning = findViewById<View>(R.id.poll_warning)
                hideView(warning)
            } else bindRetryButton()
        }
    }

    /*
       ---------- 来自页面切换的通知 ----------
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PageSelection) {
        // Only a PageSelection for the POLL tab scrolls this list back to the top.
        if (e.page != MainActivity.MainTab.POLL) return
        rootView?.apply {
            findViewById<RecyclerView>(R.id.poll_recycler)?.scrollToPosition(0)
        }
    }

    /*
       ---------- 来自外部事件的请求 ----------
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: KeyEntry) {
        // KeyEntry, KeyHolder, TextTarget and PollDetail each come down to a poll key and scroll
        // to that poll.
        scrollToPoll(e.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: KeyHolder) {
        scrollToPoll(e.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: TextTarget) {
        scrollToPoll(e.target)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PollDetail) {
        scrollToPoll(e.poll.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: StatusHolder) {
        // A SUCC status requests polls unless a load is running; every other status marks the
        // footer as failed.
        when (e.status) {
            ResultStatus.SUCC -> {
                if (!api.polls.actions.isLoading) {
                    api.polls.actions.loadPolls()
                }
            }

            else -> adapter?.showFail()
        }
    }
}
