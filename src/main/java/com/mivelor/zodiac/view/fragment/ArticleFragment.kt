/*
 * Shows a scrolling list of posts from the shared api object, loaded in pages of 10. onCreateView
 * builds the FeedAdapter and list, then refreshPosts fills it from already loaded posts, starts a
 * first load, or shows a retry screen when the api is not ready. New pages arrive later as
 * PostList events on the main thread and are appended by bindPosts. PositionMarker and failed
 * StatusHolder events put the adapter into its failure state. Key-bearing events redraw only the
 * matching post's row.
 */
package com.mivelor.zodiac.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.ResultStatus
import app.event.KeyEntry
import app.event.KeyHolder
import app.event.PageSelection
import app.event.PositionMarker
import app.event.PostList
import app.event.StatusHolder
import app.event.TextTarget
import app.ui.activity.BaseActivity
import app.ads.mapping.FeedAdapter
import app.ads.mapping.ScrollLoadListener
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.view.activity.MainActivity
import com.mivelor.zodiac.view.activity.article.HistoryActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ArticleFragment : BaseFragment() {
    private var root: View? = null
    private var adapter: FeedAdapter? = null

    /**
     * While true, PostList and PositionMarker events are dropped without touching the adapter or
     * views.
     */
    private var paused = false
    /**
     * Handed to the adapter as its loader in refreshPosts, which also sets its onLoadMore; the
     * same instance is reused on every refresh.
     */
    private val pendingActions = ScrollLoadListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_article, container, false)

        this.root = rootView

        rootView.findViewById<View>(R.id.article_history).setOnClickListener {
            openActivity(HistoryActivity::class.java)
        }

        val vReserve = rootView.findViewById<View>(R.id.article_reserve)
        vReserve.visibility = View.GONE

        val activity = activity as BaseActivity
        // Tapping a post previews it by key and logs three separate analytics events, one per map,
        // rather than one event with all three entries.
        adapter = FeedAdapter(activity, { key ->
            api.posts.loader.actions.preview(key)
            AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "click"))
            AnalyticsLogger.logEventMap("cta_article", mapOf("from" to "list"))
            AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
        }, null, true, true, false, true)
        rootView.findViewById<RecyclerView>(R.id.article_recycler).let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(rootView.context)
            it.setHasFixedSize(false)
            it.itemAnimator = null
        }

        // Must come after adapter is assigned, because refreshPosts returns at once while adapter
        // is null.
        refreshPosts()

        return rootView
    }

    /**
     * Items are cleared first, so calling this again does not duplicate posts. When the api is
     * ready but a load is already running, no branch starts anything, and the list fills when that
     * load's PostList event arrives.
     */
    fun refreshPosts() {
        val adapter = this.adapter ?: return

        adapter.clearItems()
        adapter.setLoader(pendingActions)

        if (api.posts.query.isLoaded) {
            val posts: ArrayList<Post> = ArrayList()
            // Posts are added in key order, and a key whose getPost yields null is skipped.
            for (key in api.posts.query.keys) {
                api.posts.query.getPost(key)?.let { posts.add(it) }
            }
            bindPosts(posts.toTypedArray())
            if (!api.posts.query.hasMore()) adapter.showDone()
        } else if (api.ready && !api.posts.loader.isLoading) {
            api.posts.loader.loadList(10)
        } else if (!api.ready) {
            bindRetryButton()
        }

        // The isLoading check stops repeated scroll triggers from starting an overlapping page
        // load, but the busy state is still shown each time.
        pendingActions.onLoadMore = {
            try {
                adapter.showBusy()
            } catch (ex: Exception) {
                // a failure to show the busy state does not stop the load
            }

            if (!api.posts.loader.isLoading) {
                api.posts.loader.loadList(10)
            }
        }
    }

    private fun bindPosts(posts: Array<Post>) {
        val adapter = this.adapter
        if (posts.isNotEmpty() && adapter != null) {
            for (post in posts) {
                adapter.addItem(post, -1, true)
            }
        }
    }

    /**
     * A key that is not in the list gives a negative position, so nothing is redrawn. Any
     * exception from the lookup or the notify is logged instead of thrown.
     */
    private fun refreshPostRow(key: String?) {
        if (this.adapter != null) {
            try {
                val position = adapter!!.indexOfPost(key)
                if (position >= 0) {
                    adapter!!.notifyItemChanged(position)
                }
            } catch (ex: Exception) {
                AnalyticsLogger.logThrowable(ex)
            }
        }
    }

    /**
     * Each tap requests 10 more posts unless a load is running, and brings the list back at once
     * without waiting for the result.
     */
    private fun bindRetryButton() {
        val v = root ?: return
        val vRecycler = v.findViewById<View>(R.id.article_recycler)
        val vWarningLayer = v.findViewById<View>(R.id.article_warning)

        hideView(vRecycler)
        showView(vWarningLayer)

        v.findViewById<View>(R.id.article_retry_button).setOnClickListener {
            try {
                adapter?.showBusy()
            } catch (ex: Exception) {
                // a failure to show the busy state does not stop the retry
            }

            if (!api.posts.loader.isLoading) {
                api.posts.loader.loadList(10)
            }

            showView(vRecycler)
            hideView(vWarningLayer)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: PostList) {
        if (paused) return

        // A page shorter than the 10 requested marks the end of the feed. For example, 7 posts
        // show the done state, while 10 leave it idle so scrolling can ask for more.
        if (action.posts.size < 10) {
            adapter?.showDone()
        } else {
            adapter?.showIdle()
        }

        bindPosts(action.posts)
        root?.apply { showView(findViewById<View>(R.id.article_recycler)); hideView(findViewById<View>(R.id.article_warning)) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: PositionMarker) {
        if (paused) return

        adapter?.showFail()

        val v = root ?: return

        // If posts are already cached, the list stays visible with the failure footer; otherwise
        // the retry screen replaces it.
        if (api.posts.query.isLoaded) {
            val vRecycler = v.findViewById<View>(R.id.article_recycler)
            showView(vRecycler)
            val vWarningLayer = v.findViewById<View>(R.id.article_warning)
            hideView(vWarningLayer)
        } else {
            bindRetryButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: PageSelection) {
        if (action.page == MainActivity.MainTab.ARTICLE) {
            root?.findViewById<RecyclerView>(R.id.article_recycler)?.scrollToPosition(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: KeyEntry) {
        refreshPostRow(action.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: KeyHolder) {
        refreshPostRow(action.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: TextTarget) {
        refreshPostRow(action.target)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: StatusHolder) {
        // Success starts a new page load unless one is running; any other status only marks the
        // adapter as failed.
        when (action.status) {
            ResultStatus.SUCC -> {
                if (!api.posts.loader.isLoading) {
                    api.posts.loader.loadList(10)
                }
            }
            else -> {
                adapter?.showFail()
            }
        }
    }

}
