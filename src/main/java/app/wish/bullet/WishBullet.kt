/*
 * Builds one wish bullet: a horizontal row that shows a single wish, styled by membership tier.
 * The tier picks the background drawable, the coin image and the crown, and gold also gets a gold
 * avatar border. The author label and remote avatar are used only when the wish has an author;
 * otherwise the zodiac drawable stays. Clicks hand the bullet, tier and wish to the supplied
 * callback, and like toggles are logged to analytics.
 */
package app.wish.bullet

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.analytics.ModuleImages
import app.model.MembershipTier
import app.profile.UserProfile
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.billing.Wish
import de.hdodenhof.circleimageview.CircleImageView

@SuppressLint("ViewConstructor")
class WishBullet(context: Context, coin: MembershipTier, click: (bullet: WishBullet, tier: MembershipTier, wish: Wish) -> Unit, private val wish: Wish) :
    LinearLayout(context) {

    /**
     * Character limit passed to truncateSentence for the wish text.
     */
    private val maxDisplayLength = context.resources.getInteger(R.integer.wish_max_display_length)
    val key = wish.key
    /**
     * Set by WishBulletQueue once this bullet has moved far enough left for the next bullet to
     * launch, and reset when the bullet is shown again, so each pass launches only one follower.
     */
    var followed = false
    val like: LikeToggle

    init {
        setBackgroundColor(AppHelper.getColor(R.color.transparent))
        clipToPadding = false
        clipChildren = false
                // With attachToRoot true, inflate returns this layout itself, so the click
                // listener set on view below covers the whole bullet.
                val view = LayoutInflater.from(context).inflate(R.layout.include_wish_bullet, this, true)
        val container = view.findViewById<View>(R.id.wish_bullet_queue_container)
        container.setBackgroundResource(when (coin) {
            MembershipTier.GOLD -> R.drawable.bg_wish_bullet_gold
            MembershipTier.SILVER -> R.drawable.bg_wish_bullet_silver
            MembershipTier.COPPER -> R.drawable.bg_wish_bullet_copper
        })
        val coinImage = when (coin) {
            MembershipTier.GOLD -> "wishv2_coin_gold.png"
            MembershipTier.SILVER -> "wishv2_coin_silver.png"
            MembershipTier.COPPER -> "wishv2_coin_copper.png"
        }
        ModuleImages.loadImage(coinImage, view.findViewById(R.id.wish_bullet_coin))
        val avatar = view.findViewById<CircleImageView>(R.id.wish_bullet_avatar_icon)
        if (coin == MembershipTier.GOLD) avatar.borderColor = context.getColor(R.color.wish_gold_color)
        val author = view.findViewById<TextView>(R.id.wish_bullet_author)
        // The drawable name comes from the lower-cased zodiac enum name, so a zodiac named ARIES
        // looks up "zodiac_avatar_aries"; it is set first as the default avatar.
        val avatarRes = AppHelper.getResourceId("zodiac_avatar_${wish.zodiac.name.lowercase()}", "drawable")
        avatar.setImageResource(avatarRes)
        val crown = view.findViewById<ImageView>(R.id.wish_bullet_queue_crown)
        ModuleImages.loadImage("wishv2_crown.webp", crown)
        crown.visibility = if (coin == MembershipTier.GOLD) VISIBLE else GONE
        // An empty author hides the label and keeps the zodiac drawable; otherwise the remote
        // avatar is loaded, and its fallback lambda restores the zodiac drawable.
        if (wish.author.isEmpty()) {
            author.visibility = GONE
        } else {
            author.text = context.getString(R.string.label_wish_author, wish.author)
            UserProfile.loadImageWithFallback(
                avatar, wish.avatar, avatarRes
            ) {
                avatar.setImageResource(avatarRes)
            }
        }

        // Truncate content
        val content = view.findViewById<TextView>(R.id.wish_bullet_content)
        // Newlines become spaces and the result is trimmed, so the text stays on one line before
        // it is truncated.
        content.text = AppHelper.truncateSentence(
            wish.content.replace('\n', ' ').trim(),
            maxDisplayLength
        )

        view.setOnClickListener {
            click(this, coin, wish)
        }
        like = LikeToggle.factory.create(wish.key, wish,
            view.findViewById(R.id.wish_bullet_like_icon),
            view.findViewById(R.id.wish_bullet_like_text),
            view.findViewById(R.id.wish_bullet_like),
            R.color.white, R.color.white,
            false, false, false,
            {
                // The callback gets the new liked state: true logs "like" and false logs
                // "like_cancel".
                val action = if (it) "like" else "like_cancel"
                AnalyticsLogger.logEventMap("cta_wish", mapOf("action" to action))
            }
        )
    }

    /**
     * Posting to the main handler runs refreshState on the main thread after the work already
     * queued there.
     */
    fun postLikeAnimation() {
        // The like state is refreshed on the main thread.
        ZodiacApp.mainHandler.post {
            like.refreshState()
        }
    }

    /**
     * A spec value of 0 means UNSPECIFIED with size 0, so the bullet measures at its natural width
     * whatever the parent offers; WishBulletQueue reads that measuredWidth to size its animation.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(0, 0)
    }
}
