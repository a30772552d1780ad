/*
 * Binds one article entry that has a small and a large layout, both inside the same inflated view.
 * setSize stores the size and shows only that size's container. Most setters then choose the small
 * or large widget by the stored size, so setSize has to run first or they write into the hidden
 * container. Taps go through holder_container: setOnClickCallback installs the plain click, and
 * setSwipeEnabled can replace it with a tap that toggles a selection state and reports it through
 * the swipe callback.
 */
package app.ads.mapping

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.report.RemoteImageView
import app.analytics.AppHelper
import app.analytics.LikeToggle
import app.analytics.RestrictionManager
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp

open class ArticleCardView(v: View, viewType: Int) : ContainerViewHolder(v, viewType) {

    enum class ArticleSize {
        LARGE,
        SMALL
    }

    /**
     * Selection state flipped by toggleSwipe; every setSwipeEnabled call resets it to false.
     */
    private var swiped = false
    /**
     * Starts as SMALL, so setters called before setSize target the small widgets.
     */
    private var size = ArticleSize.SMALL

    private var swipeCallback: (Boolean) -> Unit = {}
    /**
     * Kept as a field so setSwipeEnabled(false) and the image retry can still invoke it after the
     * listener on holder_container is replaced.
     */
    private var clickCallback: () -> Unit = {}

    init {
        v.setBackgroundColor(AppHelper.getColor(android.R.color.transparent))
    }


    /**
     * Exactly one of the two containers ends up VISIBLE; the other is GONE and takes no space.
     */
    fun setSize(size: ArticleSize) {
        this.size = size
        when (size) {
            ArticleSize.LARGE -> {
                view.findViewById<View>(R.id.article_small_container).visibility =
                    View.GONE
                view.findViewById<View>(R.id.article_large_container).visibility =
                    View.VISIBLE
            }
            ArticleSize.SMALL -> {
                view.findViewById<View>(R.id.article_small_container).visibility =
                    View.VISIBLE
                view.findViewById<View>(R.id.article_large_container).visibility =
                    View.GONE
            }
        }
    }

