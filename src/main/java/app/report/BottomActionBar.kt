/*
 * Provides a bottom bar that switches between a read row (comment, like and share buttons with
 * count badges) and an edit row with a text box for posting a comment, a reply or feedback about
 * the item it was built for. The constructor inflates the layout, applies a dark or light palette
 * and sets up buttons by target type, and beginReply, submitComment, onCommentPosted and
 * exitEditMode then carry a comment from typing to posting. CommentWatcher saves each text change
 * as a draft under the current target key, and beginReply restores it. The host must pass activity
 * results into handleActivityResult so Facebook share callbacks arrive.
 */
package app.report

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsLogger
import app.analytics.AnimatorQueue
import app.analytics.ApiClient
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.analytics.RatingPrompt
import app.comment.cache.PostStore
import app.dao.ArticleCache
import app.dao.PhotoCache
import app.event.TextTarget
import app.model.ContentType
import app.prefs.AppPrefs
import app.prefs.RatingPrefs
import app.profile.UserProfile
import app.ui.activity.BaseActivity
import app.ui.events.ContentEvents
import app.ui.events.TextChangeEvents
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.Feedback
import com.mivelor.zodiac.model.User
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.model.poll.Poll
import com.mivelor.zodiac.model.trend.Photo
import com.mivelor.zodiac.view.activity.ProfileActivity
import com.mivelor.zodiac.view.custom.ImeDetectiveEditText
import org.greenrobot.eventbus.EventBus

/**
 * Bar for one target (Post, Poll, Photo, Comment or User). The object is built in code with its
 * own arguments, so no XML inflation constructor exists, and the lint warning for that is turned
 * off. dark picks the palette; quietSend turns off the "comment sent" toast after a successful
 * post.
 */
