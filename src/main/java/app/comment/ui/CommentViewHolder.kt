/*
 * Binds one comment row: avatar with a zodiac fallback, name, relative time, text sized by the
 * font preference, a like toggle and reply previews. bind fills the row and hands replies to
 * bindReplies, which fills the fresh, first and second slots through bindText. A click on the row
 * calls entity. A click on the reply area calls detail with null, and a click on one reply calls
 * detail with that reply. Nested holders never show replies.
 */
package app.comment.ui

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.config.hide
import app.config.show
import app.config.transitionBackground
import app.model.TextSize
import app.prefs.UserPrefs
import app.profile.UserProfile
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Comment

class CommentViewHolder(itemView: View, val nested: Boolean = false) : BaseHolder(itemView) {

    fun bind(comment: Comment, entity: () -> Unit, detail: (Comment?) -> Unit) {
        val avatar = itemView.findViewById<ImageView>(R.id.comment_author_avatar)

        val zodiacName = "zodiac_avatar_${comment.zodiac}"
        val zodiacAvatar = AppHelper.getResourceId(zodiacName, "drawable")

        val authorZodiac = itemView.findViewById<ImageView>(R.id.comment_author_zodiac)
        // Holders are reused, so the badge is hidden first; only the first callback passed to
        // loadImageWithFallback shows it again.
        authorZodiac.hide()

        if (comment.avatar.isNullOrEmpty()) {
            avatar.setImageResource(zodiacAvatar)
        } else {
            authorZodiac.setImageResource(zodiacAvatar)
            UserProfile.loadImageWithFallback(avatar,
                comment.avatar,
                zodiacAvatar,
                { authorZodiac.show() },
                { authorZodiac.hide() })
        }

        itemView.findViewById<TextView>(R.id.comment_author_name).text = comment.author
        itemView.findViewById<TextView>(R.id.comment_time).text =
            AppHelper.formatRelativeTime(comment.timestamp.time)

        val content = itemView.findViewById<TextView>(R.id.comment_content)
        // A reply to another comment is prefixed with the parent's author in bold. If parseHtml
        // returns null, the raw markup string is shown instead.
        if (comment.parent == null) content.text = comment.content.trim()
        else {
            val contentText = "<b><font color='#ABABAB'>@${comment.parent!!.author} :</font></b> " +
                    comment.content.trim()
            content.text = AppHelper.parseHtml(contentText) ?: contentText
        }

        val textSize = when (UserPrefs.getFontSize()) {
            TextSize.NORMAL -> 14f
            TextSize.LARGE -> 16f
            TextSize.XLARGE -> 20f
        }
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        content.setTextColor(ContextCompat.getColor(content.context, R.color.black_80))

        LikeToggle.factory.create(comment.key, comment, itemView.findViewById(R.id.comment_like_icon),
            itemView.findViewById(R.id.comment_like_count), itemView.findViewById(R.id.comment_like_container),
            R.color.highlight_color, R.color.darken_color, false, false, false) {
            // The toggle's flag picks the logged action: true logs like, false logs like_cancel.
            AnalyticsLogger.logEventMap("cta_comment", mapOf("action" to if (it) "like" else
                "like_cancel"))
        }

        itemView.setOnClickListener { entity() }

        // Rows with no replies, or in a nested holder, hide the reply area. Otherwise replies are
        // sorted with Comment.sortByLike, so only the reply that sorts first can take the fresh
        // slot.
        if (comment.replies.isEmpty() || nested)
            itemView.findViewById<View>(R.id.comment_reply_layout).hide()
        else bindReplies(comment.replies.sortedWith(Comment.sortByLike), detail)
    }

    fun bindReplies(replies: List<Comment>, detail: (Comment?) -> Unit) {
        val replyLayout = itemView.findViewById<View>(R.id.comment_reply_layout)
        replyLayout.show()
        replyLayout.setOnClickListener { detail(null) }

        var freshReply: Comment? = null
        var firstReply: Comment?
        var secondReply: Comment?
        val hasViewAllText: Boolean

        // Needs at least one reply, which bind ensures. A fresh first reply takes its own slot and
        // shifts the rest down. For example, five replies with a fresh first show the fresh one
        // plus two more, and 5 > 3 shows the view-all button. Two non-fresh replies fill both
        // slots and show no button.
        if (replies[0].fresh) {
            freshReply = replies.getOrNull(0)
            firstReply = replies.getOrNull(1)
            secondReply = replies.getOrNull(2)
            hasViewAllText = replies.size > 3
        } else {
            firstReply = replies.getOrNull(0)
            secondReply = replies.getOrNull(1)
            hasViewAllText = replies.size > 2
        }

        // Every slot is hidden before filling because the holder may still show a previous
        // comment's replies.
        itemView.findViewById<View>(R.id.comment_fresh_reply_text).hide()
        itemView.findViewById<View>(R.id.comment_1st_reply_layout).hide()
        itemView.findViewById<View>(R.id.comment_2nd_reply_layout).hide()
        itemView.findViewById<View>(R.id.comment_view_all_replies_button).hide()

        if (freshReply != null) {
            val freshReplyText = itemView.findViewById<TextView>(R.id.comment_fresh_reply_text)
            freshReplyText.show()
            bindText(freshReplyText, freshReply, detail)

            // A lone fresh reply animates the whole reply area with fully rounded corners;
            // otherwise only its own row animates, with half-rounded ones. The callback clears
            // fresh, so later binds skip the highlight.
            if (replies.size == 1) {
                transitionBackground(replyLayout, R.drawable.transition_reply_full_radius) {
                    freshReply.fresh = false
                }
            } else {
                transitionBackground(itemView.findViewById(R.id.comment_fresh_reply_layout),
                    R.drawable.transition_reply_half_radius) { freshReply.fresh = false }
            }
        }

        if (firstReply != null) {
            itemView.findViewById<View>(R.id.comment_1st_reply_layout).show()
            bindText(itemView.findViewById(R.id.comment_1st_reply_text), firstReply, detail)
        }
        if (secondReply != null) {
            itemView.findViewById<View>(R.id.comment_2nd_reply_layout).show()
            bindText(itemView.findViewById(R.id.comment_2nd_reply_text), secondReply, detail)
        }

        if (hasViewAllText) {
            itemView.findViewById<View>(R.id.comment_view_all_replies_button).show()
            itemView.findViewById<TextView>(R.id.comment_view_all_replies_text).text = itemView.context
                .getString(R.string.label_view_all_replies, replies.size.toString())
        }
    }

    fun bindText(view: TextView, reply: Comment, detail: (Comment?) -> Unit) {
        // Replies use sizes one step smaller than the comment body: 13, 14 and 16 against 14, 16
        // and 20.
        val text = "<b>${reply.author}</b> : ${reply.content.trim()}"
        view.text = AppHelper.parseHtml(text) ?: text

        val textSize = when (UserPrefs.getFontSize()) {
            TextSize.NORMAL -> 13f
            TextSize.LARGE -> 14f
            TextSize.XLARGE -> 16f
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)

        view.setOnClickListener { detail(reply) }
    }

}
