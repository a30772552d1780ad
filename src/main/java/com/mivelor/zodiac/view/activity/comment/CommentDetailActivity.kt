/*
 * Shows one comment and its replies, using the comment key from the launching intent, and lets the
 * user reply to the comment or to any reply. onCreate looks up the comment and closes the screen
 * with a toast if that fails; onPostCreate then builds the reply adapter and the BottomActionBar,
 * but only when a comment was loaded. Replies are sorted by time when the screen opens. A reply
 * made through the bar comes back through editListener, which inserts it, scrolls to it and
 * reposts the comment as a CommentHolder event. Back and onPause leave edit mode before anything
 * else happens.
 */
package com.mivelor.zodiac.view.activity.comment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ViewIds
import app.comment.CommentListener
import app.event.CommentHolder
import app.event.KeyEntry
import app.config.setSingleChild
import app.ui.events.ContentEvents
import app.ui.activity.FinishOnBackActivity
import app.ui.comments.CommentAdapter
import app.report.BottomActionBar
import app.analytics.AppHelper
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Comment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentDetailActivity : FinishOnBackActivity() {

    /**
     * Assigned only in onPostCreate, and only when a comment was loaded; reading it before then
     * throws.
     */
    private lateinit var adapter: CommentAdapter
    private var comment: Comment? = null
    /**
     * Optional key of a reply to scroll to on open; null means no scroll.
     */
    private var replyKey: String? = null

    private var actionHelper: BottomActionBar? = null

    /**
     * Tapping a row starts a reply to that comment; it does nothing until onPostCreate has set
     * actionHelper.
     */
    private val adapterListener = object : CommentListener {

        override fun onCommentClicked(comment: Comment) {
            actionHelper?.beginReply(comment)
        }

    }

    private val editListener = object : ContentEvents {

        override fun onEnabledChanged(editing: Boolean) {
            val editMask = findViewById<View>(ViewIds.replies_editing_mask)
            // Entering edit mode fades the mask in from fully transparent, and tapping the mask
            // leaves edit mode.
            if (editing) {
                editMask.alpha = 0f
                editMask.show()
                editMask.animate().alpha(1f).start()
                editMask.setOnClickListener { actionHelper?.exitEditMode() }
            } else {
                editMask.hide()
            }
        }

        override fun onContentChanged(content: Any) {
            // Content that is not a Comment, or a reply with no parent, is ignored.
            if (content !is Comment) return
            val reply = content
            val target = reply.parent
            if (target != null) {
                // A reply to the shown comment goes to the top at position 0. A reply to another
                // reply is inserted relative to its parent's index, and the position insertReply
                // returns is the one scrolled to.
                val itemPos: Int = if (target == comment) {
                    adapter.insertReply(reply, 0)
                    0
                } else {
                    val at = adapter.indexOfReply(target.key)
                    adapter.insertReply(reply, at)
                }
                findViewById<RecyclerView>(ViewIds.replies_recycler).smoothScrollToPosition(itemPos)
                // After the insert, the shown comment is posted again as a CommentHolder so that
                // subscribers receive it with the new reply.
                comment?.let { EventBus.getDefault().post(CommentHolder(it)) }
            }
        }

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

    /**
     * Returns false when the intent is null, has no "comment_key", or the store has no comment for
     * that key; onCreate then shows a toast and finishes. "reply_key" is optional.
     */
    private fun loadComment(intent: Intent?): Boolean {
        intent ?: return false
        val key = intent.getStringExtra("comment_key") ?: return false
        val comment = api.comments.store.getComment(key)
        if (comment != null) {
            this.comment = comment
        } else {
            return false
        }
        replyKey = intent.getStringExtra("reply_key")
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!loadComment(intent)) {
            Toast.makeText(
                activityContext,
                R.string.toast_fail_to_load,
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        setContentView(R.layout.activity_comment_detail)

        findViewById<LinearLayout>(ViewIds.header_left_button).show()
        findViewById<LinearLayout>(ViewIds.header_left_button).setOnClickListener { finishActivity() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KeyEntry) {
        // Any KeyEntry event, whatever it holds, reposts the shown comment as a CommentHolder.
        comment?.let { EventBus.getDefault().post(CommentHolder(it)) }
    }

    override fun onPause() {
        super.onPause()

        val actionHelper = actionHelper
        if (actionHelper != null && actionHelper.isEditing()) {
            actionHelper.exitEditMode()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Without a loaded comment nothing is built, so adapter and actionHelper stay unset.
        val comment = comment ?: return

        adapter = CommentAdapter(comment, adapterListener)

        findViewById<RecyclerView>(ViewIds.replies_recycler).apply {
            adapter = this@CommentDetailActivity.adapter
            layoutManager = LinearLayoutManager(activityContext)
            setHasFixedSize(false)
            itemAnimator = null
        }

        // Sorting a mutable copy leaves the order of comment.replies itself untouched.
        val replies = comment.replies.toMutableList()
        replies.sortWith(Comment.sortByTime)
        adapter.addReplies(replies.toTypedArray())

        // The bar hides its comment, like and facebook actions and starts outside edit mode. It is
        // stored in actionHelper only after this setup, so the listeners' null-safe calls do
        // nothing before then.
        val actionBar = BottomActionBar(this, comment, false, editListener, true)
        actionBar.setActionVisible(BottomActionBar.BottomAction.COMMENT, false)
        actionBar.setActionVisible(BottomActionBar.BottomAction.LIKE, false)
        actionBar.setActionVisible(BottomActionBar.BottomAction.FACEBOOK, false)
        actionBar.exitEditMode()
        this.actionHelper = actionBar

        findViewById<LinearLayout>(ViewIds.replies_actionbar_holder).setSingleChild(actionBar)

        // Posting to the recycler puts the scroll after its pending work.
        findViewById<RecyclerView>(ViewIds.replies_recycler).post { scrollToReply() }
    }

    // Scrolls to the reply named in the intent, if any
    private fun scrollToReply() {
        val key = replyKey ?: return
        AppHelper.runDelayed(320L) {
            val scroll = adapter.indexOfReply(key)
            // Index 0 is skipped because the list already starts there.
            if (scroll != 0) {
                findViewById<RecyclerView>(ViewIds.replies_recycler).scrollToPosition(scroll)
            }
        }
    }

}
