/*
 * Shows one trend photo with its comment thread, and switches the page between loading, failure,
 * loaded and deleted states. loadFromIntent takes the photo from an in-memory query, from the
 * local PhotoCache, or from a network load, tried in that order. showLoaded puts the photo, the
 * shared footerState and the CommentLoader into the CommentAdapter as rows, starts the loader and
 * builds the BottomActionBar. Adapter callbacks drive paging, retries, replies, reporting and
 * deletion, while loader callbacks pass comment pages back to the adapter. Action bar callbacks
 * insert new comments and toggle an editing mask, and EventBus events on the main thread rebind
 * changed comments and update the comment counter.
 */
package com.mivelor.zodiac.view.activity.trend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.dao.PhotoCache
import app.comment.CommentAdapter
import app.comment.CommentFlags
import app.comment.CommentListener
import app.comment.CommentLoader
import app.event.CommentHolder
import app.event.PhotoEntry
import app.event.PhotoItem
import app.event.TextTarget
import app.model.ContentType
import app.prefs.AppPrefs
import app.prefs.RatingPrefs
import app.config.setSingleChild
import app.ui.activity.FinishOnBackActivity
import app.ui.events.ContentEvents
import app.report.BottomActionBar
import app.report.ReportDialog
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.RatingPrompt

import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.trend.Action
import com.mivelor.zodiac.model.trend.Deletion
import com.mivelor.zodiac.model.trend.Photo
import com.mivelor.zodiac.view.activity.comment.CommentDetailActivity
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.ThreadMode

import org.greenrobot.eventbus.Subscribe

class PhotoActivity : FinishOnBackActivity() {

    /**
     * Set when loadFromIntent finds a photo or loadPhoto succeeds, and null before that or after a
     * failed load, which is why most readers use ?. on it.
     */
    var photo: Photo? = null

    /**
     * Both are created in onCreate, together with the listeners below, and must exist before any
     * callback or loadFromIntent touches them.
     */
    lateinit var adapter: CommentAdapter
    lateinit var loader: CommentLoader
    /**
     * Created in showLoaded, so it stays null until a photo is on screen. Every use goes through
     * ?. or a null check.
     */
    var actionHelper: BottomActionBar? = null
    /**
     * This single object is added to the adapter as its own row in showLoaded. Changing its flags
     * and then calling refreshItem on it redraws that row. showLoaded copies photo.silent into
     * secondary.
     */
    val footerState = CommentFlags(false, false)

    private val loaderListener: CommentLoader.Listener = object : CommentLoader.Listener {
        override fun onStateChanged() {
            // post delays the rebind of the loader row to a later main-loop pass, after the
            // loader's state change has finished.
            findViewById<RecyclerView>(R.id.photo_content_recycler).post {
                adapter.refreshItem(loader)
            }
        }

        override fun onCommentsLoaded(comments: Array<Comment>) {
            adapter.insertComments(comments)
            // The primary flag turns on the comment header's sort control once, even across several
            // pages. post defers the rebind until this callback has returned.
            if (!footerState.primary) {
                footerState.primary = true
                findViewById<RecyclerView>(R.id.photo_content_recycler).post {
                    adapter.refreshItem(footerState)
                }
            }
        }
    }

