/*
 * Groups app-wide helpers that reach the app through ZodiacApp.instance instead of taking a
 * Context: main-thread timing, date and relative-time text, screen metrics, connectivity and
 * package checks, Glide image loading, MaterialDialog building, and small string and number
 * formatting. Apart from the helpers below, the object holds no state of its own.
 * ensureInitialized sets the trends loaded flag, and checkForAppUpdate writes
 * ZodiacApp.newerVersion before posting NewVersionEvent on the default EventBus. showTooOldDialog
 * is built through buildDialog, so it shows nothing unless the activity is resumed and alive.
 * isPaymentSupported falls back to isPaymentAppInstalled, which uses isPackageInstalled.
 */
package app.analytics

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Html
import android.text.Spanned
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.billing.BillingCache
import app.config.AppConfig
import app.event.NewVersionEvent
import app.glide.GlideApp
import app.model.ZodiacSign
import app.notify.RemoteConfig
import app.prefs.AppPrefs
import app.prefs.UserPrefs
import app.typography.FontManager
import app.ui.activity.BaseActivity
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.trend.Size
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import kotlin.math.log10
import kotlin.math.pow

object AppHelper {
    @JvmField
    val instance = this


    fun runDelayed(delay: Long, task: () -> Unit) {
        // The delay and the task both run on the main thread, whichever thread calls this.
        ZodiacApp.mainHandler.postDelayed({ task() }, delay)
    }

