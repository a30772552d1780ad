/*
 * Shows one tier's wishes, or the user's own, in a RecyclerView; a subclass picks which by
 * returning a Tier from getTabType. onCreateView reads the first batch from the wish repository:
 * all wishes for MINE, otherwise those for the matching MembershipTier. It then shows either the
 * list or, for an empty MINE tab only, an empty-state image. WishAdapter appends batches and, when
 * a row near the end is bound, asks api.wishes.api for the next page of that tier. It adds the
 * result to the list and posts it on the EventBus. WishViewHolder fills each row, and like taps
 * are reported through the shared LikeToggleAction.
 */
package com.mivelor.zodiac.view.activity.wish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.WishBundle
import app.model.MembershipTier
import app.profile.UserProfile
import app.model.tier.Tier
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.analytics.ModuleImages
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.billing.Wish
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale
import org.greenrobot.eventbus.EventBus

/**
 * Base fragment for displaying wish lists
 * Supports gold, silver, copper tiers and user's own wishes
 */
open abstract class WishListFragment : BaseFragment() {

    /**
     * Runs as a property initializer, so the inherited api must already be usable when the
     * fragment is constructed, not just once it is attached.
     */
    private val wishRepository = api.wishes.wishView
    private val adapter = WishAdapter()

    abstract fun getTabType(): Tier

    /**
     * MINE maps to null, and that null is what turns off the tier filter and pagination further
     * down.
     */
    fun getCoinType(): MembershipTier? {
        return when (getTabType()) {
            Tier.GOLD -> MembershipTier.GOLD
            Tier.SILVER -> MembershipTier.SILVER
            Tier.COPPER -> MembershipTier.COPPER
            Tier.MINE -> null
        }
    }