    fun setAvatar(avatar: String?) {
        // A null or empty avatar returns early and leaves whatever image the view already shows.
        if (avatar.isNullOrEmpty()) return
        val imgView: ImageView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_avatar)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_avatar)
        }
        AppHelper.loadImage(imgView, avatar)
    }

    fun setAuthor(author: String?) {
        if (author.isNullOrEmpty()) return
        val tv: TextView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_author)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_author)
        }
        tv.text = author.trim()
    }

    /**
     * Both containers are tinted whatever the current size, so a later size switch keeps the same
     * color.
     */
    open fun setContainerColor(resColor: Int) {
        val color = AppHelper.getColor(resColor)
        view.findViewById<View>(R.id.article_small_container)
            .setBackgroundColor(color)
        view.findViewById<View>(R.id.article_large_container)
            .setBackgroundColor(color)
    }

    fun setOnClickCallback(clickCallback: () -> Unit) {
        this.clickCallback = clickCallback
        // A later setSwipeEnabled call replaces this listener on the same view.
        view.findViewById<View>(R.id.holder_container)
            .setOnClickListener { clickCallback.invoke() }
    }

    fun setComment(articleKey: String) {
        val tv: TextView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_comment_text)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_comment_text)
        }
        // The comment count for the key is shown as a plain decimal number.
        tv.text = api.counters.getCounter(articleKey).comment.toString()
    }

    /**
     * Exactly one of the two dividers is shown: true shows the margin spacer and hides the line,
     * false does the opposite.
     */
    fun setDividerVisible(visible: Boolean) {
        if (visible) {
            view.findViewById<View>(R.id.article_divider_margin).visibility =
                View.VISIBLE
            view.findViewById<View>(R.id.article_divider_line).visibility =
                View.GONE
        } else {
            view.findViewById<View>(R.id.article_divider_margin).visibility =
                View.GONE
            view.findViewById<View>(R.id.article_divider_line).visibility =
                View.VISIBLE
        }
    }

    fun setSwipeEnabled(enable: Boolean) {
        // LARGE cards return before anything is touched, so their listener, offset and selection
        // state stay unchanged.
        if (size == ArticleSize.LARGE) return
        val viewToAnimateWhenSwipe =
            view.findViewById<View>(R.id.article_swipe_fg)
        val viewWithOnClickListener =
            view.findViewById<View>(R.id.holder_container)
        if (enable) {
            // While enabled, a tap toggles selection instead of calling clickCallback, and the
            // foreground is shifted right by 56 dp.
            viewWithOnClickListener.setOnClickListener { v: View? -> toggleSwipe() }
            viewToAnimateWhenSwipe.translationX = AppHelper.dpToPx(56f).toFloat()
        } else {
            viewWithOnClickListener.setOnClickListener { view: View? ->
                clickCallback.invoke()
            }
            viewToAnimateWhenSwipe.translationX = 0f
        }
        // Both branches reset selection and grey the icon, but swipeCallback is not told about
        // this reset.
        swiped = false
        val imgView =
            view.findViewById<ImageView>(R.id.article_swipe_icon)
        imgView.setColorFilter(AppHelper.getColor(R.color.item_select_disable_color))
    }

    fun setGallery(visible: Boolean, count: Int) {
        val galleryLayout: View = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_gallery_layout)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_gallery_layout)
        }
        galleryLayout.visibility = if (visible) View.VISIBLE else View.GONE
        // The badge background depends on the size and on whether the restriction level is FREE;
        // every other level uses the vip drawables.
        val galleryBackgroundResource =
            if (RestrictionManager.getInstance().level == RestrictionManager.RestrictionLevel.FREE) when (size) {
                ArticleSize.LARGE -> R.drawable.bg_gallery_badge_large_free
                ArticleSize.SMALL -> R.drawable.bg_gallery_badge_small_free
            } else when (size) {
                ArticleSize.LARGE -> R.drawable.bg_gallery_badge_large_vip
                ArticleSize.SMALL -> R.drawable.bg_gallery_badge_small_vip
            }
        galleryLayout.setBackgroundResource(galleryBackgroundResource)
        val galleryTv: TextView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_gallery_text)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_gallery_text)
        }
        // The count is written even when the badge is hidden.
        galleryTv.text = count.toString()
    }

    fun setImages(images: String?) {
        // A null or empty value returns early and keeps the image already shown.
        if (images.isNullOrEmpty()) return
        val imagesLayout: ViewGroup = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_image)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_image)
        }
        // Example: with width 900 px and defaultMargin 48, SMALL gives 300 - 48 = 252 wide and 252
        // / 1.5 = 168 high. LARGE gives 900 - 96 = 804 wide and 804 / (16/9) = 452.25, truncated
        // to 452.
        val containerWidth = when (size) {
            ArticleSize.SMALL -> this.width / 3
            ArticleSize.LARGE -> this.width
        }.toFloat()
        val containerLeftMargins = when (size) {
            ArticleSize.SMALL -> defaultMargin
            ArticleSize.LARGE -> 2 * defaultMargin
        }
        val imageWidth = containerWidth - containerLeftMargins
        val ratio = when (size) {
            ArticleSize.SMALL -> 3 / 2.0f
            ArticleSize.LARGE -> 16 / 9.0f
        }
        val imageHeight = imageWidth / ratio
        // Old image views are cleared so that repeated binds don't stack images.
        imagesLayout.removeAllViews()
        val context = imagesLayout.context
        val width = imageWidth.toInt()
        val height = imageHeight.toInt()
        val bannerSize =
            if (size == ArticleSize.SMALL) RemoteImageView.BannerSize.SMALL else RemoteImageView.BannerSize.LARGE
        val fade = size == ArticleSize.SMALL
        // clickCallback is read when the retry fires, so a callback set after this bind is still
        // the one used.
        val callback = object : () -> Unit {
            override fun invoke() {
                clickCallback.invoke()
            }
        }

        val remoteImageView = RemoteImageView(
            context,
            width,
            height,
            bannerSize,
            fade,
            true,
            retryCallback = callback,
        )
        imagesLayout.addView(remoteImageView)
        val img =
            if (size == ArticleSize.SMALL) "$images.p20" else images
        remoteImageView.loadImage(img)
    }

    fun setLike(articleKey: String) {
        val likeCounterTv: TextView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_like_text)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_like_text)
        }
        val likeIcon: ImageView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_like_icon)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_like_icon)
        }
        // The like icon and counter for this key are bound through LikeToggle, with fixed flags
        // and the darken tint.
        LikeToggle.factory.bindCount(articleKey, likeIcon, likeCounterTv, false, true, R.color.darken_color)
    }

    fun setTitle(title: String?) {
        // An empty title is skipped, but an empty subtitle below hides its view instead.
        if (title.isNullOrEmpty()) return
        val tv: TextView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_title)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_title)
        }
        tv.text = title.trim()
    }

    fun setSubtitle(subtitle: String?) {
        val tv: TextView = when (size) {
            ArticleSize.SMALL -> view.findViewById(R.id.article_small_subtitle)
            ArticleSize.LARGE -> view.findViewById(R.id.article_large_subtitle)
        }
        if (subtitle.isNullOrEmpty()) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = subtitle.trim()
        }
    }

    fun setSwipeCallback(callback: (Boolean) -> Unit) {
        swipeCallback = callback
    }

    /**
     * Flips the selection, tints the icon to match and passes the new state to swipeCallback.
     */
    private fun toggleSwipe() {
        swiped = !swiped
        val color =
            if (swiped) R.color.item_select_enable_color else R.color.item_select_disable_color
        val imgView =
            view.findViewById<ImageView>(R.id.article_swipe_icon)
        imgView.setColorFilter(AppHelper.getColor(color))
        swipeCallback.invoke(swiped)
    }

    companion object {
        /**
         * Resolved once, in pixels, from the application's resources when the companion is first
         * used, so ZodiacApp.instance must already be set.
         */
        val defaultMargin =
            ZodiacApp.instance.resources.getDimension(R.dimen.default_margin)
    }
}
