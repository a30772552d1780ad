/*
 * A photo frame view that loads cloud-storage images with Glide into a thumbnail or a full-size
 * rounded image, sized to the width and height it is built with. showPhoto loads the thumbnail
 * first and sets smallMode on success, then loadPhoto resolves the full photo's download URL and
 * loads it into largeImage. Download progress reaches the ring through progressListener. Each load
 * first checks isContextGone, and any failure switches to an error state whose tap shows the
 * loader and retries after 300 ms. After construction, the status, loader and reload overlays
 * change only through hideOverlays, showLoading and showErrorState.
 */
package app.trend.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.glide.DrawableRequestListener
import app.glide.GlideApp
import app.notify.MediaStorage
import app.ui.activity.BaseActivity
import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.makeramen.roundedimageview.RoundedImageView
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.trend.Photo
import com.mivelor.zodiac.model.trend.Type
import com.mivelor.zodiac.util.glide.ZodiacAppGlideModule
import com.mivelor.zodiac.view.fragment.base.BaseFragment

/**
 * The view has no (Context, AttributeSet) constructor, so it can be built only from code, not
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
class PhotoView(context: Context, width: Int, height: Int, val type: Type, rounded: Boolean) : LinearLayout(context) {

    private val layout: ViewGroup
    private val holder: View
    private val status: View
    private val mask: View
    private val loader: View
    private val reload: View
    private val largeImage: RoundedImageView
    private val smallImage: RoundedImageView
    /**
     * Public ring that progressListener fills during full-photo downloads; loadImage also sets it
     * to 10 when URL resolution starts.
     */
    val progress: CircularProgressBar

    // Set once the thumbnail has been shown, so later loads go straight to the full photo
    private var smallMode = false

    /**
     * Converts byte counts into a percentage with a floor of 10, using Long integer division: 250
     * of 1000 gives 25, while 50 of 1000 gives 5 and is raised to 10. The loader stays shown until
     * the last chunk, and the ready callback hides it.
     */
    private val progressListener = object : ZodiacAppGlideModule.ProgressCallback {
        override fun onProgress(progress: Long, total: Long) {
            this@PhotoView.progress.progress = Math.max(10, (100 * progress / total)).toFloat()
            if (progress < total) showLoading()
        }

        override fun getPercentStep() = 1f
    }

    init {
        layout = LayoutInflater.from(context).inflate(R.layout.include_photo_view, this, true) as ViewGroup
        holder = layout.findViewById(R.id.photo_holder)
        status = layout.findViewById(R.id.photo_status)
        mask = layout.findViewById(R.id.photo_mask)
        loader = layout.findViewById(R.id.photo_loader)
        reload = layout.findViewById(R.id.photo_reload)
        largeImage = layout.findViewById(R.id.photo_large)
        smallImage = layout.findViewById(R.id.photo_small)
        progress = layout.findViewById(R.id.photo_progress)
        AppHelper.instance.setSize(holder, width, height)
        AppHelper.instance.setSize(status, width, height)
        AppHelper.instance.setSize(largeImage, width, height)
        AppHelper.instance.setSize(smallImage, width, height)
        status.visibility = View.GONE
        reload.visibility = View.GONE
        smallImage.visibility = View.VISIBLE
        largeImage.visibility = View.VISIBLE

        val resources = context.resources
        // Views narrower than a third of the screen get the small loader sizes; on a
        // 1080-pixel-wide screen, a width of 300 is below 360, so the small dimensions apply.
        if (width < AppHelper.instance.getScreenWidth() / 3) {
            val loaderSmallOuter = resources.getDimension(R.dimen.image_loader_small_outer).toInt()
            AppHelper.instance.setSize(reload, loaderSmallOuter, loaderSmallOuter)
            AppHelper.instance.setSize(loader, loaderSmallOuter, loaderSmallOuter)
            val loaderSmallInner = resources.getDimension(R.dimen.image_loader_small_inner).toInt()
            val loaderSmallStroke = resources.getDimension(R.dimen.image_loader_small_stroke).toFloat()
            AppHelper.instance.setSize(progress, loaderSmallInner, loaderSmallInner)
            progress.setForegroundStrokeWidth(loaderSmallStroke)
        } else {
            val loaderLargeOuter = resources.getDimension(R.dimen.image_loader_large_outer).toInt()
            AppHelper.instance.setSize(reload, loaderLargeOuter, loaderLargeOuter)
            AppHelper.instance.setSize(loader, loaderLargeOuter, loaderLargeOuter)
            val loaderLargeInner = resources.getDimension(R.dimen.image_loader_large_inner).toInt()
            val loaderLargeStroke = resources.getDimension(R.dimen.image_loader_large_stroke).toFloat()
            AppHelper.instance.setSize(progress, loaderLargeInner, loaderLargeInner)
            progress.setForegroundStrokeWidth(loaderLargeStroke)
        }

        mask.setBackgroundColor(AppHelper.instance.getColor(R.color.black_20))
        // Each image gets its own corner radius resource when rounded, and square corners
        // otherwise.
        if (rounded) {
            largeImage.cornerRadius = resources.getDimension(R.dimen.radius_large)
            smallImage.cornerRadius = resources.getDimension(R.dimen.radius_small)
        } else {
            largeImage.cornerRadius = 0f
            smallImage.cornerRadius = 0f
        }
    }

    fun showPhoto(photo: Photo) {
        showPhotoWithFallback(photo)
    }

    /**
     * Only gs storage URLs are loaded, and anything else returns without changing the view. A
     * failure shows a retry that calls loadUrl again with the same URL.
     */
    fun loadUrl(url: String) {
        if (!MediaStorage.isGsUrl(url)) return
        val image = if (type == Type.LARGE) largeImage else smallImage
        val context = image.context
        if (isContextGone(context)) return
        GlideApp.with(context)
                .load(MediaStorage.getStorageReference(url))
                .listener(object : DrawableRequestListener() {
                    override fun onFailed() {
                        showUrlRetry(url)
                    }
                })
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(if (type == Type.SMALL) smallImage else largeImage)
    }

    // True when the hosting screen is finishing or gone, so no image load should start
    private fun isContextGone(context: Context): Boolean {
        // The context comes from the image view. A context that is neither of these two types
        // counts as alive.
        if (context is BaseActivity) {
            val activity = context
            if (activity.isDestroyed || activity.isFinishing) {
                return true
            }
        }
        if (context is BaseFragment) {
            val activity = context.activity ?: return true
            return activity.isDestroyed || activity.isFinishing
        }
        return false
    }

    /**
     * The type parameter shadows the property and picks which image receives the load. For the
     * large image, a photo URL that is not a gs URL returns without calling ready or failed.
     */
    fun loadImage(photo: Photo, type: Type, ready: (() -> Unit), failed: (() -> Unit)) {
        val image = if (type == Type.LARGE) largeImage else smallImage
        val context = image.context
        if (isContextGone(context)) return
        if (type == Type.LARGE) {
            if (!MediaStorage.isGsUrl(photo.url)) return
            try {
                // The first lambda runs when resolution starts and shows the loader at 10%. The
                // second lambda receives the download URI, or null on failure.
                MediaStorage.resolveDownloadUrl(photo.url, {
                    progress.progress = 10f
                    showLoading()
                }) { uri ->
                    if (uri == null) {
                        failed()
                    } else if (!isContextGone(context)) {
                        // Progress is tracked by the URI string, and both Glide outcomes stop
                        // tracking it so the listener no longer gets updates for that URL.
                        ZodiacAppGlideModule.watchProgress(uri.toString(), progressListener)
                        GlideApp.with(context)
                                .load(uri)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                        ZodiacAppGlideModule.unwatchProgress(uri.toString())
                                        failed()
                                        // Returning false lets Glide go on to apply its normal
                                        // error handling to the target.
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                        ZodiacAppGlideModule.unwatchProgress(uri.toString())
                                        ready()
                                        return false
                                    }
                                })
                                .centerCrop()
                                .into(largeImage)
                    }
                }
            } catch (e: Exception) {
                // This catches only exceptions thrown while starting resolution; the caller's
                // callbacks are not invoked in that case.
                AnalyticsLogger.logThrowable(e)
            }
        } else {
            // A thumbnail failure does not call failed. Instead it forces a full-photo load 1 ms
            // later, and force gets past the SMALL-type guard in loadPhoto.
            if (!MediaStorage.isGsUrl(photo.thumbnail)) return
            GlideApp.with(context)
                    .load(MediaStorage.getStorageReference(photo.thumbnail))
                    .listener(object : DrawableRequestListener() {
                        override fun onFailed() {
                            AppHelper.instance.runDelayed(1) { loadPhoto(photo, true) }
                        }

                        override fun onReady() {
                            ready()
                        }
                    })
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(smallImage)
        }
    }

    /**
     * SMALL-type views load the full photo only when forced from the thumbnail-failure path. Once
     * a thumbnail is shown, photos reporting isTooSmall keep the thumbnail.
     */
    fun loadPhoto(photo: Photo, force: Boolean = false) {
        if (type == Type.SMALL && !force) return
        if (smallMode && photo.isTooSmall()) return
        // Success hides every overlay, and failure offers a tap to retry the whole photo.
        loadImage(photo, Type.LARGE, { hideOverlays() }, { showPhotoRetry(photo) })
    }

    // Shows the thumbnail first, then loads the full photo
    fun showPhotoWithFallback(photo: Photo) {
        // After a thumbnail has succeeded once, later calls go straight to the full photo.
        // Otherwise, the thumbnail's ready callback schedules the full load 1 ms later rather than
        // running it inside that callback.
        if (smallMode) {
            loadPhoto(photo)
        } else {
            loadImage(photo, Type.SMALL, {
                smallMode = true
                AppHelper.instance.runDelayed(1) { loadPhoto(photo) }
            }, { showPhotoRetry(photo) })
        }
    }

    private fun hideOverlays() {
        status.visibility = View.GONE
        loader.visibility = View.GONE
        reload.visibility = View.GONE
    }

    fun showLoading() {
        status.visibility = View.VISIBLE
        loader.visibility = View.VISIBLE
        reload.visibility = View.GONE
    }

    /**
     * Tapping replaces the reload icon with the loader, then restarts through showPhoto after 300
     * ms. That path starts at the thumbnail unless smallMode is already set.
     */
    fun showPhotoRetry(photo: Photo) {
        showErrorState()
        holder.setOnClickListener {
            showLoading()
            AppHelper.instance.runDelayed(300) { showPhoto(photo) }
        }
    }

    fun showUrlRetry(url: String) {
        showErrorState()
        // setOnClickListener replaces any earlier retry listener, so a tap retries only the most
        // recent failed load.
        holder.setOnClickListener {
            showLoading()
            AppHelper.instance.runDelayed(300) { loadUrl(url) }
        }
    }

    /**
     * The holder is made clickable here so the retry listener set by the callers receives taps,
     * and the reload icon takes the loader's place.
     */
    fun showErrorState() {
        status.visibility = View.VISIBLE
        loader.visibility = View.GONE
        reload.visibility = View.VISIBLE
        holder.isClickable = true
        holder.isFocusable = true
    }
}