    private val adapterListener = object : CommentListener {
        // Drops every loaded comment and restarts the loader. Both steps are deferred with post
        // rather than run inside the adapter callback.
        override fun onHeaderClicked() {
            findViewById<RecyclerView>(R.id.photo_content_recycler).post {
                adapter.removeComments()
                loader.refresh()
            }
        }

        override fun onCommentClicked(comment: Comment) {
            // A silent photo blocks replies with a toast. A null photo does not count as silent,
            // so beginReply is still tried.
            if (photo?.silent == true) {
                showToast(R.string.comment_closed_by_user)
            } else {
                actionHelper?.beginReply(comment)
            }
        }

        override fun onNearEnd() {
            // Fetches only from IDLE, so repeated near-end scroll callbacks do nothing while the
            // loader is in any other state.
            if (loader.state == CommentLoader.State.IDLE) {
                loader.fetchRemote()
            }
        }

        override fun onLoadMore() {
            if (photo?.silent == true) {
                showToast(R.string.comment_closed_by_user)
            } else {
                // Unlike onCommentClicked, this opens a reply that is not aimed at any comment.
                actionHelper?.beginReply()
            }
        }

        override fun onCommentReplied(comment: Comment, reply: Comment?) {
            // comment_key is always sent. When a reply is given, it is marked fresh and its key is
            // added as reply_key.
            val param = Bundle()
            param.putString("comment_key", comment.key)
            reply?.let {
                it.fresh = true
                param.putString("reply_key", it.key)
            }
            startActivityWithParams(
                CommentDetailActivity::class.java,
                param
            )
        }

        override fun onRetry() {
            // Unlike onNearEnd, this also fetches from FAIL, so a page that failed can be
            // requested again. Any other state is ignored.
            if (loader.state == CommentLoader.State.FAIL || loader.state == CommentLoader.State.IDLE) {
                loader.fetchRemote()
            }
        }

        override fun onPhotoAction(action: Action) {
            // Only REPORT and DELETE act here, and any other action falls into the empty branch.
            // DELETE calls deletePhoto only from the dialog's positive button.
            when (action) {
                Action.REPORT -> {
                    ReportDialog(
                        this@PhotoActivity,
                        this@PhotoActivity.photo!!.key,
                        ContentType.PHOTO
                    )
                }

                Action.DELETE -> {
                    AppHelper.buildDialog(
                        this@PhotoActivity,
                        content = getString(R.string.dialog_delete_photo),
                        cancelable = true,
                        positiveTextRes = R.string.label_delete,
                        positiveCallback = { deletePhoto() },
                        highlightColorRes = R.color.red10,
                        negativeTextRes = R.string.dialog_cancel
                    )
                }

                else -> {}
            }
        }
    }

