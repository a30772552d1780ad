/*
 * Shows trends in a RecyclerView through a FeedAdapter, with a button that opens MyPhotosActivity,
 * and keeps the list in step with trend loading through EventBus events handled on the main
 * thread. onCreateView builds the adapter and calls refreshData, which clears it, attaches the
 * shared ScrollLoadListener and then copies loaded trends, shows a retry warning, or calls
 * loadNext. TrendList and TrendLoadFailed events append items or swap the list for the warning
 * view. Photo and key events first resolve a photo to its trend target and then scroll there.
 * adapter and rootView are set in onCreateView, and the handlers do nothing while they are null.
 */
package com.mivelor.zodiac.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivelor.zodiac.R
import app.dao.PhotoCache
import app.event.KeyEntry
import app.event.PageSelection
import app.event.PhotoEntry
import app.event.PhotoSelection
import app.event.StatusHolder
import app.event.TextTarget
import app.event.TrendList
import app.event.TrendLoadFailed
import com.mivelor.zodiac.model.trend.Trend
import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.ResultStatus
import com.mivelor.zodiac.view.activity.MainActivity
import app.ui.activity.BaseActivity
import com.mivelor.zodiac.view.activity.trend.mine.MyPhotosActivity
import app.ads.mapping.FeedAdapter
import app.ads.mapping.ScrollLoadListener
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrendFragment : BaseFragment() {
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
        val view = inflater.inflate(R.layout.fragment_trend, container, false)
        rootView = view
        // “我的图片”按钮
        view.findViewById<View>(R.id.trend_my_photos).setOnClickListener {
            openActivity(MyPhotosActivity::class.java)
        }
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        val act = activity as BaseActivity
        // 设置内容适配器
        val adapter = FeedAdapter(act, {
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "trend"))
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
        }, null, false, true, false, true)
        val r = adapter
        view.findViewById<RecyclerView>(R.id.trend_recycler).apply {
            this.adapter = r
            layoutManager = LinearLayoutManager(view.context)
            setHasFixedSize(false)
            itemAnimator = null
        }
        // The field must be set before refreshData, which returns at once while it is null.
        this.adapter = adapter
        // 设置内容异步加载
        refreshData()
        return view
    }

    private fun addTrends(trends: Array<Trend>) {
        val r = adapter ?: return
        if (trends.isEmpty()) return
        for (e in trends) r.addItem(e, -1, true)
    }

    /**
     * indexOfTrend maps a trend target to its adapter position; a negative result means it is not
     * listed, so nothing scrolls. Lookup errors are logged and are not passed back to the event
     * dispatcher.
     */
    private fun scrollToTrend(target: String) {
        val r = adapter ?: return
        try {
            val i = r.indexOfTrend(target)
            if (i >= 0) rootView?.findViewById<RecyclerView>(R.id.trend_recycler)?.scrollToPosition(i)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    /**
     * Chooses one of three starts: rebuild from the reader's loaded trends, wait for a running
     * load, or call loadNext for the first page. Keys whose findTrend returns null are skipped,
     * and showDone follows only when isHasMore is false.
     */
    private fun refreshData() {
        val r = adapter ?: return
        r.clearItems()
        r.setLoader(taskQueue)
        if (api.trends.reader.isLoaded) {
            val array = ArrayList<Trend>()
            for (key in api.trends.reader.keys) api.trends.reader.findTrend(key)?.let { array.add(it) }
            addTrends(array.toTypedArray())
            if (!api.trends.reader.isHasMore) r.showDone()
        } else if (!api.ready || api.trends.loader.isLoading) {
            if (!api.ready) {
                bindRetryButton()
            }
        } else {
            api.trends.loader.loadNext()
        }
        // The callback captures r, the adapter made in this onCreateView, and calls loadNext only
        // when no load is running, so repeated scroll triggers do not stack requests.
        taskQueue.setOnLoadMore {
            try {
                r.showBusy()
            } catch (e: Exception) {
            }
            if (!api.trends.loader.isLoading) {
                api.trends.loader.loadNext()
            }
        }
    }

    /**
     * Hides the list and shows the warning. A tap marks the footer busy, calls loadNext unless a
     * load is running, and restores the list at once, before the result arrives.
     */
    private fun bindRetryButton() {
        rootView?.apply {
            val recycler = findViewById<View>(R.id.trend_recycler)
            val warning = findViewById<View>(R.id.trend_warning)
            hideView(recycler)
            showView(warning)

            findViewById<View>(R.id.trend_retry_button).setOnClickListener {
                try {
                    adapter?.showBusy()
                } catch (e: Exception) {
                }
                if (!api.trends.loader.isLoading) {
                    api.trends.loader.loadNext()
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
    fun onEventMainThread(e: TrendList) {
        // A batch of 3 trends calls showDone, and a batch of 10 or more calls showIdle. The footer
        // state is set before the items are appended.
        if (e.trends.size < 10) {
            adapter?.showDone()
        } else {
            adapter?.showIdle()
        }
        addTrends(e.trends)
        // Any delivered batch undoes the warning that bindRetryButton shows.
        rootView?.apply { showView(findViewById<View>(R.id.trend_recycler)); hideView(findViewById<View>(R.id.trend_warning)) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: TrendLoadFailed) {
        adapter?.showFail()
        rootView?.apply {
            // When earlier trends are loaded, a failure only marks the footer and keeps the list.
            // With nothing loaded, the retry warning takes its place.
            if (api.trends.reader.isLoaded) {
                val recycler = findViewById<View>(R.id.trend_recycler)
                showView(recycler)
                val warning = findViewById<View>(R.id.trend_warning)
                hideView(warning)
            } else bindRetryButton()
        }
    }

    /*
       ---------- 来自页面切换的通知 ----------
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PageSelection) {
        // Only a PageSelection for the TREND tab scrolls this list back to the top.
        if (e.page != MainActivity.MainTab.TREND) return
        rootView?.apply {
            findViewById<RecyclerView>(R.id.trend_recycler)?.scrollToPosition(0)
        }
    }

    /*
       ---------- 来自外部事件的请求 ----------
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: KeyEntry) {
        // The key is mapped to a trend target through photoQuery.findTarget; a key with no match
        // returns without scrolling.
        val photo = api.trends.photos.photoQuery.findTarget(e.key) ?: return
        scrollToTrend(photo)
    }

    /**
     * PhotoSelection, like PhotoEntry below, already carries the photo, so its target is used
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PhotoSelection) = scrollToTrend(e.photo.target)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: TextTarget) {
        // The loaded photo query is tried first and PhotoCache second; when both return null,
        // nothing scrolls.
        val photo = api.trends.photos.photoQuery.getPhoto(e.target) ?: PhotoCache.findTrendPhoto(e.target)
        photo ?: return
        scrollToTrend(photo.target)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PhotoEntry) = scrollToTrend(e.photo.target)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: StatusHolder) {
        // A SUCC status calls loadNext unless a load is running; every other status marks the
        // footer as failed.
        when (e.status) {
            ResultStatus.SUCC -> {
                if (!api.trends.loader.isLoading) {
                    api.trends.loader.loadNext()
                }
            }

            else -> adapter?.showFail()
        }
    }
}
