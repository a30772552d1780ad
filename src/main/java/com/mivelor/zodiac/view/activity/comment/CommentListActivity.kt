/*
 * Shows the comments of one post, using the post key from the launching intent. There are two ways
 * to fill the list. If the comment store already holds the post's comments, setupComments fills it
 * from the store. Otherwise the loader fetches them, and the results come back as CommentGroup
 * events, which are kept only when their target matches postKey. A TargetHolder event for the same
 * key marks the list as failed. Scrolling near the end fetches the next page through loadQueue.
 * Changing the sort in SortMenu clears the list and reloads it. A new comment posted through the
 * BottomActionBar is added at the top.
 */
package com.mivelor.zodiac.view.activity.comment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ViewIds
import app.event.CommentGroup
import app.event.TargetHolder
import app.model.SortOrder
import app.prefs.UserPrefs
import app.ui.events.ContentEvents
import app.ui.activity.FinishOnBackActivity
import app.report.BottomActionBar
import app.report.SortMenu
import app.ads.mapping.FeedAdapter
import app.ads.mapping.ScrollLoadListener
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentListActivity : FinishOnBackActivity() {

    /**
     * The row handler gets a comment key, looks the comment up in the store and starts a reply to
     * it, ignoring keys the store does not have.
     */
    private val commentAdapter = FeedAdapter(this, { key: String ->
        val comment = api.comments.store.getComment(key)
        if (comment != null) {
            actionHelper?.beginReply(comment)
        }
    }, null, true, false, false, true)
    /**
     * Shared by the adapter through setLoader and by the onLoadMore callback set in setupComments.
     */
    private val loadQueue = ScrollLoadListener()

    /**
     * Kept apart from post because the event handlers compare incoming targets against it.
     */
    private var postKey: String? = null
    private var post: Post? = null

    private var actionHelper: BottomActionBar? = null

    private val commentListener: ContentEvents = object : ContentEvents {

        override fun onEnabledChanged(editing: Boolean) {
            // Entering edit mode fades the mask in from transparent, and tapping it leaves edit
            // mode.
            if (editing) {
                val editMask = findViewById<View>(ViewIds.comment_editing_mask)
                editMask.alpha = 0f
                editMask.show()
                findViewById<View>(ViewIds.comment_editing_mask).animate().alpha(1f).start()
                findViewById<View>(ViewIds.comment_editing_mask).setOnClickListener { actionHelper?.exitEditMode() }
            } else {
                val editMask = findViewById<View>(ViewIds.comment_editing_mask)
                editMask.hide()
            }
        }

        // A comment just posted through the bar goes in at position 0, and the list scrolls back
        // to the top to show it.
        override fun onContentChanged(content: Any) {
            if (content !is Comment) return
            commentAdapter.addItem(content, 0, true)
            findViewById<RecyclerView>(ViewIds.comment_recycler).smoothScrollToPosition(0)
        }

        override fun onVisibilityChanged(expanded: Boolean) {}

        override fun onDismissed() {}

    }

    override fun finishActivity() {
        val actionHelper = actionHelper
        // While editing, Back only leaves edit mode; a second Back finishes.
        if (actionHelper != null && actionHelper.isEditing()) {
            actionHelper.exitEditMode()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!loadPostFromIntent(intent)) {
            Toast.makeText(
                activityContext, R.string.toast_fail_to_load,
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        setContentView(R.layout.activity_comment_list)

        findViewById<LinearLayout>(ViewIds.header_left_button).show()
        findViewById<LinearLayout>(ViewIds.header_left_button).setOnClickListener { finishActivity() }
        findViewById<MediumTextView>(ViewIds.header_title)
            .text = getString(R.string.label_article_comments)

        findViewById<RecyclerView>(ViewIds.comment_recycler).apply {
            adapter = commentAdapter
            layoutManager = LinearLayoutManager(activityContext)
            setHasFixedSize(false)
            itemAnimator = null
        }

        setupComments()

        // When loadPostFromIntent returns true, post has been set.
        val postBar = BottomActionBar(this, post!!, false, commentListener)
        postBar.setActionVisible(BottomActionBar.BottomAction.COMMENT, false)
        postBar.setActionVisible(BottomActionBar.BottomAction.LIKE, false)
        postBar.setActionVisible(BottomActionBar.BottomAction.FACEBOOK, false)
        postBar.exitEditMode()
        actionHelper = postBar

        findViewById<LinearLayout>(ViewIds.comment_bottom_actionbar_holder)
            .apply {
                // Clearing the holder first leaves this bar as its only child.
                removeAllViews()
                addView(postBar)
            }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CommentGroup) {
        // Groups for other targets are ignored.
        if (event.target == postKey) {
            appendComments(event.comments)
        }
    }

    override fun onPause() {
        super.onPause()

        val actionHelper = actionHelper
        if (actionHelper != null && actionHelper.isEditing()) {
            actionHelper.exitEditMode()
        }
    }

    /**
     * Returns false when the intent is null, has no "post_key", or the post is unknown. postKey is
     * stored before the lookup, so it stays set even when the post is not found.
     */
    private fun loadPostFromIntent(intent: Intent?): Boolean {
        intent ?: return false
        val postKey = intent.getStringExtra("post_key") ?: return false
        this.postKey = postKey
        val post = api.posts.query.getPost(postKey)
        if (post != null) {
            this.post = post
            post.title
        } else {
            return false
        }
        return true
    }

    /**
     * A batch of fewer than 10 is taken as the last page and shows done; 10 or more shows idle so
     * that scrolling can ask for more. For example, 7 comments show done and 12 show idle.
     */
    private fun appendComments(comments: Array<Comment>) {
        for (comment in comments) {
            commentAdapter.addItem(comment, -1, true)
        }
        if (comments.size < 10) {
            commentAdapter.showDone()
        } else {
            commentAdapter.showIdle()
        }
    }

    /**
     * Runs after each sort change. It empties the list and clears the target's comments in the
     * API, shows busy and loads again; success appends and failure shows the fail state.
     */
    private fun loadComments() {
        val post = post ?: return
        commentAdapter.clearItems()
        commentAdapter.setLoader(loadQueue)
        commentAdapter.showBusy()
        api.comments.clearTarget(post.key)
        api.comments.loader.load(
            post.key, { comments: Array<Comment> -> appendComments(comments) }) { commentAdapter.showFail() }
    }

    private fun setupComments() {
        val postKey = postKey ?: return

        SortMenu(
            findViewById<LinearLayout>(ViewIds.header_right_button)
        ) {
            updateSortIcon()
            loadComments()
        }

        updateSortIcon()

        commentAdapter.clearItems()
        commentAdapter.setLoader(loadQueue)

        // When the store already has the post's comments, the list is rebuilt from the stored keys
        // in their order, skipping keys with no comment.
        if (api.comments.store.isLoaded(postKey)) {
            val prepopulate: MutableList<Comment> = ArrayList()
            api.comments.store.getKeys(postKey).forEach<String> { ckey: String ->
                val comment = api.comments.store.getComment(ckey)
                if (comment != null) {
                    prepopulate.add(comment)
                }
            }
            appendComments(prepopulate.toTypedArray())

            // This can replace the idle state that appendComments set for a cached batch of 10 or
            // more when the store reports no further pages.
            if (!api.comments.store.hasMore(postKey)) {
                commentAdapter.showDone()
            }
        } else {
            // When nothing is cached, a load starts only if none is running, and its results
            // arrive through the CommentGroup handler.
            if (!api.comments.loader.isLoading(postKey)) {
                api.comments.loader.load(postKey)
            }
        }

        loadQueue.setOnLoadMore {
            // Busy is shown on every trigger, with any exception from it swallowed, even when no
            // load then starts. A page is fetched only when none is loading and the store reports
            // more.
            try {
                commentAdapter.showBusy()
            } catch (ignored: Exception) {
            }

            if (!api.comments.loader.isLoading(postKey) &&
                api.comments.store.hasMore(postKey)
            ) {
                api.comments.loader.load(postKey)
            }
        }
    }

    private fun updateSortIcon() {
        // The header icon follows UserPrefs.commentSort, both at setup and after each sort change.
        when (UserPrefs.commentSort) {
            SortOrder.TIME -> {
                findViewById<ImageView>(ViewIds.header_right_icon).setImageResource(R.drawable.ic_sort_time)
            }
            SortOrder.LIKES -> {
                findViewById<ImageView>(ViewIds.header_right_icon).setImageResource(R.drawable.ic_sort_like)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TargetHolder) {
        // A TargetHolder for this post switches the list to its fail state.
        if (event.target == postKey) {
            commentAdapter.showFail()
        }
    }

}
