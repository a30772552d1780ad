/*
 * Fills a notification card for one message about a photo or a comment: author avatar with zodiac
 * fallback, name, relative time, an action label, an optional quoted text and an unread badge.
 * bind dispatches on the message type and subtype to a helper that chooses between the
 * quoted-content card and a bottom spacer. Clicks go through handleClick, which marks an unread
 * message as read, posts an event and refreshes the badge before running the callback stored by
 * the latest bind.
 */
package app.ads.mapping

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.analytics.AppHelper
import app.event.MessageReadEvent
import app.profile.UserProfile
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.message.CommentMessage
import com.mivelor.zodiac.model.message.CommentMessageType
import com.mivelor.zodiac.model.message.Message
import com.mivelor.zodiac.model.message.MessageType
import com.mivelor.zodiac.model.message.PhotoMessage
import com.mivelor.zodiac.model.message.PhotoMessageType
import org.greenrobot.eventbus.EventBus

class MessageViewHolder(
    private val context: Context,
    view: View,
    width: Int
) : ContainerViewHolder(view, width) {

    private val avatar = findView<ImageView>(R.id.message_card_author_avatar)

    private val zodiacIcon = findView<ImageView>(R.id.message_card_author_zodiac)

    private val badge = findView<ImageView>(R.id.message_card_badge)

    private val fromName = findView<TextView>(R.id.message_card_from_name)

    private val time = findView<TextView>(R.id.message_card_time)

    private val action = findView<TextView>(R.id.message_card_action)

    private val contentCard = findView<View>(R.id.message_card_content_card)

    private val contentText = findView<TextView>(R.id.message_card_content_text)

    // Layout fallback when comment/reply was deleted
    private val contentDeleted = findView<TextView>(R.id.message_card_content_deleted)

    private val bottomSpace = findView<View>(R.id.message_card_bottom_space)

    /**
     * Holds the callback from the most recent bind; the click listener reaches it through
     * handleClick, so each rebind replaces it.
     */
    private var clickAction: () -> Unit = { }

    fun bind(message: Message, click: () -> Unit) {
        val user = message.from()
        val fallbackId = AppHelper.getResourceId(
            "zodiac_avatar_${user.zodiac.name.lowercase()}",
            "drawable"
        )

        // No avatar URL means the zodiac drawable is the avatar and the zodiac icon is hidden;
        // otherwise the icon appears only when the URL image loads successfully.
        zodiacIcon.setImageResource(fallbackId)
        if (user.avatar.isNullOrEmpty()) {
            hide(zodiacIcon)
            avatar.setImageResource(fallbackId)
        }
        else {
            UserProfile.loadImageWithFallback(
                view = avatar,
                url = user.avatar,
                placeholder = fallbackId,
                success = { show(zodiacIcon) },
                failure = { hide(zodiacIcon) }
            )
        }

        // Runs before the type dispatch, so the badge and quoted-text colour follow the read flag
        // even when no subtype matches.
        updateReadState(message)

        fromName.text = user.name
        time.text = AppHelper.formatRelativeTime(message.timestamp().time)

        when (message.identity().type) {
            MessageType.COMMENT -> {
                // The cast relies on a COMMENT type always coming with a CommentMessage instance,
                // and any other class throws ClassCastException; the PHOTO branch likewise assumes
                // a PhotoMessage.
                when ((message as CommentMessage).type) {
                    CommentMessageType.REPLY -> bindCommentReply(message)
                    CommentMessageType.LIKE -> bindCommentLike(message)
                    else -> {}
                }
            }
            MessageType.PHOTO -> {
                when((message as PhotoMessage).type) {
                    PhotoMessageType.COMMENT -> bindPhotoComment(message)
                    PhotoMessageType.LIKE -> bindPhotoLike(message)
                    else -> {}
                }
            }
            else -> {}
        }

        clickAction = click
        container.setOnClickListener { handleClick(message) }
    }

    /**
     * A like carries no text, so the content card is hidden and the bottom spacer takes its place.
     */
    private fun bindPhotoLike(message: PhotoMessage) {
        hide(contentCard)
        show(bottomSpace)
        action.text = context.getString(R.string.label_liked_your_photo)
    }

    private fun bindPhotoComment(message: PhotoMessage) {
        show(contentCard)
        hide(bottomSpace)
        // A deactivated comment shows the deleted-content label instead of its text; a null
        // comment changes neither view.
        message.comment?.also {
            if (it.activated) {
                show(contentText)
                hide(contentDeleted)
                contentText.text = it.content
            }
            else {
                hide(contentText)
                show(contentDeleted)
            }
        }
        action.text = context.getString(R.string.label_commented_on_your_photo)
    }

    private fun bindCommentLike(message: CommentMessage) {
        hide(contentCard)
        show(bottomSpace)
        action.text = context.getString(R.string.label_liked_your_comment)
    }

    private fun bindCommentReply(message: CommentMessage) {
        show(contentCard)
        hide(bottomSpace)
        // Same activated check as bindPhotoComment, applied to the reply.
        message.reply?.also {
            if (it.activated) {
                show(contentText)
                hide(contentDeleted)
                contentText.text = it.content
            }
            else {
                hide(contentText)
                show(contentDeleted)
            }
        }
        action.text = context.getString(R.string.label_replied_to_your_comment)
    }

    private fun handleClick(message: Message) {
        // Only an unread message triggers the local mark, the server call, the MessageReadEvent
        // and the delayed refresh; the stored callback runs on every click.
        if (!message.read()) {
            message.markAsRead()
            api.messages.markAsRead(message.identity())
            EventBus.getDefault().post(MessageReadEvent())
            // The badge and text colour switch to the read state 500 ms after the click rather
            // than at once.
            AppHelper.runDelayed(500L) {
                updateReadState(message)
            }
        }
        clickAction()
    }

    private fun updateReadState(message: Message) {
        // Read messages get an invisible badge and the lighter black_40 text; unread ones show the
        // badge with black_80.
        if (message.read()) {
            makeInvisible(badge)
            contentText.setTextColor(context.getColor(R.color.black_40))
        }
        else {
            show(badge)
            contentText.setTextColor(context.getColor(R.color.black_80))
        }
    }
}
