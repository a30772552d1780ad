/*
 * Shows one poll with its comment thread. handleIntent either takes the poll from a local cache or
 * fetches it, and switches the status layout between loading, failure and loaded. showPoll then
 * records the view, fills the adapter with the poll row, the page-state row and the loader row,
 * starts CommentLoader and installs a BottomActionBar. The listener objects connect the parts:
 * loader results go into the adapter, adapter row callbacks go to the loader and the action bar,
 * and editing events drive the mask and the list animation. Back navigation leaves edit mode
 * before it closes the screen.
 */
package com.mivelor.zodiac.view.activity.poll

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comment.CommentAdapter
import app.comment.CommentFlags
import app.comment.CommentListener
import app.comment.CommentLoader
import app.comment.CommentLoader.State
import app.event.CommentHolder
import app.event.TextTarget
import app.model.TextSize
import app.prefs.AppPrefs
import app.prefs.RatingPrefs
import app.prefs.UserPrefs
import app.config.setSingleChild
import app.ui.activity.FinishOnBackActivity
import app.poll.ui.PollStore
import app.ui.events.ContentEvents
import app.report.BottomActionBar
import app.report.FontSetterView
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.AppHelper
import app.analytics.RatingPrompt
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.poll.Poll
import com.mivelor.zodiac.view.activity.comment.CommentDetailActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class PollActivity: FinishOnBackActivity() {

    /**
     * Null until a cached or fetched poll arrives. While it is null, the TextTarget handler
     * matches nothing.
     */
    private var poll: Poll? = null

    lateinit var adapter: CommentAdapter
    lateinit var loader: CommentLoader

    lateinit var font: FontSetterView

    /**
     * This same instance is appended to the adapter and later passed to refreshItem, so it must
     * stay this object for the row to be found.
     */
    val pageState = CommentFlags(false, false)

    /**
     * Null until showPoll builds it. Every use is null-safe, so back, pause or header taps before
     * the poll loads skip the edit-mode handling.
     */
    var actionHelper: BottomActionBar? = null

    private val header_title by lazy { findViewById<TextView>(R.id.header_title) }
    private val header_left_button by lazy { findViewById<View>(R.id.header_left_button) }
    private val header_right_button by lazy { findViewById<View>(R.id.header_right_button) }
    private val header_debug_button by lazy { findViewById<View>(R.id.header_debug_button) }
    private val poll_font_setter by lazy { findViewById<ViewGroup>(R.id.poll_font_setter) }
    private val poll_content_recycler by lazy { findViewById<RecyclerView>(R.id.poll_content_recycler) }
    private val poll_status_layout by lazy { findViewById<View>(R.id.poll_status_layout) }
    private val poll_status_text by lazy { findViewById<TextView>(R.id.poll_status_text) }
    private val poll_loading_image by lazy { findViewById<View>(R.id.poll_loading_image) }
    private val poll_failure_image by lazy { findViewById<View>(R.id.poll_failure_image) }
    private val poll_retry_button by lazy { findViewById<View>(R.id.poll_retry_button) }
    private val poll_loaded_layout by lazy { findViewById<View>(R.id.poll_loaded_layout) }
    private val poll_actionbar_holder by lazy { findViewById<ViewGroup>(R.id.poll_actionbar_holder) }
    private val poll_editing_mask by lazy { findViewById<View>(R.id.poll_editing_mask) }
    private val poll_confirm_layout by lazy { findViewById<View>(R.id.poll_confirm_layout) }
    private val poll_confirm_mask by lazy { findViewById<View>(R.id.poll_confirm_mask) }
    private val poll_confirm_visible by lazy { findViewById<View>(R.id.poll_confirm_visible) }
    private val poll_confirm_action by lazy { findViewById<View>(R.id.poll_confirm_action) }
    private val poll_confirm_action_text by lazy { findViewById<TextView>(R.id.poll_confirm_action_text) }
    private val poll_confirm_close by lazy { findViewById<View>(R.id.poll_confirm_close) }

    override fun onBackPressed() {
        finishActivity()
    }

    /**
     * Both the back press and the header left button come here. While editing, a press only leaves
     * edit mode and the screen stays open.
     */
    override fun finishActivity() {
        if (actionHelper?.isEditing() == true) {
            actionHelper!!.exitEditMode()
            return
        }

        finish()

        // try to show rating UI for user
        if (RatingPrefs.instance.ratingTimestamp == 0L && AppPrefs.instance.openDays!!.size > 7
            || RatingPrefs.instance.ratingTimestamp > 0
        ) {
            // && binds tighter than ||. The prompt shows when no rating timestamp is stored and
            // more than 7 open days are recorded, or when any positive timestamp is stored. For
            // example, timestamp 0 with 8 days prompts, and with 7 days it does not.
            RatingPrompt.instance.promptRating(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll)

        // Android applies statusBarColor only when the window draws the system bar backgrounds, so
        // this flag must be set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = AppHelper.getColor(R.color.purple05)

        header_title.text = getString(R.string.title_poll)

        // The three listeners are property initializers further down. They have already run during
        // construction, so they are non-null here.
        adapter = CommentAdapter(commentListener)
        loader = CommentLoader(loaderListener)
        font = FontSetterView(poll_font_setter, fontListener)

        val recycler = poll_content_recycler
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.setHasFixedSize(false)
        // With no item animator, the frequent refreshItem and notifyItemChanged rebinds update
        // rows without the default change animation.
        recycler.itemAnimator = null
    }

    /**
     * This runs after onCreate, so the adapter, loader and font setter exist before handleIntent
     * can reach showPoll.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        header_left_button.show()
        header_left_button.setOnClickListener {
            finishActivity()
        }

        // Stays invisible until showPoll shows it. A tap first leaves edit mode, then opens the
        // font setter.
        header_right_button.invisible()
        header_right_button.setOnClickListener {
            actionHelper?.takeIf { it.isEditing() }?.exitEditMode()

            font.show()
        }

        handleIntent(intent)
    }

    /**
     * Leaving the screen drops any edit mode in progress.
     */
    override fun onPause() {
        super.onPause()

        if (actionHelper?.isEditing() == true) {
            actionHelper!!.exitEditMode()
            return
        }
    }

    /**
     * Chooses one of three routes. A push entry uses the cached poll if there is one, else fetches
     * it, and logs analytics either way. A non-push intent whose key is cached shows the cached
     * poll. Anything else fetches, with the key set to an empty string when the extra is absent.
     */
    fun handleIntent(intent: Intent) {
        val pollKey = intent.getStringExtra("poll_key") ?: ""

        when {
            isPushEntry(intent) -> {
                AnalyticsLogger.logEventMap("cta_push", mapOf("enter" to "poll"))

                api.polls.query.getPoll(pollKey)?.also {
                    poll = it
                    showPoll(it)
                } ?: run {
                    showLoading()
                    loadPoll(pollKey)
                }

                AnalyticsLogger.logEventMap("cta_poll", mapOf("action" to "click"))
                AnalyticsLogger.logEventMap("cta_poll", mapOf("from" to "push"))
                AnalyticsLogger.logEventMap("cta_click", mapOf("click" to "content"))
            }

            // hasPollKey has just confirmed the cache holds this key, so the lookup here returns a
            // poll.
            hasPollKey(intent) -> {
                val lastPoll = api.polls.query
                    .getPoll(pollKey)!!
                poll = lastPoll
                showPoll(lastPoll)
            }
            else -> {
                showLoading()
                loadPoll(pollKey)
            }
        }
    }

    /**
     * The enter_from match ignores case, so "Push" and "push" both count. The intent also needs a
     * poll_key extra, and a null intent gives false.
     */
    private fun isPushEntry(intent: Intent?): Boolean =
        intent?.getStringExtra("enter_from")?.uppercase(Locale.ROOT) == "PUSH"
                && intent.getStringExtra("poll_key") != null

    /**
     * On success the poll is stored and shown. On failure the error state is shown, with a retry
     * bound to the same key.
     */
    private fun loadPoll(key: String) {
        api.polls.actions.fetchPoll(
            key,
            { poll ->
                setPoll(poll)
                showPoll(poll)
            },
            { showNetworkError(key) }
        )
    }

    /**
     * True only when the poll_key extra exists and the cache already holds that poll.
     */
    fun hasPollKey(intent: Intent?) =
        intent?.getStringExtra("poll_key")
            ?.let { api.polls.query.getPoll(it) != null }
            ?: false

    /**
     * Shows the loading state at once, then waits 300 ms before fetching again.
     */
    private class RetryClickListener(
        private val activity: PollActivity,
        private val s: String
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            activity.showLoading()
            AppHelper.runDelayed(300L) {
                activity.loadPoll(s)
            }
        }

    }

    /**
     * The retry button is made invisible instead of hidden, while the loaded layout and failure
     * image are hidden.
     */
    private fun showLoading() {
        showViews(poll_status_layout,
            poll_loading_image)

        hideViews(poll_loaded_layout,
            poll_failure_image)
        invisibleViews(poll_retry_button)
        poll_status_text.text = getString(R.string.loading_poll)
    }

    fun setPoll(poll: Poll) {
        this.poll = poll
    }

    /**
     * Records the view, shows the loaded layout and builds the list and action bar. Each call
     * appends three more rows and creates a new action bar.
     */
    private fun showPoll(poll: Poll) {
        PollStore.INSTANCE.run {
            viewedIds!!.also {
                // A key is recorded once. The list is assigned back to viewedIds so the store
                // keeps it. viewPoll is sent only while the poll's offline time is still in the
                // future.
                if (!it.contains(poll.key)) {
                    it.add(poll.key)
                    viewedIds = it
                    if (poll.offline.time > System.currentTimeMillis()) {
                        api.polls.actions.viewPoll(poll.key)
                    }
                }
            }
        }

        // The read count grows on every showPoll. The read days form a set, so two reads on the
        // same date add one entry.
        UserPrefs.run { postReadCount += 1 }
        UserPrefs.run { getPostReadDays().toMutableSet().also {
            it.add(AppHelper.formatCurrentDate())
            setPostReadDays(it)
        } }

        hideViews(poll_status_layout,
            poll_loading_image,
            poll_failure_image)

        showViews(header_right_button,
            poll_loaded_layout)

        // Row order is fixed: the poll, then the page-state row, then the loader row. Inserted
        // comments and refreshItem calls rely on these rows being present.
        adapter.run {
            appendItem(poll)
            appendItem(pageState)
            appendItem(loader)
        }

        loader.load(poll)

        // setSingleChild puts this bar into the holder, and the Facebook action is turned off
        // before that.
        actionHelper = BottomActionBar(this, poll, false, editingListener, true).apply {
            setActionVisible(BottomActionBar.BottomAction.FACEBOOK, false)
        }.also {
            poll_actionbar_holder.setSingleChild(it)
        }

        header_debug_button.hide()
    }

    /**
     * Each failure sets a new RetryClickListener, which replaces the previous one, so the retry
     * always uses the latest key.
     */
    private fun showNetworkError(key: String) {
        showViews(poll_status_layout,
            poll_failure_image,
            poll_retry_button)
        hideViews(poll_loaded_layout,
            poll_loading_image)

        poll_status_text.text = getString(R.string.network_disconnected)
        poll_retry_button.setOnClickListener(RetryClickListener(this, key))
    }

    /**
     * A new text size affects every row, so the whole adapter is rebound after the current layout
     * pass.
     */
    private val fontListener = object: FontSetterView.FontSizeListener {
        override fun onFontSizeChanged(size: TextSize) {
            this@PollActivity.run {
                poll_content_recycler.post {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private val loaderListener = object: CommentLoader.Listener {
        override fun onCommentsLoaded(comments: Array<Comment>) {
            adapter.insertComments(comments)
            // The page-state row (the comment header) turns on its sort control only once, on the
            // first batch of comments. Later batches only insert.
            if (!pageState.primary) {
                pageState.primary = true

                poll_content_recycler.post {
                    // The rebind is posted so the adapter does not change while it is handling the
                    // insert above.
                    adapter.refreshItem(pageState)
                }
            }
        }

        // Rebinds the loader row so it shows the loader's new state, posted like the other
        // rebinds.
        override fun onStateChanged() {
            poll_content_recycler.post {
                adapter.refreshItem(loader)
            }
        }

    }

    private val commentListener = object: CommentListener {
        override fun onRetry() {
            // Fetches only from FAIL or IDLE, so a tap during a load in progress does not start a
            // second fetch.
            if (loader.state == State.FAIL || loader.state == State.IDLE) {
                loader.fetchRemote()
            }
        }

        // Opens the action bar's reply input with no target comment.
        override fun onLoadMore() {
            actionHelper?.beginReply()
        }

        // Clears the loaded comments and restarts the loader, posted so the adapter is not changed
        // during the click dispatch.
        override fun onHeaderClicked() {
            this@PollActivity.run {
                poll_content_recycler.post {
                    adapter.removeComments()

                    loader.refresh()
                }
            }
        }

        // Fetches only in IDLE, so a failed load is not retried by scrolling; onRetry handles
        // that.
        override fun onNearEnd() {
            if (loader.state == State.IDLE) {
                loader.fetchRemote()
            }
        }

        // The reply is flagged fresh before its key is passed to the detail screen along with the
        // parent comment key.
        override fun onCommentReplied(comment: Comment, reply: Comment?) {
            val args = Bundle().apply {
                putString("comment_key", comment.key)
                reply?.also {
                    it.fresh = true
                    putString("reply_key", it.key)
                }
            }
            startActivityWithParams(CommentDetailActivity::class.java, args)
        }

        override fun onCommentClicked(comment: Comment) {
            actionHelper?.beginReply(comment)
        }

        override fun onPollVote(message: String, callback: () -> Unit) {
            showConfirm(message, callback)
        }
    }

    /**
     * The mask fades from 0 to 0.6 over 240 ms while the panel slides in. The click listeners are
     * attached only when the fade ends, so taps during the animation do nothing.
     */
    fun showConfirm(message: String, callback: () -> Unit) {
        val alpha = 0.6f

        poll_confirm_mask.alpha = 0f
        poll_confirm_layout.show()

        poll_confirm_action_text.text = message

        val slideIn = AnimationUtils.loadAnimation(this, R.anim.view_slide_in_up).apply { duration = 240L }

        poll_confirm_visible
            .startAnimation(slideIn)

        AnimatorQueue()
            .apply { addAnimator(ObjectAnimator.ofFloat(poll_confirm_mask, "alpha", 0f, alpha)) }
            .apply { duration = 240L }
            .start {
                poll_confirm_mask.setOnClickListener {
                    hideConfirm()
                }
                poll_confirm_action.setOnClickListener {
                    // Confirming runs the callback only after the hide animation finishes. The
                    // mask and close button dismiss without running it.
                    hideConfirm{
                        callback()
                    }
                }
                poll_confirm_close.setOnClickListener {
                    hideConfirm()
                }
            }
    }

    /**
     * The listeners are cleared at once so a second tap cannot hide twice. The panel slides out
     * and the mask fades from 0.6 to 0 over 180 ms. done runs after the layout is hidden.
     */
    fun hideConfirm(done: () -> Unit = {}) {
        poll_confirm_mask.setOnClickListener(null)
        poll_confirm_action.setOnClickListener(null)
        poll_confirm_close.setOnClickListener(null)

        val slideOut = AnimationUtils.loadAnimation(this, R.anim.view_slide_out_down).apply { duration = 180L }

        poll_confirm_visible
            .startAnimation(slideOut)

        AnimatorQueue()
            .apply { addAnimator(ObjectAnimator.ofFloat(poll_confirm_mask, "alpha", 0.6f, 0f)) }
            .apply { duration = 180L }
            .start {
                poll_confirm_mask.setOnClickListener(null)
                poll_confirm_action.setOnClickListener(null)
                poll_confirm_close.setOnClickListener(null)

                poll_confirm_layout.hide()

                done()
            }
    }

    /**
     * Position 0 is the poll row, so this is true while the poll itself is at least partly
     * visible.
     */
    fun isAtTop(): Boolean {
        val layoutManager = (poll_content_recycler.layoutManager as LinearLayoutManager)
        return layoutManager.findFirstVisibleItemPosition() == 0
    }

    /**
     * With only the three fixed rows, all on screen, the last visible position is 2, which equals
     * 3 - 1, so this gives true.
     */
    fun isAtBottom(): Boolean {
        val layoutManager = (poll_content_recycler.layoutManager as LinearLayoutManager)

        // True when the last visible row is the adapter's last item.
        return layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
    }

    private val editingListener = object: ContentEvents {
        // Enabling fades the mask in and makes a tap on it leave edit mode. Disabling hides the
        // mask with no fade.
        override fun onEnabledChanged(enabled: Boolean) {
            val mask = poll_editing_mask

            if (enabled) {
                mask.alpha = 0f
                mask.show()
                mask.animate().alpha(1f).start()

                mask.setOnClickListener {
                    actionHelper?.exitEditMode()
                }
            } else {
                mask.hide()
            }
        }

        override fun onContentChanged(content: Any) {
            if (content !is Comment) return

            // A top-level comment is inserted and the list slides to show it. A reply rebinds its
            // parent row, and does nothing if the parent is not in the list (index -1).
            if (content.parent == null) {

                adapter.insertComment(content)
                animateRecycler(true)

                // The first comment on an empty poll moves the loader to END and turns on the
                // page-state row's sort control, the same as a first loaded batch.
                if (loader.state == State.EMPTY) {
                    loader.state = State.END
                    pageState.primary = true

                    this@PollActivity.run {
                        poll_content_recycler.post {
                            adapter.refreshItem(pageState)
                        }
                    }
                }
            } else {
                val parentIndex = adapter.indexOfComment(content.parent)
                if (parentIndex > -1) {
                    adapter.notifyItemChanged(parentIndex)
                }
            }
        }

        override fun onDismissed() {
            // Slides up from below only when the list is at the top and not also at the bottom.
            animateRecycler(!isAtBottom() && isAtTop())
        }

        // reset scrolls to row 1, the first row after the poll. It sets y to 150 and animates by
        // -150, so the list rises to 0. Otherwise it scrolls to the top and drops from -150 to 0.
        // Both take 10 * 15 = 150 ms, and any exception is logged rather than thrown.
        private fun animateRecycler(reset: Boolean) {
            try {
                poll_content_recycler.also {

                    val manager = it.layoutManager as LinearLayoutManager
                    if (reset) {
                        manager.scrollToPositionWithOffset(1, 0)
                        it.y = 150f
                        it.animate().yBy(-150f).setDuration(10 * 15L).start()
                    } else {
                        manager.scrollToPositionWithOffset(0, 0)
                        it.y = -150f
                        it.animate().yBy(150f).setDuration(10 * 15L).start()
                    }
                }
            } catch (ex: Exception) {
                AnalyticsLogger.logThrowable(ex)
            }
        }

    }

    /**
     * Delivered on the main thread, so the adapter can be touched directly. The comment's row is
     * rebound only when it is in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CommentHolder) {
        try {
            val commentIndex = adapter.indexOfComment(event.comment)
            if (commentIndex > -1) {
                adapter.notifyItemChanged(commentIndex)
            }
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    /**
     * Refreshes the action bar's comment counter only for events whose target is this poll's key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TextTarget) {
        if (poll?.key?.equals(event.target) == true) {
            actionHelper?.updateCommentCounter()
        }
    }

}