@SuppressLint("ViewConstructor")
class BottomActionBar(private val activity: BaseActivity,
                             private val target: Any,
                             private val dark: Boolean,
                             private val listener: ContentEvents,
                             private val quietSend: Boolean = false
) : LinearLayout(activity) {

    /**
     * Shared client for counters, comment drafts, comment and feedback loaders, post actions and
     * trend photo lookups.
     */
    val remote: ApiClient = ZodiacApp.apiClient
    /**
     * Collects Facebook share results; it only gets them through handleActivityResult.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Share mode for the next dialog; shareToFacebook resets it to NATIVE and switches it to WEB
     * after a native error.
     */
    var mShareMode = ShareDialog.Mode.NATIVE
    /**
     * A single watcher instance; only its draftKey changes as the reply target changes.
     */
    private val commentWatcher = CommentWatcher()

    /**
     * Only one of these two containers is visible at a time; beginReply shows the edit one,
     * exitEditMode the read one.
     */
    private val editContainer: ViewGroup
    private val readContainer: ViewGroup

    private val commentInput: ImeDetectiveEditText
    private val editHeader: TextView
    private val submitButton: ImageView
    private val spinner: ImageView

    private val commentButton: ViewGroup
    private val commentIcon: ImageView
    private val commentBadge: View
    private val commentCounter: TextView

    private val likeButton: ViewGroup
    private val likeIcon: ImageView
    private val likeBadge: View
    private val likeCounter: TextView

    private val facebookButton: ViewGroup
    val vFacebookBadge: View
    val vFacebookCounter: TextView

    val vExpandIcon: ImageView

    /**
     * Height the input grows to when expanded: screen height minus status bar, toolbar and 57dp.
     * With a 2000px screen, 60px status bar, 150px toolbar and 57dp giving 171px, it is
     * 2000-60-150-171 = 1619px.
     */
    private val expandedHeight: Int = (AppHelper.instance.getScreenHeight() -
            ZodiacApp.statusBarHeight -
            resources.getDimension(R.dimen.toolbar_height) -
            AppHelper.instance.dpToPx(57f)).toInt()
    /**
     * Collapsed input height, measured after the first layout in beginReply; 0 means not yet
     * measured.
     */
    private var currentHeight = 0

    /**
     * What the next comment answers: the bar's own target, or the Comment passed to beginReply.
     */
    private var commentTarget: Any? = null

    /**
     * True between beginReply and exitEditMode.
     */
    var editing: Boolean = false
    /**
     * True while the input is grown to expandedHeight.
     */
    var expanded: Boolean = false

    init {
        setBackgroundColor(AppHelper.instance.getColor(R.color.transparent))
        val view = LayoutInflater.from(context).inflate(R.layout.include_bottom_actionbar, this, true)

        editContainer = view.findViewById(R.id.bottom_actionbar_edit_mode)
        readContainer = view.findViewById(R.id.bottom_actionbar_read_mode)

        commentInput = view.findViewById(R.id.bottom_actionbar_comment_input)
        commentInput.addTextChangedListener(commentWatcher)
        editHeader = view.findViewById(R.id.bottom_actionbar_edit_header)
        submitButton = view.findViewById(R.id.bottom_actionbar_submit)
        spinner = view.findViewById(R.id.bottom_actionbar_spinner)

        commentButton = view.findViewById(R.id.bottom_actionbar_comment)
        commentIcon = view.findViewById(R.id.bottom_actionbar_comment_icon)
        commentBadge = view.findViewById(R.id.bottom_actionbar_comment_badge)
        commentCounter = view.findViewById(R.id.bottom_actionbar_comment_counter)

        likeButton = view.findViewById(R.id.bottom_actionbar_like)
        likeIcon = view.findViewById(R.id.bottom_actionbar_like_icon)
        likeBadge = view.findViewById(R.id.bottom_actionbar_like_badge)
        likeCounter = view.findViewById(R.id.bottom_actionbar_like_counter)

        facebookButton = view.findViewById(R.id.bottom_actionbar_facebook)
        vFacebookBadge = view.findViewById(R.id.bottom_actionbar_facebook_badge)
        vFacebookCounter = view.findViewById(R.id.bottom_actionbar_facebook_counter)

        val root = view.findViewById<View>(R.id.bottom_actionbar_root)
        val divider = view.findViewById<View>(R.id.bottom_actionbar_divider)
        val inputBg = view.findViewById<View>(R.id.bottom_actionbar_input_bg)
        val input = view.findViewById<View>(R.id.bottom_actionbar_input)
        val inputHint = view.findViewById<TextView>(R.id.bottom_actionbar_input_hint)

        // The dark palette makes the outer root transparent and the read row 70% black, hides the
        // divider and tints the icons white.
        if (dark) {
            root.setBackgroundColor(context.getColor(R.color.transparent))
            readContainer.setBackgroundColor(context.getColor(R.color.black_70))
            divider.hide()
            inputBg.background = ContextCompat.getDrawable(context,
                R.drawable.bg_bottombar_input_dark)
            inputHint.setTextColor(context.getColor(R.color.white_60))

            commentIcon.setColorFilter(context.getColor(R.color.white))
            likeIcon.setColorFilter(context.getColor(R.color.white))

            // The same drawable object is set as the background of all three badges.
            val counter = ContextCompat.getDrawable(context, R.drawable.bg_counter_dark)
            commentBadge.background = counter
            likeBadge.background = counter
            vFacebookBadge.background = counter
        } else {
            root.setBackgroundColor(context.getColor(R.color.fullscreen_mask_color))
            readContainer.setBackgroundColor(context.getColor(R.color.white))
            divider.show()
            inputBg.background = ContextCompat.getDrawable(context,
                R.drawable.bg_bottombar_input_light)
            inputHint.setTextColor(context.getColor(R.color.black_20))

            commentIcon.setColorFilter(context.getColor(R.color.gray18))
            likeIcon.setColorFilter(context.getColor(R.color.gray18))

            val counter = ContextCompat.getDrawable(context, R.drawable.bg_counter_light)
            commentBadge.background = counter
            likeBadge.background = counter
            vFacebookBadge.background = counter
        }

        input.setOnClickListener {
            // A Photo whose silent flag is set takes no comments; the user gets a toast and edit
            // mode never opens.
            if (target is Photo && target.silent) {
                showToast(R.string.comment_closed_by_user)
                return@setOnClickListener
            }
            beginReply()
        }

        // Comment and User targets show only the input, with a reply or feedback hint; Post, Poll
        // and Photo also get the comment, like and share buttons and their count badges.
        when (target) {
            is Comment -> {
                inputHint.text = context.getString(R.string.label_reply_to, target.author)

                hide(commentButton)
                hide(likeButton)
                hide(facebookButton)
            }
            is User -> {
                inputHint.text = context.getString(R.string.feedback_hint)

                hide(commentButton)
                hide(likeButton)
                hide(facebookButton)
            }
            else -> {
                // For a target of another type, both lookups log an illegal target and return
                // null, so no like toggle is built.
                val key = getTargetKey(target)
                val type = resolveTargetType(target)
                val counter = remote.counters.getCounter(key)

                if (key != null && type != null) {
                    // The toggle runs applyLike after each like or unlike so caches and badges
                    // follow the new state.
                    LikeToggle.factory.create(
                        key, target, likeIcon, likeCounter, likeButton,
                        R.color.highlight_color, R.color.gray18, dark, true,
                        true
                    ) { like ->
                        applyLike(like)
                    }
                    if (LikeToggle.factory.getDisplayCount(key) > 0) {
                        likeBadge.show()
                    } else {
                        likeBadge.hide()
                    }
                }

                commentButton.setOnClickListener {
                    // Tapping the comment button only notifies the listener; the input row opens
                    // comment editing.
                    listener.onDismissed()
                }

                facebookButton.setOnClickListener {
                    shareCurrentPost()
                }

                if (counter.comment == 0) {
                    commentBadge.hide()
                } else {
                    commentBadge.show()
                    commentCounter.text = AppHelper.instance.formatCompactNumber(counter.comment)
                }
                // Only posts show a share count, since shareCurrentPost shares only posts.
                if (target is Post && counter.share > 0) {
                    vFacebookBadge.show()
                    vFacebookCounter.text = AppHelper.instance.formatCompactNumber(counter.share)
                } else {
                    vFacebookBadge.hide()
                }
            }
        }

        // Runs after the watcher was attached at construction, so the watcher's draftKey stays
        // null until now.
        updateCommentTarget(target)

        vExpandIcon = view.findViewById(R.id.bottom_actionbar_edit_expand_icon)
        view.findViewById<View>(R.id.bottom_actionbar_edit_expand_button).setOnClickListener {
            toggleExpanded()
        }
    }

    /**
     * Keeps the previous draftKey when the new target has no key, so drafts then keep going to the
     * old key.
     */
    private fun updateCommentTarget(target: Any?) {
        commentTarget = target
        getTargetKey(target)?.let {
            commentWatcher.draftKey = it
        }
    }

    /**
     * Plain wrapper that lets hide be called without a receiver from the init block.
     */
    private fun hide(view: View) {
        view.hide()
    }

    private fun View.show() {
        visibility = View.VISIBLE
    }

    /**
     * Both this extension and hide(view: View) compile to hide(View) on the JVM; the JvmName gives
     * them different names.
     */
    @JvmName("hideView")
    private fun View.hide() {
        visibility = View.GONE
    }

    /**
     * Undoes the fade and spinner that submitComment starts; called after a successful or failed
     * send.
     */
    fun resetSpinner() {
        spinner.clearAnimation()
        spinner.hide()
        submitButton.alpha = 1f
        submitButton.show()
    }

    /**
     * Lets the host hide or show single read-row buttons after construction.
     */
    fun setActionVisible(action: BottomAction, visible: Boolean) {
        when (action) {
            BottomAction.COMMENT -> if (visible) commentButton.show() else commentButton.hide()
            BottomAction.LIKE -> if (visible) likeButton.show() else likeButton.hide()
            BottomAction.FACEBOOK -> if (visible) facebookButton.show() else facebookButton.hide()
        }
    }

    /**
     * Opens edit mode for a new comment, or for a reply to the given comment, filling the input
     * with any saved draft and showing the keyboard.
     */
    fun beginReply(comment: Comment? = null) {
        // A user without a name sees a warning dialog once, before the first comment (feedback
        // excepted). The flag is set first, so the delayed retry from Cancel passes straight to
        // editing.
        if (!UserProfile.hasUserName() && !AppPrefs.instance.sawCommentHint && target !is User) {
            AppPrefs.instance.sawCommentHint = true
            val view = LayoutInflater.from(activity).inflate(R.layout.include_username_warning,
                null) as LinearLayout
            view.findViewById<TextView>(R.id.username_warning_text).text =
                context.getString(R.string.username_warning, UserProfile.getDisplayName())

            AppHelper.instance.buildDialog(activity,
                cancelable = false,
                positiveTextRes = R.string.dialog_yes,
                positiveCallback = {
                    val params = Bundle()
                    params.putString("enter_mode", "EDIT")
                    activity.startActivityWithParams(ProfileActivity::class.java, params)
                },
                negativeTextRes = R.string.dialog_cancel,
                negativeCallback = {
                    ZodiacApp.mainHandler.postDelayed({
                        beginReply(comment)
                    }, 300)
                },
                customView = view)

            // Edit mode stays closed until the user picks a dialog button.
            return
        }

        // A reply switches commentTarget and the draft key to the reply's comment, so its draft is
        // kept apart from the main one.
        if (comment != null) {
            updateCommentTarget(comment)
            editHeader.text = context.getString(R.string.label_reply_to, comment.author)
        } else {
            updateCommentTarget(target)
            editHeader.text = when (target) {
                is Comment -> context.getString(R.string.label_reply_to, target.author)
                is User -> context.getString(R.string.feedback_hint)
                else -> context.getString(R.string.label_your_thoughts)
            }
        }

        // Starts editing at the collapsed height, without animation.
        if (expanded) {
            collapse(animate = false)
        }

        editing = true
        // A restored draft keeps a final line break; otherwise surrounding spaces are trimmed and
        // one space added, so "nice  " becomes "nice " with the cursor after it. With no draft the
        // input is cleared.
        remote.comments.store.getText(getTargetKey(commentTarget))?.let {
            val text = when (it.last()) {
                '\n', '\r' -> it
                else -> it.trim() + ' '
            }
            // setText fires the watcher, which writes the same text back under the current draft
            // key.
            commentInput.setText(text)
            // Any exception from placing the cursor at the end is ignored, leaving the text in
            // place.
            try {
                commentInput.setSelection(text.length)
            } catch (e: Exception) {
            }
        } ?: commentInput.setText("")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        commentInput.requestFocus()
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT)
        // Back is caught before the keyboard consumes it: it closes edit mode, not just the
        // keyboard, and the listener removes itself.
        commentInput.setKeyPreImeListener { keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                commentInput.setKeyPreImeListener(null)
                exitEditMode()
                true
            } else
                false
        }
        readContainer.hide()
        editContainer.show()

        submitButton.setOnClickListener { submitComment() }
        // Paired with onEnabledChanged(false) in exitEditMode so the host knows editing has
        // started.
        listener.onEnabledChanged(true)

        // Records the first non-zero input height as the collapsed height, e.g. 120px stays 120 on
        // later calls; a height of 0 sets 45dp on every call.
        AppHelper.instance.runAfterLayout(commentInput) {
            val height = commentInput.height
            if (height == 0) {
                currentHeight = AppHelper.instance.dpToPx(45f)
            } else if (currentHeight == 0) {
                currentHeight = height
            }
        }
    }

    /**
     * Reached from the watcher when the text is only whitespace; clearing the input also clears
     * the draft, then edit mode closes and a help dialog opens.
     */
    fun showReplyHowTo() {
        commentInput.setText("")
        exitEditMode()
        AppHelper.instance.buildDialog(activity,
            content = context.getString(R.string.dialog_how_to_reply_someone))
    }

    /**
     * Checks the text and target key, fades the send button out over 200ms, then sends feedback
     * (User target) or a comment; the spinner turns until onCommentPosted or a failure calls
     * resetSpinner.
     */
    fun submitComment() {
        val originalComment = commentInput.text?.trim() ?: ""
        if (originalComment.isBlank()) {
            if (target is User) {
                showToast(R.string.toast_empty_suggestion)
            } else {
                showToast(R.string.toast_blank_comment)
            }
            return
        }

        // A Comment target posts into the content it belongs to, so its target field is the key,
        // not the comment's own key.
        val targetKey = when (target) {
            is Comment -> target.target
            else -> getTargetKey(target)
        }

        // Without a key nothing is sent and edit mode closes; the typed text stays saved as a
        // draft.
        if (targetKey == null || targetKey.isEmpty()) {
            if (target is User) {
                showToast(R.string.toast_unknown_error_please_restart)
            } else {
                showToast(R.string.toast_comment_target_empty)
            }
            exitEditMode()
            return
        }

        val queue = AnimatorQueue()
        val animator = ObjectAnimator.ofFloat(submitButton, "alpha", 1f, 0f).also {
            queue.addAnimator(it)
        }
        queue.setDuration(200)
        queue.start {
            // Feedback goes to its own loader; on failure the bar stays in edit mode so the text
            // can be sent again.
            if (target is User) {
                remote.feedback.loader.submitFeedback(originalComment.toString(),
                    { feedback: Feedback -> onCommentPosted(feedback) },
                    {
                        showToast(R.string.toast_failed_send)
                        resetSpinner()
                    })
                return@start
            }

            // The content type comes from the bar's target, while commentTarget tells the loader
            // which comment, if any, is being answered.
            val type = resolveTargetType(target)
            remote.comments.loader.postComment(
                targetKey,
                originalComment.toString(),
                type,
                commentTarget,
                { comment: Comment -> onCommentPosted(comment) },
                {
                    showToast(R.string.toast_failed_send)
                    resetSpinner()
                })
        }
        // The spinner starts right away and turns while the fade runs and the request is in
        // flight.
        val animation = AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely)
        spinner.startAnimation(animation)
        spinner.visibility = View.VISIBLE
    }

    fun showToast(messageRes: Int) {
        Toast.makeText(context, context.getString(messageRes), Toast.LENGTH_LONG).show()
    }

    /**
     * Refreshes the comment badge from the shared counter; zero hides it.
     */
    fun updateCommentCounter() {
        val counter = remote.counters.getCounter(getTargetKey(target))
        if (counter.comment > 0) {
            commentBadge.show()
            commentCounter.text = AppHelper.instance.formatCompactNumber(counter.comment)
        } else {
            commentBadge.hide()
        }
    }

    /**
     * Does nothing when the target has no key.
     */
    fun updateLikeCounter() {
        getTargetKey(target)?.let {
            val like = LikeToggle.factory.getDisplayCount(it)
            if (like > 0) {
                likeBadge.show()
                likeCounter.text = AppHelper.instance.formatCompactNumber(like)
            } else {
                likeBadge.hide()
            }
        }
    }

    fun isEditing(): Boolean {
        return editing
    }

    /**
     * Shrinks the input from expandedHeight to the saved collapsed height over 400ms and calls
     * onDone when the animation ends; with animate false it sets the height and calls onDone at
     * once.
     */
    fun collapse(onDone: () -> Unit = {}, animate: Boolean = true) {
        expanded = false
        vExpandIcon.setImageResource(R.drawable.ic_expand)
        if (animate) {
            val queue = AnimatorQueue()
            val animator = ValueAnimator.ofInt(expandedHeight, currentHeight).apply {
                addUpdateListener {
                    AppHelper.instance.setSize(commentInput, height = it.animatedValue as Int)
                }
            }
            queue.setDuration(400)
            queue.setInterpolator(DecelerateInterpolator())
            queue.addAnimator(animator)
            queue.start {
                onDone()
            }
        } else {
            AppHelper.instance.setSize(commentInput, height = currentHeight)
            onDone()
        }
    }

    /**
     * Measures the input at its parent's exact width and free height to find its content height,
     * then grows it from there to expandedHeight over 600ms; no callback marks the end.
     */
    fun expand() {
        expanded = true
        vExpandIcon.setImageResource(R.drawable.ic_collapse)

        commentInput.apply {
            measure(
                View.MeasureSpec.makeMeasureSpec((parent as View).width,
                    View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            val animator = ValueAnimator.ofInt(measuredHeight, expandedHeight).apply {
                addUpdateListener {
                    AppHelper.instance.setSize(commentInput, height = it.animatedValue as Int)
                }
                duration = 600
                interpolator = DecelerateInterpolator()
            }
            animator.start()
        }
    }

    /**
     * Users are keyed by device id; other unknown types are logged and give null.
     */
    private fun getTargetKey(target: Any?): String? {
        return when (target) {
            is Post -> target.key
            is Poll -> target.key
            is Photo -> target.key
            is Comment -> target.key
            is User -> target.device_id
            else -> {
                reportIllegalTarget()
                return null
            }
        }
    }

    /**
     * Comments carry their own target type; User and unknown types are logged and give null.
     */
    private fun resolveTargetType(target: Any?): ContentType? {
        return when (target) {
            is Post -> ContentType.ARTICLE
            is Poll -> ContentType.POLL
            is Photo -> ContentType.PHOTO
            is Comment -> target.target_type
            else -> {
                reportIllegalTarget()
                return null
            }
        }
    }

    /**
     * Lets the host set the share badge from an outside count; zero or less hides it.
     */
    fun setShareCounter(count: Int) {
        if (count > 0) {
            vFacebookBadge.show()
            vFacebookCounter.text = AppHelper.instance.formatCompactNumber(count)
        } else {
            vFacebookBadge.hide()
        }
    }

    /**
     * Leaves edit mode without clearing the text, so the saved draft stays; it also does not
     * shrink an expanded input.
     */
    fun exitEditMode() {
        editing = false
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        commentInput.clearFocus()

        imm.hideSoftInputFromWindow(commentInput.windowToken, 0)
        editContainer.hide()
        readContainer.show()

        listener.onEnabledChanged(false)
    }

    fun reportIllegalTarget() {
        AnalyticsLogger.logThrowable(IllegalArgumentException("illegal target"))
    }

    /**
     * Called with the posted Comment or Feedback. Clearing the input also clears the draft through
     * the watcher. For a comment, the local count of its parent content goes up by one, cached
     * copies are updated and a TextTarget event names the parent key; the listener hears of every
     * post.
     */
    fun onCommentPosted(target: Any) {
        commentInput.setText("")
        resetSpinner()
        exitEditMode()

        if (target is Comment) {
            // The toast waits 200ms so it appears after the keyboard closes.
            if (!quietSend) {
                ZodiacApp.mainHandler.postDelayed({
                    showToast(R.string.toast_comment_sent)
                }, 200)
            }

            when (target.target_type) {
                ContentType.ARTICLE -> {
                    // increase comment counter
                    val counter = remote.counters.getCounter(target.target)
                    // The counter is changed in place, so anything holding the same counter sees
                    // the new count.
                    counter.comment++

                    // update target post
                    val targetPost = ArticleCache.instance.loadPost(target.target)
                    if (targetPost != null) {
                        targetPost.counter = counter
                        ArticleCache.instance.updatePost(targetPost)
                    }
                }
                ContentType.POLL -> {
                    // increase comment counter
                    val counter = remote.counters.getCounter(target.target)
                    counter.comment++
                }
                ContentType.PHOTO -> {
                    // increase comment counter
                    val counter = remote.counters.getCounter(target.target)
                    counter.comment++

                    // update target photo
                    val targetPhoto = PhotoCache.instance.findTrendPhoto(target.target)
                    if (targetPhoto != null) {
                        targetPhoto.counter = counter
                        PhotoCache.instance.updateTrendPhoto(targetPhoto)
                    }

                    // On top of the parent photo's counter, a photo comment also raises the
                    // counter linked to the bar's own target: a Photo's target field, or, for a
                    // Comment, the item photoQuery finds for the comment's target.
                    when (this.target) {
                        is Photo -> {
                            val photoCounter =
                                remote.counters.getCounter(this.target.target)
                            photoCounter.comment++
                        }
                        is Comment -> {
                            val key = this.target.target
                            val wallet = remote.trends.photos.photoQuery
                            val tagged = wallet.findTarget(key)
                            val counter = remote.counters.getCounter(tagged)
                            counter.comment++
                        }
                        else -> {
                            // not handled
                        }
                    }
                }
                else -> {}
            }

            // Carries the parent key, not the new comment's key.
            EventBus.getDefault().post(TextTarget(target.target))
        }

        listener.onContentChanged(target)
    }

    /**
     * When opening, the listener hears before the input grows; when closing, only after the
     * collapse animation ends.
     */
    fun toggleExpanded() {
        if (expanded) {
            collapse({
                listener.onVisibilityChanged(false)
            })
        } else {
            listener.onVisibilityChanged(true)
            expand()
        }
    }

    /**
     * Must be called from the host's onActivityResult, or share callbacks never fire.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Other target types share nothing.
     */
    fun shareCurrentPost() {
        if (target is Post) {
            shareToFacebook(target)
        }
    }

    /**
     * Shares the post link, trying the native dialog first. A native error retries once in web
     * mode and a second error shows a toast. A success raises the local share count, reports the
     * share, adds 5 to ratingWill (10 becomes 15) and shows the rating prompt after 500ms.
     */
    fun shareToFacebook(post: Post) {
        AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "share_facebook"))

        ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(PostStore.helper.getShareUrl(post)))
            .build().also { content ->
                ShareDialog(activity).also { dialog ->
                    dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                        override fun onSuccess(result: Sharer.Result) {
                            showToast(R.string.toast_facebook_share_success)
                            vFacebookBadge.show()

                            val counter = remote.counters.getCounter(post.key)
                            counter.share += 1
                            vFacebookCounter.text = AppHelper.instance.formatCompactNumber(
                                counter.share)

                            remote.posts.loader.actions.share(post.key)

                            val prefs = RatingPrefs.instance
                            prefs.ratingWill = prefs.ratingWill + 5

                            ZodiacApp.mainHandler.postDelayed({
                                RatingPrompt.instance.promptRating(activity)
                            }, 500)
                        }

                        override fun onCancel() {}

                        override fun onError(error: FacebookException?) {
                            if (mShareMode == ShareDialog.Mode.NATIVE) {
                                mShareMode = ShareDialog.Mode.WEB
                                dialog.show(content, mShareMode)
                            } else {
                                showToast(R.string.toast_facebook_share_failure)
                                error?.let { AnalyticsLogger.logThrowable(it) }
                            }
                        }

                    })

                    // Each share starts in native mode even if an earlier one fell back to web.
                    mShareMode = ShareDialog.Mode.NATIVE
                    dialog.show(content, mShareMode)
                }
        }
    }

    /**
     * Read-row buttons that setActionVisible can show or hide.
     */
    enum class BottomAction {
        COMMENT,
        LIKE,
        FACEBOOK
    }

    /**
     * Runs after the like toggle has changed state. Posts and photos copy their updated counter
     * from the shared store into their cache; a photo also moves the like count of the counter
     * under its target field up or down, never below zero, so 0 after an unlike stays max(-1, 0) =
     * 0.
     */
    fun applyLike(liked: Boolean) {
        when (target) {
            is Post -> {
                val post = target
                post.counter = remote.counters.getCounter(post.key)
                ArticleCache.instance.updatePost(post)

                AnalyticsLogger.logEventMap("cta_article",
                    mapOf("action" to if (!liked) "like_cancel" else ""))
            }
            is Poll -> {
                AnalyticsLogger.logEventMap("",
                    mapOf("action" to if (!liked) "like_cancel" else ""))
            }
            is Photo -> {
                val photo = target
                photo.counter = remote.counters.getCounter(photo.key)
                PhotoCache.instance.saveLiked(photo, liked)

                val counter = remote.counters.getCounter(photo.target)
                val like = counter.like
                if (liked) {
                    counter.like = like + 1
                } else {
                    counter.like = Math.max(like - 1, 0)
                }
                if (LikeToggle.factory.getDisplayCount(photo.key) > 0) {
                    likeBadge.show()
                } else {
                    likeBadge.hide()
                }

                AnalyticsLogger.logEventMap("cta_photo",
                    mapOf("action" to if (!liked) "like_cancel" else ""))
            }
            else -> {
                reportIllegalTarget()
            }
        }
    }

    /**
     * Attached to the input at construction; it stores drafts in the comment store under whichever
     * key updateCommentTarget last set.
     */
    inner class CommentWatcher : TextChangeEvents {

        /**
         * Null until the first target with a key is set; setText calls then go to the store with a
         * null key.
         */
        var draftKey: String? = null

        // keeps the unsent text of the current target as a draft
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            // Empty text sets a null draft, so no empty draft is kept.
            if (text == null || text.isEmpty()) {
                remote.comments.store.setText(
                    draftKey,
                    null)
            } else {
                remote.comments.store.setText(
                    draftKey,
                    text.toString())
                // Text of only whitespace opens the how-to dialog (except for feedback), which
                // clears the input and closes edit mode.
                if (text.toString().trim() == "") {
                    if (target !is User)
                        showReplyHowTo()
                }
            }
        }

    }

}
