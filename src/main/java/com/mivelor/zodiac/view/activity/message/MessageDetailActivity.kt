/*
 * Shows one notification message in detail: the message is looked up in the message cache using
 * the id and type passed in the launching intent, and one of four bind methods lays out the screen
 * for its kind. Every bind path fills the author row through bindAuthor and the linked content
 * card through bindSource. bindSource starts async fetches of counters and gallery info, and
 * openSource later reads the gallery flag to pick the target screen. Reply and comment messages
 * also get a BottomActionBar for answering. The shared EditingMaskListener dims the screen while
 * that bar is editing. EventBus handlers refresh the like and comment counters when the event's
 * key matches the shown source.
 */
package com.mivelor.zodiac.view.activity.message

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.widget.LinearLayout
import android.widget.Toast
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.config.ViewIds
import app.config.setSingleChild
import app.event.KeyEntry
import app.event.TextTarget
import app.model.ContentType
import app.profile.UserProfile
import app.report.BottomActionBar
import app.report.RemoteImageView
import app.trend.util.PhotoView
import app.ui.activity.FinishOnBackActivity
import app.ui.events.ContentEvents
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.message.CommentMessage
import com.mivelor.zodiac.model.message.CommentMessageType
import com.mivelor.zodiac.model.message.Message
import com.mivelor.zodiac.model.message.MessageIdentity
import com.mivelor.zodiac.model.message.MessageType
import com.mivelor.zodiac.model.message.PhotoMessage
import com.mivelor.zodiac.model.message.PhotoMessageType
import com.mivelor.zodiac.model.message.Source
import com.mivelor.zodiac.model.trend.Type
import com.mivelor.zodiac.view.activity.article.ArticleActivity
import com.mivelor.zodiac.view.activity.article.GalleryActivity
import com.mivelor.zodiac.view.activity.poll.PollActivity
import com.mivelor.zodiac.view.activity.trend.PhotoActivity
import com.mivelor.zodiac.view.custom.typeface.BoldTextView
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageDetailActivity : FinishOnBackActivity() {

    /**
     * Set only by loadMessageFromIntent during onCreate. Until then it is null, so both event
     * handlers return early.
     */
    var currentMessage: Message? = null

    /**
     * Stays null for like messages, which never call showComment. finishActivity and the mask
     * click both check it for null before use.
     */
    private var actionBarView: BottomActionBar? = null

    /**
     * Stays false until the gallery callback reports a gallery type; openSource reads it
     * to pick the target screen.
     */
    private var galleryMode = false

    /**
     * source?.key is null when no message is loaded, so the comparison fails and the event is
     * ignored. Otherwise only the like views of the shown source are rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(entry: KeyEntry) {
        val source = currentMessage?.source()
        if (source?.key != entry.key) {
            return
        }

        bindLikeState(entry.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(entry: TextTarget) {
        val source = currentMessage?.source()
        if (source?.key != entry.target) {
            return
        }

        // The count is read back from api.counters for the key rather than taken from the event.
        findViewById<MediumTextView>(ViewIds.message_source_comment_count).text = api.counters
            .getCounter(entry.target).comment.toString()
    }

    /**
     * This one instance is handed to every BottomActionBar that showComment builds, so the mask
     * always follows the current bar.
     */
    private val editingListener = EditingMaskListener()

    /**
     * Reacts to the action bar's edit state. When editing starts, the mask fades in and a tap on
     * it ends editing. When editing ends, the mask is hidden at once without animation.
     */
    inner class EditingMaskListener : ContentEvents {

        override fun onEnabledChanged(enabled: Boolean) {
            if (enabled) {
                // Alpha is reset to 0 before showing, so each fade runs from fully transparent to
                // opaque.
                findViewById<View>(ViewIds.message_editing_mask).alpha = 0f
                findViewById<View>(ViewIds.message_editing_mask).show()
                findViewById<View>(ViewIds.message_editing_mask).animate().alpha(1f).start()
                findViewById<View>(ViewIds.message_editing_mask).setOnClickListener {
                    // actionBarView is read when the tap happens, not when the listener is set, so
                    // a later bar built by showComment is the one told to exit.
                    val holderView = actionBarView
                    if (holderView != null) {
                        holderView.exitEditMode()
                    }
                }
            } else {
                findViewById<View>(ViewIds.message_editing_mask).hide()
            }
        }

    }

    /**
     * Tapping the comment card starts a reply on the given bar.
     */
    class CommentCardClickListener(private val actionBar: BottomActionBar) : View.OnClickListener {

        override fun onClick(v: View?) {
            actionBar.beginReply()
        }

    }

    /**
     * Used by both the back action and the header button. While the bar is editing, the first
     * press only leaves edit mode, and a second press closes the screen.
     */
    override fun finishActivity() {
        val holderView = actionBarView
        if (holderView != null && holderView.isEditing()) {
            holderView.exitEditMode()
        } else {
            finish()
        }
    }

    /**
     * Returns true only when the intent carries a nonzero message_id, a MessageType extra, and the
     * cache holds that identity. For example, id 42 with type PHOTO succeeds only if the cache has
     * an entry for (42, PHOTO).
     */
    private fun loadMessageFromIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        // The default 0 doubles as "absent", so an id of 0 can never be loaded.
        val messageId = intent.getIntExtra("message_id", 0)
        if (messageId == 0) {
            return false
        }
        var messageType: MessageType? = null
        // If the extra is missing or of another class, the cast throws. The exception is
        // swallowed, messageType stays null, and the method returns false.
        try {
            messageType =
                intent.getSerializableExtra("message_type") as MessageType
        } catch (e: Exception) {
            //ignored
        }
        if (messageType != null) {
            val messageIdentity = MessageIdentity(messageId, messageType)
            val message = api.messages.cache[messageIdentity]
            if (message != null) {
                this.currentMessage = message
                return true
            }
        }
        return false
    }

    private fun showComment(comment: Comment) {

        // A new bar is built for this comment on every call.
        val actionBar = BottomActionBar(this, comment, false, editingListener)
        // Makes the new bar start outside edit mode.
        actionBar.exitEditMode()
        this.actionBarView = actionBar

        // The holder is emptied first so it never contains more than one bar.
        findViewById<LinearLayout>(ViewIds.message_actionbar_holder).removeAllViews()
        findViewById<LinearLayout>(ViewIds.message_actionbar_holder).addView(actionBar)

        findViewById<LinearLayout>(ViewIds.message_comment_card).setOnClickListener(
            CommentCardClickListener(
                actionBar
            )
        )

        // Make sure the comment is listed among its root comment's replies
        try {
            var alreadyListed = false

            // Scans every reply and matches by key. There is no early exit, so a duplicate key
            // still just sets the flag.
            for (r in comment.getRootComment().replies) {
                if (r.key == comment.key) {
                    alreadyListed = true
                }
            }

            if (!alreadyListed) {
                (comment.getRootComment().replies as MutableList<Comment>).add(0, comment)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    /**
     * Sets up the header, loads the message, and hands it to the bind method for its kind.
     * Subtypes not listed in the when blocks leave the layout's default views untouched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_detail)

        window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = AppHelper.getColor(R.color.purple05)

        findViewById<LinearLayout>(ViewIds.header_left_button).show()
        findViewById<LinearLayout>(ViewIds.header_left_button).setOnClickListener {
            finishActivity()
        }
        findViewById<MediumTextView>(ViewIds.header_title).text =
            getString(R.string.title_details)

        if (!loadMessageFromIntent(this.intent)) {
            showLoadError()
            return
        }

        // The elvis also narrows currentMessage to a non-null local. On the null path it shows the
        // error and ends onCreate.
        val message = this.currentMessage ?: return showLoadError()

        // The casts below assume the identity's type matches the message class, for example that a
        // COMMENT identity is always stored as a CommentMessage.
        when (message.identity().type) {
            MessageType.COMMENT -> {
                val m = message as CommentMessage
                when (m.type) {
                    CommentMessageType.REPLY -> {
                        bindCommentReply(m)
                    }
                    CommentMessageType.LIKE -> {
                        bindCommentLike(m)
                    }
                    else -> {
                    }
                }
            }
            MessageType.PHOTO -> {
                val m = message as PhotoMessage
                when (m.type) {
                    PhotoMessageType.COMMENT -> {
                        bindPhotoComment(m)
                    }
                    PhotoMessageType.LIKE -> {
                        bindPhotoLike(m)
                    }
                    else -> {
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Shows a long toast, then closes the screen. onCreate returns right after calling this, so
     * nothing else gets bound.
     */
    private fun showLoadError() {
        Toast.makeText(
            activityContext,
            R.string.toast_fail_to_load,
            Toast.LENGTH_LONG
        ).show()

        this.finish()
    }

    /**
     * Lays out a reply: the sender's name and time, the reply text, and below it the card holding
     * the user's original comment. The guard repeats the check onCreate already did, so a wrong
     * subtype binds nothing.
     */
    private fun bindCommentReply(message: CommentMessage) {

        if (message.type != CommentMessageType.REPLY) {
            return
        }

        arrayOf(
            findViewById<LinearLayout>(ViewIds.message_origin_card),
            findViewById<View>(ViewIds.message_dot),
            findViewById<MediumTextView>(ViewIds.message_action),
            findViewById<View>(ViewIds.message_divider),
            findViewById<LinearLayout>(ViewIds.message_actionbar_holder)
        ).forEach { it.show() }

        this.bindAuthor(
            message.from.zodiac.name,
            message.from.avatar,
            message.from.name
        )
        findViewById<MediumTextView>(ViewIds.message_time).text =
            AppHelper.formatRelativeTime(message.timestamp.time)
        findViewById<MediumTextView>(ViewIds.message_action).text =
            getString(R.string.label_replied_to_your_comment)
        // With a null reply the content views keep their layout defaults. A reply that is not
        // activated shows the deleted placeholder instead of its text.
        message.reply?.let {
            if (it.activated) {
                findViewById<MediumTextView>(ViewIds.message_content).show()
                findViewById<LinearLayout>(ViewIds.message_content_deleted).hide()
                findViewById<MediumTextView>(ViewIds.message_content).text = it.content
            } else {
                findViewById<MediumTextView>(ViewIds.message_content).hide()
                findViewById<LinearLayout>(ViewIds.message_content_deleted).show()
            }
        }
        findViewById<MediumTextView>(ViewIds.message_origin_time).text =
            AppHelper.formatRelativeTime(message.origin.timestamp.time)
        findViewById<MediumTextView>(ViewIds.message_origin_content).text =
            message.origin.content

        this.bindSource(message.source)
        // The action bar is only created when a reply object exists.
        message.reply?.let {
            showComment(it)
        }
    }

    /**
     * Hides every extra view, including the action bar, so only one content block remains. Author,
     * time and content all come from the origin comment rather than from the sender.
     */
    private fun bindCommentLike(message: CommentMessage) {

        if (message.type != CommentMessageType.LIKE) {
            return
        }

        arrayOf(
            findViewById<LinearLayout>(ViewIds.message_origin_card),
            findViewById<View>(ViewIds.message_dot),
            findViewById<MediumTextView>(ViewIds.message_action),
            findViewById<View>(ViewIds.message_divider),
            findViewById<LinearLayout>(ViewIds.message_actionbar_holder)
        ).forEach { it.hide() }

        this.bindAuthor(
            message.origin.zodiac,
            message.origin.avatar,
            message.origin.author
        )
        findViewById<MediumTextView>(ViewIds.message_time).text =
            AppHelper.formatRelativeTime(message.origin.timestamp.time)
        findViewById<MediumTextView>(ViewIds.message_content).text =
            message.origin.content

        this.bindSource(message.source)
    }

    /**
     * Like a reply, but there is no origin card or divider. The photo is reached only through the
     * source card.
     */
    private fun bindPhotoComment(message: PhotoMessage) {

        if (message.type != PhotoMessageType.COMMENT) {
            return
        }

        arrayOf(
            findViewById<View>(ViewIds.message_dot),
            findViewById<MediumTextView>(ViewIds.message_action),
            findViewById<LinearLayout>(ViewIds.message_actionbar_holder)
        ).forEach { it.show() }

        arrayOf(
            findViewById<LinearLayout>(ViewIds.message_origin_card),
            findViewById<View>(ViewIds.message_divider)
        ).forEach { it.hide() }

        this.bindAuthor(
            message.from.zodiac.name,
            message.from.avatar,
            message.from.name
        )
        findViewById<MediumTextView>(ViewIds.message_time).text =
            AppHelper.formatRelativeTime(message.timestamp.time)
        findViewById<MediumTextView>(ViewIds.message_action).text =
            getString(R.string.label_commented_on_your_photo)
        // Handles null and inactive comments the same way as in bindCommentReply.
        message.comment?.let {
            if (it.activated) {
                findViewById<MediumTextView>(ViewIds.message_content).show()
                findViewById<LinearLayout>(ViewIds.message_content_deleted).hide()
                findViewById<MediumTextView>(ViewIds.message_content).text = it.content
            } else {
                findViewById<MediumTextView>(ViewIds.message_content).hide()
                findViewById<LinearLayout>(ViewIds.message_content_deleted).show()
            }
        }

        this.bindSource(message.source)

        message.comment?.let {
            showComment(it)
        }
    }

    /**
     * The leanest layout: there is no content text and no action bar, only the author, the action
     * label and the source card.
     */
    private fun bindPhotoLike(message: PhotoMessage) {

        if (message.type != PhotoMessageType.LIKE) {
            return
        }

        arrayOf(
            findViewById<LinearLayout>(ViewIds.message_origin_card),
            findViewById<View>(ViewIds.message_divider),
            findViewById<LinearLayout>(ViewIds.message_actionbar_holder),
            findViewById<MediumTextView>(ViewIds.message_content)
        ).forEach { it.hide() }

        arrayOf(
            findViewById<View>(ViewIds.message_dot),
            findViewById<MediumTextView>(ViewIds.message_action)
        ).forEach { it.show() }

        this.bindAuthor(
            message.from.zodiac.name,
            message.from.avatar,
            message.from.name
        )
        findViewById<MediumTextView>(ViewIds.message_time).text =
            AppHelper.formatRelativeTime(message.timestamp.time)
        findViewById<MediumTextView>(ViewIds.message_action).text =
            getString(R.string.label_liked_your_photo)

        this.bindSource(message.source)
    }

    /**
     * Builds the fallback drawable name from the zodiac. For example, "Leo" becomes the resource
     * "zodiac_avatar_leo". Locale.ROOT keeps the lowercasing the same on every device locale.
     */
    private fun bindAuthor(zodiac: String, avatar: String?, author: String) {

        val defaultAvatar = AppHelper.getResourceId(
            "zodiac_avatar_${zodiac.lowercase(Locale.ROOT)}",
            "drawable"
        )
        // The zodiac badge starts hidden on every path.
        findViewById<CircleImageView>(ViewIds.message_author_zodiac).hide()
        // With no avatar URL, the fallback image goes into the avatar view itself and the badge
        // stays hidden.
        if (avatar.isNullOrEmpty()) {
            findViewById<CircleImageView>(ViewIds.message_author_avatar).setImageResource(
                defaultAvatar
            )
        } else {
            findViewById<CircleImageView>(ViewIds.message_author_zodiac).setImageResource(
                defaultAvatar
            )
            // With a URL, the badge is shown only after the image loads successfully. On failure
            // the badge is hidden again.
            UserProfile.loadImageWithFallback(
                findViewById(ViewIds.message_author_avatar),
                avatar,
                defaultAvatar,
                success = {
                    findViewById<CircleImageView>(ViewIds.message_author_zodiac).show()
                },
                failure = {
                    findViewById<CircleImageView>(ViewIds.message_author_zodiac).hide()
                }
            )
        }

        findViewById<BoldTextView>(ViewIds.message_from_name).text = author
    }

    /**
     * Wires the source card to openSource, sets its title, starts the counter fetch, and builds a
     * banner suited to the content type. The fetch callbacks run later and write into views by id.
     */
    private fun bindSource(source: Source) {

        findViewById<LinearLayout>(ViewIds.message_source_card).setOnClickListener {
            openSource(source)
        }

        findViewById<MediumTextView>(ViewIds.message_source_title).text = source.title

        // The fetched counter for this key refreshes both the like state and the comment count.
        api.counters.fetchCounter(source.key) {
            bindLikeState(source.key)
            findViewById<MediumTextView>(
                ViewIds.message_source_comment_count
            ).text = it.comment.toString()
        }

        if (source.type == ContentType.PHOTO) {
            // Photos get a square 64-unit thumbnail. Other types use a 96 by 64 banner.
            val size = 64 * densityUnit
            AppHelper.setSize(findViewById(ViewIds.message_source_banner), size, size)
            val thumbView =
                PhotoView(this, size, size, Type.SMALL, true)
            // setSingleChild replaces whatever the banner holder contained before.
            findViewById<LinearLayout>(ViewIds.message_source_banner).setSingleChild(
                thumbView
            )
            thumbView.loadUrl(source.banner)
        } else {
            findViewById<LinearLayout>(ViewIds.message_source_banner).removeAllViews()
            // The banner's own click handler also opens the source, so a tap works whether it
            // lands on the image or on the card.
            val thumbView = RemoteImageView(
                findViewById<LinearLayout>(ViewIds.message_source_banner).context,
                96 * densityUnit,
                64 * densityUnit,
                RemoteImageView.BannerSize.SMALL,
                true,
                true
            ) { openSource(source) }
            findViewById<LinearLayout>(ViewIds.message_source_banner).addView(thumbView)
            thumbView.loadImage("${source.banner}.p20")

            // Only articles query gallery info. For every other type galleryMode stays false.
            if (source.type == ContentType.ARTICLE) {
                // The gallery counter is shown only once the callback reports a gallery type.
                api.posts.loader.fetchGallery(source.key) { isGalleryType, sessionCount ->
                    setGalleryMode(isGalleryType)
                    if (isGalleryMode()) {
                        findViewById<LinearLayout>(ViewIds.message_gallery_layout).show()
                        findViewById<RegularTextView>(ViewIds.message_gallery_text).text =
                            sessionCount.toString()
                    }
                }
            }
        }
    }

    /**
     * Written only from the fetchGallery callback.
     */
    private fun setGalleryMode(value: Boolean) {
        galleryMode = value
    }

    private fun isGalleryMode() = galleryMode

    /**
     * Binds the like icon and count for the key. Both the counter fetch callback and the KeyEntry
     * event call this.
     */
    private fun bindLikeState(key: String) {
        LikeToggle.factory.bindCount(
            key,
            findViewById(ViewIds.message_source_like_icon),
            findViewById(ViewIds.message_source_like_count),
            false,
            true, R.color.darken_color
        )
    }

    /**
     * Opens the screen for the source type, passes the key in a Bundle, and logs analytics events.
     * Unknown types are logged as an exception and nothing opens.
     */
    private fun openSource(source: Source) {
        when (source.type) {
            ContentType.ARTICLE -> {
                val params = Bundle()
                params.putString("post_key", source.key)
                // galleryMode is read at tap time. If the article is tapped before fetchGallery
                // answers, the flag is still false and ArticleActivity opens.
                if (galleryMode) {
                    startActivityWithParams(GalleryActivity::class.java, params)
                } else {
                    startActivityWithParams(ArticleActivity::class.java, params)
                }
                // The view of the key is reported to the server right after the screen is
                // started.
                api.posts.loader.actions.preview(source.key)
                AnalyticsLogger.logEventMap(
                    "cta_article",
                    mapOf("action" to "click")
                )
                AnalyticsLogger.logEventMap(
                    "cta_article",
                    mapOf("from" to "message")
                )
                AnalyticsLogger.logEventMap(
                    "cta_click",
                    mapOf("click" to "content")
                )
            }
            ContentType.POLL -> {
                val params = Bundle()
                params.putString("poll_key", source.key)
                this.startActivityWithParams(PollActivity::class.java, params)
                AnalyticsLogger.logEventMap(
                    "cta_poll",
                    mapOf("action" to "click")
                )
                AnalyticsLogger.logEventMap(
                    "cta_poll",
                    mapOf("from" to "message")
                )
                AnalyticsLogger.logEventMap(
                    "cta_click",
                    mapOf("click" to "content")
                )
            }
            // This branch logs two events, with no cta_click event and no preview call.
            ContentType.PHOTO -> {
                val params = Bundle()
                params.putString("photo_key", source.key)
                this.startActivityWithParams(PhotoActivity::class.java, params)
                AnalyticsLogger.logEventMap(
                    "cta_photo",
                    mapOf("action" to "click")
                )
                AnalyticsLogger.logEventMap(
                    "cta_photo",
                    mapOf("from" to "message")
                )
            }
            else -> {
                AnalyticsLogger.logThrowable(IllegalStateException("clicked unknown source"))
            }
        }

    }
}
