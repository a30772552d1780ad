/*
 * Shows a remote image inside a LinearLayout, with a circular progress loader, a status overlay
 * and tap-to-retry. The init block sizes the holder, status and both image views to w by h, picks
 * small or large loader dimensions, and sets corner radius and backgrounds from BannerSize.
 * loadImage either loads the original at once or loads a ".p20" thumbnail first and then the
 * original. Every load goes through loadWithGlide, whose ImageLoadListener stops progress tracking
 * and then calls resetState on success or showError on failure. preferOriginal and loadFailed are
 * the only state shared between loads.
 */
package app.report

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.config.AppConfig
import app.ui.activity.BaseActivity
import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.makeramen.roundedimageview.RoundedImageView
import com.mivelor.zodiac.R
import com.mivelor.zodiac.util.glide.ZodiacAppGlideModule
import kotlin.math.max

/**
 * w and h go to setSize for the holder, status and both image views, and w is also compared with a
 * third of the screen width. retryCallback defaults to a no-op and handles holder taps whenever no
 * load has failed.
 */
@SuppressLint("ViewConstructor")
class RemoteImageView(
    context: Context,
    w: Int,
    h: Int,
    radius: BannerSize,
    private val directLoad: Boolean,
    private val statusMode: Boolean,
    private val retryCallback: () -> Unit = {},
) : LinearLayout(context) {

    // Selects the holder and mask backgrounds and the corner radius for both images. NONE uses
    // flat colours and a zero radius.
    enum class BannerSize {
        SMALL,
        LARGE,
        NONE
    }

    // Set by showError and cleared by resetState. In statusMode, showLoading reads it to keep the
    // status overlay up after a failed attempt.
    private var loadFailed = false

    private val content = LayoutInflater.from(context)
        .inflate(R.layout.include_remote_image, this, true) as ViewGroup

    private val holder: View = content.findViewById(R.id.image_holder)
    private val status: View = content.findViewById(R.id.image_status)
    private val mask: View = content.findViewById(R.id.image_mask)
    private val loader: View = content.findViewById(R.id.image_loader)
    private val reload: View = content.findViewById(R.id.image_reload)

    // Only ever set to true, after a thumbnail succeeds. From then on loadThumbnailFirst skips the
    // thumbnail and loads the original.
    private var preferOriginal = false
    private val imageOriginal = content.findViewById<RoundedImageView>(R.id.image_original)
    private val imageThumbnail = content.findViewById<RoundedImageView>(R.id.image_thumbnail)
    val progress: CircularProgressBar = content.findViewById(R.id.image_progress)

    init {
        AppHelper.instance.setSize(holder, w, h)
        AppHelper.instance.setSize(status, w, h)
        AppHelper.instance.setSize(imageOriginal, w, h)
        AppHelper.instance.setSize(imageThumbnail, w, h)
        status.visibility = View.GONE
        reload.visibility = View.GONE
        imageOriginal.visibility = View.VISIBLE
        // With directLoad only the original is ever requested, so the thumbnail view stays hidden.
        if (directLoad) {
            imageThumbnail.visibility = View.GONE
        }

        val res = context.resources
        // Images narrower than a third of the screen get the small loader.
        if (w < AppHelper.instance.getScreenWidth() / 3) {
            val loaderSize = res.getDimension(R.dimen.image_loader_small_outer).toInt()
            AppHelper.instance.setSize(reload, loaderSize, loaderSize)
            AppHelper.instance.setSize(loader, loaderSize, loaderSize)
            val progressSize = res.getDimension(R.dimen.image_loader_small_inner).toInt()
            val progressStroke = res.getDimension(R.dimen.image_loader_small_stroke)
            AppHelper.instance.setSize(progress, progressSize, progressSize)
            progress.setForegroundStrokeWidth(progressStroke)
        } else {
            val loaderSize = res.getDimension(R.dimen.image_loader_large_outer).toInt()
            AppHelper.instance.setSize(reload, loaderSize, loaderSize)
            AppHelper.instance.setSize(loader, loaderSize, loaderSize)
            val progressSize = res.getDimension(R.dimen.image_loader_large_inner).toInt()
            val progressStroke = res.getDimension(R.dimen.image_loader_large_stroke)
            AppHelper.instance.setSize(progress, progressSize, progressSize)
            progress.setForegroundStrokeWidth(progressStroke)
        }

        when (radius) {
            BannerSize.LARGE -> {
                holder.setBackgroundResource(R.drawable.bg_image_holder_large)
                mask.setBackgroundResource(R.drawable.bg_image_mask_large)
                imageOriginal.cornerRadius = res.getDimension(R.dimen.radius_large)
                imageThumbnail.cornerRadius = res.getDimension(R.dimen.radius_large)
            }
            BannerSize.SMALL -> {
                holder.setBackgroundResource(R.drawable.bg_image_holder_small)
                mask.setBackgroundResource(R.drawable.bg_image_mask_small)
                imageOriginal.cornerRadius = res.getDimension(R.dimen.radius_small)
                imageThumbnail.cornerRadius = res.getDimension(R.dimen.radius_small)
            }
            BannerSize.NONE -> {
                holder.setBackgroundColor(AppHelper.instance.getColor(R.color.image_placeholder_color))
                mask.setBackgroundColor(AppHelper.instance.getColor(R.color.black_20))
                imageOriginal.cornerRadius = 0F
                imageThumbnail.cornerRadius = 0F
            }
        }
    }

    internal class ImageLoadListener(
        private val key: String,
        private val onFailed: () -> Unit,
        private val onReady: () -> Unit
    ) : RequestListener<Drawable> {

        /**
         * Both callbacks unwatch the full URL, the same key loadWithGlide passed to watchProgress.
         * Thumbnail URLs are unwatched too, although only originals were watched.
         */
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            ZodiacAppGlideModule.unwatchProgress(key)
            onReady()
            // Returning false lets Glide go on to put the drawable into the target. Returning true
            // would mark the result as handled by the listener.
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            ZodiacAppGlideModule.unwatchProgress(key)
            onFailed()
            return false
        }

    }

    internal class RetryClickListener(private val imageView: RemoteImageView, private val uri: String) : View.OnClickListener {

        /**
         * showLoading runs first so the loader appears at once. The reload starts 300 ms later.
         */
        override fun onClick(v: View) {
            imageView.showLoading()
            AppHelper.instance.runDelayed(300L) {
                imageView.loadImage(uri)
            }
        }
    }

    // The mode is fixed at construction by directLoad.
    fun loadImage(uri: String) {
        if (directLoad) {
            loadOriginal(uri)
        } else {
            loadThumbnailFirst(uri)
        }
    }

    private fun loadWithGlide(
        uri: String, original: Boolean, onReady: () -> Unit, onFailed: () -> Unit
    ) {
        val v = if (original) imageOriginal else imageThumbnail

        val c = v.context
        // Glide.with throws on a destroyed activity, so the load is dropped silently. No callback
        // fires and the loader state stays as it was.
        if (c is BaseActivity && (c.isDestroyed || c.isFinishing)) {
            return
        }

        val url = AppConfig.INSTANCE.imageUrl + uri
        if (original) {
            ZodiacAppGlideModule.watchProgress(url, object : ZodiacAppGlideModule.ProgressCallback {

                override fun onProgress(current: Long, total: Long) {
                    // For example, 512 of 2048 bytes gives 25. The floor of 10 matches the
                    // starting value set by showLoading, so the ring never moves backwards below
                    // it.
                    progress.progress = max(10L, current * 100 / total).toFloat()
                }

                override fun getPercentStep(): Float {
                    return 1f
                }
            })
        }

        val l = ImageLoadListener(url, onFailed, onReady)
        try {
            // DiskCacheStrategy.ALL caches both the source data and the cropped result, so a retry
            // or repeat load can come from disk.
            val r = Glide.with(c).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
            r.listener(l).into(if (original) imageOriginal else imageThumbnail)
        } catch (x: Exception) {
            // Request-building errors are only logged, so neither onReady nor onFailed runs.
            AnalyticsLogger.logThrowable(x)
        }
    }

    // Replaces retryCallback on the holder with a RetryClickListener, so a tap reloads this uri
    // rather than notifying the owner.
    private fun showError(uri: String) {
        loadFailed = true
        status.visibility = View.VISIBLE
        loader.visibility = View.GONE
        reload.visibility = View.VISIBLE
        holder.setClickable(true)
        holder.setFocusable(true)
        holder.setOnClickListener(RetryClickListener(this, uri))
    }

    // Hides every overlay and restores retryCallback as the holder's tap action.
    private fun resetState() {
        loadFailed = false
        status.visibility = View.GONE
        loader.visibility = View.GONE
        reload.visibility = View.GONE
        holder.setOnClickListener { retryCallback() }
    }

    // In statusMode no loader is shown. The overlay stays only if the last attempt failed.
    // Otherwise the overlay and loader are shown and progress restarts at 10.
    private fun showLoading() {
        if (statusMode) {
            status.visibility = if (loadFailed) View.VISIBLE else View.GONE
            loader.visibility = View.GONE
            reload.visibility = View.GONE
        } else {
            status.visibility = View.VISIBLE
            loader.visibility = View.VISIBLE
            reload.visibility = View.GONE
            progress.progress = 10f
        }
        // Taps during loading go to retryCallback, replacing any retry listener left by showError.
        holder.setOnClickListener { retryCallback() }
    }

    // Only originals show the loader. The thumbnail step in loadThumbnailFirst loads without
    // calling showLoading.
    private fun loadOriginal(uri: String) {
        showLoading()
        loadWithGlide(
            uri,
            original = true,
            onReady = { resetState() },
            onFailed = (fun() { showError(uri) })
        )
    }

    // Loads the ".p20" thumbnail first, then switches to the original once it is shown.
    fun loadThumbnailFirst(uri: String) {
        if (preferOriginal) {
            loadOriginal(uri)
            return
        }
        // For example, "covers/a.jpg" becomes "covers/a.jpg.p20" before loadWithGlide prefixes the
        // image base URL.
        val p20 = uri + ".p20"
        loadWithGlide(
            p20,
            original = false,
            onReady = (fun() {
                // Set before the original is queued, so retries and later calls skip the thumbnail
                // even if this original fails.
                preferOriginal = true
                // The original starts through runDelayed with zero delay rather than directly
                // inside the listener callback.
                AppHelper.instance.runDelayed(0) {
                    loadOriginal(uri)
                }
            }),
            onFailed = (fun() { showError(uri) })
        )
    }

}
