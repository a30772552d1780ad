/*
 * Sets up process-wide state: onCreate publishes the instance, configures the preference store and
 * initialises RestrictionManager, while the database session opens only on first use of
 * daoSession. The companion object holds values other code reads and writes directly, such as
 * screen sizes and flags, so they last as long as the process. isRecentActivity keeps a launch
 * time for each activity class to tell repeated launches apart.
 */
package com.mivelor.zodiac

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.analytics.ApiClient
import app.analytics.RestrictionManager
import app.store.db.TrendDbHelper
import com.mivelor.zodiac.dao.model.DaoMaster
import com.mivelor.zodiac.dao.model.DaoSession
import com.pixplicity.easyprefs.library.Prefs

/**
 * The Application: builds the preferences, the restriction level and the database, and holds the
 * app-wide API client, main-thread handler, background executor and screen metrics.
 */
class ZodiacApp : Application() {

    /**
     * Lazy, so the "zodiac-db" database is opened on first access rather than in onCreate, and
     * that one session is then shared.
     */
    val daoSession: DaoSession by lazy {
        DaoMaster(TrendDbHelper(this, "zodiac-db").writableDb).newSession()
    }

    private val launchTimes = HashMap<Class<*>, Long>()

    override fun onCreate() {
        super.onCreate()
        // Set first so that code reached from the rest of onCreate can already read instance.
        instance = this

        Prefs.Builder()
            .setContext(this)
            .setMode(MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        RestrictionManager.instance.init(this)
    }

    /**
     * True when the same activity class was launched less than [interval] ms ago; otherwise the
     * launch is recorded now.
     */
    fun isRecentActivity(activity: Class<*>, interval: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = launchTimes[activity]
        // Example: with interval 1000, a last launch at 5000 and now at 5600, 600 < 1000 gives
        // true and the stored time stays 5000.
        if (last != null && now - last < interval) {
            return true
        }
        launchTimes[activity] = now
        return false
    }

    companion object {
        lateinit var instance: ZodiacApp

        val apiClient: ApiClient by lazy { ApiClient() }

        val mainHandler = Handler(Looper.getMainLooper())

        var screenWidth = 0
        var screenHeight = 0
        var statusBarHeight = 0
        var navigationBarHeight = 0
        var refScreenHeight = 0

        /** True while an activity is resumed. */
        var ready = false

        /** The horoscope period (TODAY, WEEK, MONTH) that a push or link asked to open. */
        var channel: String? = null

        /** The newer version found in the store, if any. */
        var newerVersion: String? = null

        val versionCode: Int
            get() = instance.packageManager.getPackageInfo(instance.packageName, 0).versionCode

        val versionName: String
            get() = instance.packageManager.getPackageInfo(instance.packageName, 0).versionName ?: ""
    }
}
