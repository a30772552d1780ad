/*
 * Provides shared behaviour for the app's activities: it forces an English locale, records screen
 * metrics, and gates launches behind a purchase check. It also restarts the app from the splash
 * screen when the app has been out of view for over an hour. onCreate registers with EventBus and
 * stores the display sizes both on the instance and in ZodiacApp. onPause and onResume write a
 * shared last-visible timestamp in AppPrefs, and onResume compares against it. A posted
 * FinishActivitiesEvent closes every registered activity at once. Launch helpers drop repeat
 * launches of the same class within 500 ms and apply a fade transition.
 */
package app.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.transition.Fade
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import app.analytics.AnalyticsLogger
import app.analytics.ApiClient
import app.analytics.RestrictionManager
import app.billing.UnlockSource
import app.config.humpToUnderline
import app.event.FinishActivitiesEvent
import app.glide.GlideApp
import app.prefs.AppPrefs
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.PurchaseActivity
import com.mivelor.zodiac.view.activity.SplashActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import kotlin.math.abs

@Suppress("PrivatePropertyName", "MemberVisibilityCanBePrivate", "unused")
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Resolves to the activity itself and serves as the Context for the launch intents below.
     */
    protected val activityContext: Context by lazy {
        this@BaseActivity
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before any early return so onDestroy's unregister always has a matching
        // registration.
        EventBus.getDefault().register(this)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val fade = Fade(Fade.OUT)
            fade.duration = 500
            window.exitTransition = fade
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        // Uses integer division, so a 1080-pixel-wide screen gives 3 and anything narrower than
        // 360 pixels gives 0.
        densityUnit = screenWidth / 360
        statusBarHeight = resources.getDimensionPixelSize(
            resources.getIdentifier("status_bar_height", "dimen", "android"))
        navBarHeight = resources.getDimensionPixelSize(
            resources.getIdentifier("navigation_bar_height", "dimen", "android"))

        // Copied into ZodiacApp so the values can be read outside an activity; each newly created
        // activity overwrites them.
        ZodiacApp.screenWidth = screenWidth
        ZodiacApp.screenHeight = screenHeight
        ZodiacApp.statusBarHeight = statusBarHeight
        ZodiacApp.navigationBarHeight = navBarHeight
        // The guard avoids dividing by zero. For 1080x2340, density is 120 and 2340/120 = 19.5
        // truncates to 19.
        if (ZodiacApp.screenWidth > 0 && ZodiacApp.screenHeight > 0) {
            val density = ZodiacApp.screenWidth / 9.0f
            ZodiacApp.refScreenHeight =
                ((ZodiacApp.screenHeight / density).toInt())
        }

        // A push launch returns here, so it skips the purchase redirect below.
        if (isFromPush(intent)) {
            return
        }

        // The activity finishes itself and opens PurchaseActivity, passing getBillingModule() as
        // "enter_from"; the launch is still subject to the 500 ms throttle.
        if (shouldCheckPurchase() && RestrictionManager.instance.isAllowed) {
            finish()
            val params = Bundle()
            params.putSerializable("enter_from", getBillingModule())
            startActivityWithParams(PurchaseActivity::class.java, params)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)


        super.onDestroy()
    }

    /**
     * Subclasses override this to opt into the purchase gate in onCreate.
     */
    protected open fun shouldCheckPurchase() = false

    open fun getBillingModule() = UnlockSource.NON_BILLING_MODULE

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FinishActivitiesEvent) {
        finish()
    }

    /**
     * Routes the toolbar up button through onBackPressed so overrides of back handling, such as
     * HeaderActivity's, apply to it too.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // The timestamp written here is what onResume measures the away time against.
        ZodiacApp.ready = false
        isResumedState = false
        AppPrefs.instance.lastVisibleTime = System.currentTimeMillis()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Change action bar
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.elevation = 0f

        // Removes "activity" case-insensitively, so "HoroscopeActivity" becomes "Horoscope" before
        // being logged.
        val povName = javaClass.simpleName.replace("activity", "", true)
        AnalyticsLogger.logEventMap("cta_enter_view", mapOf("view" to povName.humpToUnderline()))
    }

    override fun onResume() {
        super.onResume()

        ZodiacApp.ready = true
        isResumedState = true

        val now = System.currentTimeMillis()
        val patch = now - AppPrefs.instance.lastVisibleTime
        // abs makes a clock moved backwards count like a forward gap. The event finishes all
        // registered activities, then the splash screen starts fresh.
        if (abs(patch) > DateUtils.HOUR_IN_MILLIS) {
            EventBus.getDefault().post(FinishActivitiesEvent())
            startActivityThrottled(SplashActivity::class.java)
            finish()
        }
        // Rewritten on every resume and pause, so the gap is counted from when the app was last visible.
        AppPrefs.instance.lastVisibleTime = now
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(wrapLocale(newBase))
    }

    override fun finish() {
        super.finish()

        // Every finish gets the fade, including ones triggered by FinishActivitiesEvent and the
        // purchase redirect.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
    }

    /**
     * 0 means no enter animation for the incoming activity; only the fade-out plays.
     */
    protected fun fadeOutTransition() {
        overridePendingTransition(0, R.anim.activity_fade_out)
    }

    private fun wrapLocale(context: Context): Context {
        val locale = Locale.ENGLISH
        // Changes the JVM-wide default locale, so string formatting is affected as well as
        // resource lookup.
        Locale.setDefault(locale)
        return createLocaleContext(context, locale)
    }

    private fun createLocaleContext(context: Context, locale: Locale): Context {
        val res = context.resources
        val config = res.configuration
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun startActivityThrottled(activity: Class<*>) {
        // Returns silently when ZodiacApp reports the same class launched within the last 500 ms,
        // which stops double taps opening two copies.
        if (ZodiacApp.instance.isRecentActivity(activity, 500L)) {
            return
        }

        startActivity(Intent(activityContext, activity))
        fadeOutTransition()
    }

    fun startActivityWithParams(activity: Class<*>, params: Bundle) {
        if (ZodiacApp.instance.isRecentActivity(activity, 500L)) {
            return
        }

        val intent = Intent(activityContext, activity)
        intent.putExtras(params)
        startActivity(intent)
        fadeOutTransition()
    }

    protected fun showToast(@StringRes res: Int) {
        // Goes through ZodiacApp.mainHandler rather than showing the toast directly.
        ZodiacApp.mainHandler.post {
            Toast.makeText(this, getString(res), Toast.LENGTH_LONG).show()
        }
    }

    protected val api: ApiClient = ZodiacApp.apiClient

    protected fun View.show() {
        visibility = View.VISIBLE
    }

    protected fun View.hide() {
        visibility = View.GONE
    }

    protected fun View.invisible() {
        visibility = View.INVISIBLE
    }

    protected fun showViews(vararg views: View) {
        for (view in views) {
            view.show()
        }
    }

    protected fun hideViews(vararg views: View) {
        for (view in views) {
            view.hide()
        }
    }

    protected fun invisibleViews(vararg views: View) {
        for (view in views) {
            view.invisible()
        }
    }

    fun combineFlags(f1: Int, f2: Int) =  f1 or f2

    /**
     * Narrow means height/width under 1.7: 1080x1600 (1.48) qualifies, 1080x1920 (1.78) does not.
     * Before onCreate sets the width it is always false.
     */
    protected fun isNarrowScreen() = screenWidth > 0 && screenHeight.toFloat() / screenWidth < 1.7f

    /**
     * A null intent or missing extra compares null to "PUSH" and yields false; both a
     * case-insensitive "PUSH" and a non-null "post_key" are required.
     */
    protected fun isFromPush(intent: Intent?) = intent
        ?.getStringExtra("enter_from")?.uppercase(Locale.ROOT) == "PUSH" &&
            intent?.getStringExtra("post_key") != null

    /**
     * These stay 0 until onCreate fills them from the display and system dimensions.
     */
    var densityUnit: Int = 0
        private set
    var isResumedState: Boolean = false
        private set
    var navBarHeight: Int = 0
        private set
    var screenHeight: Int = 0
    var screenWidth: Int = 0
        private set
    var statusBarHeight: Int = 0
        private set
}