    /**
     * Create and return the fragment's view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wish_list, container, false)

        view.findViewById<RecyclerView>(R.id.wish_list_recycler).run {
            // Set up adapter
            setAdapter(this@WishListFragment.adapter)
            setLayoutManager(LinearLayoutManager(context))
            setHasFixedSize(false)
            itemAnimator = null
        }

        // Load wishes based on tab type
        val wishes = when (getTabType()) {
            Tier.MINE -> {
                wishRepository.getAllWishes()
            }
            else -> {
                // getCoinType cannot return null here because the MINE case is handled above.
                wishRepository.getWishesFor(getCoinType())
            }
        }

        val emptyLayout = view.findViewById<View>(R.id.wish_list_empty_layout)
        val contentLayout = view.findViewById<View>(R.id.wish_list_content_layout)

        // Only MINE shows the empty state. An empty tier tab still shows the content layout, with
        // an empty list.
        if (getTabType() == Tier.MINE && wishes.isEmpty()) {
            // Show empty state for MINE tab
            hideView(contentLayout)
            showView(emptyLayout)
            val emptyIcon = view.findViewById<ImageView>(R.id.wish_list_empty_icon)
            ModuleImages.loadImage("wishv2_empty.webp", emptyIcon)
        } else {
            // Show wish list
            showView(contentLayout)
            hideView(emptyLayout)
            // Appends to whatever the adapter already holds rather than replacing it.
            adapter.addWishes(wishes.toTypedArray())
        }

        return view
    }

    /**
     * Adapter to manage the RecyclerView data
     */
    inner class WishAdapter : RecyclerView.Adapter<WishViewHolder>() {

        private val wishes = mutableListOf<Wish>()

        override fun getItemCount(): Int {
            return wishes.size
        }

        fun addWishes(newWishes: Array<Wish>) {
            // Records the size before adding so the insert range is exact. With 10 existing rows
            // and 5 new ones, rows 10 to 14 are reported as inserted.
            val end = wishes.size
            wishes.addAll(newWishes)

            try {
                // Notifying can throw, for example when called while the list is being bound. The
                // exception is logged, but the wishes were already added above.
                notifyItemRangeInserted(end, newWishes.size)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }

        override fun onBindViewHolder(holder: WishViewHolder, position: Int) {
            // A position outside the list leaves the holder unbound rather than throwing.
            val wish = wishes.getOrNull(position) ?: return

            holder.bind(wish)

            // MINE tab doesn't support pagination
            if (getTabType() == Tier.MINE) {
                return
            }

            // Only the last three rows trigger loading. With 20 items, positions 17 to 19 pass
            // this check, while position 16 returns here.
            if (position < itemCount - 3) {
                return
            }

            val coinType = getCoinType() ?: return
            // Stops once the API reports no further pages for this tier.
            if (!api.wishes.api.hasMore(coinType)) {
                return
            }

            // Load more wishes
            api.wishes.api.loadWishes(coinType, {wishes ->
                addWishes(wishes)
                // Other EventBus subscribers receive each newly loaded batch along with its tier.
                EventBus.getDefault().post(WishBundle(coinType, wishes))
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WishViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.recycler_wish_entity, parent, false)
            return WishViewHolder(view)
        }
    }

    /**
     * ViewHolder for wish items
     * Handles binding wish data to UI components
     */
    inner class WishViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Binds wish data to the item views
         */
        fun bind(wish: Wish) {
            // Set crown visibility (gold coin wishes)
            val crown = itemView.findViewById<View>(R.id.wish_entity_crown) as ImageView?
            ModuleImages.loadImage("wishv2_crown.webp", crown!!)
            // The crown image is loaded on every bind but is only visible on gold-coin wishes.
            if (wish.coin == MembershipTier.GOLD) {
                showView(crown)
            } else {
                hideView(crown)
            }

            // Set avatar and author name
            val avatarView = itemView.findViewById<View>(R.id.wish_entity_avatar) as CircleImageView
            // The fallback drawable name is built from the wish's zodiac constant. A constant
            // named LEO would give zodiac_avatar_leo.
            val avatarName = wish.zodiac.name.lowercase(Locale.ROOT)
            val fallbackId = AppHelper.getResourceId("zodiac_avatar_$avatarName", "drawable")
            val authorTextView = itemView.findViewById<View>(R.id.wish_entity_author) as TextView
            // An empty author marks an anonymous wish: it gets a gray placeholder label and the
            // zodiac fallback avatar, with no remote image load.
            if (wish.author.isEmpty()) {
                // Anonymous user
                authorTextView.text = itemView.context.getString(R.string.label_anonymous_user)
                authorTextView.setTextColor(AppHelper.getColor(R.color.darken_color))
                avatarView.setImageResource(fallbackId)
            }
            else {
                authorTextView.setTextColor(AppHelper.getColor(R.color.black_80))
                authorTextView.text = wish.author
                // The fallback is used as the placeholder, and it is set again if loading the
                // author's avatar fails.
                UserProfile.loadImageWithFallback(avatarView, wish.avatar, fallbackId, failure = {
                    avatarView.setImageResource(fallbackId)
                })
            }

            // Set coin icon
            val coinResp = when(wish.coin) {
                MembershipTier.GOLD -> "wishv2_coin_gold.png"
                MembershipTier.SILVER -> "wishv2_coin_silver.png"
                MembershipTier.COPPER -> "wishv2_coin_copper.png"
            }
            val coinImg = itemView.findViewById<View>(R.id.wish_entity_coin) as ImageView?
            ModuleImages.loadImage(coinResp, coinImg!!)

            bindLikeButton(itemView, wish)

            // Set wish content
            val content = itemView.findViewById<View>(R.id.wish_entity_content) as TextView?
            content!!.text = wish.content
        }

        /**
         * Binds the like button
         */
        fun bindLikeButton(view: View, wish: Wish) {
            // Like state is keyed by the wish's key.
            val likeId: String = wish.key

            val likeImg = view.findViewById<View>(R.id.wish_entity_like_icon) as ImageView
            val likeText = view.findViewById<View>(R.id.wish_entity_like_text) as TextView
            val likeView = view.findViewById<View>(R.id.wish_entity_like)

            // LikeToggle receives the icon, count text and tappable view, the liked and unliked
            // colors, and LikeToggleAction as its callback after a toggle.
            LikeToggle.factory.create(likeId,
                wish,
                likeImg,
                likeText,
                likeView,
                R.color.red04,
                R.color.darken_color,
                false,
                false,
                false,
                LikeToggleAction
            )
        }
    }

    /**
     * A single stateless object shared by every row; its only job is to log a like or like_cancel
     * analytics event for the new state.
     */
    private object LikeToggleAction : (Boolean) -> Unit {
        override fun invoke(liked: Boolean) {
            trackLike(liked)
        }
        private fun trackLike(liked: Boolean) {
            AnalyticsLogger.logEventMap("cta_wish", mapOf("action" to if (liked) {
                "like"
            }  else {
                "like_cancel"
            }))
        }
    }
}