    /**
     * Passed to the BottomActionBar built in showLoaded. It reacts to edit mode, to new content
     * and to the bar being dismissed.
     */
    private val actionListener: ContentEvents = object : ContentEvents {

        override fun onEnabledChanged(enabled: Boolean) {
            val mask = findViewById<View>(R.id.photo_editing_mask)
            // On entering edit mode the mask fades from alpha 0 to 1 over the page, and a tap on
            // it leaves edit mode. On leaving edit mode it is just hidden.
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

        override fun onContentChanged(contentItem: Any) {
            // Only comments are handled. A top-level comment is inserted and the list scrolled to
            // it. A reply only rebinds its parent's row, and only if the parent is in the adapter,
            // because -1 means it is not there.
            if (contentItem !is Comment) {
                return
            }
            val comment = contentItem
            if (comment.parent == null) {
                adapter.insertComment(comment)

                animateRecycler(true)

                // The first comment on an empty thread moves the loader to END and turns on the
                // header's sort control. Setting primary stops onCommentsLoaded from rebinding it.
                if (loader.state == CommentLoader.State.EMPTY) {
                    loader.state = CommentLoader.State.END
                    footerState.primary = true
                    findViewById<RecyclerView>(R.id.photo_content_recycler).post {
                        adapter.refreshItem(footerState)
                    }
                }
            } else {
                adapter.indexOfComment(comment.parent).let {
                    if (it > -1) {
                        adapter.notifyItemChanged(it)
                    }
                }
            }
        }

        override fun onDismissed() {
            // Passes true only when the list is at the top and not also at the bottom, so a short
            // list that shows every row takes the scroll-to-0 path.
            animateRecycler(!isAtBottom() && isAtTop())
        }

        // Jumps to a row, then slides the list 150 px into place over 150 ms. With show true it
        // jumps to position 1, the footerState row after the photo at 0, starts 150 px lower and
        // moves up. Otherwise it jumps to position 0, starts 150 px higher and moves down.
        // Exceptions are logged, not thrown.
        fun animateRecycler(show: Boolean) {
            try {
                val recycler = findViewById<RecyclerView>(R.id.photo_content_recycler)
                val layoutManager = recycler.layoutManager as LinearLayoutManager
                if (show) {
                    layoutManager.scrollToPositionWithOffset(1, 0)
                    val scrollUpDistance = 150f
                    recycler.y = scrollUpDistance
                    recycler.animate().yBy(-scrollUpDistance).setDuration(150).start()
                } else {
                    layoutManager.scrollToPositionWithOffset(0, 0)
                    val scrollDownDistance = 150f
                    recycler.y = -scrollDownDistance
                    recycler.animate().yBy(scrollDownDistance).setDuration(150).start()
                }
            } catch (ex: Exception) {
                AnalyticsLogger.logThrowable(ex)
            }
        }
    }

    fun deletePhoto() {
        // Does nothing while photo is null. On success, the photo's own like and comment counts
        // and one photo are taken off the target's counter, clamped at zero. For example, target
        // like 5 minus photo like 7 gives max(-2, 0) = 0. It then posts a PhotoEntry event and
        // closes the screen.
        photo?.let {
            api.trends.photos.photoActions.delete(it, {
                val counter = api.counters.getCounter(it.key)
                api.counters.getCounter(it.target).let { targetCounter ->
                    targetCounter.like = Math.max(targetCounter.like - counter.like, 0)
                    targetCounter.comment = Math.max(targetCounter.comment - counter.comment, 0)
                    targetCounter.photo = Math.max(targetCounter.photo - 1, 0)
                }
                showToast(R.string.toast_photo_deleted)
                EventBus.getDefault().post(PhotoEntry(it))
                finish()
            }, {
                showToast(R.string.toast_failed_delete_photo)
            })
        }
    }

    private fun loadPhoto(key: String) {
        api.trends.photos.photoActions.loadPhoto(key, {
            // The photo is stored before showLoaded runs, so later callbacks that read photo see
            // it. A failure shows the retry state for the same key.
            photo = it
            showLoaded(it)
        }, {
            showFailure(key)
        })
    }

    /**
     * Hides the content and the failure image, and shows the status area with the loading image
     * and the loading text.
     */
    private fun showLoading() {
        val content = findViewById<LinearLayout>(R.id.photo_loaded_layout)
        val failImage = findViewById<ImageView>(R.id.photo_failure_image)
        hideViews(content, failImage)

        val retryButton = findViewById<LinearLayout>(R.id.photo_retry_button)
        invisibleViews(retryButton)

        val statusLayout = findViewById<LinearLayout>(R.id.photo_status_layout)
        val loadingImage = findViewById<LinearLayout>(R.id.photo_loading_image)
        showViews(statusLayout, loadingImage)
        findViewById<RegularTextView>(R.id.photo_status_text).setText(R.string.loading_photo)
    }

    private fun showFailure(key: String) {
        val content = findViewById<LinearLayout>(R.id.photo_loaded_layout)
        val loadingImage = findViewById<LinearLayout>(R.id.photo_loading_image)
        hideViews(content, loadingImage)

        val statusLayout = findViewById<LinearLayout>(R.id.photo_status_layout)
        val failImage = findViewById<ImageView>(R.id.photo_failure_image)
        val retryButton = findViewById<LinearLayout>(R.id.photo_retry_button)
        showViews(statusLayout, failImage, retryButton)
        findViewById<RegularTextView>(R.id.photo_status_text).setText(R.string.network_disconnected)
        // Each failure sets the retry listener again with the current key. A tap goes back to the
        // loading view and reloads after 300 ms.
        findViewById<LinearLayout>(R.id.photo_retry_button).setOnClickListener {
            showLoading()
            AppHelper.runDelayed(300L) {
                loadPhoto(key)
            }
        }
    }

    /**
     * Rows are added in this order: the photo at 0, footerState at 1, then the loader.
     * animateRecycler's positions depend on that order.
     */
    private fun showLoaded(photo: Photo) {
        val statusLayout = findViewById<LinearLayout>(R.id.photo_status_layout)
        val loadingImage = findViewById<LinearLayout>(R.id.photo_loading_image)
        val failImage = findViewById<ImageView>(R.id.photo_failure_image)
        hideViews(statusLayout, loadingImage, failImage)

        val content = findViewById<LinearLayout>(R.id.photo_loaded_layout)
        showViews(content)

        adapter.appendItem(photo)

        footerState.secondary = photo.silent
        adapter.appendItem(footerState)
        adapter.appendItem(loader)
        // Loading starts only after the loader is already an adapter row, so its state callbacks
        // can refresh that row.
        loader.load(photo)

        val actionBar = BottomActionBar(this, photo, false, actionListener, true)
        actionBar.setActionVisible(BottomActionBar.BottomAction.FACEBOOK, false)
        actionHelper = actionBar

        findViewById<LinearLayout>(R.id.photo_actionbar_holder).setSingleChild(actionBar)

        // The inactive check runs 300 ms after the page appears, so the loaded content is laid out
        // before showDeleted covers it.
        AppHelper.runDelayed(300L) {
            if (!photo.activated) {
                showDeleted(photo, photo.deletion)
            }
        }
    }

    /**
     * Also called from the status refresh in loadFromIntent. The visibility check below stops a
     * second call from repeating the cache removal, the PhotoEntry event and the blur.
     */
    private fun showDeleted(photo: Photo, deletion: Deletion) {
        val owned = photo.owned()
        // The owner only gets the notice when the photo was deleted by a user
        if (owned && deletion != Deletion.USER) {
            return
        }
        val layout = findViewById<RelativeLayout>(R.id.photo_deleted_layout)
        if (layout.visibility == View.VISIBLE) {
            return
        }

        PhotoCache.deleteTrendPhoto(photo)
        EventBus.getDefault().post(PhotoEntry(photo))

        val reason = findViewById<MediumTextView>(R.id.photo_deleted_reason)
        // NONE is logged as unexpected and shown as deleted by a user. REPORT and SYSTEM show the
        // violation text. Because owners return early unless the deletion is USER, an owner who
        // gets here always sees content_deleted_by_self.
        val resId = when (deletion) {
            Deletion.NONE -> {
                AnalyticsLogger.logThrowable(IllegalStateException("photo deleted with none reason: ${photo.key}"))
                R.string.content_deleted_by_user
            }

            Deletion.USER -> {
                if (owned) R.string.content_deleted_by_self else R.string.content_deleted_by_user
            }

            Deletion.REPORT, Deletion.SYSTEM -> R.string.content_deleted_by_violation
        }
        reason.text = getString(resId)

        findViewById<RelativeLayout>(R.id.photo_deleted_layout).show()
        findViewById<LinearLayout>(R.id.photo_deleted_button).setOnClickListener {
            finish()
        }

        // Blurred snapshot of the page behind the deletion notice
        jp.wasabeef.blurry.Blurry.with(this).apply {
            // Sampling 2 shrinks the captured view before the radius-24 blur is applied.
            radius(24)
            sampling(2)
        }
            .capture(findViewById<RelativeLayout>(R.id.photo_root_layout))
            .into(findViewById<ImageView>(R.id.photo_blur_bg))
    }


    /**
     * True when the last visible row is the adapter's last item, which is the loader row once
     * showLoaded has run. With an empty adapter both sides are -1, because
     * RecyclerView.NO_POSITION is -1.
     */
    fun isAtBottom(): Boolean {
        val recycler = findViewById<RecyclerView>(R.id.photo_content_recycler)
        val layoutManager = recycler.layoutManager as LinearLayoutManager
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        return lastPosition == adapter.itemCount - 1
    }

    /**
     * Position 0 is the photo row once showLoaded has run.
     */
    fun isAtTop(): Boolean {
        val recycler = findViewById<RecyclerView>(R.id.photo_content_recycler)
        val layoutManager = recycler.layoutManager as LinearLayoutManager
        return layoutManager.findFirstVisibleItemPosition() == 0
    }

    /**
     * False for a null intent, for a missing photo_key, or when the in-memory query has no photo
     * for the key.
     */
    fun isCachedPhotoIntent(intent: Intent?): Boolean {
        return intent?.getStringExtra("photo_key")?.let {
            api.trends.photos.photoQuery.getPhoto(it)
        } != null
    }

    /**
     * Same test as isCachedPhotoIntent, but against the local PhotoCache.
     */
    fun isLocalPhotoIntent(intent: Intent?): Boolean {
        return intent?.getStringExtra("photo_key")?.let {
            PhotoCache.findTrendPhoto(it)
        } != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = AppHelper.getColor(R.color.purple05)

        findViewById<MediumTextView>(R.id.header_title)
            .setText(R.string.dialog_back)

        // The adapter and loader are created before the recycler is wired. Removing the item
        // animator makes inserted and refreshed rows change without the default animation.
        adapter = CommentAdapter(adapterListener)
        loader = CommentLoader(loaderListener)

        findViewById<RecyclerView>(R.id.photo_content_recycler).run {
            adapter = this@PhotoActivity.adapter
            layoutManager = LinearLayoutManager(this@PhotoActivity)
            setHasFixedSize(false)
            itemAnimator = null
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<LinearLayout>(R.id.header_left_button).run {
            show()
            setOnClickListener {
                finishActivity()
            }
        }

        // Loading starts here, after onCreate has created adapter and loader and attached the
        // recycler.
        loadFromIntent(intent)
    }

    fun loadFromIntent(intent: Intent) {
        // Without a photo_key both source checks return false, so the network branch runs.
        val key = intent.getStringExtra("photo_key") ?: ""
        if (isCachedPhotoIntent(intent)) {
            val photo = api.trends.photos.photoQuery.getPhoto(key)!!
            this.photo = photo
            showLoaded(photo)
        } else if (isLocalPhotoIntent(intent)) {
            val photo = PhotoCache.findTrendPhoto(key)!!
            this.photo = photo
            showLoaded(photo)

            // Refresh the locally cached photo with its current status
            AppHelper.runDelayed(300L) {
                // The action bar counters, the photo's counter, activated and deletion, the cache
                // entry and the PhotoItem event are updated only when the counter differs. The
                // inactive check runs either way, and showDeleted's visibility guard stops a
                // second notice.
                api.trends.photos.photoActions.loadStatus(photo.key) {
                    if (it.key == photo.key) {
                        if (it.counter != photo.counter) {
                            actionHelper?.let {
                                it.updateCommentCounter()
                                it.updateLikeCounter()
                            }

                            photo.counter.copy(it.counter)
                            photo.activated = it.activated
                            photo.deletion = it.deletion

                            PhotoCache.updateTrendPhoto(photo)

                            EventBus.getDefault().post(PhotoItem(photo))
                        }

                        if (!it.activated) {
                            showDeleted(photo, it.deletion)
                        }
                    }
                }
            }
        } else {
            showLoading()
            loadPhoto(key)
        }
    }

    override fun onBackPressed() {
        finishActivity()
    }

    /**
     * Edit mode is left whenever the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        actionHelper?.run {
            if (isEditing()) {
                exitEditMode()
            }
        }
    }

    override fun finishActivity() {
        val helper = actionHelper
        // Back and the header button first leave edit mode, and close only when not editing. The
        // rating prompt then appears when the timestamp is positive, or when it is 0 and
        // getOpenDays() holds more than 7 entries. A negative timestamp never prompts.
        if (helper != null && helper.isEditing()) {
            helper.exitEditMode()
        } else {
            finish()
            if (RatingPrefs.instance.ratingTimestamp > 0
                || (RatingPrefs.instance.ratingTimestamp == 0L && AppPrefs.instance.getOpenDays()!!.size > 7)
            ) {
                RatingPrompt.instance.promptRating(this@PhotoActivity)
            }
        }
    }

    /*********** event receiving ***********/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(holder: CommentHolder) {
        // Rebinds the comment's row only when the adapter holds it. Any exception is logged
        // instead of escaping the event handler.
        try {
            val index = adapter.indexOfComment(holder.comment)
            if (index > -1) {
                adapter.notifyItemChanged(index)
            }
        } catch (any: Exception) {
            AnalyticsLogger.logThrowable(any)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: TextTarget) {
        // Ignored while photo or its key is null. Only events whose target equals this photo's key
        // refresh the comment counter.
        photo?.let {
            if (it.key != null && event.target == it.key) {
                actionHelper?.updateCommentCounter()
            }
        }
    }

}