    fun runEveryMinute(task: () -> Unit) {
        // The minute poll of the updaters: the first run comes a minute after the call, and each
        // run asks for the next one, on the main thread.
        ZodiacApp.mainHandler.postDelayed(object : Runnable {
            override fun run() {
                task()
                // The same Runnable posts itself again after each task run, so one chain keeps the
                // minute cadence. If task throws, this repost line is not reached and the chain
                // stops.
                ZodiacApp.mainHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS)
            }
        }, DateUtils.MINUTE_IN_MILLIS)
    }

    /**
     * Resources.getIdentifier returns 0 when no resource with this name and type exists in the app
     * package, so callers must treat 0 as "not found".
     */
    fun getResourceId(name: String, type: String): Int {
        val ctx = ZodiacApp.instance.applicationContext
        return ctx.resources.getIdentifier(name, type, ctx.packageName)
    }

    /**
     * Any difference under one minute gives the just_now string, and that includes times in the
     * future, whose difference is negative. Otherwise DateUtils builds the text at minute
     * resolution, so a time 5 minutes and 40 seconds old reads as about 5 minutes ago.
     */
    fun formatRelativeTime(time: Long): String {
        val ctx = ZodiacApp.instance.applicationContext
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - time
        return if (diff < 1 * DateUtils.MINUTE_IN_MILLIS) {
            ctx.getString(R.string.just_now)
        } else {
            DateUtils.getRelativeTimeSpanString(time, currentTime, DateUtils.MINUTE_IN_MILLIS)
                .toString()
        }
    }

    /**
     * The text must be 14 digits in year, month, day, hour, minute, second order. Null or
     * unparseable text is logged and falls back to the current time, so the result is then the
     * just_now string.
     */
    fun formatRelativeTimeFromText(text: String?): String {
        var time = System.currentTimeMillis()
        if (text != null) {
            try {
                val date =
                    SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(text)
                if (null != date) {
                    time = date.time
                }
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }
        return formatRelativeTime(time)
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe to share.
     * The default pattern gives eight digits, year then month then day, in the default time zone.
     */
    fun formatCurrentDate(format: String = "yyyyMMdd"): String {
        return SimpleDateFormat(format, Locale.getDefault()).format(Date())
    }

    /**
     * Pattern "H" gives the hour of day 0..23 in the default time zone, so toInt cannot fail here.
     */
    fun getCurrentHour(): Int {
        return SimpleDateFormat("H", Locale.getDefault()).format(Date()).toInt()
    }

    /**
     * System display metrics are tried first. The WindowManager display size is used only when
     * they report a width of 0 or less.
     */
    fun getScreenWidth(): Int {
        val width = Resources.getSystem().displayMetrics.widthPixels
        if (width > 0) {
            return width
        }
        val ctx = ZodiacApp.instance.applicationContext
        val windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return size.x
    }

    fun getScreenHeight(): Int {
        val height = Resources.getSystem().displayMetrics.heightPixels
        if (height > 0) {
            return height
        }
        val ctx = ZodiacApp.instance.applicationContext
        val windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        return size.y
    }

    /**
     * Gives height divided by width, for example 2400 / 1080 ≈ 2.22. NaN is returned when neither
     * source gives positive sizes, and since every comparison with NaN is false, callers should
     * test isNaN.
     */
    fun getScreenAspectRatio(): Float {
        val displayMetrics = Resources.getSystem().displayMetrics
        val width = displayMetrics.widthPixels
        if (width > 0) {
            val height = displayMetrics.heightPixels
            if (height > 0) {
                return height.toFloat() / width
            }
        }
        val ctx = ZodiacApp.instance.applicationContext
        val windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        if (size.x > 0 && size.y > 0) {
            return size.y.toFloat() / size.x
        }
        return Float.NaN
    }

    /**
     * Starts loading the first trend page once per process. The flag is set as soon as loadNext
     * returns, so later calls never request again, whatever the outcome of that load.
     */
    fun ensureInitialized() {
        val th = ZodiacApp.apiClient.trends
        if (!th.isLoaded) {
            th.loader.loadNext()
            th.isLoaded = true
        }
    }

    /**
     * The dialog cannot be cancelled, and both buttons finish the activity, so the user can only
     * update or leave. Because buildDialog returns null when the activity is not resumed, nothing
     * at all is shown in that case.
     */
    fun showTooOldDialog(activity: BaseActivity) {
        buildDialog(
            activity,
            activity.getString(R.string.dialog_too_old_title),
            activity.getString(R.string.dialog_too_old_content),
            positiveCallback = {
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=${activity.packageName}")
                        ).apply {
                            // NO_HISTORY keeps the store screen out of this app's back stack.
                            // NEW_DOCUMENT together with MULTIPLE_TASK opens it in a task of its
                            // own.
                            addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            )
                        }
                    )
                } catch (e: ActivityNotFoundException) {
                    // Reached when no app handles the market scheme. It opens the web store page
                    // for the same package id instead.
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")
                        )
                    )
                }
                activity.finish()
            },
            cancelable = false,
            negativeCallback = {
                activity.finish()
            }
        )
    }

    /**
     * Calendar.MONTH is zero-based, hence the + 1. In each month, a day before the cutoff belongs
     * to the earlier sign. For example, month 3 day 20 gives PISCES and month 3 day 21 gives
     * ARIES. The else branch only matters if the calendar yields a month outside 1..12.
     */
    fun getZodiacSign(date: Date): ZodiacSign {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return when (month) {
            1 -> if (day < 20) ZodiacSign.CAPRICORN else ZodiacSign.AQUARIUS
            2 -> if (day < 19) ZodiacSign.AQUARIUS else ZodiacSign.PISCES
            3 -> if (day < 21) ZodiacSign.PISCES else ZodiacSign.ARIES
            4 -> if (day < 20) ZodiacSign.ARIES else ZodiacSign.TAURUS
            5 -> if (day < 21) ZodiacSign.TAURUS else ZodiacSign.GEMINI
            6 -> if (day < 21) ZodiacSign.GEMINI else ZodiacSign.CANCER
            7 -> if (day < 23) ZodiacSign.CANCER else ZodiacSign.LEO
            8 -> if (day < 23) ZodiacSign.LEO else ZodiacSign.VIRGO
            9 -> if (day < 23) ZodiacSign.VIRGO else ZodiacSign.LIBRA
            10 -> if (day < 23) ZodiacSign.LIBRA else ZodiacSign.SCORPIO
            11 -> if (day < 22) ZodiacSign.SCORPIO else ZodiacSign.SAGITTARIUS
            12 -> if (day < 22) ZodiacSign.SAGITTARIUS else ZodiacSign.CAPRICORN
            else -> ZodiacSign.VIRGO
        }
    }

    /**
     * True when a purchased subscription is cached, or failing that, when one of the payment apps
     * checked by isPaymentAppInstalled is present.
     */
    fun isPaymentSupported(): Boolean {
        return BillingCache.getPurchasedSubscription() != null || isPaymentAppInstalled()
    }

    /**
     * With ignoreCase, elements are matched by their toString text, so {"Pixel"} matches "pixel",
     * and items of different types with the same text also match. That path is a linear scan.
     * Without ignoreCase it is a plain equals-based contains.
     */
    fun <T> Set<T>.containsItem(item: T, ignoreCase: Boolean): Boolean {
        if (ignoreCase) {
            this.forEach {
                if (it.toString().equals(item.toString(), ignoreCase = true)) {
                    return true
                }
            }
            return false
        }
        return this.contains(item)
    }

    /**
     * Recomputed on every read. It is true only when the active network reports both INTERNET and
     * VALIDATED capabilities. Any exception thrown while querying is logged and read as offline.
     */
    val isOnline: Boolean get() = try {
        val connMgr =
            ZodiacApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetwork
        val activeNetwork = connMgr.getNetworkCapabilities(networkInfo)
        var result = false
        result = when {
            activeNetwork == null -> false
            activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && activeNetwork.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) -> true
            else -> false
        }
        result
    } catch (e: Exception) {
        AnalyticsLogger.logThrowable(e)
        false
    }

    /**
     * Nothing is checked when the remote minimum SDK value is above the device SDK. Failures from
     * the updater are ignored. newerVersion is set before the event is posted, so subscribers that
     * read it see the new value. The event is posted only when an update object exists and
     * isUpdateAvailable is true.
     */
    fun checkForAppUpdate() {
        try {
            if (RemoteConfig.getLong(RemoteConfig.RemoteKey.SYSTEM_MIN_SDK_VERSION).toInt() > Build.VERSION.SDK_INT) {
                return
            }
            val gp = AppUpdaterUtils(ZodiacApp.instance.applicationContext)
            gp.setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
            gp.withListener(object : AppUpdaterUtils.UpdateListener {
                override fun onFailed(error: AppUpdaterError?) {
                }

                override fun onSuccess(update: Update?, isUpdateAvailable: Boolean?) {
                    if (null != isUpdateAvailable) {
                        if (null != update && isUpdateAvailable) {
                            ZodiacApp.newerVersion = update.latestVersion
                            EventBus.getDefault().post(NewVersionEvent())
                        }
                    }
                }
            })
            gp.start()
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    /**
     * True only on the first app open, and only while no post has been read yet.
     */
    fun canShowStartupDialog(): Boolean {
        return AppPrefs.instance.openCount == 1 && UserPrefs.postReadCount == 0
    }

    /**
     * The date is parsed as midnight at the start of that day in local time. A string for today
     * therefore counts as passed at any moment after midnight. Null input gives false, and so does
     * unparseable input, whose exception is swallowed.
     */
    fun isDatePassed(date: String?): Boolean {
        if (null == date) {
            return false
        }
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val d = sdf.parse(date)
            return d != null && Date().after(d)
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is unknown to this app, and
     * that is read as "not installed".
     */
    fun isPackageInstalled(app: String): Boolean {
        val packageManager = ZodiacApp.instance.applicationContext.packageManager
        return try {
            packageManager.getPackageInfo(app, PackageManager.GET_META_DATA)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns true on the first brand whose device set holds name, compared case-insensitively
     * through containsItem.
     */
    fun containsKeyword(name: String): Boolean {
        for ((_, value) in DeviceList.devicesByBrand) {
            if (value.containsItem(name, true)) {
                return true
            }
        }
        return false
    }

    /**
     * Both bounds are inclusive and the offset may be fractional. For example, -5.0 and -3.5 give
     * true, while -2.5 and -11.0 give false.
     */
    fun isInAmericasTimeZone(): Boolean {
        val d = getTimeZoneOffsetHours()
        return -10 <= d && d <= -3
    }

    /**
     * getOffset at the current instant includes daylight saving time. Dividing by the milliseconds
     * in an hour keeps half-hour zones fractional, for example +5:30 gives 5.5.
     */
    fun getTimeZoneOffsetHours(): Double {
        return TimeZone.getDefault().getOffset(Date().time) / 3_600_000.0
    }

    /**
     * The listener removes itself before calling back, so callback runs exactly once, on the next
     * global layout pass, even if it triggers further layouts.
     */
    fun runAfterLayout(view: View, callback: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                callback()
            }
        })
    }

    /**
     * Checks two fixed package names in order and stops at the first one installed.
     */
    fun isPaymentAppInstalled(): Boolean {
        val targetPackageNames = listOf("com.tencent.mm", "com.eg.android.AlipayGphone")
        for (packageName in targetPackageNames) {
            if (isPackageInstalled(packageName)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns null after logging if parsing throws.
     */
    fun parseHtml(text: String): Spanned? {
        try {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
        return null
    }

    /**
     * The fractional part is dropped, for example 10 dp at density 2.625 gives 26.25, which
     * becomes 26 px.
     */
    fun dpToPx(dp: Float): Int {
        return (dp * ZodiacApp.instance.resources.displayMetrics.density).toInt()
    }

    /**
     * The bound 62 equals the length of chars, so each index falls in 0..61. A size of 0 gives an
     * empty string.
     */
    fun randomAlphanumeric(size: Int): String {
        val chars = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM"
        val random = Random()
        val sb = StringBuilder(size)
        for (i in 0 until size) {
            sb.append(chars[random.nextInt(62)])
        }
        return sb.toString()
    }

    /** Notes a state that should not happen but is survivable, such as a duplicated key. */
    fun consume(message: String) {
        Log.w("AppHelper", message)
    }

    /** A fresh folder name for an upload, so that two uploads of one file name never meet. */
    fun randomFolderName(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    /**
     * Both ends are inclusive. For min 1 and max 6, the range is 6, nextInt gives 0..5, and the
     * result is 1..6. max must be at least min, since nextInt rejects a bound of 0 or less.
     */
    fun randomBetween(min: Int, max: Int): Int {
        val range = max - min + 1
        return Random().nextInt(range) + min
    }

    /**
     * digitGroups is floor(log base 1024 of size). For example, 1536 gives ≈1.058, so 1 group,
     * 1536 / 1024 = 1.5 and the text "1.5 KB", while 500 gives "500 B". Sizes of 0 or less give
     * "0" with no unit.
     */
    fun formatFileSize(size: Int): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }

    /**
     * Sizes of 0 or less are ignored, leaving the current size. Pixel units bypass density and
     * font scaling.
     */
    fun setTextSizeInPixels(view: TextView, size: Int) {
        if (size <= 0) {
            return
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    /**
     * Only linear, relative and frame layout params are handled. Any other type is logged and the
     * view is left unchanged. Sides not passed are set to 0, which overwrites existing margins.
     */
    fun setMargins(
        view: View,
        left: Int = 0,
        top: Int = 0,
        right: Int = 0,
        bottom: Int = 0
    ) {
        val params = when (val container = view.layoutParams) {
            is LinearLayout.LayoutParams -> {
                container as LinearLayout.LayoutParams
            }
            is RelativeLayout.LayoutParams -> {
                container as RelativeLayout.LayoutParams
            }
            is FrameLayout.LayoutParams -> {
                container as FrameLayout.LayoutParams
            }
            else -> {
                AnalyticsLogger.logThrowable(IllegalArgumentException("unknown parent layout type"))
                return
            }
        }

        params.setMargins(left, top, right, bottom)
        // Assigning layoutParams back makes the view request a new layout, so the new margins take
        // effect.
        view.layoutParams = params
    }

    /**
     * Only positive values are applied, so 0 keeps the current dimension. MATCH_PARENT and
     * WRAP_CONTENT, being negative, cannot be set through this method.
     */
    fun setSize(view: View, width: Int=0, height: Int=0) {
        if (width <= 0 && height <= 0) {
            return
        }
        view.layoutParams = view.layoutParams.apply {
            if (width > 0) this.width = width
            if (height > 0) this.height = height
        }
    }

    /**
     * Null or empty paths do nothing. The path is appended to AppConfig.imageUrl. The request uses
     * the application context, so it is not tied to a screen lifecycle. Memory caching is skipped
     * while disk caching keeps all versions, and a failed load leaves the background unchanged.
     */
    fun loadBackgroundImage(view: View, path: String?) {
        val ctx = ZodiacApp.instance.applicationContext
        if (path.isNullOrEmpty()) return
        GlideApp.with(ctx)
            .asBitmap()
            .load(AppConfig.imageUrl + path)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(
                object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        val drawable = BitmapDrawable(ctx.resources, resource)
                        view.background = drawable
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                    }
                }
            )
    }

    /**
     * Null or empty paths return at once and call neither callback.
     */
    fun loadImage(
        view: ImageView,
        path: String?,
        success: () -> Unit = {},
        failure: () -> Unit = {}
    ) {
        val ctx = ZodiacApp.instance.applicationContext
        if (path.isNullOrEmpty()) return
        GlideApp.with(ctx).load(AppConfig.imageUrl + path)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .addListener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // success fires only for the first resource fetched from the network, so
                    // disk-cache hits never call it. Returning false lets Glide go on to set the
                    // drawable on the view.
                    if (null != dataSource && dataSource == DataSource.REMOTE && isFirstResource) {
                        success.invoke()
                        AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "image_success"))
                    }
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // failure is called on every failed load, but the failure event is logged only
                    // while the device is online.
                    failure.invoke()
                    if (isOnline) {
                        AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "image_failure"))
                    }
                    return false
                }
            })
            .into(view)
    }

    /**
     * Everything after the first character is lowercased, for example "hELLO wORLD" gives "Hello
     * world". An empty string is returned as it is.
     */
    fun capitalize(string: String): String {
        if (string.isEmpty()) return string
        val lowercase = string.lowercase()
        return "${lowercase.substring(0, 1).uppercase()}${lowercase.substring(1)}"
    }

    /**
     * Returns "" for null, otherwise the text trimmed of surrounding whitespace.
     */
    fun trimToEmpty(text: String?): String {
        if (null != text) {
            return text.trim()
        }
        return ""
    }

    /**
     * Only uri.path is read, so this works for file-path Uris. When decoding fails, BitmapFactory
     * leaves -1 in both outWidth and outHeight.
     */
    fun getImageSize(uri: Uri): Size {
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        // Only the bounds are decoded into the options
        BitmapFactory.decodeFile(uri.path, bmOptions)
        return Size(bmOptions.outWidth, bmOptions.outHeight)
    }

    /**
     * Resolves against the application context, so the colour follows the application theme rather
     * than any activity theme.
     */
    fun getColor(colorRes: Int): Int {
        return ContextCompat.getColor(ZodiacApp.instance, colorRes)
    }

    /**
     * Returns null and shows nothing when the activity is not resumed, or is finishing or
     * destroyed. The positive button always dismisses the dialog before running positiveCallback.
     * Text resource ids of 0 select the default OK and cancel strings.
     */
    fun buildDialog(
        activity: BaseActivity,
        title: String? = null,
        content: String? = null,
        cancelable: Boolean = false,
        positiveTextRes: Int = 0,
        positiveCallback: () -> Unit = {},
        highlightColorRes: Int = 0,
        negativeTextRes: Int = 0,
        negativeCallback: (() -> Unit)? = null,
        customView: View? = null,
        cancelCallback: (() -> Unit)? = null
    ): MaterialDialog? {
        if (!activity.isResumedState) {
            return null
        }
        if (activity.isFinishing || activity.isDestroyed) {
            return null
        }
        return MaterialDialog.Builder(activity).apply {
            cancelable(cancelable)
            // The builder sets cancelable from the cancelable argument, so cancelCallback can only
            // fire when that is true, on back press or an outside touch.
            cancelListener {
                cancelCallback?.invoke()
            }
            // This is the default positive colour. A later positiveColor call overrides it when
            // highlightColorRes is non-zero.
            positiveColor(getColor(R.color.highlight_color))
            onPositive { dialog, _ ->
                dialog.dismiss()
                positiveCallback.invoke()
            }
            if (null != content) {
                content(content)
            }
            if (null != customView) {
                customView(customView, true)
            }
            if (0 != highlightColorRes) {
                positiveColor(getColor(highlightColorRes))
            }
            if (0 == positiveTextRes) {
                positiveText(R.string.dialog_ok)
            } else {
                positiveText(positiveTextRes)
            }
            // Inside apply, this is the negative callback. apply returns it when it is non-null,
            // so the run branch runs only when no callback was given. That branch adds a
            // dismiss-only button if negativeTextRes is set, and no negative button otherwise.
            negativeCallback?.apply {
                negativeColor(getColor(R.color.black_60))
                if (0 == negativeTextRes) {
                    negativeText(R.string.dialog_cancel)
                } else {
                    negativeText(negativeTextRes)
                }
                onNegative { dialog, _ ->
                    dialog.dismiss()
                    this.invoke()
                }
            } ?: run {
                if (0 != negativeTextRes) {
                    negativeColor(getColor(R.color.black_60))
                    negativeText(negativeTextRes)
                    onNegative { dialog, _ ->
                        dialog.dismiss()
                    }
                }
            }
            // The title uses the medium font and the content uses the regular one.
            typeface(
                FontManager.getTypeface(FontManager.FontStyle.MEDIUM),
                FontManager.getTypeface(FontManager.FontStyle.REGULAR)
            )
            contentLineSpacing(1.25f)
            // A title is added and centred only when one is passed.
            if (null != title) {
                title(title)
                titleGravity(GravityEnum.CENTER)
            }
        }.show()
    }

    // Cuts at the first stop character from maxLength on, else at the last one in the sentence
    fun truncateSentence(sentence: String, maxLength: Int): String {
        if (sentence.length <= maxLength) return sentence
        val stopPoint = listOf(' ', ',', '.', ';', '!', '?', '&').toCharArray()
        val indexNext = sentence.indexOfAny(stopPoint, maxLength, false)
        val index = if (indexNext >= 0) indexNext
        else {
            val nextBefore = sentence.lastIndexOfAny(stopPoint)
            if (nextBefore >= 0) nextBefore else maxLength
        }
        // The stop character is left out and " ..." is appended. For example, "Hello there, world"
        // with maxLength 8 finds the comma at 11 and gives "Hello there ...". With no stop
        // character at all, the cut is made at maxLength.
        return "${sentence.substring(0, index)} ..."
    }

    /**
     * Adds each view's top offset up the parent chain until the parent is the root view, so the
     * result is relative to the root.
     */
    fun getTopOfView(v: View): Int {
        return if (v.parent === v.rootView) v.top else {
            v.top + getTopOfView(v.parent as View)
        }
    }

    /**
     * Same walk as getTopOfView, using left offsets.
     */
    fun getLeftOfView(v: View): Int {
        return if (v.parent === v.rootView) v.left else {
            v.left + getLeftOfView(v.parent as View)
        }
    }

    /**
     * API 26 and later use a one-shot VibrationEffect at default amplitude. Older versions use the
     * plain duration call.
     */
    fun vibrate(durationMillis: Long) {
        val context = ZodiacApp.instance.applicationContext
        val vibrationService = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrationService.vibrate(
                VibrationEffect.createOneShot(
                    durationMillis,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrationService.vibrate(durationMillis)
        }
    }

    /**
     * Integer division truncates, for example 1999 gives "1K" and 1_500_000 gives "1M".
     */
    fun formatCompactNumber(count: Int): String {
        return when (count) {
            in 0..999 -> "$count"
            in 1000..999999 -> "${count / 1000}K"
            else -> "${count / 1_000_000}M"
        }
    }

    /**
     * Null or future dates give 0. One year is taken off when this year's birthday has not come
     * yet. For example, a birthday in the same month on day 10, checked on day 9, yields one less
     * than the year difference.
     */
    fun getAge(date: Date?): Int {
        if (date == null) {
            return 0
        }

        try {
            val today: Calendar = Calendar.getInstance()
            val dateOfBirth = Calendar.getInstance()
            dateOfBirth.setTime(date)
            if (dateOfBirth.after(today)) {
                return 0
            }
            val year1: Int = today.get(Calendar.YEAR)
            val year2 = dateOfBirth.get(Calendar.YEAR)
            var age = year1 - year2
            val month1: Int = today.get(Calendar.MONTH)
            val month2 = dateOfBirth.get(Calendar.MONTH)
            if (month1 < month2) {
                age--
            } else if (month1 == month2) {
                val day1: Int = today.get(Calendar.DAY_OF_MONTH)
                val day2 = dateOfBirth.get(Calendar.DAY_OF_MONTH)
                if (day2 > day1) age--
            }
            return age
        } catch (e: ParseException) {
            AnalyticsLogger.logThrowable(e)
        }
        return 0
    }

    // Intentionally does nothing
    fun ignore(value: Any?) {}
}
