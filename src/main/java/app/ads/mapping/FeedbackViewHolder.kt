/*
 * Fills a list row from one feedback entry, showing either a user block (avatar, zodiac icon,
 * text, time) or a reply block (text, time) depending on the entry's source. Each branch hides the
 * other block, and both fill their time line through the same null check and relative-time
 * formatting.
 */
package app.ads.mapping

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.analytics.AppHelper
import app.profile.UserProfile
import app.model.AuthorType
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.Feedback

class FeedbackViewHolder(context: Context, view: View, width: Int) :
    ContainerViewHolder(view, width) {

    private val userLayout = view.findViewById<View>(R.id.feedback_user_layout)

    private val userAvatar = view.findViewById<ImageView>(R.id.feedback_user_avatar)

    private val zodiacIcon = view.findViewById<ImageView>(R.id.feedback_user_zodiac)

    private val userContent = view.findViewById<TextView>(R.id.feedback_user_content)

    private val userTimeLayout = view.findViewById<View>(R.id.feedback_user_time_layout)

    private val userTime = view.findViewById<TextView>(R.id.feedback_user_time_text)

    private val replyLayout = view.findViewById<View>(R.id.feedback_reply_layout)

    private val replyContent = view.findViewById<TextView>(R.id.feedback_reply_content)

    private val replyTimeLayout = view.findViewById<View>(R.id.feedback_reply_time_layout)

    private val replyTime = view.findViewById<TextView>(R.id.feedback_reply_time_text)

    /**
     * A null entry hides both blocks so the row shows nothing; sources other than USER and SYSTEM
     * leave every view as it was.
     */
    fun bind(feedback: Feedback?) {
        if (feedback == null) {
            hide(userLayout)
            hide(replyLayout)
            return
        }

        when (feedback.source) {
            AuthorType.USER -> bindUser(feedback)
            AuthorType.SYSTEM -> bindSystem(feedback)
            else -> {}
        }
    }

    private fun bindUser(feedback: Feedback) {
        // An entry with no user returns here before any view is changed.
        val user = feedback.user ?: return
        show(userLayout)
        hide(replyLayout)

        // Builds a drawable name from the lowercased zodiac constant, e.g. a constant LEO gives
        // zodiac_avatar_leo, and looks up its id.
        val fallbackId = AppHelper.getResourceId(
            "zodiac_avatar_${user.zodiac.name.lowercase()}",
            "drawable"
        )

        zodiacIcon.setImageResource(fallbackId)
        // With no avatar URL the zodiac drawable becomes the avatar itself, so the small zodiac
        // icon is hidden; with a URL the icon is shown only after the image loads and is hidden if
        // loading fails.
        if (user.avatar.isNullOrEmpty()) {
            hide(zodiacIcon)
            userAvatar.setImageResource(fallbackId)
        } else {
            UserProfile.loadImageWithFallback(
                view = userAvatar,
                url = user.avatar,
                placeholder = fallbackId,
                success = { show(zodiacIcon) },
                failure = { hide(zodiacIcon) }
            )
        }

        userContent.text = feedback.content

        // also returns the non-null timestamp, so the run branch executes only when timestamp is
        // null and then hides the time line.
        feedback.timestamp?.also {
            show(userTimeLayout)
            userTime.text = AppHelper.formatRelativeTime(it.time)
        } ?: run {
            hide(userTimeLayout)
        }
    }

    private fun bindSystem(feedback: Feedback) {
        hide(userLayout)
        show(replyLayout)

        replyContent.text = feedback.content

        feedback.timestamp?.also {
            show(replyTimeLayout)
            replyTime.text = AppHelper.formatRelativeTime(it.time)
        } ?: run {
            hide(replyTimeLayout)
        }
    }
}
